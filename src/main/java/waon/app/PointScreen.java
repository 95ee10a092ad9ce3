/*
 * Runs a point menu as a chain of screens. Each screen is a new PointScreen whose name picks the
 * builder its constructor runs, and onFocusIdle sends the pressed button id to that screen's
 * handler. From the KMGZ07 menu, one path fetches downloadable points (09110), then downloads all
 * of them or a typed amount (09120), or pages through history (11110). A second path fetches
 * deposit limits (26110) and sends a deposit (26120), or shows text fetched from a configured URL.
 * Because every screen is a fresh instance, values pass between screens through static fields, so
 * a builder depends on an earlier screen's handler having filled them.
 */
package waon.app;

import app.felica.AreaDataStore;
import app.felica.CardLock;
import app.felica.ConfigStore;
import app.felica.Display;
import app.felica.FelicaCard;
import app.felica.IcCardClient;
import app.felica.InputValidator;
import app.felica.MessageDialog;
import app.felica.SettingsHolder;

import java.util.Hashtable;

/**
 * Builders stack items top-down: each add call returns the height it used, and h adds that up so
 * the next item starts below it.
 */
public class PointScreen extends Display {
    /**
     * Resolved once when the class loads and shown by showPointMenu when InputValidator.isAppReady
     * reports false.
     */
    private static final String errorMessage = AreaDataStore.formatItemLabel("MSG_KMMZ42");
    /**
     * Per instance, holds the next_flg of the history page this screen shows, so handlePageAction
     * can refuse a next page when it is "0".
     */
    private String nextFlag = "";
    /**
     * The two ints from calcCurrentSplit; their sum is the balance the screens display.
     */
    private static int[] s_nBalance = new int[2];
    /**
     * Shared by the download screens: [0] current balance sum, [1] downloadable points, [2] amount
     * to download, [3] nearest-expiry total. handleMenuAction replaces the array, which clears [0]
     * and [2] before KMG800 fills them.
     */
    private static String[] s_strRequest = new String[4];
    /**
     * Decimal text of s_nBalance[0] + s_nBalance[1], set by the deposit builders and parsed by
     * handleDepositAmountAction and showExchangeConfirm.
     */
    private static String s_strTotalPoint = "";
    private static String s_strPointTxt = "";
    /**
     * handleStartAction fills this from the 26110 response: [0] min_dep_rate, [1] srv_dep_point,
     * [2] dep_enable_point. showDepositAmountEntry and handleDepositAmountAction read it, so KMGP00 must run
     * before KMGP10.
     */
    private static String[] s_strMinDeposit = new String[2];
    /**
     * apply_lmt_day from the 26110 response, shown on KMGP11 followed by "まで".
     */
    private static String s_strAppLimitDay = "";
    /**
     * The raw number typed on KMGP10. It is shown on KMGP11 and KMGP12 and sent as dep_point_point
     * with 26120.
     */
    private static String s_strDepositPoint = "";
    /**
     * Last 11110 response, read by the KMG810 builder through the constructor.
     */
    private static Hashtable<String, String> s_pointHash;
    /**
     * Current history page number. -1 is the stop value for the paging loop in
     * handleDownloadMenuAction, and the KMG810 handlers move it up or down.
     */
    private static int s_pageCount;

    /**
     * Builds the screen right away: the name is matched against each known code, and "START" is
     * renamed to the main menu KMGZ07. KMG802 opens a MessageDialog of kind 100 in place of a
     * layout.
     */
    public PointScreen(String screenName) {
        super(screenName);
        if (screenName == "START") {
            this.screenName = "KMGZ07";
        } else {
            this.screenName = screenName;
        }
        if (this.screenName == "KMG800")
            showDownloadMenu(s_strRequest[1], s_strRequest[3]);
        if (this.screenName == "KMG801")
            showDownloadConfirm(s_strRequest[2], s_strRequest[1]);
        if (this.screenName == "KMG802")
            new MessageDialog(100, this.screenName).execute();
        if (this.screenName == "KMG803")
            showDownloadAmountEntry(s_strRequest[1], s_strRequest[3]);
        if (this.screenName == "KMG810")
            showHistoryPage(s_pointHash, s_pageCount);
        if (this.screenName == "KMGP00")
            showDepositMenu();
        if (this.screenName == "KMGP10")
            showDepositAmountEntry();
        if (this.screenName == "KMGP11")
            showExchangeConfirm(s_strDepositPoint, s_strAppLimitDay);
        if (this.screenName == "KMGP12")
            showDepositDone(s_strDepositPoint);
        if (this.screenName == "KMGP20")
            showPointText();
        if (this.screenName == "KMGZ07") {
            MessageDialog.headerImageId = "KDFBZ5";
            showPointMenu();
        }
    }

