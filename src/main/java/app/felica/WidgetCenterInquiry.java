/*
 * Decides what the widget reports about the card's points, returning 1, 2, 3 or 4. Both entry
 * points open the FeliCa chip, check its key version and release the chip in finally. inquire runs
 * on a schedule kept in the work area as success and failure timestamps, while inquireTouch
 * queries at once unless the notice flag is already set. checkPoints asks the server through
 * fetchPoints and records the outcome with saveDates.
 */
package app.felica;

import android.content.Context;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import waon.app.WidgetApp;

public class WidgetCenterInquiry {
	private Context context = null;

	public int inquire(Context context) {
		this.context = context;
		// Stays 4 until activation succeeds, and the exception handler returns whatever value it
		// holds at that moment: if fetchPoints throws inside checkPoints, the assignment never
		// completes and the earlier 1 or 2 is returned.
		int iRetCd = 4;
		try{
			iRetCd = FelicaCard.activateFelica(context);
			if (iRetCd != 0) {
				return 4;
			}
			iRetCd = FelicaCard.checkKeyVersion();
			if (iRetCd != 0) {
				return 4;
			} else {

				boolean fgWaonNotice = isNoticeOn();

				iRetCd = fgWaonNotice ? 1 : 2;
				// On the first run the success date still holds the cleared value; it is set to
				// now and the local result is returned without contacting the server.
				if(initSuccessDate()){
					return iRetCd;
				}
				if(checkFailDate()){
					iRetCd = checkPoints("WidgetCenterInquiry$hasVPForCalendar", fgWaonNotice, iRetCd);
					// 3 means the client was busy, so the attempt is recorded as a failure and the
					// failure interval applies next time.
					if(iRetCd == 3){
						String systemDate = InputValidator.getTimestamp(1);
						//ACCESS失敗の日付書き込み
						AreaDataStore.writeWorkArea(context, "CNT_ACCSESS_FAIL_DATE", systemDate, 14);
					}
				}
				return iRetCd;

			}

		} catch (Exception ex) {
			try {
				String systemDate = InputValidator.getTimestamp(1);
				//ACCESS失敗の日付書き込み
				AreaDataStore.writeWorkArea(context, "CNT_ACCSESS_FAIL_DATE", systemDate, 14);
			} catch (Exception ignored) {
			}
			return iRetCd;
		} finally {
			FelicaCard.releaseFelica();
		}
	}

	public int inquireTouch(Context context) {
		this.context = context;
		try{
			int iRetCd = FelicaCard.activateFelica(context);
			if (iRetCd != 0) {
				return 4;
			}
			iRetCd = FelicaCard.checkKeyVersion();
			if (iRetCd != 0) {
				return 4;
			}
			// Once the notice flag is set, touch inquiries report 4 without contacting the server.
			if(isNoticeOn())
				return 4;

			iRetCd = checkPoints("WidgetCenterInquiry$hasVPForTouch", false, iRetCd);

			return iRetCd;
		} catch (Exception ex) {
			return 4;
		} finally {
			FelicaCard.releaseFelica();
		}
	}

	/**
	 * Returns 3 when the client is busy. Otherwise it returns 1 when the file type is "02" and
	 * point 0 reaches pointUnit, or when point 1 reaches valueUnit, and 2 in all other cases.
	 * Every non-busy path that fetches successfully writes the success date and a cleared failure
	 * date.
	 */
	private int checkPoints(String data,boolean fgWaonNotice,int iRetCd) throws Exception {
		if(isClientBusy(data)){
			return 3;
		}
		Map<String, Integer> map = fetchPoints();
		if("02".equals(WidgetApp.emmFileType)){
			if(checkThreshold(map.get("dl_enable_point_0"))){
				return 1;
			}
		}
		if(!checkPointLimit(map.get("dl_enable_point_1"))){
			return 2;
		}
		return 1;
	}


	private void saveDates(String flag,String successDate,String failDate){
		AreaDataStore.writeWorkArea(context, "CNT_WAON_NOTICE_FLG", flag, 1);
		AreaDataStore.writeWorkArea(context, "CNT_ACCSESS_SUCCESS_DATE", successDate, 14);
		AreaDataStore.writeWorkArea(context, "CNT_ACCSESS_FAIL_DATE", failDate, 14);
	}

