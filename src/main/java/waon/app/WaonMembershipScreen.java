/*
 * Builds and runs the member screens reached from the WAON start menu: password change,
 * personal-data change, phone model change, card reissue, balance-limit change, campaign list,
 * version, password reset and the leave screen. Each instance is one screen. The constructor picks
 * a build method by screen id, and onFocusIdle passes the pressed control's id to the handler for
 * that same screen id. Handlers validate input, send a numbered request through IcCardClient and,
 * on result 0, open the next screen by constructing a new instance with the next id and calling
 * execute. Static fields carry entered or fetched data from one instance to the next, so a handler
 * must fill them before it constructs the screen that reads them.
 */
package waon.app;

import app.felica.AreaDataStore;
import app.felica.Callback;
import app.felica.CardLock;
import app.felica.ConfigStore;
import app.felica.Display;
import app.felica.FelicaCard;
import app.felica.IcCardClient;
import app.felica.InputValidator;
import app.felica.MessageDialog;
import app.felica.SecureFileStore;
import app.felica.SettingsHolder;
import app.felica.TextRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * WAONアプリの画面処理を担うクラス。
 * Display を継承し、画面表示とユーザー入力ハンドリングを行う。
 */
public class WaonMembershipScreen extends Display implements Callback {

    // 遷移元の画面ID
    public static String originScreenId = "";

    // 旧WAON番号・個人情報
    private String[] oldCardInfo = new String[6];
    // 残高情報: [WAON残高, ポイント残高1, ポイント残高2]
    private int[] balanceParts = new int[3];
    // 個人情報入力値（氏名・カナ・生年月日・電話番号・メール・メール受信可否）
    private static String[] personalFields;
    // 残高・上限値
    private static String[] balanceLimits;
    // 残高・ポイント残高
    private static String[] reissueBalances;
    // ルール表示テキスト
    private static String ruleText;
    // 旧WAON番号・個人情報入力値（6項目）
    private static String[] oldCardFields = new String[6];
    // 生年月日・電話番号入力値
    private static String[] birthdayTelFields;
    // キャンペーン一覧
    List<TextRecord> campaignList = null;
    // 生年月日・電話番号一時保持
    private static String[] birthdayTelInput = new String[2];

    /**
     * コンストラクタ。
     * 指定画面名に対応するUIを構築する。
     *
     * @param screen 画面名（例: "KMGZ05"）
     */
    public WaonMembershipScreen(String screen) {
        // super receives the name exactly as given, "START" and "LEAVE" included. The two aliases
        // are then mapped onto ids this class builds, and screenName is overwritten so that the
        // build below and the key dispatch in onFocusIdle both see the real id.
        super(screen);
        // Screen ids are matched with == throughout this class, which compares references. Every
        // id used here is a string literal, and Java interns equal literals into one object, so a
        // caller must pass a literal or interned string; text built at run time would match no
        // branch.
        if (screen == "START") {
            screen = "KMGZ05";
        } else if (screen == "LEAVE") {
            screen = "KMGZ08";
        }
        this.screenName = screen;

        // 各画面IDに応じたUI構築メソッドを呼び出す
        if (this.screenName == "KMG100") {
            buildKmg100Screen();
        }
        if (this.screenName == "KMG101") {
            // Completion screen: the kind-100 dialog runs inside this constructor, and this
            // instance builds nothing of its own. For this id the dialog shows KDFS101.
            new MessageDialog(100, this.screenName).execute();
        }
        if (this.screenName == "KMG102") {
            // KMG102 stores the id left in Display.message into originScreenId, and KMG100 later
            // picks its images from that value.
            buildKmg102Screen();
        }
        if (this.screenName == "KMGB01") {
            buildPasswordChangeForm();
        }
        if (this.screenName == "KMGB02") {
            // Shows KDFSB02, which ends the password change.
            new MessageDialog(100, this.screenName).execute();
        }
        if (this.screenName == "KMGB10") {
            buildPersonalInfoForm();
        }
        if (this.screenName == "KMGB11") {
            // personalFields was filled by the KMGB10 handler before it constructed this screen,
            // so the build method receives the same static array it then stores again.
            buildPersonalInfoConfirmScreen(personalFields);
        }
        if (this.screenName == "KMGB12") {
            // Shows KDFSB12 after personal data has been saved.
            new MessageDialog(100, this.screenName).execute();
        }
        if (this.screenName == "KMGZ05") {
            // Set before the build, so the login screen and every dialog opened from this menu
            // draw the KDFBZ4 header.
            MessageDialog.headerImageId = "KDFBZ4";
            buildStartMenu();
        }
        if (this.screenName == "KMGZ08") {
            // Also reached through the "LEAVE" alias, which the request handlers use for result
            // -4.
            buildLeaveScreen();
        }
        if (this.screenName == "KMG410") {
            buildModelChangeScreen();
        }
        if (this.screenName == "KMG411") {
            buildModelChangeConfirmScreen();
        }
        if (this.screenName == "KMG412") {
            buildModelChangePasswordScreen();
        }
        if (this.screenName == "KMG413") {
            buildIdentityCheckScreen();
        }
        if (this.screenName == "KMGX00") {
            buildCampaignScreen();
        }
        if (this.screenName == "KMGE00") {
            buildVersionScreen();
        }
        if (this.screenName == "KMGL00") {
            buildBalanceLimitRulesScreen();
        }
        if (this.screenName == "KMGL01") {
            buildCurrentLimitScreen();
        }
        if (this.screenName == "KMGL02") {
            // Shows KDFSL02 after the limit change has been sent.
            new MessageDialog(100, this.screenName).execute();
        }
        if (this.screenName == "KMG700") {
            buildReissueMenuScreen();
        }
        if (this.screenName == "KMG710") {
            buildOldCardInputForm();
        }
        if (this.screenName == "KMG711") {
            buildOldCardConfirmScreen(oldCardFields);
        }
        if (this.screenName == "KMG712") {
            // Shows KDFS712 after the old card data has been sent.
            new MessageDialog(100, this.screenName).execute();
        }
        if (this.screenName == "KMG720") {
            // reissueBalances holds the three strings returned by request 16110, which the reissue
            // menu's button 2 fetched just before.
            buildBalanceConfirmScreen(reissueBalances);
        }
        if (this.screenName == "KMG721") {
            // Shows KDFS721 after request 16120 succeeds.
            new MessageDialog(100, this.screenName).execute();
        }
        if (this.screenName == "KMGC00" || this.screenName == "KMGC10") {
            // The two ids share one form. KMGC10 is the id the login screen's forgotten-password
            // link opens, and the handlers keep each branch on its own id series (KMGC0x or
            // KMGC1x) up to the completion screen.
            buildBirthdayTelForm();
        }
        if (this.screenName == "KMGC01" || this.screenName == "KMGC11") {
            // birthdayTelFields holds the birthday and phone number that were just sent as request
            // 19120.
            buildNewPasswordForm(birthdayTelFields);
        }
        if (this.screenName == "KMGC02" || this.screenName == "KMGC12") {
            // Shows KDFSC02 or KDFSC12, depending on the branch.
            new MessageDialog(100, this.screenName).execute();
        }
        if (this.screenName == "rule") {
            // ruleText was fetched by the model change or reissue menu just before this screen was
            // constructed.
            showRuleText();
        }
    }

    /** パスワード変更入力画面を構築する */
    private void buildPasswordChangeForm() {
        // Layout runs top to bottom. The value an add call returns is added to y to place the next
        // control below it. Captions are added without taking their height, and a fixed step of 30
        // moves y down to the edit box instead.
        int y = 0;
        y += super.addImage("KDFBZ4", 0, y);
        y += super.addImageOrResource("KDFSB1", 0, y);
        y += 25;
        super.addText("現在のﾊﾟｽﾜｰﾄﾞ", 0, y);
        y += 30;
        // Boxes 1 to 3 hold the current, new and repeated new password, each capped by
        // INCHK_PWD_DIGIT_MAX2. handlePasswordChangeKey reads them by these ids.
        super.addEditText(1, "", 1, 2, 40, y, 200, AreaDataStore.readIntItem("INCHK_PWD_DIGIT_MAX2"));
        y += 30;
        super.addText("新しいﾊﾟｽﾜｰﾄﾞ", 0, y);
        y += 30;
        super.addEditText(2, "", 1, 2, 40, y, 200, AreaDataStore.readIntItem("INCHK_PWD_DIGIT_MAX2"));
        y += 30;
        super.addText("新しいﾊﾟｽﾜｰﾄﾞ（確認用）", 0, y);
        y += 30;
        y += super.addEditText(3, "", 1, 2, 40, y, 200, AreaDataStore.readIntItem("INCHK_PWD_DIGIT_MAX2"));
        // The spinner below, id 5, offers hide and show password with values "0" and "1". Its
        // returned height plus 30 is added before the button row.
        y += 25;
        // パスワード表示/非表示の選択
        y += super.addEditSpinner(5,
                new String[]{
                        App.getAppContext().getString(R.string.hide_password),
                        App.getAppContext().getString(R.string.show_password)
                },
                new String[]{"0", "1"},
                null, 1, 40, y, 200,
                new boolean[]{true, true, true}, 3) + 30;
        // Half the content width is passed to the half button. Button 4 is the one
        // handlePasswordChangeKey sends on, and bottom button 0 goes back.
        int halfWidth = getContentWidthDp() / 2;
        y += super.addHalfButton(4, "KDFCB0", "KDFCB1", "", halfWidth, y);
        super.addBottomButton(0, "KDFM0I", "KDFM0J", "");
        // Focus starts on the current-password box.
        super.focusId = 1;
        this.setSoftKeys("戻る", "");
    }