    /**
     * Entry that skips the menu fetch: the caller supplies both point values, and the header image
     * is set before the KMG800 layout is built.
     */
    public PointScreen(String enablePoint, String nearestPoint) {
        super("KMG800");
        MessageDialog.headerImageId = "KDFBZ5";
        showDownloadMenu(enablePoint, nearestPoint);
    }

    /**
     * Shows one history page from response. The row count comes from CENTER_TRADE_DISP_NUM, and
     * the button set depends on next_flg and whether this is page 0.
     */
    private void showHistoryPage(Hashtable<String, String> response, int pageNo) {
        s_pageCount = pageNo;
        // If the response has no next_flg, nextFlag becomes null.
        nextFlag = response.get("next_flg");
        int h = 0;
        h = h + addImage("KDFBZ5", 0, h);
        h = h + addImageOrResource("KDFS8A", 0, h);
        h = h + addImageOrResource("KDFBZ1", 0, h);
        // Rows start below the three header images, at the h they add up to.
        showHistoryRows(response, h);
        // A next_flg of "0" means there is no further page, and page 0 gets no previous button.
        // focusId always names a button that is added on this page.
        if (nextFlag.equals("0")) {
            if (s_pageCount == 0) {
                focusId = 0;
            } else {
                focusId = 2;
                addBottomButton(2, "KDFM0C", "KDFM0D", "");
            }
        } else {
            focusId = 1;
            addBottomButton(1, "KDFM09", "KDFM0A", "");
            if (s_pageCount != 0)
                addBottomButton(2, "KDFM0C", "KDFM0D", "");
        }
        // The menu button 0 is added on every page, so focusId 0 always exists.
        addBottomButton(0, "KDFM00", "KDFM01", "");
        setSoftKeys("ﾒﾆｭｰ", "");
    }

    /**
     * Download start screen: stores the passed values in s_strRequest [1] and [3], puts the
     * current balance in [0], and offers full download (1), amount entry (2), history (3) and back
     * (0).
     */
    private void showDownloadMenu(String enablePoint, String nearestPoint) {
        // Card code 8001 leaves the screen before anything is drawn or stored; the other builders
        // that show a balance do the same.
        if (FelicaCard.checkCard() == 8001) {
            requestExit();
            return;
        }
        int[] split = InputValidator.calcCurrentSplit();
        // The ints are added before the string concatenation, so parts 300 and 200 give "500", not
        // "300200".
        s_strRequest[0] = split[0] + split[1] + "";
        s_strRequest[1] = enablePoint;
        s_strRequest[3] = nearestPoint;

        int h = 0;
        h = h + addImage("KDFBZ5", 0, h);
        h = h + addImageOrResource("KDFS80", 0, h);
        // Fixed 25-unit gap between the title image and the first text.
        h = h + 25;
        h = h + addText("ﾀﾞｳﾝﾛｰﾄﾞ可能ﾎﾟｲﾝﾄ数", 0, h);
        h = h + addText(InputValidator.addThousandsSeparators(s_strRequest[1]).concat("ﾎﾟｲﾝﾄ"), 0, h);
        h = h + addImageOrResource("KDFS8C", 0, h);
        h = h + addText("直近の有効期限ﾎﾟｲﾝﾄ合計", 0, h);
        h = h + addText(InputValidator.addThousandsSeparators(s_strRequest[3]).concat("ﾎﾟｲﾝﾄ"), 0, h);
        h = h + addText("WAONﾎﾟｲﾝﾄ残高", 0, h);
        h = h + addText(InputValidator.addThousandsSeparators(s_strRequest[0]).concat("ﾎﾟｲﾝﾄ"), 0, h);

        addBottomButton(1, "KDFM80", "KDFM81", "");
        addBottomButton(2, "KDFM83", "KDFM84", "");
        addBottomButton(3, "KDFM86", "KDFM87", "");
        addBottomButton(0, "KDFM0I", "KDFM0J", "");
        focusId = 1;
        setSoftKeys("戻る", "");
    }