	private boolean isNoticeOn(){
		//通知済みフラグがあるか
		return "1".equals(AreaDataStore.getWorkAreaData(context,"CNT_WAON_NOTICE_FLG"));
	}

	private boolean checkThreshold(int pointZero){
		boolean check = false;

		if(pointZero >= WidgetApp.pointUnit){
			String successDate = InputValidator.getTimestamp(1);
			//アクセス成功の日付、フラグ ON(1)　はセットできる
			//ACCESS失敗はクリアする
			saveDates("1", successDate, "00000000000000");
			check =  true;
		}

		return check;

	}

	private boolean isClientBusy(String data){
		if(IcCardClient.busy){
			return true;
		}
		return false;
	}

	private boolean checkFailDate() throws ParseException{

		// While the failure date holds the cleared value that saveDates writes, the success
		// interval applies; after a recorded failure the failure interval applies instead.
		String intervalKey = "00000000000000".equals(AreaDataStore.getWorkAreaData(context,"CNT_ACCSESS_FAIL_DATE")) ?"CHK_ACCSESS_SUCCESS_DATE" : "CHK_ACCSESS_FAIL_DATE";
		return isDateExpired(intervalKey);
	}

	private boolean checkPointLimit(int pointOne){
		boolean check = false;
		String successDate = InputValidator.getTimestamp(1);

		if(pointOne >= WidgetApp.valueUnit){
			saveDates("1", successDate, "00000000000000");
			return true;
		}
		//アクセス成功の日付、フラグ ON(0) はセットできる。ACCESS失敗はクリアする
		saveDates("0", successDate, "00000000000000");

		return check;

	}

	private boolean isDateExpired(String intervalKey) throws ParseException {
		String systemDate = InputValidator.getTimestamp(1);

		String timestamp;
		// Holds a term in days: the comparison below multiplies by 86400000, so a term of 3 allows
		// 259200000 ms since the stored timestamp.
		int termDays;
		if("CHK_ACCSESS_SUCCESS_DATE".equals(intervalKey)){
			timestamp = AreaDataStore.getWorkAreaData(context,"CNT_ACCSESS_SUCCESS_DATE");
			termDays = WidgetApp.schedTermSecSuccess;
		}else{
			timestamp = AreaDataStore.getWorkAreaData(context,"CNT_ACCSESS_FAIL_DATE");
			termDays = WidgetApp.schedTermSecFail;
		}

		//前回の日時からの経過時間が指定日数を超えたか判定
		if(WidgetApp.diffMillis(systemDate, timestamp)>termDays*86400000L)
			return true;
		else
			return false;

	}

	private boolean initSuccessDate(){
		String checkSuccessDate = AreaDataStore.getWorkAreaData(this.context,"CNT_ACCSESS_SUCCESS_DATE");
		if ("00000000000000".equals(checkSuccessDate)) {
			String systemDate = InputValidator.getTimestamp(1);
			AreaDataStore.writeWorkArea(this.context, "CNT_ACCSESS_SUCCESS_DATE", systemDate, 14);
			return true;
		}
		return false;
	}


	private Map<String, Integer> fetchPoints() throws Exception {
		Map<String, Integer> map = new HashMap<String, Integer>();

		SettingsHolder settings = new SettingsHolder();

		int iRetCd=IcCardClient.sendInit("32110",settings);
		if (iRetCd != 0) {
			// A non-zero send result is raised as an exception so it reaches the callers'
			// exception handlers.
			throw new Exception("connect error iRetcd = " + iRetCd);
		}
		Hashtable<String,String> hashResponse = IcCardClient.getLastResponse();
		// A missing key or a non-numeric value also throws here and ends up in the same handlers.
		map.put("dl_enable_point_0", Integer.valueOf(hashResponse.get("dl_enable_point_0").toString()));
		map.put("dl_enable_point_1", Integer.valueOf(hashResponse.get("dl_enable_point_1").toString()));
		return map;
	}


}