    /** 個人情報変更フォームを構築する */
    private void buildPersonalInfoForm() {
        // Boxes 2 to 8 are prefilled from the user_inf values ConfigStore has kept since login, so
        // a field left alone is sent back as it was. handlePersonalInfoInputKey reads ids 2 to 9
        // in this order, the last being the mail spinner.
        int y = 0;
        y += super.addImage("KDFBZ4", 0, y);
        y += super.addImageOrResource("KDFSBD", 0, y);
        y += 25;
        super.addText("漢字氏名", 0, y);
        super.addText("姓", 105, y);
        // Name limits are the configured maximum halved by integer division: a setting of 20
        // allows 10, and 21 also gives 10.
        super.addEditText(2, ConfigStore.getValue("SBSCRBR_KNJ_SNAME"), 0, 4, 128, y, 182,
                AreaDataStore.readIntItem("INCHK_KNJSNAME_DIGIT_MAX") / 2);
        y += 25;
        super.addText("名", 105, y);
        super.addEditText(3, ConfigStore.getValue("SBSCRBR_KNJ_NAME"), 0, 4, 128, y, 182,
                AreaDataStore.readIntItem("INCHK_KNJNAME_DIGIT_MAX") / 2);
        y += 25;
        super.addText("カナ氏名", 0, y);
        super.addText("姓", 105, y);
        super.addEditText(4, ConfigStore.getValue("SBSCRBR_KNA_SNAME"), 0, 4, 128, y, 182,
                AreaDataStore.readIntItem("INCHK_KANASNAME_DIGIT_MAX") / 2);
        y += 25;
        super.addText("名", 105, y);
        super.addEditText(5, ConfigStore.getValue("SBSCRBR_KNA_NAME"), 0, 4, 128, y, 182,
                AreaDataStore.readIntItem("INCHK_KANANAME_DIGIT_MAX") / 2);
        y += 25;
        super.addText("生年月日", 0, y);
        // The birthday box is prefilled with BIRTHDAY as stored, the eight-character form that the
        // confirm screen later splits at 4 and 6.
        y += super.addEditText(6, ConfigStore.getValue("BIRTHDAY"), 0, 1, 105, y, 205,
                AreaDataStore.readIntItem("INCHK_BIRTHDAY_DIGIT_CONST"));
        y += super.addImageOrResource("KDFS04", 0, y);
        super.addText("電話番号", 0, y);
        y += super.addEditText(7, ConfigStore.getValue("MOBILE_TEL_NO_REF"), 0, 1, 105, y, 205,
                AreaDataStore.readIntItem("INCHK_TELNO_DIGIT_MAX"));
        y += super.addImageOrResource("KDFS05", 0, y);
        y += 25;
        y += super.addText("ﾒｰﾙｱﾄﾞﾚｽ", 0, y);
        y += super.addEditText(8, ConfigStore.getValue("MAIL_ADD_MOBILE"), 0, 2, 0, y, 310,
                AreaDataStore.readIntItem("INCHK_MAILADR_DIGIT_MAX"));
        // メール受信可否スピナー
        String[] labels = new String[2];
        // Spinner 9 pairs the permit and refuse labels with their codes turned into strings. The
        // handler receives the chosen code as field 7, which the confirm screen compares with "1"
        // and "0".
        String[] values = new String[2];
        boolean[] showDependents = {false, true};
        values[0] = "";
        values[1] = "";
        labels[0] = AreaDataStore.getItemString("MAIL_PERMITOK_STR");
        labels[1] = AreaDataStore.getItemString("MAIL_PERMITNG_STR");
        // A configured code of 1 becomes "1" here, and the confirm step sends it with a leading
        // zero as "01".
        values[0] = "" + AreaDataStore.readIntItem("MAIL_PERMITOK_CODE");
        values[1] = "" + AreaDataStore.readIntItem("MAIL_PERMITNG_CODE");
        y += super.addImageOrResource("KDFS07", 0, y);
        // The stored MAIL_PERMIT_DIV picks the spinner's starting entry: "01" passes 1 and "00"
        // passes 2. Any other stored value adds no spinner at all.
        if (ConfigStore.getValue("MAIL_PERMIT_DIV").equals("01")) {
            super.addSpinner(9, labels, values, 1, 137, y, 173, showDependents, 0);
        } else if (ConfigStore.getValue("MAIL_PERMIT_DIV").equals("00")) {
            super.addSpinner(9, labels, values, 2, 137, y, 173, showDependents, 0);
        }
        // Bottom button 1 goes on to the checks and the confirm screen, and 0 goes back.
        super.addBottomButton(1, "KDFM0O", "KDFM0P", "");
        super.addBottomButton(0, "KDFM0I", "KDFM0J", "");
        super.focusId = 2;
        this.setSoftKeys("戻る", "");
    }

    /** 生年月日・電話番号入力フォームを構築する */
    private void buildBirthdayTelForm() {
        int y = 0;
        // Display.message holds the id of the screen that opened this form; ConfigStore passes its
        // own id through setMessage before opening KMGC10. The id is kept in originScreenId and
        // mapped to that menu's header bitmap. KMGZ05 and KMG410 both give KDFBZ4, and an id not
        // listed gives no header.
        if ((originScreenId = Display.message).equals("KMGZ04")) {
            y += super.addImage("KDFBZ3", 0, y);
        } else if (originScreenId.equals("KMGZ05") || originScreenId.equals("KMG410")) {
            y += super.addImage("KDFBZ4", 0, y);
        } else if (originScreenId.equals("KMGZ07")) {
            y += super.addImage("KDFBZ5", 0, y);
        } else if (originScreenId.equals("KMGZ11")) {
            y += super.addImage("KDFBZ6", 0, y);
        } else if (originScreenId.equals("KMGZ12")) {
            y += super.addImage("KDFBZ7", 0, y);
        } else if (originScreenId.equals("KNG001")) {
            y += super.addImage("KDFBZ8", 0, y);
        } else if (originScreenId.equals("KNG002")) {
            y += super.addImage("KDFBZ9", 0, y);
        }
        // Edit boxes 2 and 3 are what handleBirthdayTelKey reads as the birthday and the phone
        // number.
        y += super.addImageOrResource("KDFSC0", 0, y);
        y += 25;
        super.addText("生年月日", 0, y);
        y += super.addEditText(2, "", 0, 1, 105, y, 166,
                AreaDataStore.readIntItem("INCHK_BIRTHDAY_DIGIT_CONST"));
        y += super.addImageOrResource("KDFS04", 0, y);
        y += 25;
        super.addText("電話番号", 0, y);
        y += super.addEditText(3, "", 0, 1, 105, y, 166,
                AreaDataStore.readIntItem("INCHK_TELNO_DIGIT_MAX"));
        y += super.addImageOrResource("KDFS05", 0, y);
        super.addBottomButton(1, "KDFM0O", "KDFM0P", "");
        super.addBottomButton(0, "KDFM0I", "KDFM0J", "");
        super.focusId = 2;
        this.setSoftKeys("戻る", "");
    }

    /** バージョン情報画面を構築する */
    private void buildVersionScreen() {
        int y = 0;
        // Only KMGZ05 and KMGZ10 draw a header on this screen. Any other origin starts the page
        // with the KDFSE0 image.
        if ((originScreenId = Display.message).equals("KMGZ05")) {
            y += super.addImage("KDFBZ4", 0, y);
        } else if (originScreenId.equals("KMGZ10")) {
            y += super.addImage("KDFBZ6", 0, y);
        }
        y += super.addImageOrResource("KDFSE0", 0, y);
        y += 25;
        // InputValidator.state selects the product name: "02" and "03" each have their own label,
        // and any other state shows the fatal KMMZZZ error.
        if ("02".equals(InputValidator.state)) {
            int width = getContentWidthDp();
            String label = "ﾓﾊﾞｲﾙWAONﾊﾞｰｼﾞｮﾝ";
            // The label is centred by hand. With a content width of 300 and a label 140 wide, x is
            // (300 - 140) / 2 = 80.
            y += super.addText(label, (width - measureText(label)) / 2, y);
        } else if ("03".equals(InputValidator.state)) {
            int width = getContentWidthDp();
            String label = "ﾓﾊﾞｲﾙJMB WAONﾊﾞｰｼﾞｮﾝ";
            y += super.addText(label, (width - measureText(label)) / 2, y);
        } else {
            InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
        }
        // The version text is placed at y without adding its height, because nothing follows it in
        // the flow.
        String version = "x02.26.00";
        super.addText(version, (getContentWidthDp() - measureText(version)) / 2, y);
        // Button 0 is the only button. handleVersionKey answers it with requestExit, in line with
        // the ﾒﾆｭｰ soft key.
        super.addBottomButton(0, "KDFM00", "KDFM01", "");
        super.focusId = 0;
        this.setSoftKeys("ﾒﾆｭｰ", "");
    }

    /**
     * 残高上限変更ルール一覧画面を構築する。
     * WEB_BALANCE_MAX_CHNG_RULE_NUM 件のルール項目を表示する。
     */
    private void buildBalanceLimitRulesScreen() {
        int y = 0;
        y += super.addImage("KDFBZ4", 0, y);
        y += super.addImageOrResource("KDFSL0", 0, y);
        // The rule count is read as text from WEB_BALANCE_MAX_CHNG_RULE_NUM and parsed to an int.
        // A count of 0 adds no rule buttons.
        int ruleCount = Integer.parseInt(AreaDataStore.getItemString("WEB_BALANCE_MAX_CHNG_RULE_NUM"));
        for (int i = 0; i < ruleCount; i++) {
            // Rule buttons take ids from 3 upward, because ids 0 to 2 belong to the fixed buttons.
            // With two rules, ids 3 and 4 show TITLE1 and TITLE2, and handleLimitRulesKey maps id
            // 3 back to URL1 by subtracting 2.
            y += super.addLeftButton(i + 3, AreaDataStore.getItemString("WEB_BALANCE_MAX_CHNG_RULE_TITLE" + (i + 1)), 0, y);
        }
        y += 50;
        int halfWidth = getContentWidthDp() / 2;
        // Button 1 opens the current-limit screen KMGL01. Button 2, drawn 5 below it, goes back
        // the same way bottom button 0 does.
        y += super.addHalfButton(1, "KDFC06", "KDFC07", "", halfWidth, y);
        y += super.addHalfButton(2, "KDFC09", "KDFC0A", "", halfWidth, y + 5);
        super.addBottomButton(0, "KDFM0I", "KDFM0J", "");
        super.focusId = 1;
        this.setSoftKeys("戻る", "");
    }