    /**
     * Adds history rows starting at height h. Each row is a wrapped date, a title, the point value
     * prefixed with "Ｐ", and a divider image.
     */
    private void showHistoryRows(Hashtable<String, String> response, int h) {
        // n sets the array sizes and the largest number of rows read from the response.
        int n = AreaDataStore.readIntItem("CENTER_TRADE_DISP_NUM");
        String[] dateArray = new String[n];
        String[] titleArray = new String[n];
        String[] pointArray = new String[n];
        try {
            int validCount = 0;
            // Reads keys occur_date_i, premium_pro_name_i and dl_enable_point_i. At the first
            // index where one of them is null, validCount is taken back by one and reading stops,
            // so only the leading complete rows are shown. With n = 5 and a missing date at i = 2,
            // rows 0 and 1 appear.
            for (int i = 0; i < n; i++) {
                dateArray[i] = response.get("occur_date_" + i);
                titleArray[i] = response.get("premium_pro_name_" + i);
                pointArray[i] = InputValidator.addThousandsSeparators(response.get("dl_enable_point_" + i));
                validCount++;
                if (dateArray[i] == null || pointArray[i] == null || titleArray[i] == null) {
                    validCount--;
                    break;
                }
            }
            // If anything throws while drawing, the loop ends, and rows already added stay on
            // screen.
            for (int i = 0; i < validCount; i++) {
                h += addWrappedText(dateArray[i], 1, 0, h);
                h += addText(titleArray[i], 0, h);
                h += addText("Ｐ" + pointArray[i], 0, h);
                h += addImageOrResource("KDFBZ1", 0, h);
            }
            return;
        } catch (Exception e) {
            // rows that fail to build are left out
        }
    }

    /**
     * Handles the KMG800 buttons. Each branch checks the downloadable amount in s_strRequest[1]
     * before it moves on.
     */
    private void handleDownloadMenuAction(int index) {
        // Button 0 only continues, which leaves the screen without any request.
        if (index == 0) {
            requestContinue();
            return;
        }
        if (index == 1) {
            if (!InputValidator.isNotZero(s_strRequest[1])) {
                return;
            } else {
                // A full download is capped at POINT_DL_MAX. With 12000 downloadable and a cap of
                // 10000, s_strRequest[2] becomes "10000". With 8000, it stays "8000".
                int maxPoint = AreaDataStore.readIntItem("POINT_DL_MAX");
                int enablePoint = Integer.parseInt(s_strRequest[1]);
                if (enablePoint > maxPoint) {
                    s_strRequest[2] = String.valueOf(maxPoint);
                } else {
                    s_strRequest[2] = s_strRequest[1];
                }
                new PointScreen("KMG801").execute();
                return;
            }
        } else if (index == 2) {
            if (!InputValidator.isValidMinAmount(s_strRequest[1])) {
                return;
            }
            new PointScreen("KMG803").execute();
            return;
        } else if (index == 3) {
            if (!InputValidator.isNotZero(s_strRequest[1])) {
                return;
            } else if (FelicaCard.checkCard() == 8001) {
                requestExit();
                return;
            } else if (FelicaCard.purseFlag.equals("00")) {
                return;
            } else {
                // One parameter object is reused for every page. Only page_no changes between
                // requests.
                SettingsHolder parameter = new SettingsHolder();
                parameter.setLockMessageKind(0);
                parameter.setRegistrationRequired(true);
                s_pageCount = 0;
                int lastShownPage = -1;
                // page through the history until the screen is left or no data remains
                while (s_pageCount != -1) {
                    parameter.putValue("page_no", "" + s_pageCount);
                    int apiCode = IcCardClient.sendPlain("11110", parameter);
                    if (apiCode == 0) {
                        s_pointHash = IcCardClient.getLastResponse();
                        // A page whose first row lacks a title or a point value counts as no data:
                        // a message is shown, and the method returns at once.
                        if (s_pointHash.get("premium_pro_name_0") != null && s_pointHash.get("dl_enable_point_0") != null) {
                            lastShownPage = s_pageCount;
                            new PointScreen("KMG810").execute();
                            // Leaving the history screen by exit sets -1, which ends the loop.
                            if (Display.exitRequested) {
                                s_pageCount = -1;
                            }
                        } else {
                            InputValidator.showMessage("KMMZ1Q");
                            s_pageCount = -1;
                            return;
                        }
                    } else if (apiCode == -1) {
                        s_pageCount = -1;
                        requestExit();
                    } else if (apiCode == -3) {
                        // On -3 the loop asks again for the last page that was shown. If no page
                        // was shown yet, lastShownPage is still -1, so the loop ends.
                        s_pageCount = lastShownPage;
                    }
                }
                return;
            }
        }
    }

