/*
 * Drives a chain of card-service screens: each instance is built with a screen id, the constructor
 * draws the matching screen with Display helpers, and onFocusIdle passes the chosen key to the
 * handler for that same id. A handler reads the fields, validates them with InputValidator, often
 * sends a request through IcCardClient, and on success opens the next step by building and
 * executing a new WaonScreen. Values that must survive from one step to the next are kept in
 * static fields, so a handler has to fill them before it opens the screen that reads them. Layout
 * and key numbering differ between InputValidator.state "02" and "03", and the handlers remap keys
 * to match. In most handlers an IcCardClient result of -1 leads to requestExit, and several send
 * -4 to WaonMembershipScreen "LEAVE".
 */
package waon.app;

import app.felica.AreaDataStore;
import app.felica.ConfigStore;
import app.felica.Display;
import app.felica.FelicaCard;
import app.felica.IcCardClient;
import app.felica.InputValidator;
import app.felica.MessageDialog;
import app.felica.SettingsHolder;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * screenName, focusId, requestContinue and requestExit come from Display; each screen sets focusId
 * to the element that should hold focus first.
 */
public class WaonScreen extends Display {
	/**
	 * An instance field, unlike the other state here, because only the KMG510 instance both writes
	 * it while drawing and reads it in its handler.
	 */
	private boolean autoChargeOn;
	/**
	 * Shared by every instance, because each step opens a new WaonScreen: a handler fills it and
	 * the next screen reads it. Slot layout for the card flows: 0 phone, 1 card number, 2 expiry
	 * month, 3 expiry year, 4 security code, 5 auto-charge flag, 6 threshold and 7 amount (both in
	 * thousands), 8 to 11 TEL1, TELTYPE1, TEL2, TELTYPE2, 12 the screen id that began the flow.
	 * handleAutoChargeChange replaces it with a 3-slot array holding flag, threshold and amount.
	 */
	private static String[] formValues;
	/**
	 * Holds yen once handleAmountEntry has appended "000". handlePointChargeKey stores the raw
	 * point entry here instead.
	 */
	private static String chargeAmount="";
	/**
	 * Set from "dl_enable_point_0" of the 30110 response in handleMainMenu. showBalanceConfirm
	 * parses it as an int, and handleDownloadConfirm sends it back as dl_enable_point.
	 */
	private static String pointBalance;
	/**
	 * The smallest of T1_CHRG_LMT, REM_VAL_LMT minus the card balance, and pointBalance, as worked
	 * out by showBalanceConfirm; handlePageNav, showUsableAmount and handleAmountCheck read it.
	 */
	private static String usableAmount;
	/**
	 * The amount to download. It is either the whole usableAmount (handlePageNav key 1) or the
	 * entered count times DL_ENABLE_VALUE_UNIT (handleAmountCheck). It is sent as dl_point.
	 */
	private static String selectedPoint;
	/**
	 * Page number for the 30150 loop in handlePageNav; -1 ends that loop, and handlePageNavAction
	 * steps it up or down.
	 */
	private static int pageIndex;
	/**
	 * Two point counts from InputValidator.calcCurrentSplit; their sum is the point balance the
	 * point-charge screens show and validate against.
	 */
	private static int[] pointSplit=new int[2];
	/**
	 * Slot 0 holds reserve1 and slot 1 holds reserve2 from the 03160 response; showCreditDetail
	 * shows them as the card number and the expiry.
	 */
	private static String[] reserveValues=new String[2];
	/**
	 * The latest 30150 response, keyed premium_pro_name_N, dl_enable_point_N and next_flg.
	 */
	private static Hashtable<String,String> premiumTable=new Hashtable<String,String>();
	/**
	 * Copy of next_flg for the page on screen; "0" means no next-page button is drawn, and
	 * handlePageNavAction then ignores key 1.
	 */
	private static String nextFlag="";
	/**
	 * The id given to super is the raw one; this.screenName is then replaced, so "START" becomes
	 * "KMGZ04" before any branch below is tested.
	 */
	public WaonScreen(String screenName) {
		super(screenName);
		if(screenName=="START"){
			this.screenName="KMGZ04";
		} else{
			this.screenName=screenName;
		}
		// The ids tested here are distinct literals, so each id draws at most one screen, and an
		// id with no branch draws nothing.
		if(this.screenName=="KMGZ04"){
			// The header image id is set before the main menu is drawn; KMGA00 does the same.
			MessageDialog.headerImageId="KDFBZ3";
			this.showMainMenu();
		}
		if(this.screenName=="KMG200"){
			this.showCreditChargeForm();
		}
		if(this.screenName=="KMG201"){
			// chargeAmount already holds yen here, because handleAmountEntry appended "000" before
			// opening this screen.
			this.showChargeConfirmInput(chargeAmount);
		}
		if(this.screenName=="KMG202"){
			// KMG202, KMG506, KMG525, KMG602, KMG511, KMG512 and KMGA02 only show a kind-100
			// MessageDialog for their own id; onFocusIdle has no branch for them.
			new MessageDialog(100,this.screenName).execute();
		}
		if(this.screenName=="KMG501"){
			this.showCreditIntro();
		}
		if(this.screenName=="KMG507"){
			this.showCreditTerms();
		}
		if(this.screenName=="KMG502"){
			this.showCardRegistrationForm();
		}
		if(this.screenName=="KMG503"){
			// KMG503, KMG505, KMG522, KMG524, KMG531, KMG532 and KMG601 read the static formValues
			// filled by the handler that opened them.
			this.showAutoChargeSettings(formValues);
		}
		if(this.screenName=="KMG505"){
			this.showAutoChargeDetail(formValues);
		}
		if(this.screenName=="KMG506"){
			new MessageDialog(100,this.screenName).execute();
		}
		if(this.screenName=="KMG500"){
			// reserveValues is filled by handleMainMenu (value 6) just before KMG500 is opened.
			this.showCreditDetail(reserveValues);
		}
		if(this.screenName=="KMG521"){
			this.showCardChangeForm();
		}
		if(this.screenName=="KMG522"){
			this.showAutoChargeOptions(formValues);
		}
		if(this.screenName=="KMG524"){
			this.showCardDetail(formValues);
		}
		if(this.screenName=="KMG525"){
			new MessageDialog(100,this.screenName).execute();
		}
		if(this.screenName=="KMG531"){
			this.showTelephoneConfirm(formValues);
		}
		if(this.screenName=="KMG532"){
			this.showAuthCodeEntry(formValues);
		}
		if(this.screenName=="KMG600"){
			this.showAutoChargeChangeForm();
		}
		if(this.screenName=="KMG601"){
			this.showAutoChargeConditions(formValues);
		}
		if(this.screenName=="KMG602"){
			new MessageDialog(100,this.screenName).execute();
		}
		if(this.screenName=="KMG510"){
			this.showCreditCancelConfirm();
		}
		if(this.screenName=="KMG511"){
			new MessageDialog(100,this.screenName).execute();
		}
		if(this.screenName=="KMG512"){
			new MessageDialog(100,this.screenName).execute();
		}
		if(this.screenName=="KMGA00"){
			MessageDialog.headerImageId="KDFBZ3";
			this.showPointCharge();
		}
		if(this.screenName=="KMGA01"){
			// chargeAmount here is the raw point entry from handlePointChargeKey, and pointSplit
			// comes from showPointCharge.
			this.showChargeAmountConfirm(chargeAmount,pointSplit);
		}
		if(this.screenName=="KMGA02"){
			new MessageDialog(100,this.screenName).execute();
		}
		if(this.screenName=="KMGW00"){
			this.showBalanceConfirm();
		}
		if(this.screenName=="KMGW01"){
			this.showDownloadConfirm();
		}
		if(this.screenName=="KMGW03"){
			this.showUsableAmount();
		}
		if(this.screenName=="KMGW10"){
			this.showPremiumList();
		}
	}
	/**
	 * When startJmbRegistration returns true the menu is not drawn and the screen continues at
	 * once. Otherwise the configuration for KMGZ04 is loaded and the buttons are drawn only for a
	 * logged-in user.
	 */
	private void showMainMenu(){//メインメニュー
		if(InputValidator.startJmbRegistration()){
			requestContinue();
		} else{
			// getIsLoggedIn is read only after this load has run.
			new ConfigStore("KMGZ04").execute();
			if(ConfigStore.getIsLoggedIn()) {
				addImage("KDFBZ3",0,0);
				addBottomButton(1,"KDFMe0","KDFMe1","");
				// State "02" draws buttons 1 to 6. State "03" draws 1 to 4, and handleMainMenu
				// maps its 2, 3 and 4 to 3, 5 and 6, so the same images lead to the same branches
				// in both states.
				if("02".equals(InputValidator.state)){
					addBottomButton(2,"KDFMe3","KDFMe4","");
					addBottomButton(3,"KDFMW0","KDFMW1","");
					addBottomButton(4,"KDFMeF","","");
					addBottomButton(5,"KDFMeG","","");
					addBottomButton(6,"KDFMeH","","");
				} else if("03".equals(InputValidator.state)){
					addBottomButton(2,"KDFMW0","KDFMW1","");
					addBottomButton(3,"KDFMeB","KDFMeC","");
					addBottomButton(4,"KDFMeD","KDFMeE","");
				}
				// 終了ボタン
				addBottomButton(0,"KDFM00","KDFM01","");
				// フォーカスポインタ描画
				focusId=1;
				// ソフトキーの設定
				setSoftKeys("ﾒﾆｭｰ","");
			} else {
				requestContinue();
			}
		}
	}
	/**
	 * Shows the point total and the card balance, then works out usableAmount as the smallest of
	 * three limits, for the download buttons to use.
	 */
	private void showBalanceConfirm(){
		int h=0;
		h+=addImage("KDFBZ3",0,h);
		h+=addImageOrResource("KDFSW3",0,h);
		h+=addImageOrResource("KDFSW5",0,h);
		h+=25;
		// Only the heading text depends on the state; the figures below it are the same for both
		// states.
		if("02".equals(InputValidator.state)){
			h+=addText("ｷｬﾝﾍﾟｰﾝ合計額", 0, h);
		} else if("03".equals(InputValidator.state)){
			h+=addText("WAON(ｾﾝﾀｰお預かり分)", 0, h);
		} else{
			InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
		}
		h+=addText(InputValidator.addThousandsSeparators(pointBalance)+"円", 0, h);
		int balance=FelicaCard.balance;
		h+=addText("現在のWAON残高", 0, h);
		h+=addText(InputValidator.addThousandsSeparators(String.valueOf(balance))+"円", 0, h);
		// For example, T1_CHRG_LMT 50,000, REM_VAL_LMT 100,000 and a balance of 70,000 give room
		// of 30,000; with pointBalance 12,000 the result is 12,000.
		int limit1=Integer.parseInt(ConfigStore.getValue("T1_CHRG_LMT"));
		int limit2=Integer.parseInt(ConfigStore.getValue("REM_VAL_LMT"));
		int pt=Integer.parseInt(pointBalance);
		// If the balance is above REM_VAL_LMT this value is negative and becomes the result.
		int maxAmount=limit2-balance;
		if(maxAmount<limit1){
			limit1=maxAmount;
		}
		if(pt<limit1){
			limit1=pt;
		}
		usableAmount=String.valueOf(limit1);
		h+=addText("今回ﾀﾞｳﾝﾛｰﾄﾞ可能額", 0, h);
		h+=addText(InputValidator.addThousandsSeparators(usableAmount)+"円", 0, h);
		// handlePageNav handles these buttons: 1 downloads the whole usable amount, 2 opens the
		// amount entry screen, and 3 opens the premium list.
		addBottomButton(1,"KDFMW2","KDFMW3","");
		addBottomButton(2,"KDFMW4","KDFMW5","");
		addBottomButton(3,"KDFMW6","KDFMW7","");
		// 戻るボタン
		addBottomButton(0,"KDFM0I","KDFM0J","");
		// フォーカスポインタ描画
		focusId=1;
		// ソフトキーの設定
		setSoftKeys("戻る","");
	}
	/**
	 * Like the other screens that call checkCard, it exits without drawing when the result is
	 * 8001.
	 */
	private void showDownloadConfirm(){
		if(FelicaCard.checkCard()==8001){
			requestExit();
			return;
		}
		int h=0;
		h+=addImage("KDFBZ3",0,h);
		h+=addImageOrResource("KDFSW1",0,h);
		h+=25;
		h+=addText("ﾀﾞｳﾝﾛｰﾄﾞ額", 0, h);
		h+=addText(InputValidator.addThousandsSeparators(selectedPoint)+"円", 0, h);
		// The balance after download is selectedPoint plus the current balance; for example, 3,000
		// plus 12,500 shows 15,500.
		String afterBalance=String.valueOf(Integer.parseInt(selectedPoint)+FelicaCard.balance);
		h+=addText("受取後WAON残高", 0, h);
		h+=addText(InputValidator.addThousandsSeparators(afterBalance)+"円", 0, h);
		h+=25;
		// Half button 1 leads to handleDownloadConfirm, which sends the 30120 request.
		addHalfButton(1,"KDFC03","KDFC04","",getContentWidthDp()/2,h);
		// 戻るボタン
		addBottomButton(0,"KDFM0I","KDFM0J","");
		// フォーカスポインタ描画
		focusId=1;
		// ソフトキーの設定
		setSoftKeys("戻る","");
	}
	/**
	 * Shows the usable amount rounded down to DL_ENABLE_VALUE_UNIT and takes the number of units
	 * to download in field 2.
	 */
	private void showUsableAmount() {
		if(FelicaCard.checkCard()==8001){
			requestExit();
			return;
		}
		int h=0;
		h+=addImage("KDFBZ3",0,h);
		h+=addImageOrResource("KDFSW0", 0, h);
		h+=25;
		if("02".equals(InputValidator.state)){
			h+=addText("ｷｬﾝﾍﾟｰﾝ合計額", 0, h);
		} else if("03".equals(InputValidator.state)){
			h+=addText("WAON(ｾﾝﾀｰお預かり分)", 0, h);
		} else{
			InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
		}
		h+=addText(InputValidator.addThousandsSeparators(pointBalance)+"円", 0, h);
		String amount=String.valueOf(FelicaCard.balance);
		h+=addText("現在のWAON残高", 0, h);
		h+=addText(InputValidator.addThousandsSeparators(amount)+"円", 0, h);
		// Integer division rounds down to a whole number of units; for example, 12,345 with a unit
		// of 100 becomes 12,300.
		int unit=AreaDataStore.readIntItem("DL_ENABLE_VALUE_UNIT");
		// 単位未満を切り捨てる
		String flooredAmount=String.valueOf(Integer.parseInt(usableAmount)/unit*unit);
		h+=addText("今回ﾀﾞｳﾝﾛｰﾄﾞ可能額", 0, h);
		h+=addText(InputValidator.addThousandsSeparators(flooredAmount)+"円", 0, h);
		h+=25;
		addText("ﾀﾞｳﾝﾛｰﾄﾞ額", 0, h);
		// Field 2 takes a count of units, limited to INCHK_WAONDOWN_DIGIT_MAX digits, and the
		// "00円" beside it is fixed text. handleAmountCheck multiplies the count by the unit.
		addEditText(2,"",0,1,130,h,70,AreaDataStore.readIntItem("INCHK_WAONDOWN_DIGIT_MAX"));
		addText("00円",210,h+2);
		addBottomButton(1,"KDFM0O","KDFM0P","");
		// 戻るボタン
		addBottomButton(0,"KDFM0I","KDFM0J","");
		// フォーカスポインタ描画
		focusId=2;
		// ソフトキーの設定
		setSoftKeys("戻る","");
	}
	/**
	 * Draws one page of the premium list from premiumTable, which handlePageNav fills before
	 * opening this screen, and sets the page buttons from next_flg and pageIndex.
	 */
	private void showPremiumList(){
		int h=0;
		nextFlag=premiumTable.get("next_flg");
		h+=addImage("KDFBZ3",0,h);
		h+=addImageOrResource("KDFSW4",0,h);
		h+=addImageOrResource("KDFBZ1",0,h);
		showPremiumEntries(premiumTable,h);
		// On a last page that is also page 0, no page buttons are drawn and focus goes to the end
		// button (0).
		if(nextFlag.equals("0")){
			if(pageIndex==0){
				// 先頭ﾍﾟｰｼﾞ判定
				focusId=0;
			} else{
				focusId=2;
				// 前ﾍﾟｰｼﾞボタン
				addBottomButton(2,"KDFM0C","KDFM0D","");
			}
		} else{
			// When more pages follow, focus starts on the next button; the previous button is
			// added only after page 0.
			focusId=1;
			// 次ﾍﾟｰｼﾞボタン
			addBottomButton(1,"KDFM09","KDFM0A","");
			if(pageIndex!=0){
				// 前ﾍﾟｰｼﾞボタン
				addBottomButton(2,"KDFM0C","KDFM0D","");
			}
		}
		// 終了ボタン
		addBottomButton(0,"KDFM00","KDFM01","");
		// ソフトキーの設定
		setSoftKeys("ﾒﾆｭｰ","");
	}
	/**
	 * Builds the threshold spinner in thousands from REM_VAL_LMT minus 1,000; for example, 50,000
	 * gives (50,000 - 1,000) / 1,000 = 49.
	 */
	private void showThresholdChoice(int index,int left,int top){
		int maxAmount=(Integer.parseInt(ConfigStore.getValue("REM_VAL_LMT"))-1000)/1000;
		int effectDigit=2;
		if(maxAmount<3){
			InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
		}
		// s[0] holds the short labels, s[1] the values and s[2] the long titles, as returned by
		// buildAmountChoices.
		String[][] s=buildAmountChoices(maxAmount);
		int length=s[1].length;
		boolean[] p=new boolean[length];
		// Only index 0, the "ANY" free-entry choice, is flagged true in the array passed to
		// addSpinner.
		p[0]=true;
		for(int i=1;i<length;i++){
			p[i]=false;
		}
		addSpinner(index,s[0],s[1],s[2],3,left,top,150,p,effectDigit);
	}
	/**
	 * Stores its arguments back into the statics and shows the points to charge, the points left
	 * and the balance after the charge.
	 */
	private void showChargeAmountConfirm(String currentAmount,int[] split) {
		if(FelicaCard.checkCard()==8001){
			requestExit();
			return;
		}
		chargeAmount=currentAmount;
		int balance=FelicaCard.balance;
		pointSplit=split;
		// The point count is added to the yen balance one to one.
		String afterBalance=String.valueOf(balance+Integer.parseInt(currentAmount));
		// Points left are the split sum minus the entry; for example, a split of {300, 200} and an
		// entry of 150 leave 350.
		String nextBalance=String.valueOf(pointSplit[0]+pointSplit[1]-Integer.parseInt(currentAmount));
		int h=0;
		h+=addImage("KDFBZ3",0,h);
		h+=addImageOrResource("KDFS21",0,h);
		h+=25;
		h+=addText("ﾁｬｰｼﾞﾎﾟｲﾝﾄ数", 0, h);
		h+=addText(InputValidator.addThousandsSeparators(chargeAmount)+"ﾎﾟｲﾝﾄ", 0, h);
		h+=addText("ﾁｬｰｼﾞ後WAONﾎﾟｲﾝﾄ残高", 0, h);
		h+=addText(InputValidator.addThousandsSeparators(nextBalance)+"ﾎﾟｲﾝﾄ", 0, h);
		h+=addText("ﾁｬｰｼﾞ後WAON残高", 0, h);
		h+=addText(InputValidator.addThousandsSeparators(afterBalance)+"円", 0, h);
		h+=25;
		addHalfButton(1,"KDFC20","KDFC21","",getContentWidthDp()/2,h);
		// 戻るボタン
		addBottomButton(0,"KDFM0I","KDFM0J","");
		// フォーカスポインタ描画
		focusId=1;
		// ソフトキーの設定
		setSoftKeys("戻る","");
	}
	/**
	 * Shows the registered card from reserveValues and the card's current auto-charge setting; the
	 * buttons lead to handleCreditMenuKey.
	 */
	private void showCreditDetail(String[] creditData){
		if(FelicaCard.checkCard()==8001){
			requestExit();
			return;
		}
		int h=0;
		h+=addImage("KDFBZ3",0,h);
		h+=addImageOrResource("KDFS50",0,h);
		h+=25;
		h+=addText("現在申請中のｸﾚｼﾞｯﾄｶｰﾄﾞ番号", 0, h);
		// クレジット番号
		h+=addText(creditData[0], 0, h);
		h+=25;
		// The expiry line is shown only when slot 1 is non-null, non-empty and not "00000000".
		if(creditData[1]!=null&&creditData[1].length()>0&&!"00000000".equals(creditData[1])){
			h+=addText("有効期限(月/年)", 0, h);
			// 有効期限
			h+=addText(creditData[1], 0, h);
		}
		h+=25;
		h+=addText("現在の設定内容", 0, h);
		h+=addText("ｵｰﾄﾁｬｰｼﾞの設定", 0, h);
		int autoChargeThreshold=FelicaCard.autoChargeThreshold;
		String settingText;
		// A threshold of 0 means auto-charge is off. Amounts are shown in whole thousands,
		// truncated: 3,500 reads "3,000円".
		if(autoChargeThreshold!=0){
			int judgeThousands=autoChargeThreshold/1000;
			int amountThousands=FelicaCard.autoChargeAmount/1000;
			h+=addText(judgeThousands+",000円を下回った場合", 0, h);
			settingText=amountThousands+",000円をｵｰﾄﾁｬｰｼﾞする";
		} else{
			settingText="  利用しない";
		}
		addText(settingText, 0, h);
		// State "03" lacks the first button, which is why handleCreditMenuKey shifts its keys.
		if("02".equals(InputValidator.state)){
			addBottomButton(1,"KDFM50","KDFM51","");
			addBottomButton(2,"KDFM53","KDFM54","");
			addBottomButton(3,"KDFM56","KDFM57","");
		} else if("03".equals(InputValidator.state)){
			addBottomButton(1,"KDFM53","KDFM54","");
			addBottomButton(2,"KDFM56","KDFM57","");
		}
		// 戻るボタン
		addBottomButton(0,"KDFM0I","KDFM0J","");
		// フォーカスポインタ描画
		focusId=1;
		// ソフトキーの設定
		setSoftKeys("戻る","");
	}
	/**
	 * Builds the amount spinner from T1_AC_LMT in thousands, with no 1,000 subtracted as in
	 * showThresholdChoice; for example, 20,000 gives 20.
	 */
	private void showAutoChargeAmountChoice(int index,int left,int top){
		int maxAmount=Integer.parseInt(ConfigStore.getValue("T1_AC_LMT"))/1000;
		int effectDigit=2;
		if(maxAmount<3){
			InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
		}
		String[][] s=buildAmountChoices(maxAmount);
		int length=s[1].length;
		boolean[] p=new boolean[length];
		p[0]=true;
		for(int i=1;i<length;i++){
			p[i]=false;
		}
		addSpinner(index,s[0],s[1],s[2],3,left,top,150,p,effectDigit);
	}
	/**
	 * Auto-charge form for KMG503: spinner 2 turns it on or off, spinner 3 (or free field 4) sets
	 * the threshold, and spinner 5 (or free field 6) sets the amount, all in thousands.
	 * handleAutoChargeCheck reads these fields.
	 */
	private void showAutoChargeSettings(String[] formValues){
		if(FelicaCard.checkCard()==8001){
			requestExit();
			return;
		}
		int y=0;
		String[] titles={"",""};
		String[] ids={"",""};
		boolean[] mask={false,true};
		int selected=1;
		try{
			titles[0]=AreaDataStore.getItemString("AUTOCHARGE_OFF_STR");
			titles[1]=AreaDataStore.getItemString("AUTOCHARGE_ON_STR");
			ids[0]=""+AreaDataStore.readIntItem("AUTOCHARGE_OFF_CODE");
			ids[1]=""+AreaDataStore.readIntItem("AUTOCHARGE_ON_CODE");
			// The default is the second entry (on) when the card has a non-zero threshold. If any
			// lookup above throws, the rest of the labels stay empty and the default stays 1.
			selected=FelicaCard.autoChargeThreshold!=0?2:1;
		} catch(Exception e){}
		y+=addImage("KDFBZ3",0,y);
		y+=addImageOrResource("KDFS53", 0, y);
		y+=25;
		addText("ｵｰﾄﾁｬｰｼﾞ設定", 0, y);
		// ｵｰﾄﾁｬｰｼﾞ設定項目
		y+=addSpinner(2,titles,ids,selected,140,y,173,mask,9);
		y+=25;
		addText("WAON残高が", 0, y);
		y+=25;
		// Spinner 3 and free field 4 share a row; the handler reads field 4 only when spinner 3 is
		// set to "ANY".
		showThresholdChoice(3,2,y);
		// 下回ったとき_金額
		addEditText(4,"",0,1,160,y,55,2);
		addText(",000円",220,y);
		y+=25;
		addText("を下回った場合", 0, y);
		y+=25;
		y+=25;
		// The amount row repeats the threshold pattern, with spinner 5 and free field 6.
		showAutoChargeAmountChoice(5,2,y);
		addEditText(6,"",0,1,160,y,55,2);
		addText(",000円",220,y);
		addText("をｵｰﾄﾁｬｰｼﾞする。",0,y+25);
		// 登録ボタン
		addBottomButton(1,"KDFM0O","KDFM0P","");
		// 戻るボタン
		addBottomButton(0,"KDFM0I","KDFM0J","");
		// フォーカスポインタ描画
		focusId=2;
		// ソフトキーの設定
		setSoftKeys("戻る","");
	}
	private void showExpiryYearChoice(int index,int left,int top){
		// Eleven two-digit years, from the current year up to ten years ahead; the last two digits
		// roll from "99" to "00" across a century.
		String[] years=new String[11];
		Calendar calendar=Calendar.getInstance();
		// substring(2) keeps the last two digits of a four-digit year.
		String y=String.valueOf(calendar.get(Calendar.YEAR)).substring(2);
		years[0]=y;
		for(int i=1;i<11;i++){
			calendar.add(Calendar.YEAR,1);
			y=String.valueOf(calendar.get(Calendar.YEAR)).substring(2);
			years[i]=y;
		}
		addSpinner(index,years,years,1,left,top,85);
	}
	/**
	 * Confirmation for a credit charge: it shows chargeAmount in yen and the balance after adding
	 * it, and button 1 leads to handleChargeExecute.
	 */
	private void showChargeConfirmInput(String currentAmount) {
		int balance=FelicaCard.balance;
		chargeAmount=currentAmount;
		// For example, a charge of 5,000 on a balance of 2,300 shows 7,300.
		String afterBalance=String.valueOf(balance+Integer.parseInt(currentAmount));
		int h=0;
		h+=addImage("KDFBZ3",0,h);
		h+=addImageOrResource("KDFS21",0,h);
		h+=25;
		addText("ﾁｬｰｼﾞ額", 0, h);
		h+=addText(InputValidator.addThousandsSeparators(chargeAmount)+"円", 200, h);
		addText("ﾁｬｰｼﾞ後WAON残高", 0, h);
		h+=addText(InputValidator.addThousandsSeparators(afterBalance)+"円", 200, h);
		h+=25;
		addHalfButton(1,"KDFC20","KDFC21","",getContentWidthDp()/2,h);
		// 戻るボタン
		addBottomButton(0,"KDFM0I","KDFM0J","");
		// フォーカスポインタ描画
		focusId=1;
		// ソフトキーの設定
		setSoftKeys("戻る","");
	}
	/**
	 * Confirmation for the new-card flow (KMG505): it shows the phone number in state "03", the
	 * masked card number, the expiry and the auto-charge choice, and button 1 leads to
	 * handleAutoChargeRegister.
	 */
	private void showAutoChargeDetail(String[] formValues){
		String[] statuses={"",""};
		try{
			statuses[0]=AreaDataStore.getItemString("AUTOCHARGE_OFF_STR");
			statuses[1]=AreaDataStore.getItemString("AUTOCHARGE_ON_STR");
		} catch(Exception e){}
		int h=0;
		h+=addImage("KDFBZ3",0,h);
		h+=addImageOrResource("KDFS55",0,h);
		h+=25;
		if("03".equals(InputValidator.state)){
			addText("電話番号", 0, h);
			h+=25;
			h+=addText(formValues[0], 0, h);
			h+=25;
		}
		// The masking below needs formValues[1] to be at least 16 characters; it keeps characters
		// 12 to 15.
		addText("ｸﾚｼﾞｯﾄｶｰﾄﾞ番号", 0, h);
		h+=25;
		// 下4桁以外は伏せて表示する
		String creditNumber="************"+formValues[1].substring(12,16);
		h+=addText(creditNumber, 0, h);
		h+=25;
		h+=addText("有効期限", 0, h);
		// Slots 2 and 3 hold the month and the two-digit year, shown as "MM/YY".
		h+=addText(formValues[2]+"/"+formValues[3], 0, h);
		h+=25;
		// Slots 6 and 7 are in thousands, so "5" shows as "5,000円".
		if(InputValidator.isEnabledFlag(formValues[5])){
			h+=addText("ｵｰﾄﾁｬｰｼﾞ設定条件", 0, h);
			h+=addText(formValues[6]+",000円を下回った場合", 0, h);
			h+=addText(formValues[7]+",000円をｵｰﾄﾁｬｰｼﾞする", 0, h);
		} else{
			// statuses[0] is the "off" label read from AUTOCHARGE_OFF_STR.
			h+=addText("ｵｰﾄﾁｬｰｼﾞ設定を"+statuses[0], 0, h);
			h+=25;
		}
		addHalfButton(1,"KDFC00","KDFC01","",getContentWidthDp()/2,h+25);
		focusId=1;
		addBottomButton(0,"KDFM0I","KDFM0J","");
		setSoftKeys("戻る","");
	}
	/**
	 * Returns three parallel arrays (short labels, values, long titles) made of "ANY", the presets
	 * 1, 3, 5, 10, 20 and 30 (thousands) that are strictly below maxAmount, and maxAmount itself
	 * last.
	 */
	private String[][] buildAmountChoices(int maxAmount){
		String[] titleIds={"金額指定"," 1,000円"," 3,000円"," 5,000円","10,000円","20,000円","30,000円",InputValidator.addThousandsSeparators(String.valueOf(maxAmount*1000))+"円"};
		if(maxAmount<10){
			// 表示幅を揃える
			titleIds[7]=" "+titleIds[7];
		}
		// Values are in thousands, and "ANY" tells the handlers to read the free-entry field
		// instead.
		String[] amounts={"ANY","1","3","5","10","20","30",String.valueOf(maxAmount)};
		// The length starts at 2 for "ANY" and the maximum, and grows by one for each preset below
		// maxAmount. The presets rise, so the loop stops at the first one that is not below.
		int length=2;
		for(int i=1;i<7;i++){
			if(Integer.parseInt(amounts[i])<maxAmount){
				length++;
			} else{
				break;
			}
		}
		// Examples: maxAmount 25 gives ANY,1,3,5,10,20,25; maxAmount 3 gives ANY,1,3; maxAmount 1
		// gives ANY,1; 50 keeps all six presets.
		String[] data=new String[length];
		String[] values=new String[length];
		String[] titles=new String[length];
		data[0]=titleIds[0];
		values[0]=amounts[0];
		titles[0]="金額指定（1,000円単位）";
		// The maximum always takes the last slot, even when it equals a preset; for example, 10
		// gives ANY,1,3,5,10 with no double entry.
		data[length-1]=titleIds[7];
		values[length-1]=amounts[7];
		titles[length-1]=titleIds[7];
		// The copy stays inside the presets that were counted, so indexes line up across the three
		// arrays.
		if(length>2){
			for(int i=1;i<length-1;i++){
				data[i]=titleIds[i];
				values[i]=amounts[i];
				titles[i]=titleIds[i];
			}
		}
		return new String[][]{data,values,titles};
	}
	/**
	 * Routes the buttons drawn by showCreditDetail: 1 changes the card (KMG521), 2 changes
	 * auto-charge (KMG600), 3 cancels (KMG510), and 0 goes back.
	 */
	private void handleCreditMenuKey(int key){
		// "03"ではボタン構成が異なるためキー番号を補正する
		if("03".equals(InputValidator.state)){
			// In state "03", key 1 becomes 2 and key 2 becomes 3, because that state has no
			// card-change button.
			if(key>=1){
				key++;
			}
		}
		if(key==1){
			new WaonScreen("KMG521").execute();
		}
		if(key==2){
			new WaonScreen("KMG600").execute();
		}
		if(key==3){
			new WaonScreen("KMG510").execute();
		}
		if(key==0){//戻る
			requestContinue();
		}
	}
	/**
	 * KMG522 form with the same fields as showAutoChargeSettings, reached after card change and
	 * authentication; handleAutoChargeSave reads the fields.
	 */
	private void showAutoChargeOptions(String[] formValues){
		if(FelicaCard.checkCard()==8001){
			requestExit();
			return;
		}
		int y=0;
		String[] titles={"",""};
		String[] ids={"",""};
		boolean[] mask={false,true};
		int selected=1;
		try{
			titles[0]=AreaDataStore.getItemString("AUTOCHARGE_OFF_STR");
			titles[1]=AreaDataStore.getItemString("AUTOCHARGE_ON_STR");
			ids[0]=""+AreaDataStore.readIntItem("AUTOCHARGE_OFF_CODE");
			ids[1]=""+AreaDataStore.readIntItem("AUTOCHARGE_ON_CODE");
			// With no threshold on the card, the spinner defaults to the first (off) entry.
			selected=FelicaCard.autoChargeThreshold!=0?2:1;
		} catch(Exception e){}
		y+=addImage("KDFBZ3",0,y);
		y+=addImageOrResource("KDFS53", 0, y);
		y+=25;
		addText("ｵｰﾄﾁｬｰｼﾞ設定", 0, y);
		// ｵｰﾄﾁｬｰｼﾞ設定項目
		y+=addSpinner(2,titles,ids,selected,140,y,173,mask,9);
		y+=25;
		addText("WAON残高が", 0, y);
		y+=25;
		showThresholdChoice(3,2,y);
		// 下回ったとき_金額
		addEditText(4,"",0,1,160,y,55,2);
		addText(",000円",220,y);
		y+=25;
		addText("を下回った場合", 0, y);
		y+=25;
		y+=25;
		// The amount choice is capped by T1_AC_LMT through showAutoChargeAmountChoice.
		showAutoChargeAmountChoice(5,2,y);
		addEditText(6,"",0,1,160,y,55,2);
		addText(",000円",220,y);
		addText("をｵｰﾄﾁｬｰｼﾞする。",0,y+25);
		// 登録ボタン
		addBottomButton(1,"KDFM0O","KDFM0P","");
		// 戻るボタン
		addBottomButton(0,"KDFM0I","KDFM0J","");
		// フォーカスポインタ描画
		focusId=2;
		// ソフトキーの設定
		setSoftKeys("戻る","");
	}
	/**
	 * Key 1 opens the terms screen KMG507, and key 0 goes back.
	 */
	private void handleCreditIntroKey(int key){
		if(key==1){
			new WaonScreen("KMG507").execute();
		}
		if(key==0){//戻る
			requestContinue();
		}
	}
	/**
	 * Confirmation for the card-change flow (KMG524): like showAutoChargeDetail but with no phone
	 * line, and button 1 leads to handleCardChangeRegister.
	 */
	private void showCardDetail(String[] creditData){
		String[] statuses={"",""};
		try{
			statuses[0]=AreaDataStore.getItemString("AUTOCHARGE_OFF_STR");
			statuses[1]=AreaDataStore.getItemString("AUTOCHARGE_ON_STR");
		} catch(Exception e){}
		int h=0;
		h+=addImage("KDFBZ3",0,h);
		h+=addImageOrResource("KDFS55",0,h);
		h+=25;
		// creditData[1] must be at least 16 characters for the masking below.
		h+=addText("ｸﾚｼﾞｯﾄｶｰﾄﾞ番号", 0, h);
		// 下4桁以外は伏せて表示する
		String creditNumber="************"+creditData[1].substring(12,16);
		h+=addText(creditNumber, 0, h);
		h+=25;
		h+=addText("有効期限", 0, h);
		h+=addText(creditData[2]+"/"+creditData[3], 0, h);
		h+=25;
		// Slot 5 holds the flag from spinner 2; slots 6 and 7 are shown in thousands.
		if(InputValidator.isEnabledFlag(creditData[5])){
			h+=addText("ｵｰﾄﾁｬｰｼﾞ設定条件", 0, h);
			h+=addText(creditData[6]+",000円を下回った場合", 0, h);
			h+=addText(creditData[7]+",000円をｵｰﾄﾁｬｰｼﾞする", 0, h);
		} else{
			h+=addText("ｵｰﾄﾁｬｰｼﾞ設定を"+statuses[0], 0, h);
			h+=25;
		}
		addHalfButton(1,"KDFC00","KDFC01","",getContentWidthDp()/2,h+25);
		focusId=1;
		addBottomButton(0,"KDFM0I","KDFM0J","");
		setSoftKeys("戻る","");
	}
	/**
	 * Handles the registration form. In state "02" the card data is sent for checking, the phone
	 * numbers from the reply are parsed, and the flow goes to phone confirmation. State "03" takes
	 * the phone number on the form and goes straight to the auto-charge form.
	 */
	private void handleCardRegistration(int key){
		if(key==1){
			if("02".equals(InputValidator.state)){
				// A fresh 13-slot array, so nothing from an earlier flow is left behind.
				formValues=new String[13];
				// Fields 2 to 5 fill slots 1 to 4 (card number, month, year, security code); slot
				// 0 stays null in this state.
				for(int i=0,j=0;i<4;i++){
					j=i+1;
					formValues[j]=getEditText(i+2);
				}
				// The security-code field is cleared as soon as it is read, so it is empty if the
				// form stays up after a failed check.
				setEditText(5,"");
				// Each failed check returns without opening a screen, so the form stays in place.
				if(!InputValidator.isValidCreditNo(formValues[1])){//クレジットカード番号の範囲チェック
					return;
				}
				if(!InputValidator.isValidYukoDate(formValues[2],formValues[3])){//クレジットカード有効期限の範囲チェック
					return;
				}
				if(!InputValidator.isValidSecurityCode(formValues[4])){//セキュリティコードの範囲チェック
					return;
				}
				SettingsHolder param=new SettingsHolder();
				param.putValue("credit_no",formValues[1]);
				param.putValue("validity_term",formValues[2]+formValues[3]);
				param.putValue("c_security_cd",formValues[4]);
				param.setLockMessageKind(0);
				// sendPlain sends code 02120 with the card number, the expiry as month plus year,
				// and the security code.
				int result=IcCardClient.sendPlain("02120",param);
				// Results other than 0 and -1 leave the form in place.
				if(!(result==0)){
					if(result==-1){
						requestExit();
					}
				} else{
					// user_inf holds a semicolon-separated list of key=value pairs with quotes
					// around them. For example, "TEL1=a;TELTYPE1=b" fills slots 8 and 9.
					Hashtable<String,String> userData=IcCardClient.getLastResponse();
					String userInfo=userData.get("user_inf");
					String unquoted=userInfo.replaceAll("\"","");
					// A pair without exactly one "=" is skipped, and a missing TEL2 leaves slot 10
					// null, which hides the second phone option.
					String[] entries=unquoted.split(";");
					for(String entry:entries){
						String[] pair=entry.split("=");
						if(pair.length==2){
							if("TEL1".equals(pair[0])){
								formValues[8]=pair[1];
							}
							if("TELTYPE1".equals(pair[0])){
								formValues[9]=pair[1];
							}
							if("TEL2".equals(pair[0])){
								formValues[10]=pair[1];
							}
							if("TELTYPE2".equals(pair[0])){
								formValues[11]=pair[1];
							}
						}
					}
					// Slot 12 records where the flow began, so that handleAuthCode goes on to
					// KMG503 rather than KMG522.
					formValues[12]="KMG502";
					new WaonScreen("KMG531").execute();
				}
			} else if("03".equals(InputValidator.state)){
				// In state "03" the array starts fresh but slots 8 to 12 are not filled, because
				// this path skips phone confirmation.
				formValues=new String[13];
				// Fields 2 to 6 fill slots 0 to 4, phone first, matching the "03" layout in
				// showCardRegistrationForm.
				for(int i=0;i<5;i++){
					formValues[i]=getEditText(i+2);
				}
				// Field 6 is the security code in the "03" layout.
				setEditText(6,"");
				if(!InputValidator.isValidPhoneNumber(formValues[0])){//電話番号の範囲チェック
					return;
				}
				if(!InputValidator.isValidCreditNo(formValues[1])){//クレジットカード番号の範囲チェック
					return;
				}
				if(!InputValidator.isValidYukoDate(formValues[2],formValues[3])){//クレジットカード有効期限の範囲チェック
					return;
				}
				if(!InputValidator.isValidSecurityCode(formValues[4])){//セキュリティコードの範囲チェック
					return;
				}
				// No request is sent here; handleAutoChargeRegister sends all the card data later
				// with code 02160.
				new WaonScreen("KMG503").execute();
			} else{
				InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
			}
		}
		if(key==0){//戻る
			requestContinue();
		}
	}
	/**
	 * Lists the phone numbers from user_inf: button 1 uses TEL1, button 2 (only when TEL2 exists)
	 * uses TEL2, and button 3 opens the inquiry link. handleAuthPhoneChoice handles the keys.
	 */
	private void showTelephoneConfirm(String[] formValues){
		int h=0;
		h+=addImage("KDFBZ3",0,h);
		h+=addImageOrResource("KDFS5O",0,h);
		h+=addText("電話番号1："+formValues[8], 0, h);
		// Slot 10 is null when the reply carried no TEL2 pair.
		if(formValues[10]!=null){
			h+=addText("電話番号2："+formValues[10], 0, h);
		}
		h+=addImageOrResource("KDFS5P",0,h);
		addBottomButton(1,"KDFME1","","");
		if(formValues[10]!=null){
			addBottomButton(2,"KDFME2","","");
		}
		addBottomButton(3,"KDFME3","","");
		// 戻るボタン
		addBottomButton(0,"KDFM0I","","");
		// フォーカスポインタ描画
		focusId=1;
		// ソフトキーの設定
		setSoftKeys("戻る","");
	}
	/**
	 * Copies the auto-charge choices into slots 5 to 7 of the 13-slot formValues and opens the
	 * KMG505 confirmation.
	 */
	private void handleAutoChargeCheck(int key) {
		if(key==1){//確認ボタン
			if(FelicaCard.checkCard()==8001){
				requestExit();
				return;
			}
			formValues[5]=getEditText(2);
			formValues[6]=getEditText(3);
			// When the threshold spinner is on "ANY", the free entry replaces it; for example,
			// typing 7 stores "7", which means 7,000.
			if("ANY".equals(formValues[6])){
				formValues[6]=getEditText(4);
			}
			formValues[7]=getEditText(5);
			if("ANY".equals(formValues[7])){
				formValues[7]=getEditText(6);
			}
			if(!InputValidator.isValidAutoCharge(formValues[5],formValues[6],formValues[7])){//オートチャージ利用設定の範囲チェック
				return;
			}
			new WaonScreen("KMG505").execute();
		}
		if(key==0){//戻る
			requestContinue();
		}
	}
	private void showAuthCodeEntry(String[] formValues){
		int h=0;
		h+=addImage("KDFBZ3",0,h);
		h+=addImageOrResource("KDFS5Q",0,h);
		// Field 2 takes the code, limited to INCHK_AUTH_CD_CONST digits; IVR_PHONE_NUMBER is shown
		// as text under it.
		h+=addEditText(2,"",0,1,10,h,120,AreaDataStore.readIntItem("INCHK_AUTH_CD_CONST"));
		h+=25;
		h+=addImageOrResource("KDFS5R",0,h);
		h+=addText(AreaDataStore.getItemString("IVR_PHONE_NUMBER"),0,h);
		h+=25;
		h+=addImageOrResource("KDFS5S",0,h);
		addBottomButton(1,"KDFME4","","");
		// 戻るボタン
		addBottomButton(0,"KDFM0I","","");
		// フォーカスポインタ描画
		focusId=2;
		// ソフトキーの設定
		setSoftKeys("戻る","");
	}
	/**
	 * Sends the new-card registration. State "02" sends code 02180 with the card number already
	 * checked by 02120. State "03" sends 02160 with the phone number and the full card data. Both
	 * open KMG506 on success.
	 */
	private void handleAutoChargeRegister(int key) {
		if(key==1){
			if("02".equals(InputValidator.state)){
				SettingsHolder param=new SettingsHolder();
				param.putValue("credit_no",formValues[1]);
				param.putValue("ac_set",formValues[5]);
				if(InputValidator.isEnabledFlag(formValues[5])){
					// Appending "000" turns thousands into yen; for example, "5" is sent as
					// "5000". The amounts are sent only when the flag is on.
					param.putValue("ac_judge_amount",formValues[6]+"000");
					param.putValue("ac_amount",formValues[7]+"000");
				}
				param.setLockMessageKind(0);
				int result=IcCardClient.sendWithId("02180",param);
				// Results other than 0 and -1 leave the confirmation in place.
				if(!(result==0)){
					if(result==-1){
						requestExit();
					}
				} else{
					new WaonScreen("KMG506").execute();
				}
			} else if("03".equals(InputValidator.state)){
				SettingsHolder param=new SettingsHolder();
				param.putValue("tel_no",formValues[0]);
				param.putValue("credit_no",formValues[1]);
				param.putValue("validity_term",formValues[2]+formValues[3]);
				param.putValue("c_security_cd",formValues[4]);
				param.putValue("ac_set",formValues[5]);
				if(InputValidator.isEnabledFlag(formValues[5])){
					param.putValue("ac_judge_amount",formValues[6]+"000");
					param.putValue("ac_amount",formValues[7]+"000");
				}
				param.setLockMessageKind(0);
				int result=IcCardClient.sendWithId("02160",param);
				if(!(result==0)){
					if(result==-1){
						requestExit();
					}
				} else{
					new WaonScreen("KMG506").execute();
				}
			} else{
				InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
			}
		}
		if(key==0){//戻る
			requestContinue();
		}
	}
	/**
	 * Confirmation for KMG601, reading the 3-slot formValues from handleAutoChargeChange: slot 0
	 * is the flag, and slots 1 and 2 are thousands.
	 */
	private void showAutoChargeConditions(String[] formValues) {
		String[] statuses={"",""};
		try{
			statuses[0]=AreaDataStore.getItemString("AUTOCHARGE_OFF_STR");
			statuses[1]=AreaDataStore.getItemString("AUTOCHARGE_ON_STR");
		} catch(Exception e){}
		int h=0;
		h+=addImage("KDFBZ3",0,h);
		h+=addImageOrResource("KDFS55",0,h);
		h+=25;
		if(InputValidator.isEnabledFlag(formValues[0])){
			h+=addText("ｵｰﾄﾁｬｰｼﾞ設定条件", 0, h);
			h+=addText(formValues[1]+",000円を下回った場合", 0, h);
			h+=addText(formValues[2]+",000円をｵｰﾄﾁｬｰｼﾞする", 0, h);
		} else{
			h+=addText("ｵｰﾄﾁｬｰｼﾞ設定を"+statuses[0], 0, h);
			h+=25;
		}
		addHalfButton(1,"KDFC00","KDFC01","",getContentWidthDp()/2,h+25);
		addBottomButton(0,"KDFM0I","KDFM0J","");
		focusId=1;
		setSoftKeys("戻る","");
	}
	/**
	 * The order matters: card check, then the usage check (on failure the screen just continues),
	 * then the command chosen by state, then the request. The result picks KMG511 or KMG512, leave
	 * membership, or exit.
	 */
	private void handleCreditCancel(int key){
		if(key==1){
			if(FelicaCard.checkCard()==8001){
				requestExit();
				return;
			}
			if(!InputValidator.isCardUsageOn()){
				requestContinue();
				return;
			}
			SettingsHolder param=new SettingsHolder();
			param.setLockMessageKind(0);
			param.setRegistrationRequired(true);
			// State "02" uses 05110 and "03" uses 05150.
			String cardCommand=null;
			if("02".equals(InputValidator.state)){
				cardCommand="05110";
			} else if("03".equals(InputValidator.state)){
				cardCommand="05150";
			} else{
				InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
			}
			int result=IcCardClient.sendWithId(cardCommand,param);
			if(result==0){
				// Set when this same instance was built in showCreditCancelConfirm.
				if(!autoChargeOn){
					new WaonScreen("KMG511").execute();
				} else{//オートチャージ
					new WaonScreen("KMG512").execute();
				}
			} else if(result==-1){
				requestExit();
			} else if(result==-4){
				new WaonMembershipScreen("LEAVE").execute();
			}
		}
		if(key==0){//戻る
			requestContinue();
		}
	}
	/**
	 * Card-change form whose fields 2 to 5 (number, month, year, security code) line up with slots
	 * 1 to 4 in handleCardRegisterFromMenu.
	 */
	private void showCardChangeForm(){
		int h=0;
		h+=addImage("KDFBZ3",0,h);
		h+=addImageOrResource("KDFS5M", 0, h);
		h+=25;
		h+=addText("変更後のｸﾚｼﾞｯﾄｶｰﾄﾞ番号", 0, h);
		h+=addEditText(2,"",0,1,10,h,270,AreaDataStore.readIntItem("INCHK_CREDITNO_DIGIT_CONST"));
		h+=addText("有効期限", 0, h);
		String expMonth[]={"01","02","03","04","05","06","07","08","09","10","11","12"};
		addSpinner(3,expMonth,expMonth,1,10,h,85);
		h+=addText("月/",106,h);
		showExpiryYearChoice(4,143,h);
		h+=addText("年",238,h);
		// The security field sits below the KDFS58 image, so its top is h plus that image's
		// height.
		addEditText(5,"",1,1,10,h+addImageOrResource("KDFS58", 0, h),60,AreaDataStore.readIntItem("INCHK_SECURITY_DIGIT_CONST"));
		addBottomButton(1,"KDFM0O","KDFM0P","");
		addBottomButton(0,"KDFM0I","KDFM0J","");
		focusId=2;
		setSoftKeys("戻る","");
	}
	/**
	 * Reads the KMG600 fields into slots 0 to 2 and opens KMG601; any "ANY" choice is replaced by
	 * its free-entry field.
	 */
	private void handleAutoChargeChange(int key){
		if(key==1){
			if(FelicaCard.checkCard()==8001){
				requestExit();
				return;
			}
			// This 3-slot array replaces the card-flow array, so screens that index past slot 2
			// must not run until a card flow builds a 13-slot array again.
			formValues=new String[3];
			formValues[0]=getEditText(2);
			formValues[1]=getEditText(3);
			if("ANY".equals(formValues[1])){
				formValues[1]=getEditText(4);
			}
			formValues[2]=getEditText(5);
			if("ANY".equals(formValues[2])){
				formValues[2]=getEditText(6);
			}
			if(!InputValidator.isValidAutoCharge(formValues[0],formValues[1],formValues[2])){//オートチャージ設定の範囲チェック
				return;
			}
			new WaonScreen("KMG601").execute();
		}
		if(key==0){//戻る
			requestContinue();
		}
	}
	/**
	 * Card change from the credit menu: the same checks and 02120 parsing as the state "02" branch
	 * of handleCardRegistration, regardless of state.
	 */
	private void handleCardRegisterFromMenu(int key){
		if(key==1){
			formValues=new String[13];
			for(int i=0;i<4;i++){
				formValues[i+1]=getEditText(i+2);
			}
			// Field 5 is the security code, cleared right after it is read.
			setEditText(5,"");
			if(!InputValidator.isValidCreditNo(formValues[1])){//クレジットカード番号の範囲チェック
				return;
			}
			if(!InputValidator.isValidYukoDate(formValues[2],formValues[3])){//クレジットカード有効期限の範囲チェック
				return;
			}
			if(!InputValidator.isValidSecurityCode(formValues[4])){//セキュリティコードの範囲チェック
				return;
			}
			SettingsHolder param=new SettingsHolder();
			param.putValue("credit_no",formValues[1]);
			param.putValue("validity_term",formValues[2]+formValues[3]);
			param.putValue("c_security_cd",formValues[4]);
			param.setLockMessageKind(0);
			int result=IcCardClient.sendPlain("02120",param);
			if(result==0){
				Hashtable<String,String> userData=IcCardClient.getLastResponse();
				// The same user_inf parsing as in handleCardRegistration, written as one chain.
				String[] entries=userData.get("user_inf").replaceAll("\"","").split(";");
				for(String entry:entries){
					String[] pair=entry.split("=");
					if(pair.length==2){
						if("TEL1".equals(pair[0])){
							formValues[8]=pair[1];
						}
						if("TELTYPE1".equals(pair[0])){
							formValues[9]=pair[1];
						}
						if("TEL2".equals(pair[0])){
							formValues[10]=pair[1];
						}
						if("TELTYPE2".equals(pair[0])){
							formValues[11]=pair[1];
						}
					}
				}
				// "KMG521" makes handleAuthCode open KMG522 after a good code.
				formValues[12]="KMG521";
				new WaonScreen("KMG531").execute();
			} else if(result==-1){
				requestExit();
			}
		}
		if(key==0){//戻る
			requestContinue();
		}
	}
	/**
	 * Same reading of fields as handleAutoChargeCheck, but opens KMG524 for the card-change flow.
	 */
	private void handleAutoChargeSave(int key){
		if(key==1){
			if(FelicaCard.checkCard()==8001){
				requestExit();
				return;
			}
			formValues[5]=getEditText(2);
			formValues[6]=getEditText(3);
			if("ANY".equals(formValues[6])){
				formValues[6]=getEditText(4);
			}
			formValues[7]=getEditText(5);
			if("ANY".equals(formValues[7])){
				formValues[7]=getEditText(6);
			}
			if(!InputValidator.isValidAutoCharge(formValues[5],formValues[6],formValues[7])){//オートチャージ利用設定の範囲チェック
				return;
			}
			new WaonScreen("KMG524").execute();
		}
		if(key==0){//戻る
			requestContinue();
		}
	}
	/**
	 * Sends the card change with code 03180: only the new card number and the auto-charge fields,
	 * in yen, go out here, and success opens KMG525.
	 */
	private void handleCardChangeRegister(int key){
		if(key==1){
			SettingsHolder param=new SettingsHolder();
			param.putValue("credit_no",formValues[1]);
			param.putValue("ac_set",formValues[5]);
			if(InputValidator.isEnabledFlag(formValues[5])){
				param.putValue("ac_judge_amount",formValues[6]+"000");
				param.putValue("ac_amount",formValues[7]+"000");
			}
			param.setLockMessageKind(0);
			// Results other than 0 and -1 leave the screen in place.
			int result=IcCardClient.sendWithId("03180",param);
			if(result==0){
				new WaonScreen("KMG525").execute();
			} else if(result==-1){
				requestExit();
			}
		}
		if(key==0){//戻る
			requestContinue();
		}
	}
	/**
	 * Keys 1 and 2 send the TELTYPE1 or TELTYPE2 value from slot 9 or 11 as page_no with code
	 * 02130, then open code entry KMG532.
	 */
	private void handleAuthPhoneChoice(int key){
		if(key==1){
			SettingsHolder param=new SettingsHolder();
			param.putValue("page_no",formValues[9]);
			param.setLockMessageKind(0);
			int result=IcCardClient.sendPlain("02130",param);
			if(result==0){
				new WaonScreen("KMG532").execute();
			} else if(result==-1){
				requestExit();
			}
		}
		if(key==2){
			SettingsHolder param=new SettingsHolder();
			param.putValue("page_no",formValues[11]);
			param.setLockMessageKind(0);
			int result=IcCardClient.sendPlain("02130",param);
			if(result==0){
				new WaonScreen("KMG532").execute();
			} else if(result==-1){
				requestExit();
			}
		}
		if(key==3){
			// Key 3 hands INQUIRY_TEL_URL to tryActivateApp and keeps this screen.
			InputValidator.tryActivateApp(AreaDataStore.getItemString("INQUIRY_TEL_URL"));
		}
		if(key==0){//戻る
			requestContinue();
		}
	}
	/**
	 * Checks the code, sends it with 02140, and uses slot 12 to decide where the flow goes next.
	 */
	private void handleAuthCode(int key){
		if(key==1){//確認ボタン
			String authCode=getEditText(2);
			if(!InputValidator.isValidAuthCode(authCode)){
				return;
			}
			SettingsHolder param=new SettingsHolder();
			param.putValue("trade_auth_code",authCode);
			param.setLockMessageKind(0);
			int result=IcCardClient.sendPlain("02140",param);
			// A success with a slot 12 other than "KMG502" or "KMG521" opens nothing.
			if(result==0&&"KMG502".equals(formValues[12])){
				new WaonScreen("KMG503").execute();
			} else if(result==0&&"KMG521".equals(formValues[12])){
				new WaonScreen("KMG522").execute();
			} else if(result==-1){
				requestExit();
			}
		}
		if(key==0){//戻る
			requestContinue();
		}
	}
	/**
	 * Sends the auto-charge change with code 04110 from the 3-slot formValues; the amounts are in
	 * yen and are added only when the flag is on.
	 */
	private void handleAutoChargeConfirm(int key){
		if(key==1){
			SettingsHolder param=new SettingsHolder();
			param.putValue("ac_set",formValues[0]);
			if(InputValidator.isEnabledFlag(formValues[0])){
				param.putValue("ac_judge_amount",formValues[1]+"000");
				param.putValue("ac_amount",formValues[2]+"000");
			}
			param.setLockMessageKind(0);
			param.setRegistrationRequired(true);
			int result=IcCardClient.sendWithId("04110",param);
			if(result==0){
				new WaonScreen("KMG602").execute();
			} else if(result==-1){
				requestExit();
			} else if(result==-4){
				new WaonMembershipScreen("LEAVE").execute();
			}
		}
		if(key==0){//戻る
			requestContinue();
		}
	}
	/**
	 * Reads the charge amount in thousands from spinner 2, or from field 3 when the spinner is on
	 * "ANY", checks it, and turns it into yen before opening KMG201.
	 */
	private void handleAmountEntry(int key) {
		if(key==0){//戻る
			requestContinue();
		}
		if(key==1){
			chargeAmount=getEditText(2);
			if("ANY".equals(chargeAmount)){
				chargeAmount=getEditText(3);
			}
			if(!InputValidator.isValidCreditCharge(chargeAmount)){
				return;
			}
			// For example, "5" becomes "5000"; showChargeConfirmInput and handleChargeExecute use
			// this yen string.
			chargeAmount+="000";
			new WaonScreen("KMG201").execute();
		}
	}
	/**
	 * Intro image with one button; handleCreditIntroKey sends key 1 to the terms screen.
	 */
	private void showCreditIntro(){
		int h=0;
		h+=addImage("KDFBZ3",0,h);
		addImageOrResource("KDFS51",0,h);
		addBottomButton(1,"KDFM03","KDFM04","");
		// 戻るボタン
		addBottomButton(0,"KDFM0I","KDFM0J","");
		focusId=1;
		setSoftKeys("戻る","");
	}
	/**
	 * Credit charge form: it shows the balance and offers amounts in thousands, capped by the
	 * smaller of T1_CHRG_LMT and the room left under REM_VAL_LMT.
	 */
	private void showCreditChargeForm(){
		if(FelicaCard.checkCard()==8001){
			requestExit();
			return;
		}
		String amountText=String.valueOf(FelicaCard.balance);
		int h=0;
		h+=addImage("KDFBZ3",0,h);
		h+=25;
		h+=addText("WAON残高", 0, h);
		addText(InputValidator.addThousandsSeparators(amountText)+"円",150,h);
		h+=addImageOrResource("KDFBZ0",0,h);
		h+=addImageOrResource("KDFS20",0,h);
		h+=25;
		h+=addText("ﾁｬｰｼﾞ額", 0, h);
		String limit1s=ConfigStore.getValue("REM_VAL_LMT");
		String limit2s=ConfigStore.getValue("T1_CHRG_LMT");
		int balance=FelicaCard.balance;
		int limit1=Integer.parseInt(limit1s);
		int limit2=Integer.parseInt(limit2s);
		int limit3;
		// For example, REM_VAL_LMT 50,000, a balance of 46,500 and T1_CHRG_LMT 30,000 give a room
		// of 3,500, and 3,500 / 1,000 = 3.
		if((limit1-balance)>limit2){
			limit3=limit2/1000;
		} else{
			limit3=(limit1-balance)/1000;
		}
		// handleMainMenu opens this screen only when the room is at least 1,000, so the room term
		// here is at least 1; a cap of 1 gives just "ANY" and 1.
		String[][] s=buildAmountChoices(limit3);
		int length=s[1].length;
		boolean[] p=new boolean[length];
		p[0]=true;
		for(int i=1;i<length;i++){
			p[i]=false;
		}
		// This spinner shows the long titles (s[2]), and field 3 below is the free entry read when
		// "ANY" is chosen.
		addSpinner(2,s[2],s[1],2,81,h,230,p,4);
		h+=25;
		addImageOrResource("KDFS24",0,h);
		h+=25;
		addEditText(3,"",0,1,81,h,68,2);
		addText(",000円",150,h);
		addImageOrResource("KDFS23",0,h+25);
		addBottomButton(1,"KDFM0O","KDFM0P","");
		addBottomButton(0,"KDFM0I","KDFM0J","");
		focusId=2;
		setSoftKeys("戻る","");
	}
	/**
	 * Sends chargeAmount, already in yen, as charge_val with code 06110 and lock kind 2. Success
	 * opens KMG202, and -4 leads to the leave-membership screen.
	 */
	private void handleChargeExecute(int key){
		if(key==0){//戻る
			requestContinue();
		}
		if(key==1){
			SettingsHolder param=new SettingsHolder();
			param.putValue("charge_val",chargeAmount);
			param.setLockMessageKind(2);
			param.setRegistrationRequired(true);
			int result=IcCardClient.sendWithId("06110",param);
			if(result==0){
				new WaonScreen("KMG202").execute();
			} else if(result==-1){
				requestExit();
			} else if(result==-4){
				new WaonMembershipScreen("LEAVE").execute();
			}
		}
	}
	private void showCardRegistrationForm(){
		// Family and given names are joined with a full-width space.
		String kanjiName=ConfigStore.getValue("SBSCRBR_KNJ_SNAME")+"　"+ConfigStore.getValue("SBSCRBR_KNJ_NAME");
		String kanaName=ConfigStore.getValue("SBSCRBR_KNA_SNAME")+"　"+ConfigStore.getValue("SBSCRBR_KNA_NAME");
		// BIRTHDAY must have at least 8 characters in yyyyMMdd form for the substrings below.
		String birthday=ConfigStore.getValue("BIRTHDAY");
		// Values line up one indent to the right of the widest label.
		int left=measureText("漢字氏名:")+10;
		int h=0;
		h+=addImage("KDFBZ3",0,h);
		h+=addImageOrResource("KDFS54",0,h);
		h+=25;
		addText("漢字氏名:",0,h);
		h+=addScrollingText(kanjiName,left,h,getContentWidthDp()-left-8);
		addText("カナ氏名:",0,h);
		h+=addScrollingText(kanaName,left,h,getContentWidthDp()-left-8);
		// yyyyMMdd を yyyy/MM/dd にする
		String birthdayText=new StringBuffer().append(birthday.substring(0,4)).append("/").append(birthday.substring(4,6)).append("/")
				.append(birthday.substring(6,8)).toString();
		addText("生年月日:",0,h);
		h+=addText(birthdayText,left,h);
		// The field ids differ by state and must match handleCardRegistration: in state "02" they
		// are 2 to 5 for the card data; in state "03" phone is 2 and the card data is 3 to 6.
		if("02".equals(InputValidator.state)){
			h+=addText("ｸﾚｼﾞｯﾄｶｰﾄﾞ番号",0,h);
			h+=addEditText(2,"",0,1,10,h,270,AreaDataStore.readIntItem("INCHK_CREDITNO_DIGIT_CONST"));
			h+=addText("有効期限",0,h);
			String expMonth[]={"01","02","03","04","05","06","07","08","09","10","11","12"};
			addSpinner(3,expMonth,expMonth,1,10,h,85);
			addText("月/",106,h);
			showExpiryYearChoice(4,143,h);
			h+=addText("年",238,h);
			h+=addImageOrResource("KDFS58",0,h);
			addEditText(5,"",1,1,10,h,60,AreaDataStore.readIntItem("INCHK_SECURITY_DIGIT_CONST"));
		}
		if("03".equals(InputValidator.state)){
			addText("電話番号",0,h);
			h+=addEditText(2,"",0,1,10,h,270,AreaDataStore.readIntItem("INCHK_TELNO_DIGIT_MAX"));
			h+=addText("ｸﾚｼﾞｯﾄｶｰﾄﾞ番号",0,h);
			h+=addEditText(3,"",0,1,10,h,270,AreaDataStore.readIntItem("INCHK_CREDITNO_DIGIT_CONST"));
			h+=addText("有効期限",0,h);
			String expMonth[]={"01","02","03","04","05","06","07","08","09","10","11","12"};
			addSpinner(4,expMonth,expMonth,1,10,h,85);
			addText("月/",106,h);
			showExpiryYearChoice(5,143,h);
			h+=addText("年",238,h);
			// The security field sits below the KDFS58 image, whose height is added to its top.
			addEditText(6,"",1,1,10,h+addImageOrResource("KDFS58",0,h),60,AreaDataStore.readIntItem("INCHK_SECURITY_DIGIT_CONST"));
		}
		addBottomButton(1,"KDFM0O","KDFM0P","");
		// 戻るボタン
		addBottomButton(0,"KDFM0I","KDFM0J","");
		// フォーカスポインタ描画
		focusId=2;
		// ソフトキーの設定
		setSoftKeys("戻る","");
	}
	/**
	 * Routes the terms screen: 1 opens registration KMG502, 3 opens the card list link, 0 and 2 go
	 * back, and any other key opens a rule link.
	 */
	private void handleWebLink(int key){
		if(key==1){
			new WaonScreen("KMG502").execute();
		} else if(key==3){
			InputValidator.tryActivateApp(AreaDataStore.getItemString("WEB_CREDIT_LIST_URL"));
		} else if(key!=0&&key!=2){
			// 規約項目はキー4から順に並ぶ
			String ruleFlag="WEB_CREDIT_RULE_URL"+(key-3);
			// Rule buttons are drawn as keys 4 and up in showCreditTerms, so key 4 opens
			// WEB_CREDIT_RULE_URL1.
			InputValidator.tryActivateApp(AreaDataStore.getItemString(ruleFlag));
		}
		if(key==0||key==2){//戻る
			requestContinue();
		}
	}
	private void handlePointChargeKey(int key){
		if(key==1){
			// Key 1 keeps the raw point entry in chargeAmount and checks it against the split sum
			// before opening KMGA01.
			chargeAmount=getEditText(3);
			if(!InputValidator.isValidPointCharge(chargeAmount,pointSplit[0]+pointSplit[1])){
				return;
			}
			new WaonScreen("KMGA01").execute();
		}
		// Key 2 sends 09110 and opens PointScreen with the two point values from the reply; the
		// header image is set again once that call returns.
		if(key==2){
			SettingsHolder param=new SettingsHolder();
			param.setLockMessageKind(0);
			param.setRegistrationRequired(true);
			param.markFlagged(true);
			int result=IcCardClient.sendPlain("09110",param);
			if(result==0){
				Hashtable<String,String> benefitData=IcCardClient.getLastResponse();
				String point1=benefitData.get("dl_enable_point_0").toString();
				String point2=benefitData.get("dl_nearest_point").toString();
				new PointScreen(point1,point2).execute();
				MessageDialog.headerImageId="KDFBZ3";
			} else if(result==-1){
				requestExit();
			}
		}
		if(key==0){//戻る
			requestContinue();
		}
	}
	private void showCreditTerms() {
		int h=0;
		h+=addImage("KDFBZ3",0,h);
		h+=addImageOrResource("KDFS57",0,h);
		h+=25;
		h+=addText(AreaDataStore.getItemString("WEB_CREDIT_LIST_TITLE"),0,h);
		// The card list link is key 3, which handleWebLink sends to WEB_CREDIT_LIST_URL.
		h+=addLeftButton(3,AreaDataStore.getItemString("WEB_CREDIT_LIST_ITEM"),0,h);
		h+=25;
		// WEB_CREDIT_RULE_NUM must parse as an int; for example, 2 draws keys 4 and 5, labelled
		// from WEB_CREDIT_RULE_ITEM1 and 2.
		int ruleNum=Integer.parseInt(AreaDataStore.getItemString("WEB_CREDIT_RULE_NUM"));
		for(int i=0;i<ruleNum;i++){
			h+=addLeftButton(i+4,AreaDataStore.getItemString("WEB_CREDIT_RULE_ITEM"+(i+1)),0,h);
		}
		h+=50;
		// Half button 1 leads to registration; half button 2, placed 5 below, acts as back in
		// handleWebLink.
		h+=addHalfButton(1,"KDFC06","KDFC07","",getContentWidthDp()/2,h);
		addHalfButton(2,"KDFC09","KDFC0A","",getContentWidthDp()/2,h+5);
		addBottomButton(0,"KDFM0I","KDFM0J","");
		focusId=1;
		setSoftKeys("戻る","");
	}
	/**
	 * Sends the point count in chargeAmount as charge_val with code 07110 and lock kind 2; success
	 * opens KMGA02.
	 */
	private void handlePointChargeExecute(int key) {
		if(key==0){
			requestContinue();
		}
		if(key==1){
			SettingsHolder param=new SettingsHolder();
			param.putValue("charge_val",chargeAmount);
			param.setLockMessageKind(2);
			param.setRegistrationRequired(true);
			int result=IcCardClient.sendWithId("07110",param);
			if(result==0){
				new WaonScreen("KMGA02").execute();
			} else if(result==-1){
				requestExit();
			} else if(result==-4){
				new WaonMembershipScreen("LEAVE").execute();
			}
		}
	}
	/**
	 * Confirms a card cancellation, with a different explanation image depending on whether
	 * auto-charge is on.
	 */
	private void showCreditCancelConfirm() {
		int h=0;
		h+=addImage("KDFBZ3",0,h);
		String imageId;
		// Records whether auto-charge is on so handleCreditCancel picks KMG512 over KMG511.
		if(FelicaCard.autoChargeThreshold!=0){
			autoChargeOn=true;
			imageId="KDFS5A";
		} else{
			autoChargeOn=false;
			imageId="KDFS5C";
		}
		h+=addImageOrResource(imageId,0,h);
		addHalfButton(1,"KDFC50","KDFC51","",getContentWidthDp()/2,h+25);
		addBottomButton(0,"KDFM0I","KDFM0J","");
		focusId=1;
		setSoftKeys("戻る","");
	}
	/**
	 * Routes the main-menu buttons after remapping the state "03" numbers: 1 is credit charge, 2
	 * point charge, 3 the download balance, 4 the point screen, 5 the credit intro, 6 the credit
	 * detail, and 0 exit.
	 */
	private void handleMainMenu(int value){//メインメニュー
		// "03"ではボタン構成が異なるためキー番号を補正する
		if("03".equals(InputValidator.state)){
			// In state "03", 2 becomes 3, 3 becomes 5 and 4 becomes 6, matching the buttons drawn
			// in showMainMenu.
			if(value==2){
				value++;
			} else if(value==3||value==4){
				value+=2;
			}
		}
		if(value==0){//終了ボタン
			requestExit();
		}
		if(value==1){
			// The room under REM_VAL_LMT; for example, 100,000 minus 99,500 is 500, which is below
			// 1,000, so a message is shown and KMG200 does not open.
			int amount=Integer.parseInt(ConfigStore.getValue("REM_VAL_LMT"))-FelicaCard.balance;
			if(amount<1000){
				InputValidator.showMessage("KMMZ6Y");
				return;
			}
			new WaonScreen("KMG200").execute();
		}
		if(value==2){
			new WaonScreen("KMGA00").execute();
		}
		if(value==3){
			// Sends 30110 and keeps dl_enable_point_0 in pointBalance for KMGW00 to show and
			// compute from.
			SettingsHolder param=new SettingsHolder();
			param.setLockMessageKind(0);
			param.setRegistrationRequired(true);
			param.markFlagged(true);
			int result=IcCardClient.sendPlain("30110",param);
			if(result==0){
				Hashtable<String,String> benefitData=IcCardClient.getLastResponse();
				pointBalance=benefitData.get("dl_enable_point_0");
				new WaonScreen("KMGW00").execute();
			} else if(result==-1){
				requestExit();
			}
		}
		// The same request and PointScreen path as key 2 of handlePointChargeKey, with the
		// isAppReady check done first here.
		if(value==4){
			if(!InputValidator.isAppReady()){
				new MessageDialog(1,AreaDataStore.formatItemLabel("MSG_KMMZ42")).execute();
				requestContinue();
				return;
			}
			SettingsHolder param=new SettingsHolder();
			param.setLockMessageKind(0);
			param.setRegistrationRequired(true);
			param.markFlagged(true);
			int result=IcCardClient.sendPlain("09110",param);
			if(result==0){
				Hashtable<String,String> benefitData=IcCardClient.getLastResponse();
				String point1=benefitData.get("dl_enable_point_0");
				String point2=benefitData.get("dl_nearest_point");
				new PointScreen(point1,point2).execute();
				MessageDialog.headerImageId="KDFBZ3";
			} else if(result==-1){
				requestExit();
			}
		}
		if(value==5){
			new WaonScreen("KMG501").execute();
		}
		// Sends 03160 and keeps reserve1 and reserve2 for KMG500 to show.
		if(value==6){
			SettingsHolder param=new SettingsHolder();
			param.setLockMessageKind(0);
			param.setRegistrationRequired(true);
			int result=IcCardClient.sendPlain("03160",param);
			if(result==0){
				Hashtable<String,String> benefitData=IcCardClient.getLastResponse();
				reserveValues[0]=benefitData.get("reserve1");
				reserveValues[1]=benefitData.get("reserve2");
				new WaonScreen("KMG500").execute();
			} else if(result==-1){
				requestExit();
			}
		}
	}
	/**
	 * Routes the KMGW00 buttons. Keys 1 and 2 need a positive usableAmount: 1 downloads all of it
	 * through KMGW01, and 2 asks for an amount through KMGW03. Key 3 pages through the premium
	 * list.
	 */
	private void handlePageNav(int key){
		if(key==0){//戻る
			requestContinue();
		} else if(key==1){
			if(!InputValidator.isPositiveCount(usableAmount)){
				return;
			}
			// Downloading everything means selectedPoint is usableAmount unchanged.
			selectedPoint=usableAmount;
			new WaonScreen("KMGW01").execute();
		} else if(key==2){
			if(!InputValidator.isPositiveCount(usableAmount)){
				return;
			}
			if(!InputValidator.isPositiveAmount(usableAmount)){
				return;
			}
			new WaonScreen("KMGW03").execute();
		} else if(key==3){
			// The premium list needs pointBalance to pass isAtLeastUnit first.
			if(!InputValidator.isAtLeastUnit(pointBalance)){
				return;
			}
			SettingsHolder param=new SettingsHolder();
			param.setLockMessageKind(0);
			param.setRegistrationRequired(true);
			// Each pass of the loop requests page pageIndex and shows it; KMGW10's handler changes
			// pageIndex while that screen is up, and the loop reads the new value after execute
			// returns.
			pageIndex=0;
			// 最後に表示できたページ
			int lastPage=-1;
			// The same param object is reused, and page_no is overwritten on each pass.
			int result;
			while(pageIndex!=-1){
				// 要求電文にページ番号を設定
				param.putValue("page_no",""+pageIndex);
				// For example, on page 0 the user presses next: pageIndex becomes 1, KMGW10
				// returns, and the loop requests page 1.
				result=IcCardClient.sendPlain("30150",param);
				if(result==0){
					premiumTable=IcCardClient.getLastResponse();
					// A page missing its first name or point ends the list with message KMMZ62.
					if(premiumTable.get("premium_pro_name_0")==null||premiumTable.get("dl_enable_point_0")==null){
						InputValidator.showMessage("KMMZ62");
						pageIndex=-1;
						break;
					}
					// Remembers the last page that showed, so a -3 result can return to it.
					lastPage=pageIndex;
					new WaonScreen("KMGW10").execute();
					// An exit requested inside KMGW10 also ends paging.
					if(Display.exitRequested){
						pageIndex=-1;
					}
				} else if(result==-1){
					pageIndex=-1;
					requestExit();
				} else if(result==-3){
					pageIndex=lastPage;
				}
			}
		}
	}
	/**
	 * Sends the download with code 30120, giving selectedPoint as dl_point and pointBalance as
	 * dl_enable_point; success shows the kind-100 dialog for this screen's id.
	 */
	private void handleDownloadConfirm(int key) {
		if(key==0){//戻る
			requestContinue();
		} else if(key==1){
			SettingsHolder param=new SettingsHolder();
			param.setLockMessageKind(2);
			param.setRegistrationRequired(true);
			param.markFlagged(true);
			param.putValue("dl_point",selectedPoint);
			param.putValue("dl_enable_point",pointBalance);
			int result=IcCardClient.sendWithId("30120",param);
			if(result==0){
				new MessageDialog(100,screenName).execute();
			} else if(result==-1){
				requestExit();
			} else if(result==-4){
				new WaonMembershipScreen("LEAVE").execute();
			}
		}
	}
	private void handleAmountCheck(int key) {
		if(key==0){//戻る
			requestContinue();
		} else if(key==1){
			// usableAmount is the unrounded value that showUsableAmount floors only for display.
			if(!InputValidator.isValidChargeAmount(getEditText(2),Integer.parseInt(usableAmount))){
				return;
			}
			// For example, an entry of 23 with a unit of 100 stores 2300. The check above compares
			// the same product with usableAmount.
			selectedPoint=String.valueOf(Integer.parseInt(getEditText(2))*AreaDataStore.readIntItem("DL_ENABLE_VALUE_UNIT"));// 入力値を単位数で乗じる。
			new WaonScreen("KMGW01").execute();
		}
	}
	private void showPremiumEntries(Hashtable<String,String> data,int h){
		// Finds how many rows to draw, up to CENTER_TRADE_DISP_NUM, then draws each one as name,
		// amount and a divider.
		int viewNum=AreaDataStore.readIntItem("CENTER_TRADE_DISP_NUM");
		String[] titleTexts=new String[viewNum];
		String[] pointTexts=new String[viewNum];
		try{
			int indexCount=0;
			int i=0;
			for(;i<viewNum;i++){
				titleTexts[i]=data.get("premium_pro_name_"+i);// 表示件数分繰り返す。
				pointTexts[i]=InputValidator.addThousandsSeparators(data.get("dl_enable_point_"+i));
				// The row whose title or formatted point is null is not counted; for example, with
				// 5 slots and data for rows 0 to 2, indexCount ends at 3.
				indexCount++;
				// 項目が欠けたところで打ち切る
				if(pointTexts[i]==null||titleTexts[i]==null){
					indexCount--;
					break;
				}
			}
			// If an exception is thrown, drawing stops, and rows already drawn stay on screen.
			for(i=0;i<indexCount;i++){
				h+=addText(titleTexts[i],0,h);
				h+=addText(pointTexts[i]+"円",0,h);
				h+=addImageOrResource("KDFBZ1",0,h);// リスト毎に繰り返す。
			}
		} catch(Exception e){
			// 表示できない場合は一覧を出さない
		}
	}
	/**
	 * Point charge form: it needs a card check and isAppReady, shows the balance and the point
	 * total from the split, and takes the points to charge in field 3.
	 */
	private void showPointCharge(){
		if(FelicaCard.checkCard()==8001){
			requestExit();
			return;
		}
		if(!InputValidator.isAppReady()){
			new MessageDialog(1,AreaDataStore.formatItemLabel("MSG_KMMZ42")).execute();
			requestContinue();
			return;
		}
		// Stored statically so KMGA01 and handlePointChargeKey use the same split.
		pointSplit=InputValidator.calcCurrentSplit();
		String amountText=String.valueOf(FelicaCard.balance);
		// This is the same split sum that handlePointChargeKey validates against.
		String nextBalance=String.valueOf(pointSplit[0]+pointSplit[1]);
		int left=measureText("WAONﾎﾟｲﾝﾄ残高")+5;
		int h=0;
		h+=addImage("KDFBZ3",0,h);
		h+=25;
		h+=addText("WAON残高", 0, h);
		h+=addText(InputValidator.addThousandsSeparators(amountText)+"円",left,h);
		h+=addText("WAONﾎﾟｲﾝﾄ残高", 0, h);
		h+=addText(InputValidator.addThousandsSeparators(nextBalance)+"ﾎﾟｲﾝﾄ",left,h);
		h+=addImageOrResource("KDFBZ0", 0, h);
		h+=addImageOrResource("KDFSA0",0,h);
		h+=25;
		addText("ﾁｬｰｼﾞﾎﾟｲﾝﾄ", 0, h);
		// 6 is passed as the digit limit, where other fields pass an INCHK_* value.
		addEditText(3,"",0,1,135,h,100,6);
		// The KDFSA3 image sits one row below the "ﾎﾟｲﾝﾄ" label, using the height addText returns.
		addImageOrResource("KDFSA3",0,h+addText("ﾎﾟｲﾝﾄ",240,h)+25);
		addBottomButton(1,"KDFM0O","KDFM0P","");
		addBottomButton(2,"KDFMA0","KDFMA1","");
		addBottomButton(0,"KDFM0I","KDFM0J","");
		focusId=3;
		setSoftKeys("戻る","");
	}
	private void handlePageNavAction(int key) {
		if(key==0){
			// Setting -1 ends the loop in handlePageNav once this screen returns.
			pageIndex=-1;
			requestExit();
		}
		if(key==1){//次ページボタン
			// On a last page key 1 does nothing, so pageIndex cannot run past the final page.
			if(nextFlag.equals("0")){
				return;
			} else{
				pageIndex++;
				requestContinue();
			}
		}
		if(key==2){//前ページボタン
			// On page 0 key 2 does nothing, so pageIndex never drops below 0 through this key.
			if(pageIndex==0){
				return;
			} else{
				pageIndex--;
				requestContinue();
			}
		}
	}
	/**
	 * Called with the id of the focused element once input settles, and sends it to the handler
	 * for this screen id; ids without a branch ignore keys.
	 */
	@Override
	public void onFocusIdle(int focusedId) {
		if(screenName=="KMGZ04"){
			this.handleMainMenu(focusedId);
		}
		if(screenName=="KMG200"){
			this.handleAmountEntry(focusedId);
		}
		if(screenName=="KMG201"){
			this.handleChargeExecute(focusedId);
		}
		if(screenName=="KMG501"){
			this.handleCreditIntroKey(focusedId);
		}
		if(screenName=="KMG507"){
			this.handleWebLink(focusedId);
		}
		if(screenName=="KMG502"){
			this.handleCardRegistration(focusedId);
		}
		if(screenName=="KMG503"){
			this.handleAutoChargeCheck(focusedId);
		}
		if(screenName=="KMG505"){
			this.handleAutoChargeRegister(focusedId);
		}
		if(screenName=="KMG500"){
			this.handleCreditMenuKey(focusedId);
		}
		if(screenName=="KMG521"){
			this.handleCardRegisterFromMenu(focusedId);
		}
		if(screenName=="KMG522"){
			this.handleAutoChargeSave(focusedId);
		}
		if(screenName=="KMG524"){
			this.handleCardChangeRegister(focusedId);
		}
		if(screenName=="KMG531"){
			this.handleAuthPhoneChoice(focusedId);
		}
		if(screenName=="KMG532"){
			this.handleAuthCode(focusedId);
		}
		if(screenName=="KMG600"){
			this.handleAutoChargeChange(focusedId);
		}
		if(screenName=="KMG601"){
			this.handleAutoChargeConfirm(focusedId);
		}
		if(screenName=="KMG510"){
			this.handleCreditCancel(focusedId);
		}
		if(screenName=="KMGA00"){
			this.handlePointChargeKey(focusedId);
		}
		if(screenName=="KMGA01"){
			this.handlePointChargeExecute(focusedId);
		}
		if(screenName=="KMGW00"){
			this.handlePageNav(focusedId);
		}
		if(screenName=="KMGW01"){
			this.handleDownloadConfirm(focusedId);
		}
		if(screenName=="KMGW03"){
			this.handleAmountCheck(focusedId);
		}
		if(screenName=="KMGW10"){
			this.handlePageNavAction(focusedId);
		}
	}
	/**
	 * Auto-charge change form for KMG600, built like showAutoChargeSettings but with the KDFS60
	 * heading image; button 1 leads to handleAutoChargeChange.
	 */
	private void showAutoChargeChangeForm(){
		if(FelicaCard.checkCard()==8001){
			requestExit();
			return;
		}
		int y=0;
		String[] titles={"",""};
		String[] ids={"",""};
		boolean[] mask={false,true};
		int selected=1;
		try{
			titles[0]=AreaDataStore.getItemString("AUTOCHARGE_OFF_STR");
			titles[1]=AreaDataStore.getItemString("AUTOCHARGE_ON_STR");
			ids[0]=""+AreaDataStore.readIntItem("AUTOCHARGE_OFF_CODE");
			ids[1]=""+AreaDataStore.readIntItem("AUTOCHARGE_ON_CODE");
			// The default follows the card's current threshold, so an active auto-charge opens
			// with the second (on) entry chosen.
			selected=FelicaCard.autoChargeThreshold!=0?2:1;
		} catch(Exception e){}
		y+=addImage("KDFBZ3",0,y);
		y+=addImageOrResource("KDFS60", 0, y);
		y+=25;
		// Same field ids, read by handleAutoChargeChange into a 3-slot formValues.
		addText("ｵｰﾄﾁｬｰｼﾞ設定", 0, y);
		// ｵｰﾄﾁｬｰｼﾞ設定項目
		y+=addSpinner(2,titles,ids,selected,140,y,173,mask,9);
		y+=25;
		addText("WAON残高が", 0, y);
		y+=25;
		showThresholdChoice(3,2,y);
		addEditText(4,"",0,1,160,y,55,2);
		addText(",000円",220,y);
		y+=25;
		addText("を下回った場合", 0, y);
		y+=25;
		y+=25;
		showAutoChargeAmountChoice(5,2,y);
		addEditText(6,"",0,1,160,y,55,2);
		addText(",000円",220,y);
		addText("をｵｰﾄﾁｬｰｼﾞする。",0,y+25);
		// 登録ボタン
		addBottomButton(1,"KDFM0O","KDFM0P","");
		// 戻るボタン
		addBottomButton(0,"KDFM0I","KDFM0J","");
		// フォーカスポインタ描画
		focusId=2;
		// ソフトキーの設定
		setSoftKeys("戻る","");
	}
}