    /** 現在の上限額・変更後上限額表示画面を構築する */
    private void buildCurrentLimitScreen() {
        int y = 0;
        y += super.addImage("KDFBZ4", 0, y);
        y += super.addImageOrResource("KDFSL1", 0, y);
        y += 25;
        y += super.addText("現在WAON上限額", 0, y);
        // balanceLimits comes from request 31110, sent by the start menu's button 6 before this
        // flow began. Slot 0 is the balance limit before the change, and slots 2 and 3 are the
        // balance and single-charge limits after it. Each value has 円 appended after separators
        // are added.
        y += super.addText(
                InputValidator.addThousandsSeparators(balanceLimits[0]).concat("円"), 20, y);
        y += super.addText("変更後WAON上限額", 0, y);
        y += super.addText(
                InputValidator.addThousandsSeparators(balanceLimits[2]).concat("円"), 20, y);
        y += super.addText("変更後1回チャージ限度額", 0, y);
        y += super.addText(
                InputValidator.addThousandsSeparators(balanceLimits[3]).concat("円"), 20, y);
        y += 25;
        int halfWidth = getContentWidthDp() / 2;
        // Button 1 sends the change as request 31120 through handleLimitChangeConfirmKey.
        y += super.addHalfButton(1, "KDFCP0", "KDFCP1", "", halfWidth, y);
        super.addBottomButton(0, "KDFM0I", "KDFM0J", "");
        super.focusId = 1;
        this.setSoftKeys("戻る", "");
    }

    /**
     * キャンペーン情報一覧画面を構築する。
     * キャンペーン情報を取得して一覧を表示する。
     */
    private void buildCampaignScreen() {
        // The origin id is recorded, but the header here is KDFBZ4 whatever the origin.
        originScreenId = Display.message;
        int y = 0;
        y += super.addImage("KDFBZ4", 0, y);
        y += super.addImageOrResource("KDFSX7", 0, y);
        y += 25;
        // Starts as an empty list, so handleCampaignKey has a list object even when the fetch
        // throws before assigning one.
        campaignList = new ArrayList<TextRecord>();
        try {
            // The overlay takes all touches while the feed is fetched. It is released as soon as
            // the fetch returns and before any result check, so the dialogs below appear without
            // it.
            CardLock cl = new CardLock();
            cl.acquire(0);
            campaignList = IcCardClient.fetchRssItems(
                    AreaDataStore.getItemString("CAMPAIGN_INFO_URL"),
                    AreaDataStore.readIntItem("CAMPAIGN_INFO_DISP_LIMIT"));
            cl.release();
            // On a non-zero resultCode the main screen's campaign list is emptied. errorMessage is
            // cleared so that setErrorByCode can fill it, and a null result becomes "" so the
            // kind-10 dialog gets text. requestContinue then leaves before any button is built.
            if (IcCardClient.resultCode != 0) {
                MainScreen.instance.showCampaigns(new ArrayList<TextRecord>());
                IcCardClient.errorMessage = null;
                IcCardClient.setErrorByCode(IcCardClient.resultCode);
                if (IcCardClient.errorMessage == null) {
                    IcCardClient.errorMessage = "";
                }
                new MessageDialog(10, IcCardClient.errorMessage).execute();
                this.requestContinue();
                return;
            }
            // A non-zero parseStatus shows the KMMZ70 message instead of the code's error text,
            // and also empties the main screen's list.
            if (IcCardClient.parseStatus != 0) {
                MainScreen.instance.showCampaigns(new ArrayList<TextRecord>());
                InputValidator.showMessage("KMMZ70");
                this.requestContinue();
                return;
            }
            // Item dates are read in the client's feed date format and rewritten as year, month
            // and day with Japanese markers and no leading zeros.
            SimpleDateFormat rssDateFormat = IcCardClient.getDateFormat();
            SimpleDateFormat campaignDateFormat = new SimpleDateFormat("yyyy'年'M'月'd'日'", Locale.JAPAN);
            for (TextRecord item : campaignList) {
                // The button id is the item's position plus one, so the first item gets 1.
                // handleCampaignKey turns it back into an index with index - 1, and 0 stays free
                // for the back button.
                int num = campaignList.indexOf(item) + 1;
                String title = item.getTitle();
                String date = campaignDateFormat.format(rssDateFormat.parse(item.getDate()));
                String description = item.getDescription();
                y += super.addWrappedText(date, 3, 0, y);
                y += super.addImageOrResource("KDFBZA", 0, y);
                y += super.addWrappedText(title, 2, 0, y);
                y += super.addImageOrResource("KDFBZA", 0, y);
                y += super.addWrappedText(description, 3, 0, y);
                y += super.addHalfButton(num, "KDFCX7", "KDFCX7", "KDFCX7", 0, y);
                // Two empty wrapped lines leave a gap before the next item.
                y += super.addWrappedText("", 3, 0, y);
                y += super.addWrappedText("", 3, 0, y);
            }
            // The main screen gets the same list that was drawn here.
            MainScreen.instance.showCampaigns(campaignList);
        } catch (Exception e) {
            MainScreen.instance.showCampaigns(new ArrayList<TextRecord>());
            InputValidator.showMessage("KMMZ70");
            this.requestContinue();
            return;
        }
        super.addBottomButton(0, "KDFM0I", "KDFM0J", "");
        super.focusId = 0;
        this.setSoftKeys("戻る", "");
    }

    /**
     * スタートメニュー画面を構築する。
     */
    private void buildStartMenu() {
        int y = 0;
        // When startJmbRegistration returns true, the menu is not built at all.
        if (InputValidator.startJmbRegistration()) {
            this.requestContinue();
            return;
        }
        // Login runs here, inside this constructor. It skips itself when a login already holds,
        // and the check right after decides whether the menu is built.
        new ConfigStore("KMGZ05").execute();
        if (!ConfigStore.getIsLoggedIn()) {
            this.requestContinue();
            return;
        }
        // The buttons are added in display order, which differs from their ids: id 7 (campaigns)
        // comes first and ids 8 and 9 come near the end. handleStartMenuKey maps each id to its
        // screen.
        y += super.addImage("KDFBZ4", 0, y);
        // メニューボタン
        super.addBottomButton(7, "KDFMg1", "", "");
        super.addBottomButton(1, "KDFMg2", "", "");
        super.addBottomButton(2, "KDFMg3", "", "");
        super.addBottomButton(3, "KDFMg4", "", "");
        super.addBottomButton(4, "KDFMg5", "", "");
        super.addBottomButton(5, "KDFMg6", "", "");
        super.addBottomButton(6, "KDFMg7", "", "");
        super.addBottomButton(8, "KDFMfU", "", "");
        super.addBottomButton(9, "KDFMfV", "", "");
        // Id 0 leaves the member area with requestExit.
        super.addBottomButton(0, "KDFM00", "", "");
        // Focus starts on id 1, the second button shown.
        super.focusId = 1;
        this.setSoftKeys("ﾒﾆｭｰ", "");
    }

    /** 終了時の画面を構築する */
    private void buildLeaveScreen() {
        // The leave screen records its own id, KMGZ08. Its button 1 passes the id on through
        // setMessage, so KMG102 and then KMG100 pick the leave-screen images.
        originScreenId = screenName;
        int y = 0;
        y += super.addImageOrResource("KDFSZ8", 0, y);
        super.addBottomButton(1, "KDFMi0", "KDFMi1", "");
        super.addBottomButton(0, "KDFMi3", "KDFMi4", "");
        super.focusId = 1;
        // Only the right soft key is set, so this screen has no back key.
        this.setSoftKeys("", "終了");
    }

    /** 取得したルール等のテキストを表示する画面を構築する */
    private void showRuleText() {
        // No buttons are added, and onFocusIdle has no case for "rule", so this screen only shows
        // the fetched text.
        super.addWrappedText(ruleText, 3, 0, 0);
        this.setSoftKeys("戻る", "");
    }

    /**
     * 旧WAON番号・個人情報の確認画面を構築する。
     *
     * @param info 入力された旧WAON番号・個人情報の文字列配列
     */
    private void buildOldCardConfirmScreen(String[] info) {
        // Keeps a reference to the static oldCardFields array, not a copy. handleOldCardConfirmKey
        // reads the values through this field.
        oldCardInfo = info;
        // Values start to the right of the widest label, and the scrolling text gets the remaining
        // width less 8.
        int labelWidth = measureText("漢字氏名: ");
        int valueWidth = getContentWidthDp() - labelWidth - 8;

        int y = 0;
        y += super.addImage("KDFBZ4", 0, y);
        y += super.addText("旧WAON番号:", 0, y);
        y += super.addText(oldCardInfo[0], 0, y);
        super.addText("漢字氏名:", 0, y);
        // The family and given names are joined with a full-width space.
        y += super.addScrollingText(oldCardInfo[1] + "　" + oldCardInfo[2], labelWidth, y, valueWidth);
        super.addText("カナ氏名:", 0, y);
        y += super.addScrollingText(oldCardInfo[3] + "　" + oldCardInfo[4], labelWidth, y, valueWidth);
        // The eight-character birthday is split at 4 and 6, so "YYYYMMDD" is shown as
        // "YYYY/MM/DD".
        String birthday = new StringBuffer(oldCardInfo[5].substring(0, 4))
                .append("/").append(oldCardInfo[5].substring(4, 6))
                .append("/").append(oldCardInfo[5].substring(6, 8)).toString();
        y += super.addText("生年月日:", 0, y);
        y += super.addText(birthday, labelWidth, y);
        y += 25;
        y += super.addImageOrResource("KDFS7E", 0, y);

        int halfWidth = getContentWidthDp() / 2;
        // Button 1 sends the shown values as request 15110.
        super.addHalfButton(1, "KDFC70", "KDFC71", "", halfWidth, y + 25);
        super.addBottomButton(0, "KDFM0I", "KDFM0J", "");
        super.focusId = 1;
        this.setSoftKeys("戻る", "");
    }