    /**
     * Completion screen for a deposit: reads the balance again after the 26120 request and shows
     * it below the deposited amount.
     */
    private void showDepositDone(String pointNum) {
        if (FelicaCard.checkCard() == 8001) {
            requestExit();
            return;
        }
        // s_nBalance and s_strTotalPoint are refreshed here, so later screens see the balance
        // after the deposit.
        s_nBalance = InputValidator.calcCurrentSplit();
        s_strTotalPoint = s_nBalance[0] + s_nBalance[1] + "";

        int h = 0;
        h = h + addImage("KDFBZ5", 0, h);
        h = h + addImageOrResource("KDFSPD", 0, h);
        h = h + 25;
        h = h + addText("今回預け入れﾎﾟｲﾝﾄ数", 0, h);
        h = h + addText(InputValidator.addThousandsSeparators(pointNum).concat("ﾎﾟｲﾝﾄ"), 25, h);
        h = h + addText("WAONﾎﾟｲﾝﾄ残高", 0, h);
        h = h + addText(InputValidator.addThousandsSeparators(s_strTotalPoint).concat("ﾎﾟｲﾝﾄ"), 25, h);
        h = h + 25;
        addImageOrResource("KDFSPE", 0, h);

        addBottomButton(0, "KDFM00", "KDFM01", "");
        focusId = 0;
        setSoftKeys("ﾒﾆｭｰ", "");
    }

    /**
     * Confirmation before download: shows the amount and the balance after receiving it. Both
     * arguments are written back into s_strRequest for handleDownloadConfirmAction.
     */
    private void showDownloadConfirm(String totalPoint, String enablePoint) {
        if (FelicaCard.checkCard() == 8001) {
            requestExit();
            return;
        }
        s_strRequest[2] = totalPoint;
        s_strRequest[1] = enablePoint;
        int[] split = InputValidator.calcCurrentSplit();
        // Projected balance is the current parts plus the download amount: parts 300 and 200 with
        // totalPoint "1000" give "1500".
        String balanceAfterDownload = "" + (split[0] + split[1] + Integer.parseInt(totalPoint));

        int h = 0;
        h = h + addImage("KDFBZ5", 0, h);
        h = h + addImageOrResource("KDFS81", 0, h);
        h = h + 25;
        h = h + addText("ﾀﾞｳﾝﾛｰﾄﾞﾎﾟｲﾝﾄ数", 0, h);
        h = h + addText(InputValidator.addThousandsSeparators(s_strRequest[2]).concat("ﾎﾟｲﾝﾄ"), 0, h);
        h = h + addText("受取後WAONﾎﾟｲﾝﾄ残高", 0, h);
        h = h + addText(InputValidator.addThousandsSeparators(balanceAfterDownload).concat("ﾎﾟｲﾝﾄ"), 0, h);
        h = h + 25;

        // The confirm button is a half-width button placed 25 units below the last text. Its id 1
        // is the one handleDownloadConfirmAction acts on.
        addHalfButton(1, "KDFC03", "KDFC04", "", getContentWidthDp() / 2, h + 25);
        addBottomButton(0, "KDFM0I", "KDFM0J", "");
        focusId = 1;
        setSoftKeys("戻る", "");
    }

