/*
 * Drives a WAON payment or cancellation through a confirm screen and a completion screen, plus a
 * single-button KMGZ19 screen, all on one Display subclass that picks its layout and button
 * handling from screenName. The confirm screens (KNG001 for payment, KNG101 for cancel) copy six
 * caller values into the static tradeParams. On button 1 they log in through ConfigStore, send the
 * auth code at index 0 via IcCardClient, write response fields back into tradeParams and open
 * KNG002 or KNG102. Those completion screens are built with null params and read only the shared
 * static array, so a confirm screen must run first. onFocusIdle routes each button id to the step
 * method for the current screen.
 */
package waon.app;

import app.felica.ConfigStore;
import app.felica.Display;
import app.felica.FelicaCard;
import app.felica.IcCardClient;
import app.felica.InputValidator;
import app.felica.MessageDialog;
import app.felica.SettingsHolder;

import java.util.Hashtable;

public class WaonTradeFlow
extends Display
{
    /**
     * Shared by every instance: index 0 is the auth code sent with requests and passed to
     * showTradeResult, 1 a trade or cancel amount, 2 a charge amount, 3 the last amount on the
     * confirm screens, 4 a trade type code and 5 the value shown under the first heading. Because
     * it is static, a completion screen built with null params still sees what its confirm screen
     * stored.
     */
    private static String[] tradeParams;

    /**
     * For KNG001, KNG101 and KMGZ19, params must hold at least six entries, since each copies
     * indices 0 to 5. The other screens never read params and accept null.
     * MessageDialog.headerImageId is a static field, so the value set here stays until another
     * screen sets it.
     */
    public WaonTradeFlow(String screenName, String[] params)
    {
        super(screenName);
        
        if (this.screenName == "KNG001")
        {
        	MessageDialog.headerImageId = "KDFBZ8";
            // Copies element by element into a fresh array, so later writes to tradeParams do not
            // reach the caller's array. A shorter params throws ArrayIndexOutOfBoundsException.
            tradeParams = new String[6];
            for (int i = 0; i < 6; i++)
            {
                tradeParams[i] = params[i];
            }
            buildKng001Layout();
        }
        if (this.screenName == "KNG101")
        {
        	MessageDialog.headerImageId = "KDFBZ9";
            tradeParams = new String[6];
            for (int i = 0; i < 6; i++)
            {
                tradeParams[i] = params[i];
            }
            buildKng101Layout();
        }
        // No copy here: the layout reads values left in the static tradeParams by the step that
        // opened this screen.
        if (this.screenName == "KNG002")
        {
            buildKng002Layout();
        }
        if (this.screenName == "KNG102")
        {
            buildKng102Layout();
        }
        if (this.screenName == "KMGZ19")
        {
            tradeParams = new String[6];
            for (int i = 0; i < 6; i++)
            {
                tradeParams[i] = params[i];
            }
            buildKmgz19Layout();
        }
    }

    
    /**
     * Id 0 is the bottom button and leaves the screen. Id 1 is the half button and hands the auth
     * code at index 0 to InputValidator.showTradeResult.
     */
    private void runKmgz19Step(int id)
    {
        if (id == 0) {
        	requestExit();
        }
        if (id == 1) {
            InputValidator.showTradeResult(tradeParams[0]);
        }
    }

    
    /**
     * Button 1 runs the payment, and login comes first: if ConfigStore reports not logged in, the
     * screen simply stays. API code 0 stores the response and opens KNG002, and -1 rechecks the
     * card and exits. Any other code does nothing, leaving the confirm screen up.
     */
    private void runKng001Step(int id)
    {
        if (id == 0)
        {
        	requestExit();
        }
        if (id == 1) {
            ConfigStore loginScreen = new ConfigStore("KNG001");
            loginScreen.execute();
            if (!ConfigStore.getIsLoggedIn()) return;

            // Send the trade request for the auth code and show the completion screen
            SettingsHolder params = new SettingsHolder();
            params.putValue("trade_auth_code", tradeParams[0]); params.setLockMessageKind(0); params.setRegistrationRequired(true);
            // Index 3 is not updated from the response; the completion screen shows the card
            // balance from FelicaCard instead.
            int apiCode = IcCardClient.sendWithId("27110", params);
            if (apiCode == 0)
            {
    			Hashtable<String, String> response = IcCardClient.getLastResponse();
    			tradeParams[1] = response.get("trade_val");
                tradeParams[2] = response.get("charge_val");
                tradeParams[4] = response.get("trade_type");
                (new WaonTradeFlow("KNG002", null)).execute();
            } 
            else if (apiCode == -1)
            {
            	// The result of checkCard is not used here; the card is only checked before
            	// leaving.
            	FelicaCard.checkCard();
            	requestExit();
            }
        }
    }

    
    /**
     * Completion screens have only the bottom button (id 0), so other ids are ignored.
     */
    private void runKng002Step(int id)
    {
        if (id == 0)
        {
        	requestExit();
        }
    }
    
    /**
     * Follows the same sequence as the payment step but with request id 28110. Only cancel_val is
     * stored, into index 1, before KNG102 opens. On -1, control passes to a new MainScreen loop
     * instead of requestExit.
     */
    private void runKng101Step(int id)
    {
        if (id == 0)
        {
        	requestExit();
        }
        if (id == 1) {
            ConfigStore loginScreen = new ConfigStore("KNG002");
            loginScreen.execute();
            if (!ConfigStore.getIsLoggedIn()) return;

            // Send the cancel request for the auth code and show the completion screen
   			SettingsHolder params = new SettingsHolder();
            params.putValue("trade_auth_code", tradeParams[0]); params.setLockMessageKind(0); params.setRegistrationRequired(true);
			int apiCode = IcCardClient.sendWithId("28110", params);
		    if (apiCode == 0)
            {
    			Hashtable<String, String> response = IcCardClient.getLastResponse();
    			tradeParams[1] = response.get("cancel_val");
                (new WaonTradeFlow("KNG102", null)).execute();
            }
		    else if (apiCode == -1)
            {
            	FelicaCard.checkCard();
            	(new MainScreen()).runLoop();
            }
        }
    }


    private void runKng102Step(int id)
    {
        if (id == 0)
        {
        	requestExit();
        }
    }

    /**
     * Rows are stacked by adding each item's returned height to y.
     */
    private void buildKmgz19Layout()
    {
        int y = 0;
        y += addImageOrResource("KDFSF2", 0, y);
        // A fixed 25 gap separates the image block from the button, and the half button receives
        // half of getContentWidthDp().
        y += 25;
        addHalfButton(1, "KDFCZ9", "KDFCZA", "", getContentWidthDp()/2, y);
        addBottomButton(0, "KDFM00", "KDFM01", "");
        // Initial focus goes to the action button (id 1) rather than the bottom button.
        focusId = 1;
        setSoftKeys("\uff92\uff86\uff6d\uff70", "");
    }

    /**
     * Confirm screen for a payment: it shows index 5, the current FelicaCard.balance, the amount
     * at index 1, the charge at index 2 for types 07 and 08, and index 3. Each amount goes through
     * addThousandsSeparators and gets the same suffix appended. One StringBuffer is reused
     * throughout.
     */
    private void buildKng001Layout()
    {
        int y = 0;
        StringBuffer dispValue = new StringBuffer();
        String balance = String.valueOf(FelicaCard.balance);
        y += addImage("KDFBZ8", 0, y);
        y += addImageOrResource("KDFSF0", 0, y);
        y += 25;
        y += addText("\u6ce8\u6587\u756a\u53f7", 0, y);
        y += addText(tradeParams[5], 0, y);
        y += addText("\u73fe\u5728\u306eWAON\u6b8b\u9ad8", 0, y);
        dispValue.append(InputValidator.addThousandsSeparators(balance));
        dispValue.append("\u5186");
        y += addText(dispValue.toString(), 0, y);

        y += addText("\u8cfc\u5165\u91d1\u984d", 0, y);
        // Without this reset, the amount would be appended after the balance text already in the
        // buffer.
        dispValue.setLength(0);
		dispValue.append(InputValidator.addThousandsSeparators(tradeParams[1]));
        dispValue.append("\u5186");
        y += addText(dispValue.toString(),0, y);
        // Trade types 07 and 08 also show the auto-charge amount
        if (tradeParams[4].equals("07") || tradeParams[4].equals("08"))
        {
            y += addText("\uff75\uff70\uff84\uff81\uff6c\uff70\uff7c\uff9e", 0, y);
            dispValue.setLength(0);
            dispValue.append(InputValidator.addThousandsSeparators(tradeParams[2]));
            dispValue.append("\u5186");
            y += addText(dispValue.toString(), 0, y);
        }
        y += addText("\u652f\u6255\u5f8cWAON\u6b8b\u9ad8", 0, y);
        dispValue.setLength(0);
        dispValue.append(InputValidator.addThousandsSeparators(tradeParams[3]));
        dispValue.append("\u5186");
        y += addText(dispValue.toString(), 0, y);
		y += 25;
        addHalfButton(1, "KDFCF0", "KDFCF1", "", getContentWidthDp()/2, y);
        addBottomButton(0, "KDFM00", "KDFM01", "");
        focusId = 1;
        setSoftKeys("\uff92\uff86\uff6d\uff70", "");
    }

	/**
	 * Payment result screen. Index 1 holds trade_val and index 2 holds charge_val, both stored by
	 * runKng001Step from the response, while the final balance comes from the card after
	 * checkCard.
	 */
	private void buildKng002Layout()
    {
        // Card status 8001 ends the app
        if (FelicaCard.checkCard() == 8001) {
			App.finishApp();
        }
        int y = 0;
        StringBuffer dispValue = new StringBuffer();
        // Read after checkCard, so the value is whatever the card check left in FelicaCard.balance.
        String balance = String.valueOf(FelicaCard.balance);
        y += addImage("KDFBZ8", 0, y);
        y += addImageOrResource("KDFSF1", 0, y);
        y += 25;
        y += addText("\u6ce8\u6587\u756a\u53f7", 0, y);
        y += addText(tradeParams[5], 0, y);
        y += addText("\u652f\u6255\u91d1\u984d", 0, y);
        dispValue.append(InputValidator.addThousandsSeparators(tradeParams[1]));
        dispValue.append("\u5186");
        y += addText(dispValue.toString(), 0, y);
        if (tradeParams[4].equals("07") || tradeParams[4].equals("08"))
        {
            y += addText("\uff75\uff70\uff84\uff81\uff6c\uff70\uff7c\uff9e", 0, y);
            dispValue.setLength(0);
            dispValue.append(InputValidator.addThousandsSeparators(tradeParams[2]));
            dispValue.append("\u5186");
            y += addText(dispValue.toString(), 0, y);
        }
        y += addText("\u652f\u6255\u5f8cWAON\u6b8b\u9ad8", 0, y);
        dispValue.setLength(0);
        dispValue.append(InputValidator.addThousandsSeparators(balance));
        dispValue.append("\u5186");
        y += addText(dispValue.toString(), 0, y);
        addBottomButton(0, "KDFM00", "KDFM01", "");
        // Only the bottom button exists here, so focus starts on id 0.
        focusId = 0;
        setSoftKeys("\uff92\uff86\uff6d\uff70", "");
    }
	/**
	 * Cancel confirm screen: the same layout as KNG001 without the charge row, using the KDFBZ9
	 * and KDFSG0 images and the KDFCG0/KDFCG1 button.
	 */
	private void buildKng101Layout()
    {
        int y = 0;
        StringBuffer dispValue = new StringBuffer();
        String balance = String.valueOf(FelicaCard.balance);
        y += addImage("KDFBZ9", 0, y);
        y += addImageOrResource("KDFSG0", 0, y);
        y += 25;
        y += addText("\u6ce8\u6587\u756a\u53f7", 0, y);
        y += addText(tradeParams[5], 0, y);
        y += addText("\u73fe\u5728\u306eWAON\u6b8b\u9ad8", 0, y);
        dispValue.append(InputValidator.addThousandsSeparators(balance));
        dispValue.append("\u5186");
        y += addText(dispValue.toString(), 0, y);
        y += addText("\u53d6\u6d88\u91d1\u984d", 0, y);
        dispValue.setLength(0);
		dispValue.append(InputValidator.addThousandsSeparators(tradeParams[1]));
        dispValue.append("\u5186");
        y += addText(dispValue.toString(),0, y);
        y += addText("\u53d6\u6d88\u5f8cWAON\u6b8b\u9ad8", 0, y);
        dispValue.setLength(0);
        dispValue.append(InputValidator.addThousandsSeparators(tradeParams[3]));
        dispValue.append("\u5186");
        y += addText(dispValue.toString(), 0, y);
		y += 25;
        addHalfButton(1, "KDFCG0", "KDFCG1", "", getContentWidthDp()/2, y);
        addBottomButton(0, "KDFM00", "KDFM01", "");
        focusId = 1;
        setSoftKeys("\uff92\uff86\uff6d\uff70", "");
    }
	
	 /**
	  * Cancel result screen: it shows index 1, which now holds cancel_val from the response, and
	  * the card balance read after checkCard.
	  */
	 private void buildKng102Layout()
	    {
	        // Card status 8001 ends the app
	        if (FelicaCard.checkCard() == 8001) {
				App.finishApp();
	        }
	        int y = 0;
	        StringBuffer dispValue = new StringBuffer();
	        String balance = String.valueOf(FelicaCard.balance);
	        y += addImage("KDFBZ9", 0, y);
	        y += addImageOrResource("KDFSG1", 0, y);
	        y += 25;
	        y += addText("\u6ce8\u6587\u756a\u53f7", 0, y);
	        y += addText(tradeParams[5], 0, y);
	        y += addText("\u53d6\u6d88\u91d1\u984d", 0, y);
	        dispValue.append(InputValidator.addThousandsSeparators(tradeParams[1]));
	        dispValue.append("\u5186");
	        y += addText(dispValue.toString(), 0, y);
	        y += addText("\u53d6\u6d88\u5f8cWAON\u6b8b\u9ad8", 0, y);
	        dispValue.setLength(0);
	        dispValue.append(InputValidator.addThousandsSeparators(balance));
	        dispValue.append("\u5186");
	        y += addText(dispValue.toString(), 0, y);
	        addBottomButton(0, "KDFM00", "KDFM01", "");
	        focusId = 0;
	        setSoftKeys("\uff92\uff86\uff6d\uff70", "");
	    }	

    /**
     * Receives the id of the focused button, and screenName selects which step method gets it. A
     * screen name matching none of the five ignores the id.
     */
    @Override
    public void onFocusIdle(int id)
    {
        if (screenName == "KNG001") {
            runKng001Step(id);
        }
        if (screenName == "KNG101") {
            runKng101Step(id);
        }
        if (screenName == "KNG002") {
            runKng002Step(id);
        }
        if (screenName == "KNG102") {
            runKng102Step(id);
        }
        if (screenName == "KMGZ19")
        {
            runKmgz19Step(id);
        }
    }
}