    /**
     * 残高・ポイント残高の確認画面を構築する。
     *
     * @param data 残高データ: [WAON残高, ポイント残高1, ポイント残高2]
     */
    private void buildBalanceConfirmScreen(String[] data) {
        // The three strings from request 16110 are parsed here. balanceParts stays on this
        // instance for the limit check in handleBalanceConfirmKey.
        balanceParts[0] = Integer.parseInt(data[0]);
        balanceParts[1] = Integer.parseInt(data[1]);
        balanceParts[2] = Integer.parseInt(data[2]);
        // Points are the sum of the two pockets: 120 and 30 give 150.
        String totalBalance = String.valueOf(balanceParts[1] + balanceParts[2]);

        int y = 0;
        y += super.addImage("KDFBZ4", 0, y);
        y += super.addImageOrResource("KDFS7K", 0, y);
        y += 25;
        y += super.addText("WAON残高", 0, y);
        y += super.addText(InputValidator.addThousandsSeparators(String.valueOf(balanceParts[0])), 0, y);
        // 02の場合はポイント残高を追加表示
        if ("02".equals(InputValidator.state)) {
            y += super.addText("WAONﾎﾟｲﾝﾄ残高", 0, y);
            y += super.addText(
                    InputValidator.addThousandsSeparators(totalBalance).concat("ﾎﾟｲﾝﾄ"), 0, y);
        }
        int halfWidth = getContentWidthDp() / 2;
        y += 25;
        // Button 1 goes to the handler that reads the card again and sends request 16120.
        super.addHalfButton(1, "KDFC03", "KDFC04", "", halfWidth, y);
        super.addBottomButton(0, "KDFM0I", "KDFM0J", "");
        super.focusId = 1;
        this.setSoftKeys("戻る", "");
    }