    /**
     * Sends the download request for s_strRequest[2] if the amount passes isWithinDlPointTotal
     * against the current balance parts. The main screen's centre point text is updated whatever
     * the result.
     */
    private void handleDownloadConfirmAction(int id) {
        if (id == 0) {
            requestContinue();
            return;
        }
        if (id == 1) {
            int[] split = InputValidator.calcCurrentSplit();
            if (!InputValidator.isWithinDlPointTotal(s_strRequest[2], split)) {
                return;
            }
            SettingsHolder parameter = new SettingsHolder();
            parameter.putValue("dl_point", s_strRequest[2]);
            parameter.putValue("dl_enable_point", s_strRequest[1]);
            parameter.setLockMessageKind(0);
            parameter.setRegistrationRequired(true);
            // 09120 carries both the amount and the downloadable total the user saw.
            int apiCode = IcCardClient.sendWithId("09120", parameter);
            if (apiCode == 0) {
                Hashtable<String, String> response = IcCardClient.getLastResponse();
                // On success the centre text takes dl_enable_point_0 from the response, and the
                // KMG802 dialog is shown. Every other result sets the centre text to "-".
                MainScreen.setCentrePointText(response.get("dl_enable_point_0"));
                new PointScreen("KMG802").execute();
            } else if (apiCode == -1) {
                MainScreen.setCentrePointText("-");
                requestExit();
            } else if (apiCode == -3) {
                MainScreen.setCentrePointText("-");
            } else if (apiCode == -4) {
                MainScreen.setCentrePointText("-");
                // Code -4 also opens the WaonMembershipScreen with "LEAVE".
                new WaonMembershipScreen("LEAVE").execute();
            } else {
                MainScreen.setCentrePointText("-");
            }
        }
    }

    /**
     * Same figures as KMG800, plus an input field with id 2 for the amount to download. Its digit
     * limit comes from INCHK_POINTDOWN_DIGIT_MAX.
     */
    private void showDownloadAmountEntry(String enablePoint, String nearestPoint) {
        if (FelicaCard.checkCard() == 8001) {
            requestExit();
            return;
        }
        int[] split = InputValidator.calcCurrentSplit();
        s_strRequest[0] = split[0] + split[1] + "";
        s_strRequest[1] = enablePoint;
        s_strRequest[3] = nearestPoint;
        int h = 0;
        h = h + addImage("KDFBZ5", 0, h);
        h = h + addImageOrResource("KDFS83", 0, h);
        h = h + 25;
        h = h + addText("ﾀﾞｳﾝﾛｰﾄﾞ可能ﾎﾟｲﾝﾄ数", 0, h);
        h = h + addText(InputValidator.addThousandsSeparators(s_strRequest[1]).concat("ﾎﾟｲﾝﾄ"), 0, h);
        h = h + addImageOrResource("KDFS8C", 0, h);
        h = h + addText("直近の有効期限ﾎﾟｲﾝﾄ合計", 0, h);
        h = h + addText(InputValidator.addThousandsSeparators(s_strRequest[3]).concat("ﾎﾟｲﾝﾄ"), 0, h);
        h = h + addText("WAONﾎﾟｲﾝﾄ残高", 0, h);
        h = h + addText(InputValidator.addThousandsSeparators(s_strRequest[0]).concat("ﾎﾟｲﾝﾄ"), 0, h);
        h = h + 25;
        // These two labels do not add to h, so they share the row with the input field placed at x
        // 140.
        addText("ﾀﾞｳﾝﾛｰﾄﾞﾎﾟｲﾝﾄ", 0, h);
        addEditText(2, "", 0, 1, 140, h, 70, AreaDataStore.readIntItem("INCHK_POINTDOWN_DIGIT_MAX"));
        // The "00" suffix marks the input as hundreds of points, which handleDownloadAmountAction
        // matches by appending "00".
        addText("00ﾎﾟｲﾝﾄ", 215, h + 2);
        addBottomButton(1, "KDFM0O", "KDFM0P", "");
        addBottomButton(0, "KDFM0I", "KDFM0J", "");
        focusId = 2;
        setSoftKeys("戻る", "");
    }

    /**
     * Checks the typed amount against the balance parts and the downloadable total, then opens
     * KMG801 with the scaled amount.
     */
    private void handleDownloadAmountAction(int id) {
        if (id == 0) {
            requestContinue();
            return;
        } else if (id == 1) {
            int[] split = InputValidator.calcCurrentSplit();
            String requestPoint = getEditText(2);
            if (!InputValidator.isValidPointDownAmount(requestPoint, split[0], split[1], s_strRequest[1])) {
                return;
            }
            // Typing "25" gives s_strRequest[2] = "2500". The KMG801 constructor then passes [2]
            // and [1] to showDownloadConfirm.
            s_strRequest[2] = requestPoint.concat("00");
            new PointScreen("KMG801").execute();
            return;
        }
    }

    /**
     * Shows the amount to deposit, the balance left after it, and the application deadline. Button
     * 1 leads to the 26120 request.
     */
    private void showExchangeConfirm(String depositPoint, String appLimitDay) {
        if (FelicaCard.checkCard() == 8001) {
            requestExit();
            return;
        }

        s_nBalance = InputValidator.calcCurrentSplit();
        s_strTotalPoint = s_nBalance[0] + s_nBalance[1] + "";

        int h = 0;
        h = h + addImage("KDFBZ5", 0, h);
        h = h + addImageOrResource("KDFSPB", 0, h);
        h = h + 25;
        h = h + addText("預け入れﾎﾟｲﾝﾄ数", 0, h);
        h = h + addText(InputValidator.addThousandsSeparators(depositPoint).concat("ﾎﾟｲﾝﾄ"), 25, h);
        h = h + addText("WAONﾎﾟｲﾝﾄ残高", 0, h);
        // Balance after deposit is the current total minus the typed amount: 5000 minus 1000 shows
        // "4,000" if the separators are commas.
        h = h + addText(InputValidator.addThousandsSeparators(Integer.toString(Integer.parseInt(s_strTotalPoint) - Integer.parseInt(depositPoint))).concat("ﾎﾟｲﾝﾄ"), 25, h);
        h = h + 25;
        h = h + addText("交換申請期限", 0, h);
        h = h + addText(appLimitDay.concat("まで"), 25, h);

        addHalfButton(1, "KDFCP0", "KDFCP1", "", getContentWidthDp() / 2, h + 25);
        addBottomButton(0, "KDFM0I", "KDFM0J", "");
        focusId = 1;
        setSoftKeys("戻る", "");
    }

    /**
     * Handles the KMG810 buttons. Each branch only changes s_pageCount and ends the screen; the
     * loop in handleDownloadMenuAction does the next fetch.
     */
    private void handlePageAction(int id) {
        if (id == 0) {
            // -1 stops the paging loop in handleDownloadMenuAction.
            s_pageCount = -1;
            requestExit();
            return;
        } else if (id == 1) {
            if (nextFlag.equals("0")) {
                return;
            } else {
                s_pageCount++;
                requestContinue();
                return;
            }
        } else if (id == 2) {
            if (s_pageCount == 0) {
                return;
            } else {
                s_pageCount--;
                requestContinue();
                return;
            }
        }
    }

    /**
     * Handles the KMGP00 buttons: 1 fetches deposit limits and opens amount entry, 2 fetches and
     * shows the point text, and 0 goes back.
     */
    private void handleStartAction(int id) {
        if (id == 1) {
            if (FelicaCard.checkCard() == 8001) {
                requestExit();
                return;
            } else {
                s_nBalance = InputValidator.calcCurrentSplit();
            }
            SettingsHolder parameter = new SettingsHolder();
            parameter.setLockMessageKind(0);
            parameter.setRegistrationRequired(true);
            parameter.markFlagged(true);
            // On success the response fills s_strMinDeposit and s_strAppLimitDay, which KMGP10 and
            // KMGP11 read later.
            int apiCode = IcCardClient.sendPlain("26110", parameter);
            if (apiCode == 0) {
                Hashtable<String, String> result = IcCardClient.getLastResponse();
                // A new three-slot array replaces the old one on each success, which makes room
                // for the index 2 entry.
                s_strMinDeposit = new String[3];
                s_strMinDeposit[0] = result.get("min_dep_rate");
                s_strMinDeposit[1] = result.get("srv_dep_point");
                s_strMinDeposit[2] = result.get("dep_enable_point");
                s_strAppLimitDay = result.get("apply_lmt_day");
                new PointScreen("KMGP10").execute();
            } else if (apiCode == -1) {
                requestExit();
            }
        }
        if (id == 2) {
            // The card lock is held only around the URL fetch and is released before the result
            // code is read.
            CardLock cardLock = new CardLock();
            cardLock.acquire(0);
            String pointUrl = AreaDataStore.getItemString("POINT_TEXT_URL");
            s_strPointTxt = IcCardClient.fetchString(pointUrl);
            cardLock.release();
            // The fetch reports its outcome through IcCardClient.resultCode, not through a return
            // value.
            int resultCode = IcCardClient.resultCode;
            if (resultCode == 0) {
                new PointScreen("KMGP20").execute();
            } else {
                // errorMessage is cleared before setErrorByCode, so a message left from an earlier
                // error cannot show. A null result becomes "" before the dialog gets it.
                IcCardClient.errorMessage = null;
                IcCardClient.setErrorByCode(resultCode);
                if (IcCardClient.errorMessage == null) {
                    IcCardClient.errorMessage = "";
                }
                new MessageDialog(10, IcCardClient.errorMessage).execute();
            }
        }
        if (id == 0)
            requestContinue();
    }