    /**
     * KMG100画面のボタン処理。
     * 1=電文を送信し、結果に応じて次画面へ遷移する。
     */
    private void handleKmg100Key(int buttonId) {
        // Button 0 goes back.
        if (buttonId == 0) {
            this.requestContinue();
        }
        if (buttonId == 1) {
            SettingsHolder settingsHolder = new SettingsHolder();
            // Lock kind 0 shows the plain waiting text while the request runs.
            settingsHolder.setLockMessageKind(0);
            settingsHolder.setRegistrationRequired(false);
            String requestId = null;
            // The request number depends on InputValidator.state: 20110 for "02" and 20150 for
            // "03". Any other state shows the fatal KMMZZZ error.
            if ("02".equals(InputValidator.state)) {
                requestId = "20110";
            } else if ("03".equals(InputValidator.state)) {
                requestId = "20150";
            } else {
                InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
            }
            // Result 0 shows the completion screen KMG101. Result -1 ends this screen, first
            // showing the leave screen KMGZ08 unless isRegistrationComplete is true. Result -4
            // opens "LEAVE", which is the same KMGZ08 screen. Result -3 and any other result
            // return without opening a screen.
            int result = IcCardClient.sendWithId(requestId, settingsHolder);
            WaonMembershipScreen nextScreen;
            if (result == 0) {
                nextScreen = new WaonMembershipScreen("KMG101");
            } else {
                if (result == -1) {
                    if (InputValidator.isRegistrationComplete()) {
                        this.requestExit();
                        return;
                    }
                    new WaonMembershipScreen("KMGZ08").execute();
                    this.requestExit();
                    return;
                }
                if (result != -3) {
                    if (result == -4) {
                        nextScreen = new WaonMembershipScreen("LEAVE");
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
            // nextScreen is assigned only on the 0 and -4 paths, and these are the only paths that
            // reach this line.
            nextScreen.execute();
        }
    }

    /**
     * 入力した個人情報の確認画面を構築する。
     *
     * @param fields 個人情報フィールド配列
     */
    private void buildPersonalInfoConfirmScreen(String[] fields) {
        // fields is the static personalFields array itself, stored again here.
        personalFields = fields;
        int labelWidth = measureText("漢字氏名: ");
        int valueWidth = getContentWidthDp() - labelWidth - 8;

        int y = 0;
        y += super.addImage("KDFBZ4", 0, y);
        y += super.addImageOrResource("KDFSBB", 0, y);
        y += 25;
        super.addText("漢字氏名:", 0, y);
        // The fields come in the order the input handler read them: kanji family and given name,
        // kana family and given name, birthday, phone, mail address and the mail-permission code.
        y += super.addScrollingText(fields[0] + "　" + fields[1], labelWidth, y, valueWidth);
        super.addText("カナ氏名:", 0, y);
        y += super.addScrollingText(fields[2] + "　" + fields[3], labelWidth, y, valueWidth);
        String birthday = new StringBuffer(fields[4].substring(0, 4))
                .append("/").append(fields[4].substring(4, 6))
                .append("/").append(fields[4].substring(6, 8)).toString();
        super.addText("生年月日:", 0, y);
        y += super.addText(birthday, labelWidth, y);
        super.addText("電話番号:", 0, y);
        y += super.addText(fields[5], labelWidth, y);
        y += super.addText("ﾒｰﾙｱﾄﾞﾚｽ:", 0, y);
        // The mail address gets its own full-width row under its label, with a leading space.
        y += super.addScrollingText(" " + fields[6], 0, y, getContentWidthDp() - 8);
        String mailPermit = "";
        // Code "1" picks the permit label and "0" the refuse label. Any other code leaves the line
        // empty.
        if (fields[7].equalsIgnoreCase("1")) {
            mailPermit = AreaDataStore.getItemString("MAIL_PERMITOK_STR");
        } else if (fields[7].equalsIgnoreCase("0")) {
            mailPermit = AreaDataStore.getItemString("MAIL_PERMITNG_STR");
        }
        super.addText("お得な情報:", 0, y);
        super.addText(mailPermit, measureText("お得な情報: "), y);

        int halfWidth = getContentWidthDp() / 2;
        y += 25;
        // Button 1 sends request 14110 through handlePersonalInfoConfirmKey.
        super.addHalfButton(1, "KDFCB0", "KDFCB1", "", halfWidth, y + 25);
        super.addBottomButton(0, "KDFM0I", "KDFM0J", "");
        super.focusId = 1;
        this.setSoftKeys("戻る", "");
    }

    /**
     * KMG102画面のボタン処理。
     * 0=戻る、1=KMG100画面へ。
     */
    private void handleKmg102Key(int buttonId) {
        if (buttonId == 0) {
            this.requestContinue();
        }
        if (buttonId == 1) {
            // KMG100 takes its images from the originScreenId this screen stored while it was
            // built.
            new WaonMembershipScreen("KMG100").execute();
        }
    }

    /**
     * 新しいパスワードの入力画面を構築する。
     *
     * @param data 入力済みの [生年月日, 電話番号] 文字列配列
     */
    private void buildNewPasswordForm(String[] data) {
        // Keeps the birthday and phone number that request 19120 accepted. handleNewPasswordKey
        // sends them again together with the new password.
        birthdayTelInput = data;
        String screenTitle;
        int y = 0;
        // Uses the same origin-to-header mapping as the birthday form and reads the same
        // Display.message, so both steps show one header as long as nothing has set a message in
        // between.
        if ((originScreenId = Display.message).equals("KMGZ04")) {
            screenTitle = "KDFBZ3";
            y += super.addImage(screenTitle, 0, y);
        } else if (originScreenId.equals("KMGZ05") || originScreenId.equals("KMG410")) {
            screenTitle = "KDFBZ4";
            y += super.addImage(screenTitle, 0, y);
        } else if (originScreenId.equals("KMGZ07")) {
            screenTitle = "KDFBZ5";
            y += super.addImage(screenTitle, 0, y);
        } else if (originScreenId.equals("KMGZ11")) {
            screenTitle = "KDFBZ6";
            y += super.addImage(screenTitle, 0, y);
        } else if (originScreenId.equals("KMGZ12")) {
            screenTitle = "KDFBZ7";
            y += super.addImage(screenTitle, 0, y);
        } else if (originScreenId.equals("KNG001")) {
            screenTitle = "KDFBZ8";
            y += super.addImage(screenTitle, 0, y);
        } else if (originScreenId.equals("KNG002")) {
            screenTitle = "KDFBZ9";
            y += super.addImage(screenTitle, 0, y);
        }
        y += super.addImageOrResource("KDFSC1", 0, y);
        y += 25;
        super.addText("新ﾊﾟｽﾜｰﾄﾞ", 0, y);
        y += 30;
        super.addEditText(1, "", 1, 2, 40, y, 200, AreaDataStore.readIntItem("INCHK_PWD_DIGIT_MAX2"));
        y += 30;
        super.addText("新ﾊﾟｽﾜｰﾄﾞ確認", 0, y);
        y += 30;
        y += super.addEditText(2, "", 1, 2, 40, y, 200, AreaDataStore.readIntItem("INCHK_PWD_DIGIT_MAX2"));
        y += 25;
        // Spinner 4 switches password display, as spinner 5 does on the change form.
        y += super.addEditSpinner(4,
                new String[]{
                        App.getAppContext().getString(R.string.hide_password),
                        App.getAppContext().getString(R.string.show_password)
                },
                new String[]{"0", "1"},
                null, 1, 40, y, 200,
                new boolean[]{true, true}, 2) + 30;
        // Button 3 is the one handleNewPasswordKey sends on.
        super.addHalfButton(3, "KDFCC0", "KDFCC1", "", getContentWidthDp() / 2, y);
        super.addBottomButton(0, "KDFM0I", "KDFM0J", "");
        super.focusId = 1;
        this.setSoftKeys("戻る", "");
    }

    /**
     * パスワード変更画面のボタン処理。
     */
    private void handlePasswordChangeKey(int buttonId) {
        if (buttonId == 0) {
            this.requestContinue();
        }
        if (buttonId == 4) {
            // All three boxes are read and then cleared before validation, so the typed passwords
            // leave the screen whether or not they pass.
            String[] passwords = new String[3];
            for (int i = 0; i < passwords.length; i++) {
                passwords[i] = super.getEditText(i + 1);
                super.setEditText(i + 1, "");
            }
            // isValidPasswordSet also gets the repeated password. Only the current and new
            // passwords are sent, each passed through sha1Hex.
            if (!InputValidator.isValidPasswordSet(passwords[0], passwords[1], passwords[2])) {
                return;
            }
            SettingsHolder settingsHolder = new SettingsHolder();
            settingsHolder.putValue("pre_pwd", InputValidator.sha1Hex(passwords[0]));
            settingsHolder.putValue("new_pwd", InputValidator.sha1Hex(passwords[1]));
            settingsHolder.setLockMessageKind(0);
            settingsHolder.setRegistrationRequired(true);
            // Success shows the KMGB02 completion screen, and -1 ends this screen. Any other
            // result opens nothing, and the boxes stay empty.
            int result = IcCardClient.sendPlain("13110", settingsHolder);  // パスワード変更
            if (result == 0) {
                new WaonMembershipScreen("KMGB02").execute();
            }
            if (result == -1) {
                this.requestExit();
            }
        }
    }

    /**
     * 個人情報変更入力画面のボタン処理。
     * 1=入力値を検証して確認画面へ。
     */
    private void handlePersonalInfoInputKey(int index) {
        if (index == 0) {
            this.requestContinue();
        }
        if (index == 1) {
            // 個人情報フィールドをすべて取得してバリデーションを実施
            personalFields = new String[8];
            for (int i = 0; i < personalFields.length; i++) {
                personalFields[i] = super.getEditText(i + 2);
            }
            // The checks run in screen order and stop at the first failure, so only one problem is
            // reported at a time.
            if (!InputValidator.isValidKanjiFamilyName(personalFields[0])) return;
            if (!InputValidator.isValidKanjiFirstName(personalFields[1])) return;
            if (!InputValidator.isValidKanaFamilyName(personalFields[2])) return;
            if (!InputValidator.isValidKanaFirstName(personalFields[3])) return;
            if (!InputValidator.isValidBirthday(personalFields[4])) return;
            if (!InputValidator.isValidShortPhoneNumber(personalFields[5])) return;
            if (!InputValidator.isValidMailAddress(personalFields[6])) return;
            Display nextDialog;
            // A birthday under the minimum age goes to the registration class's KMG008 screen,
            // with this screen's id passed through setMessage. Otherwise the confirm screen KMGB11
            // is built from personalFields.
            if (!InputValidator.isOverMinimumAge(personalFields[4])) {
                this.setMessage(this.screenName);
                nextDialog = new WaonRegistrationScreen("KMG008");
            } else {
                nextDialog = new WaonMembershipScreen("KMGB11");
            }
            nextDialog.execute();
        }
    }

    /**
     * 個人情報最終確認後の変更登録処理。
     */
    private void handlePersonalInfoConfirmKey(int index) {
        if (index == 0) {
            this.requestContinue();
        }
        if (index == 1) {
            SettingsHolder settingsHolder = new SettingsHolder();
            settingsHolder.putValue("knj_sname", personalFields[0]);
            settingsHolder.putValue("knj_name", personalFields[1]);
            settingsHolder.putValue("kana_sname", personalFields[2]);
            settingsHolder.putValue("kana_name", personalFields[3]);
            settingsHolder.putValue("birthday", personalFields[4]);
            settingsHolder.putValue("tel_no", personalFields[5]);
            settingsHolder.putValue("mail_add_mobile", personalFields[6]);
            // The single-character code gets a leading zero: "1" is sent as "01" and "0" as "00".
            settingsHolder.putValue("mail_permit", "0" + personalFields[7]);
            settingsHolder.setLockMessageKind(0);
            settingsHolder.setRegistrationRequired(true);
            // On success the returned user_inf overwrites the stored entries it names and leaves
            // the others, so later screens show the new data. A missing user_inf, or one with an
            // entry that has no key, gives the fatal error.
            int result = IcCardClient.sendPlain("14110", settingsHolder);  // 個人情報変更
            if (result == 0) {
                Hashtable<String, String> responseFields = IcCardClient.getLastResponse();
                String userInf = responseFields.get("user_inf");
                if (!ConfigStore.loadUserInfo(userInf)) {
                    InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
                }
                new WaonMembershipScreen("KMGB12").execute();
            }
            if (result == -1) {
                this.requestExit();
            }
        }
    }

    /** バージョン情報画面のボタン処理 */
    private void handleVersionKey(int index) {
        // Button 0 leaves with requestExit rather than requestContinue, ending the chain back to
        // the menu.
        if (index == 0) {
            this.requestExit();
        }
    }

    /**
     * 残高上限変更ルール画面のボタン処理。
     * 0,2=戻る、1=次へ、3以上=各ルールのURLを開く。
     */
    private void handleLimitRulesKey(int index) {
        if (index == 0 || index == 2) {
            this.requestContinue();
        } else if (index == 1) {
            new WaonMembershipScreen("KMGL01").execute();
        } else {
            // Any id above 2 is a rule button: id 3 opens WEB_BALANCE_MAX_CHNG_RULE_URL1 and id 4
            // opens URL2.
            InputValidator.tryActivateApp(
                    AreaDataStore.getItemString("WEB_BALANCE_MAX_CHNG_RULE_URL" + (index - 2)));
        }
    }

    /**
     * 上限額変更確認画面のボタン処理。
     * 1=変更を送信する。
     */
    private void handleLimitChangeConfirmKey(int index) {
        if (index == 0) {
            this.requestContinue();
        }
        if (index == 1) {
            SettingsHolder settingsHolder = new SettingsHolder();
            settingsHolder.setLockMessageKind(0);
            settingsHolder.setRegistrationRequired(true);
            // Request 31120 carries no fields of its own. On success the user_inf sent back
            // updates the stored values before the KMGL02 completion screen is shown.
            int result = IcCardClient.sendWithId("31120", settingsHolder);
            if (result == 0) {
                Hashtable<String, String> responseFields = IcCardClient.getLastResponse();
                String userInf = responseFields.get("user_inf");
                if (!ConfigStore.loadUserInfo(userInf)) {
                    InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
                }
                new WaonMembershipScreen("KMGL02").execute();
            } else if (result == -1) {
                this.requestExit();
            }
        }
    }

    /**
     * キャンペーン画面のボタン処理。
     * 0=戻る、それ以外=選択したキャンペーンのリンクを開く。
     */
    private void handleCampaignKey(int index) {
        if (index == 0) {
            this.requestContinue();
        } else {
            // The button id is the item's position plus one, so id 1 is the first item of
            // campaignList.
            TextRecord record = campaignList.get(index - 1);
            String link = record.getLink();
            // A missing or blank link becomes "about:blank" before it is handed to tryActivateApp.
            if (link == null || "".equals(link.trim())) {
                link = "about:blank";
            }
            InputValidator.tryActivateApp(link);
        }
    }

    /**
     * スタートメニュー画面のボタン処理。
     */
    private void handleStartMenuKey(int index) {
        if (index == 0) {
            this.requestExit();
        }
        if (index == 1) {
            new WaonMembershipScreen("KMGB01").execute();
        }
        if (index == 2) {
            new WaonMembershipScreen("KMGB10").execute();
        }
        if (index == 3) {
            new WaonMembershipScreen("KMG410").execute();
        }
        if (index == 4) {
            // The inquiry screen gets this menu's id through setMessage before it opens.
            this.setMessage(this.screenName);
            new WaonInquiryScreen("KMGD00").execute();
        }
        if (index == 5) {
            new WaonMembershipScreen("KMG700").execute();
        }
        if (index == 6) {
            // 上限額の変更前・変更後の値を取得
            SettingsHolder settingsHolder = new SettingsHolder();
            // Fetches the limits before and after the change, then shows the rules screen KMGL00.
            // KMGL01 shows the values kept here.
            settingsHolder.setLockMessageKind(0);
            settingsHolder.setRegistrationRequired(true);
            settingsHolder.markFlagged(true);
            // The four response fields go into a new static balanceLimits array. Result -1 ends
            // the menu, and any other failure opens nothing.
            int result = IcCardClient.sendPlain("31110", settingsHolder);
            if (result == 0) {
                balanceLimits = new String[4];
                Hashtable<String, String> responseFields = IcCardClient.getLastResponse();
                balanceLimits[0] = responseFields.get("chng_bef_balance_limit");
                balanceLimits[1] = responseFields.get("chng_bef_charge_limit");
                balanceLimits[2] = responseFields.get("chng_aft_balance_limit");
                balanceLimits[3] = responseFields.get("chng_aft_charge_limit");
                new WaonMembershipScreen("KMGL00").execute();
            } else if (result == -1) {
                this.requestExit();
            }
        }
        if (index == 7) {
            // Campaigns, version and KMG102 each receive this menu's id through setMessage and
            // pick their header from it.
            this.setMessage(this.screenName);
            new WaonMembershipScreen("KMGX00").execute();
        }
        if (index == 8) {
            this.setMessage(this.screenName);
            new WaonMembershipScreen("KMGE00").execute();
        }
        if (index == 9) {
            this.setMessage(this.screenName);
            new WaonMembershipScreen("KMG102").execute();
        }
    }

    /**
     * 終了時画面のボタン処理。
     * 0=問い合わせ先を開く、1=KMG102画面へ。
     */
    private void handleLeaveKey(int index) {
        if (index == 0) {
            InputValidator.tryActivateApp(AreaDataStore.getItemString("INQUIRY_TEL_URL"));
        }
        if (index == 1) {
            // originScreenId holds KMGZ08 here, stored when this leave screen was built, so KMG102
            // and then KMG100 show the leave-screen images.
            this.setMessage(originScreenId);
            new WaonMembershipScreen("KMG102").execute();
        }
    }

    /**
     * 機種変更画面のボタン処理。
     * 0=戻る、1=機種変更確認、2=説明テキスト表示、3=ご本人さま情報の確認。
     */
    private void handleModelChangeKey(int index) {
        if (index == 0) {
            this.requestContinue();
        }
        if (index == 1) {
            new WaonMembershipScreen("KMG411").execute();
        }
        if (index == 2) {
            // 説明テキストを取得してルール表示画面へ
            CardLock cardLock = new CardLock();
            // The explanation text is fetched under the overlay into the static ruleText. A zero
            // resultCode shows it on a "rule" screen. Anything else shows the error message for
            // that code, or "" when setErrorByCode leaves none.
            cardLock.acquire(0);
            ruleText = IcCardClient.fetchString(AreaDataStore.getItemString("CHANGE_TEXT_URL"));
            cardLock.release();
            int resultCode = IcCardClient.resultCode;
            Display nextDisplay;
            if (resultCode == 0) {
                nextDisplay = new WaonMembershipScreen("rule");
            } else {
                IcCardClient.errorMessage = null;
                IcCardClient.setErrorByCode(resultCode);
                if (IcCardClient.errorMessage == null) {
                    IcCardClient.errorMessage = "";
                }
                nextDisplay = new MessageDialog(10, IcCardClient.errorMessage);
            }
            nextDisplay.execute();
        }
        // The registered-data link, id 3, opens the identity check KMG413.
        if (index == 3) {
            new WaonMembershipScreen("KMG413").execute();
        }
    }

    /**
     * 機種変更確認画面のボタン処理。
     * 0=戻る、1=機種変更を送信する、2=個人情報変更画面へ。
     */
    private void handleModelChangeConfirmKey(int index) {
        if (index == 0) {
            this.requestContinue();
        }
        if (index == 1) {
            SettingsHolder settingsHolder = new SettingsHolder();
            settingsHolder.setLockMessageKind(0);
            settingsHolder.setRegistrationRequired(true);
            // This screen is the request's callback. onComplete stores the returned model-change
            // password, which KMG412 then reads back.
            settingsHolder.setCallback(this);
            // Results are handled as on KMG100: 0 shows the password screen KMG412, -1 ends this
            // screen, -4 opens the leave screen, and -3 and other results open nothing.
            int result = IcCardClient.sendWithId("17110", settingsHolder);
            if (result == 0) {
                new WaonMembershipScreen("KMG412").execute();
            } else if (result == -1) {
                this.requestExit();
            } else if (result != -3) {
                if (result == -4) {
                    new WaonMembershipScreen("LEAVE").execute();
                }
            }
        }
        // The change-registered-data link, id 2, opens the personal-data form.
        if (index == 2) {
            new WaonMembershipScreen("KMGB10").execute();
        }
    }

    /**
     * KMG100画面を構築する。
     */
    private void buildKmg100Screen() {
        int y = 0;
        // originScreenId is not read from Display.message here. It is the value KMG102 stored just
        // before: KMGZ05 from the start menu or KMGZ08 from the leave screen. Any other value
        // leaves the page without images.
        if (originScreenId.equals("KMGZ05")) {
            y += super.addImage("KDFBZ4", 0, y);
            y += super.addImageOrResource("KDFS10", 0, y);
        } else if (originScreenId.equals("KMGZ08")) {
            y += super.addImageOrResource("KDFS14", 0, y);
        }
        int halfWidth = getContentWidthDp() / 2;
        y += 25;
        super.addHalfButton(1, "KDFC10", "KDFC11", "", halfWidth, y);
        super.addBottomButton(0, "KDFM0I", "KDFM0J", "");
        super.focusId = 1;
        this.setSoftKeys("戻る", "");
    }

    /**
     * 機種変更反映用パスワード表示画面のボタン処理。
     * 0=アプリ終了、1=保存データを削除してアプリ終了。
     */
    private void handleModelChangeDoneKey(int index) {
        // Both buttons end the app. Button 1 first deletes the data SecureFileStore holds, which
        // onComplete filled.
        if (index == 0) {
            App.finishApp();
        }
        if (index == 1) {
            SecureFileStore.deleteData();
            App.finishApp();
        }
    }

    /**
     * ご本人さま情報の確認画面のボタン処理。
     * 0=戻る、1=個人情報変更画面へ。
     */
    private void handleIdentityCheckKey(int index) {
        if (index == 0) {
            this.requestContinue();
        }
        if (index == 1) {
            new WaonMembershipScreen("KMGB10").execute();
        }
    }

    /**
     * KMG102画面を構築する。
     */
    private void buildKmg102Screen() {
        int y = 0;
        if ((originScreenId = Display.message).equals("KMGZ05")) {
            // The KDFS12 image is placed at the header's height, which comes from the inner
            // addImage call. y then holds only the second image's height, and nothing below reads
            // y.
            y += super.addImageOrResource("KDFS12", 0, super.addImage("KDFBZ4", 0, y));
        } else if (originScreenId.equals("KMGZ08")) {
            y += super.addImageOrResource("KDFS13", 0, y);
        }
        super.addBottomButton(1, "KDFM0O", "KDFM0P", "");
        super.addBottomButton(0, "KDFM0I", "KDFM0J", "");
        super.focusId = 1;
        this.setSoftKeys("戻る", "");
    }

    /**
     * 再発行メニュー画面のボタン処理。
     * 0=戻る、1=旧WAON情報入力、2=残高確認、3=説明テキスト表示、4=問い合わせ先を開く。
     */
    private void handleReissueMenuKey(int index) {
        if (index == 0) {
            this.requestContinue();
        }
        if (index == 1) {
            new WaonMembershipScreen("KMG710").execute();
        }
        if (index == 2) {
            // 残高・ポイント残高を取得
            SettingsHolder settingsHolder = new SettingsHolder();
            settingsHolder.setLockMessageKind(0);
            settingsHolder.setRegistrationRequired(true);
            settingsHolder.markFlagged(true);
            // Request 16110 returns the value balance and two point pockets as strings. They are
            // kept in a new static reissueBalances array for the KMG720 screen.
            int result = IcCardClient.sendPlain("16110", settingsHolder);
            if (result == 0) {
                reissueBalances = new String[3];
                Hashtable<String, String> responseFields = IcCardClient.getLastResponse();
                reissueBalances[0] = responseFields.get("dl_valid_value_val");
                reissueBalances[1] = responseFields.get("pt_rem_val_pckt1");
                reissueBalances[2] = responseFields.get("pt_rem_val_pckt2");
                new WaonMembershipScreen("KMG720").execute();
            }
            if (result == -1) {
                this.requestExit();
            }
        }
        if (index == 3) {
            // 再発行の説明テキストを取得してルール表示画面へ
            CardLock cardLock = new CardLock();
            // Follows the same fetch-and-show path as the model change text, but reads from
            // REISSUE_TEXT_URL.
            cardLock.acquire(0);
            ruleText = IcCardClient.fetchString(AreaDataStore.getItemString("REISSUE_TEXT_URL"));
            cardLock.release();
            int resultCode = IcCardClient.resultCode;
            Display nextDisplay;
            if (resultCode == 0) {
                nextDisplay = new WaonMembershipScreen("rule");
            } else {
                IcCardClient.errorMessage = null;
                IcCardClient.setErrorByCode(resultCode);
                if (IcCardClient.errorMessage == null) {
                    IcCardClient.errorMessage = "";
                }
                nextDisplay = new MessageDialog(10, IcCardClient.errorMessage);
            }
            nextDisplay.execute();
        }
        if (index == 4) {
            InputValidator.tryActivateApp(AreaDataStore.getItemString("INQUIRY_TEL_URL"));
        }
    }

    /**
     * 機種変更画面を構築する。
     */
    private void buildModelChangeScreen() {
        int y = 0;
        // The checks run before anything is drawn, and a failed check leaves without a screen.
        // They are the JMB registration hook, the login (run here when none holds), isAppReady
        // with message KMMZ42, and a card check result of 8001, which ends with requestExit.
        if (InputValidator.startJmbRegistration()) {
            this.requestContinue();
            return;
        }
        new ConfigStore("KMG410").execute();
        if (!ConfigStore.getIsLoggedIn()) {
            this.requestContinue();
            return;
        }
        if (!InputValidator.isAppReady()) {
            InputValidator.showMessage("KMMZ42");
            this.requestContinue();
            return;
        }
        if (FelicaCard.checkCard() == 8001) {
            this.requestExit();
            return;
        }
        y += super.addImage("KDFBZ4", 0, y);
        y += super.addImageRow("KDFS4E", 0, y);
        y += 25;
        y += super.addImageRow("KDFE80", 0, y);
        y += super.addImageRow("KDFE81", 0, y);
        y += super.addImageRow("KDFE82", 0, y);
        String linkText = "登録情報を確認する＞";
        int labelWidth = measureText(linkText);
        // The link is right-aligned at content width minus text width. For example, 300 - 120 puts
        // it at x 180.
        y += super.addLinkText(3, linkText, getContentWidthDp() - labelWidth, y);
        y += super.addImageRow("KDFE83", 0, y);
        y += super.addImageRow("KDFE84", 0, y);
        y += super.addImageRow("KDFE85", 0, y);
        y += super.addImageRow("KDFE86", 0, y);
        y += super.addImageRow("KDFE87", 0, y);
        y += super.addImageRow("KDFE88", 0, y);
        y += 25;
        y += super.addImageRow("KDFE89", 0, y);
        y += super.addImageRow("KDFE8A", 0, y);
        y += super.addImageRow("KDFE8B", 0, y);
        // Button 1 opens the confirm screen KMG411, and button 2 fetches and shows the explanation
        // text.
        super.addBottomButton(1, "KDFM42", "", "");
        super.addBottomButton(2, "KDFM40", "", "");
        super.addBottomButton(0, "KDFM0I", "KDFM0J", "");
        super.focusId = 1;
        this.setSoftKeys("戻る", "");
    }

    /**
     * 旧WAON情報入力画面のボタン処理。
     * 0=戻る、1=入力値を検証して確認画面へ。
     */
    private void handleOldCardInputKey(int index) {
        if (index == 0) {
            this.requestContinue();
        }
        if (index == 1) {
            // Boxes 2 to 7 fill the static oldCardFields in place, and KMG711 then reads them. A
            // failed check returns before KMG711 is built, but the values already read stay in the
            // array.
            for (int i = 0; i < oldCardFields.length; i++) {
                oldCardFields[i] = super.getEditText(i + 2);
            }
            if (!InputValidator.isValidWaonNo(oldCardFields[0])) return;
            if (!InputValidator.isValidKanjiFamilyName(oldCardFields[1])) return;
            if (!InputValidator.isValidKanjiFirstName(oldCardFields[2])) return;
            if (!InputValidator.isValidKanaFamilyName(oldCardFields[3])) return;
            if (!InputValidator.isValidKanaFirstName(oldCardFields[4])) return;
            if (!InputValidator.isValidBirthday(oldCardFields[5])) return;
            new WaonMembershipScreen("KMG711").execute();
        }
    }

    /**
     * 旧WAON情報確認画面のボタン処理。
     * 0=戻る、1=旧WAON情報を送信する。
     */
    private void handleOldCardConfirmKey(int index) {
        if (index == 0) {
            this.requestContinue();
        }
        if (index == 1) {
            SettingsHolder settingsHolder = new SettingsHolder();
            // The values shown on the confirm screen are sent unchanged as request 15110, the
            // first of them as old_waon_no.
            settingsHolder.putValue("old_waon_no", oldCardInfo[0]);
            settingsHolder.putValue("knj_sname", oldCardInfo[1]);
            settingsHolder.putValue("knj_name", oldCardInfo[2]);
            settingsHolder.putValue("kana_sname", oldCardInfo[3]);
            settingsHolder.putValue("kana_name", oldCardInfo[4]);
            settingsHolder.putValue("birthday", oldCardInfo[5]);
            settingsHolder.setLockMessageKind(0);
            settingsHolder.setRegistrationRequired(true);
            int result = IcCardClient.sendPlain("15110", settingsHolder);
            if (result == 0) {
                new WaonMembershipScreen("KMG712").execute();
            } else if (result == -1) {
                this.requestExit();
            }
        }
    }

    /**
     * 機種変更確認画面を構築する。
     */
    private void buildModelChangeConfirmScreen() {
        // The card is checked before anything is drawn, and result 8001 ends the screen.
        if (FelicaCard.checkCard() == 8001) {
            this.requestExit();
            return;
        }
        // calcCurrentSplit supplies the two point pockets, shown as one sum when the state is
        // "02". The value balance shown above them comes from FelicaCard.balance.
        int[] balance = InputValidator.calcCurrentSplit();
        int labelWidth = measureText("カナ氏名: ");
        int valueWidth = getContentWidthDp() - labelWidth - 8;
        int y = 0;
        y += super.addImage("KDFBZ4", 0, y);
        y += super.addImageOrResource("KDFS4F", 0, y);
        y += 25;
        y += super.addText("WAON残高", 0, y);
        y += super.addText(
                InputValidator.addThousandsSeparators(String.valueOf(FelicaCard.balance)), 0, y);
        if ("02".equals(InputValidator.state)) {
            y += super.addText("WAONﾎﾟｲﾝﾄ残高", 0, y);
            y += super.addText(
                    InputValidator.addThousandsSeparators(String.valueOf(balance[0] + balance[1])).concat("ﾎﾟｲﾝﾄ"), 0, y);
        }
        y += 25;
        super.addText("カナ氏名:", 0, y);
        y += super.addScrollingText(
                ConfigStore.getValue("SBSCRBR_KNA_SNAME") + "　" + ConfigStore.getValue("SBSCRBR_KNA_NAME"),
                labelWidth, y, valueWidth);
        // BIRTHDAY must hold at least eight characters for the split at 4, 6 and 8 into year,
        // month and day.
        String birthday = new StringBuffer(ConfigStore.getValue("BIRTHDAY").substring(0, 4))
                .append("/").append(ConfigStore.getValue("BIRTHDAY").substring(4, 6))
                .append("/").append(ConfigStore.getValue("BIRTHDAY").substring(6, 8)).toString();
        super.addText("生年月日:", 0, y);
        y += super.addText(birthday, labelWidth, y);
        super.addText("電話番号:", 0, y);
        y += super.addText(ConfigStore.getValue("MOBILE_TEL_NO_REF"), labelWidth, y);
        String changeLinkText = "登録情報を変更する＞";
        int changeLinkWidth = measureText(changeLinkText);
        // The link row takes 25 more beyond its own height, and another 25 follows before the send
        // button.
        y += super.addLinkText(2, changeLinkText, getContentWidthDp() - changeLinkWidth, y) + 25;
        int halfWidth = getContentWidthDp() / 2;
        y += 25;
        super.addHalfButton(1, "KDFC42", "", "", halfWidth, y);
        super.addBottomButton(0, "KDFM0I", "KDFM0J", "");
        super.focusId = 1;
        this.setSoftKeys("戻る", "");
    }

    /**
     * 残高確認画面のボタン処理。
     * 0=戻る、1=残高を検証して送信する。
     */
    private void handleBalanceConfirmKey(int index) {
        if (index == 0) {
            this.requestContinue();
        }
        if (index == 1) {
            // The card is read again at the moment of sending, and its current split is compared
            // through isWithinLimits with the balances fetched by request 16110. A false result
            // returns without sending.
            if (FelicaCard.checkCard() == 8001) {
                this.requestExit();
                return;
            }
            int[] balance = InputValidator.calcCurrentSplit();
            if (!InputValidator.isWithinLimits(balanceParts, balance)) {
                return;
            }
            SettingsHolder settingsHolder = new SettingsHolder();
            settingsHolder.setLockMessageKind(0);
            settingsHolder.setRegistrationRequired(true);
            // Results are handled as for 17110: 0 shows KMG721, -1 ends this screen, and -4 opens
            // the leave screen.
            int result = IcCardClient.sendWithId("16120", settingsHolder);
            if (result == 0) {
                new WaonMembershipScreen("KMG721").execute();
            } else if (result == -1) {
                this.requestExit();
            } else if (result != -3) {
                if (result == -4) {
                    new WaonMembershipScreen("LEAVE").execute();
                }
            }
        }
    }

    /**
     * 機種変更反映用パスワード表示画面を構築する。
     */
    private void buildModelChangePasswordScreen() {
        int y = 0;
        y += super.addImage("KDFBZ4", 0, y);
        y += super.addImageOrResource("KDFS4C", 0, y);
        y += 25;
        y += super.addText("機種変更反映用ﾊﾟｽﾜｰﾄﾞ", 0, y);
        // The stored data is decrypted with the same FelicaCard.containerIssueInfo and
        // FelicaCard.idm arguments that onComplete passed when it encrypted it.
        String modelChangePassword = SecureFileStore.decrypt(
                SecureFileStore.loadData(), FelicaCard.containerIssueInfo, FelicaCard.idm);
        // A nine-character value is grouped in threes, so "ABCDEFGHI" is shown as "ABC-DEF-GHI".
        // Other lengths are shown as they are.
        if (modelChangePassword.length() == 9) {
            modelChangePassword = modelChangePassword.substring(0, 3) + "-" + modelChangePassword.substring(3, 6) + "-" + modelChangePassword.substring(6, 9);
        }
        super.addWrappedText(modelChangePassword, 4, 0, y);
        // Button 1, which deletes the stored data before quitting, and its explanation image are
        // added only when the area data has the KDFC46 image.
        if (AreaDataStore.hasImage("KDFC46")) {
            y += super.addImageOrResource("KDFS4D", 0, y);
            int halfWidth = getContentWidthDp() / 2;
            y += 25;
            super.addHalfButton(1, "KDFC46", "KDFC47", "", halfWidth, y);
        }
        // Bottom button 0 ends the app without touching the stored data.
        super.addBottomButton(0, "KDFM0L", "KDFM0M", "");
        super.focusId = 1;
        this.setSoftKeys("", "終了");
    }

    /**
     * 生年月日・電話番号入力画面のボタン処理。
     * 0=戻る、1=入力値を検証して送信し、新しいパスワード入力画面へ。
     */
    private void handleBirthdayTelKey(int index) {
        if (index == 0) {
            this.requestContinue();
        }
        if (index == 1) {
            // Boxes 2 and 3 go into a new static birthdayTelFields array, which the next screen
            // keeps as birthdayTelInput.
            birthdayTelFields = new String[2];
            for (int i = 0; i < birthdayTelFields.length; i++) {
                birthdayTelFields[i] = super.getEditText(i + 2);
            }
            if (!InputValidator.isValidBirthday(birthdayTelFields[0])) return;
            if (!InputValidator.isValidPhoneNumber(birthdayTelFields[1])) return;
            SettingsHolder settingsHolder = new SettingsHolder();
            settingsHolder.putValue("birthday", birthdayTelFields[0]);
            settingsHolder.putValue("tel_no", birthdayTelFields[1]);
            settingsHolder.setLockMessageKind(0);
            settingsHolder.setRegistrationRequired(true);
            // Birthday and phone go out as request 19120. On success the branch keeps its id
            // series: KMGC10 goes on to KMGC11, and any other id goes to KMGC01.
            int result = IcCardClient.sendPlain("19120", settingsHolder);
            if (result == 0) {
                WaonMembershipScreen nextDialog;
                if (this.screenName == "KMGC10") {
                    nextDialog = new WaonMembershipScreen("KMGC11");
                } else {
                    nextDialog = new WaonMembershipScreen("KMGC01");
                }
                nextDialog.execute();
            } else if (result == -1) {
                this.requestExit();
            }
        }
    }

    /**
     * ご本人さま情報の確認画面を構築する。
     */
    private void buildIdentityCheckScreen() {
        // Shows the kana name, birthday and phone from the values kept since login. Button 1 leads
        // on to the personal-data form, and button 0 goes back.
        int labelWidth = measureText("カナ氏名: ");
        int valueWidth = getContentWidthDp() - labelWidth - 8;
        int y = 0;
        y += super.addImage("KDFBZ4", 0, y);
        super.addText("■ご本人さま情報の確認", 0, y);
        super.addText("カナ氏名:", 0, y);
        y += super.addScrollingText(
                ConfigStore.getValue("SBSCRBR_KNA_SNAME") + "　" + ConfigStore.getValue("SBSCRBR_KNA_NAME"),
                labelWidth, y, valueWidth);
        // The BIRTHDAY split needs at least eight characters, as on the model change confirm
        // screen.
        String birthday = new StringBuffer(ConfigStore.getValue("BIRTHDAY").substring(0, 4))
                .append("/").append(ConfigStore.getValue("BIRTHDAY").substring(4, 6))
                .append("/").append(ConfigStore.getValue("BIRTHDAY").substring(6, 8)).toString();
        super.addText("生年月日:", 0, y);
        y += super.addText(birthday, labelWidth, y);
        super.addText("電話番号:", 0, y);
        y += super.addText(ConfigStore.getValue("MOBILE_TEL_NO_REF"), labelWidth, y);
        y += 25;
        y += super.addImageOrResource("KDFSB9", 0, y);
        super.addBottomButton(1, "KDFM44", "", "");
        super.addBottomButton(0, "KDFM43", "", "");
        super.focusId = 1;
        this.setSoftKeys("戻る", "");
    }

    /**
     * 新しいパスワード入力画面のボタン処理。
     * 0=戻る、3=入力検証後に新しいパスワードを送信する。
     */
    private void handleNewPasswordKey(int index) {
        if (index == 0) {
            this.requestContinue();
        }
        if (index == 3) {
            // Both boxes are read and then cleared before validation, as on the change form.
            String newPassword = super.getEditText(1);
            String confirmPassword = super.getEditText(2);
            super.setEditText(1, "");
            super.setEditText(2, "");
            if (!InputValidator.isValidNewPassword(newPassword, confirmPassword)) {
                return;
            }
            // Request 19110 carries the birthday and phone from the previous step and the new
            // password passed through sha1Hex. No current password is sent.
            SettingsHolder settingsHolder = new SettingsHolder();
            settingsHolder.putValue("birthday", birthdayTelInput[0]);
            settingsHolder.putValue("tel_no", birthdayTelInput[1]);
            settingsHolder.putValue("new_pwd", InputValidator.sha1Hex(newPassword));
            settingsHolder.setLockMessageKind(0);
            settingsHolder.setRegistrationRequired(true);
            int result = IcCardClient.sendPlain("19110", settingsHolder);  // パスワードリセット
            if (result == 0) {
                WaonMembershipScreen nextDialog;
                // Success ends on KMGC12 for the branch that came through KMGC11, and on KMGC02
                // otherwise.
                if (this.screenName == "KMGC11") {
                    nextDialog = new WaonMembershipScreen("KMGC12");
                } else {
                    nextDialog = new WaonMembershipScreen("KMGC02");
                }
                nextDialog.execute();
            } else if (result == -1) {
                this.requestExit();
            }
        }
    }

    /**
     * 再発行メニュー画面を構築する。
     */
    private void buildReissueMenuScreen() {
        int y = 0;
        y += super.addImage("KDFBZ4", 0, y);
        // This image's height is not added to y, because the bottom buttons that follow do not use
        // y.
        super.addImageOrResource("KDFS70", 0, y);
        super.addBottomButton(1, "KDFM70", "KDFM71", "");
        super.addBottomButton(2, "KDFM73", "KDFM74", "");
        super.addBottomButton(3, "KDFM76", "KDFM77", "");
        super.addBottomButton(4, "KDFM79", "KDFM7A", "");
        super.addBottomButton(0, "KDFM0I", "KDFM0J", "");
        super.focusId = 1;
        this.setSoftKeys("戻る", "");
    }

    /**
     * 旧WAON番号・個人情報の入力フォームを構築する。
     */
    private void buildOldCardInputForm() {
        int y = 0;
        y += super.addImage("KDFBZ4", 0, y);
        y += super.addImageOrResource("KDFS7A", 0, y);
        y += 25;
        y += super.addText("旧WAON番号", 0, y);
        // Box ids 2 to 7 match handleOldCardInputKey's getEditText(i + 2) for slots 0 to 5, with
        // the old card number first.
        y += super.addEditText(2, "", 0, 1, 36, y, 274,
                AreaDataStore.readIntItem("INCHK_WAONNO_DIGIT_CONST"));
        y += 25;
        super.addText("漢字氏名", 0, y);
        super.addText("姓", 105, y);
        // Name limits are halved, as on the personal-data form.
        super.addEditText(3, "", 0, 4, 128, y, 182,
                AreaDataStore.readIntItem("INCHK_KNJSNAME_DIGIT_MAX") / 2);
        y += 25;
        super.addText("名", 105, y);
        super.addEditText(4, "", 0, 4, 128, y, 182,
                AreaDataStore.readIntItem("INCHK_KNJNAME_DIGIT_MAX") / 2);
        y += 25;
        super.addText("カナ氏名", 0, y);
        super.addText("姓", 105, y);
        super.addEditText(5, "", 0, 4, 128, y, 182,
                AreaDataStore.readIntItem("INCHK_KANASNAME_DIGIT_MAX") / 2);
        y += 25;
        super.addText("名", 105, y);
        super.addEditText(6, "", 0, 4, 128, y, 182,
                AreaDataStore.readIntItem("INCHK_KANANAME_DIGIT_MAX") / 2);
        y += 25;
        super.addText("生年月日", 0, y);
        super.addEditText(7, "", 0, 1, 105, y, 205,
                AreaDataStore.readIntItem("INCHK_BIRTHDAY_DIGIT_CONST"));
        y += 25;
        y += super.addImageOrResource("KDFS04", 0, y);
        y += 25;
        super.addImageOrResource("KDFS7B", 0, y);
        super.addBottomButton(1, "KDFM0O", "KDFM0P", "");
        super.addBottomButton(0, "KDFM0I", "KDFM0J", "");
        super.focusId = 2;
        this.setSoftKeys("戻る", "");
    }

    /**
     * コールバック。
     * 機種変更反映用パスワードを受信していれば暗号化して保存する。
     */
    @Override
    public void onComplete() {
        // Runs as the callback set by handleModelChangeConfirmKey for request 17110. With no
        // model_chng_pwd in the response, nothing is saved or cleared.
        if (IcCardClient.getLastResponse().get("model_chng_pwd") != null) {
            String changedPwd = IcCardClient.getLastResponse().get("model_chng_pwd").toString();
            // Encrypted with FelicaCard.containerIssueInfo and FelicaCard.idm, the same arguments
            // buildModelChangePasswordScreen passes when it decrypts.
            SecureFileStore.saveData(
                    SecureFileStore.encrypt(changedPwd, FelicaCard.containerIssueInfo, FelicaCard.idm));
        }
    }

    /**
     * ボタン押下時の処理。
     * 現在の画面ID（screenName）に応じたハンドラへ振り分ける。
     */
    @Override
    public void onFocusIdle(int focusedId) {
        // Dispatches on the same ids as the constructor. Completion screens, KMG101 and "rule"
        // have no handler, so a key press there does nothing in this class.
        if (this.screenName == "KMG100") {
            handleKmg100Key(focusedId);
        }
        if (this.screenName == "KMG102") {
            handleKmg102Key(focusedId);
        }
        if (this.screenName == "KMGB01") {
            handlePasswordChangeKey(focusedId);
        }
        if (this.screenName == "KMGB10") {
            handlePersonalInfoInputKey(focusedId);
        }
        if (this.screenName == "KMGB11") {
            handlePersonalInfoConfirmKey(focusedId);
        }
        if (this.screenName == "KMGZ05") {
            handleStartMenuKey(focusedId);
        }
        if (this.screenName == "KMGZ08") {
            handleLeaveKey(focusedId);
        }
        if (this.screenName == "KMG410") {
            handleModelChangeKey(focusedId);
        }
        if (this.screenName == "KMG411") {
            handleModelChangeConfirmKey(focusedId);
        }
        if (this.screenName == "KMG412") {
            handleModelChangeDoneKey(focusedId);
        }
        if (this.screenName == "KMG413") {
            handleIdentityCheckKey(focusedId);
        }
        if (this.screenName == "KMGX00") {
            handleCampaignKey(focusedId);
        }
        if (this.screenName == "KMGE00") {
            handleVersionKey(focusedId);
        }
        if (this.screenName == "KMGL00") {
            handleLimitRulesKey(focusedId);
        }
        if (this.screenName == "KMGL01") {
            handleLimitChangeConfirmKey(focusedId);
        }
        if (this.screenName == "KMG700") {
            handleReissueMenuKey(focusedId);
        }
        if (this.screenName == "KMG710") {
            handleOldCardInputKey(focusedId);
        }
        if (this.screenName == "KMG711") {
            handleOldCardConfirmKey(focusedId);
        }
        if (this.screenName == "KMG720") {
            handleBalanceConfirmKey(focusedId);
        }
        if (this.screenName == "KMGC00" || this.screenName == "KMGC10") {
            handleBirthdayTelKey(focusedId);
        }
        if (this.screenName == "KMGC01" || this.screenName == "KMGC11") {
            handleNewPasswordKey(focusedId);
        }
    }
}