    /**
     * Handles KMGP10: button 1 reads the typed amount from field 2 and opens KMGP11 only if it
     * passes isValidPointExchange.
     */
    private void handleDepositAmountAction(int id) {
        if (id == 0)
            requestContinue();
        if (id == 1) {
            s_strDepositPoint = getEditText(2);
            // Checks against the deposit limit [2], the exchange unit [0] and the total balance
            // that showDepositAmountEntry stored.
            if (!InputValidator.isValidPointExchange(s_strDepositPoint, s_strMinDeposit[2], s_strMinDeposit[0], Integer.parseInt(s_strTotalPoint))) {
                return;
            }
            new PointScreen("KMGP11").execute();
        }
    }

    /**
     * Handles KMGP11: button 1 sends the stored deposit amount as 26120 and opens the completion
     * screen if it succeeds.
     */
    private void handleDepositConfirmAction(int id) {
        if (id == 1) {
            SettingsHolder parameter = new SettingsHolder();
            parameter.putValue("dep_point_point", s_strDepositPoint);
            parameter.setLockMessageKind(0);
            parameter.setRegistrationRequired(true);
            int apiCode = IcCardClient.sendWithId("26120", parameter);
            if (apiCode == 0) {
                new PointScreen("KMGP12").execute();
            } else if (apiCode == -1) {
                requestExit();
            } else if (apiCode == -4) {
                new WaonMembershipScreen("LEAVE").execute();
            }
        }
        if (id == 0) {
            requestContinue();
        }
    }

    /**
     * The completion screen has only button 0, which exits.
     */
    private void handleDepositDoneAction(int id) {
        if (id == 0) {
            requestExit();
            return;
        }
    }

    /**
     * Main menu handler: button 1 starts the download flow, 2 the deposit flow, 3 another
     * WaonScreen, and 0 exits.
     */
    private void handleMenuAction(int id) {
        if (id == 1) {
            SettingsHolder parameter = new SettingsHolder();
            parameter.setLockMessageKind(0);
            parameter.setRegistrationRequired(true);
            parameter.markFlagged(true);
            // 09110 supplies the values KMG800 shows: dl_enable_point_0 and dl_nearest_point.
            int apiCode = IcCardClient.sendPlain("09110", parameter);
            if (apiCode == 0) {
                Hashtable<String, String> result = IcCardClient.getLastResponse();
                s_strRequest = new String[4];
                s_strRequest[1] = result.get("dl_enable_point_0");
                s_strRequest[3] = result.get("dl_nearest_point");
                new PointScreen("KMG800").execute();
            } else if (apiCode == -1) {
                requestExit();
            }
        }
        if (id == 2) {
            new PointScreen("KMGP00").execute();
        }
        // headerImageId is set to KDFBZ5 again once the KMGA00 screen returns.
        if (id == 3) {
            new WaonScreen("KMGA00").execute();
            MessageDialog.headerImageId = "KDFBZ5";
        }
        if (id == 0)
            requestExit();
    }

    /**
     * On the history screen, the first soft key leaves the paging loop as well. Other screens keep
     * the base behaviour.
     */
    @Override
    public void onSoftKey1() {
        if (screenName == "KMG810") {
            leaveHistory();
        } else {
            super.onSoftKey1();
        }
    }

    private void leaveHistory() {
        // Ends the history paging loop in handleDownloadMenuAction instead of fetching again.
        s_pageCount = -1;
        requestExit();
        return;
    }

    /**
     * Deposit menu: button 1 fetches limits and goes to amount entry, button 2 shows the point
     * text, and 0 goes back.
     */
    private void showDepositMenu() {
        int h = 0;
        h = h + addImage("KDFBZ5", 0, h);
        h = h + addImageOrResource("KDFSP0", 0, h);
        addBottomButton(1, "KDFM0O", "KDFM0P", "");
        addBottomButton(2, "KDFMP0", "KDFMP1", "");
        addBottomButton(0, "KDFM0I", "KDFM0J", "");
        focusId = 1;
        setSoftKeys("戻る", "");
    }

    /**
     * Shows the text fetched in handleStartAction as a single item at the top of the screen.
     */
    private void showPointText() {
        addTextLine(s_strPointTxt, 1, 0, 0);
        setSoftKeys("戻る", "");
    }

    /**
     * Amount entry for a deposit: shows the centre-held points, the remaining depositable points
     * and the exchange unit from s_strMinDeposit, with input field id 2.
     */
    private void showDepositAmountEntry() {
        if (FelicaCard.checkCard() == 8001) {
            requestExit();
            return;
        }
        s_nBalance = InputValidator.calcCurrentSplit();
        // Stored so handleDepositAmountAction can check the typed amount against this balance.
        s_strTotalPoint = s_nBalance[0] + s_nBalance[1] + "";
        int h = 0;
        h = h + addImage("KDFBZ5", 0, h);
        h = h + addImageOrResource("KDFSPA", 0, h);
        h = h + 25;
        h = h + addText("ｾﾝﾀｰ預け入れ中ﾎﾟｲﾝﾄは、", 0, h);
        h = h + addText(InputValidator.addThousandsSeparators(s_strMinDeposit[1]).concat("ﾎﾟｲﾝﾄです。"), 25, h);
        h = h + addText("預け入れできるﾎﾟｲﾝﾄは、あと", 0, h);
        h = h + addText(InputValidator.addThousandsSeparators(s_strMinDeposit[2]).concat("ﾎﾟｲﾝﾄです。"), 25, h);
        h = h + 25;
        h = h + addText("WAONﾎﾟｲﾝﾄ残高", 0, h);
        h = h + addText(InputValidator.addThousandsSeparators(s_strTotalPoint).concat("ﾎﾟｲﾝﾄ"), 25, h);
        h = h + 25;
        h = h + addText("預け入れﾎﾟｲﾝﾄ数", 10, h);
        // Field 2's maximum comes from INCHK_POINT_EXCHANGE_MAX.
        h = h + addEditText(2, "", 0, 1, 15, h, 130, AreaDataStore.readIntItem("INCHK_POINT_EXCHANGE_MAX"));
        h = h + 25;
        h = h + addText("交換単位", 0, h);
        addText(InputValidator.addThousandsSeparators(s_strMinDeposit[0]).concat("ﾎﾟｲﾝﾄ"), 25, h);

        addBottomButton(1, "KDFM0O", "KDFM0P", "");
        addBottomButton(0, "KDFM0I", "KDFM0J", "");
        focusId = 2;
        setSoftKeys("戻る", "");

    }

    /**
     * Builds the main menu only after three checks pass. Each failed check continues without
     * adding any items.
     */
    private void showPointMenu() {
        if (InputValidator.startJmbRegistration()) {
            requestContinue();
            return;
        } else if (!InputValidator.isAppReady()) {
            new MessageDialog(1, errorMessage).execute();
            requestContinue();
            return;
        } else {
            // The ConfigStore screen runs first, and the menu is built only if getIsLoggedIn then
            // reports true.
            new ConfigStore("KMGZ07").execute();
            if (!ConfigStore.getIsLoggedIn()) {
                requestContinue();
                return;
            }
        }

        addImage("KDFBZ5", 0, 0);
        addBottomButton(1, "KDFMh0", "KDFMh1", "");
        addBottomButton(2, "KDFMh6", "KDFMh7", "");
        addBottomButton(3, "KDFMh9", "KDFMhA", "");
        addBottomButton(0, "KDFM00", "KDFM01", "");
        focusId = 1;
        setSoftKeys("ﾒﾆｭｰ", "");
    }

    /**
     * Sends a button id to the handler for this screen's name. KMG802 and KMGP20 have no handler
     * here, so ids on them do nothing.
     */
    @Override
    public void onFocusIdle(int id) {
        if (screenName == "KMG800")
            handleDownloadMenuAction(id);
        if (screenName == "KMG801")
            handleDownloadConfirmAction(id);
        if (screenName == "KMG803")
            handleDownloadAmountAction(id);
        if (screenName == "KMG810")
            handlePageAction(id);
        if (screenName == "KMGP00")
            handleStartAction(id);
        if (screenName == "KMGP10")
            handleDepositAmountAction(id);
        if (screenName == "KMGP11")
            handleDepositConfirmAction(id);
        if (screenName == "KMGP12")
            handleDepositDoneAction(id);
        if (screenName == "KMGZ07")
            handleMenuAction(id);
    }
}
