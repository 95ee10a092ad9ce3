/*
 * Keeps the app's data files 0 to 7. Each is first copied from a packaged asset, rewritten whole
 * by writeFileSafely and read back by byte range. File 0 holds key=value lines cached in
 * itemCache. Files 1–6 hold an 8-byte header followed by entries of a 20-byte ID, an 8-byte size
 * and the data, and imageOffsets locates those entries. File 7 holds fixed-width fields placed by
 * WORK_AREA_OFFSETS. Each write clears the item, bitmap and HTML caches but not imageOffsets, so a
 * rewritten image file needs indexImages again. I/O failures go to showErrorAndWait, which blocks
 * the caller until the user ends the app.
 */
package app.felica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import waon.app.App;

/**
 * 定義データ、イメージデータ、ワークエリアの各ファイルへのアクセスを提供する。
 */
public class AreaDataStore  {
	public final static String PERMITS_FILE = "MFCPermits" + File.separator + "permitslist.txt";
	
	/**
	 * Parsed items of file 0, filled on first read by getPersistItem and guarded by storeLock.
	 */
	private static Map<String, String> itemCache = new HashMap<String, String>();
	/**
	 * Decoded bitmaps by image ID; loadBitmap stores only IDs starting with KDFB.
	 */
	private static Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	private static Map<String, String> htmlCache = new HashMap<String, String>();

	private static final Pattern AREA_VERSION_PATTERN = Pattern.compile("DEFINITION_AREA_VERSION=(\\d{5})");
	
	private static Object storeLock = new Object();
	private static Object workAreaLock = new Object();
	
	
	
	public static int readIntItem(String id){
		return parseIntItem(App.getAppContext(), id);
	}
	
	
	/**
	 * 番号に対応するファイル名を返す。
	 */
	private static String getFileName(int areaId){
		String fileName = null;

		// Maps an area number to one file name, used both as the asset name and as the name in the
		// app's private files directory; any number outside 0–7 throws.
		switch(areaId){
		case 0:
			fileName = "KXFZ01.dat";
			break;
		case 1:
			fileName = "KXFB01.img";
			break;
		case 2:
			fileName = "KXFM01.img";
			break;
		case 3:
			fileName = "KXFC01.img";
			break;
		case 4:
			fileName = "KXFS01.img";
			break;
		case 5:
			fileName = "KXFT01.img";
			break;
		case 6:
			fileName = "KXFE01.img";
			break;
		case 7:
			fileName = "KXFZ02.dat";
			break;
		default:
			throw new IllegalArgumentException("Invalid fileNo=" + areaId);
		}

		return fileName;
	}
	
	public static void recycleBitmaps() {
		// Recycles each cached bitmap not yet recycled, so a bitmap handed out earlier by
		// loadBitmap becomes unusable to its holder.
		for(String imageID : bitmapCache.keySet()){
			Bitmap bitmap = bitmapCache.get(imageID);
			if(bitmap != null && bitmap.isRecycled() == false)
				bitmap.recycle();
		}
		bitmapCache.clear();
	}	
	
	public static void repairWorkArea(Context context) {
		synchronized(workAreaLock) {
			// The work area must hold every field: 9+1+1+14+14 = 39 bytes. A shorter file 7,
			// including a missing one whose length reads as 0, is replaced by the asset copy,
			// discarding its content.
			int size = 0;
			for (Pair<Integer,Integer> offset : WORK_AREA_OFFSETS.values() )
				size += offset.second;
			if (getFileSize(context, 7) < size)
				writeFileSafely(context, 7, readFileBytes(context, 7));
		}
	}
	
	public static void writeImageData(Context context, int areaId, byte[] data) {
		writeFileSafely(context, areaId, data);
		indexImages(context, areaId);
	}
	
	private static void patchBytes(Context context, int areaId, byte[] buff, int destPos, int copyLen) {
		// Overwrites copyLen bytes of the stored file, starting at destPos, with the start of buff.
		// If destPos + copyLen is past the file size, this throws.
		byte[] areaBuff = readFileRange(context, areaId, 0/*offset*/, getFileSize(context, areaId));
		
		System.arraycopy(buff, 0, areaBuff, destPos, copyLen);
		
		writeFileSafely(context, areaId, areaBuff);
	}
	
	private static void replaceFile(Context context,
			String srcFileName, String destFileName) {
		File srcFile = context.getFileStreamPath(srcFileName);
		File destFile = new File(context.getFilesDir(), destFileName);
		if (srcFile.exists()) {
			if (destFile.exists())
				destFile.delete();
			srcFile.renameTo(destFile);
		}
	}
	
	public static boolean verifyImageFile(Context context, int areaId){
		return validateData(readFileRange(context, areaId, 0/*offset*/, getFileSize(context, areaId)));
	}
	
	public static boolean writeWorkArea(Context context, String workAreaId, String dataStr, int charSize) {
		synchronized (workAreaLock) {
			// Accepts only a known field and a string whose length equals the field length.
			// Example: CONNECT_CONFIRM_SETTING with "1" writes one byte at offset 9, and the whole
			// file is rewritten around it.
			Pair<Integer, Integer> workAreaOffset = WORK_AREA_OFFSETS.get(workAreaId);
			
			if(workAreaOffset == null ||
			   dataStr == null || dataStr.length() != workAreaOffset.second)
				return false;

			patchBytes(context, 7/*areaId*/, dataStr.getBytes(), workAreaOffset.first, workAreaOffset.second);
			return true;
		}
	}
	
	public static boolean validateData(byte[] fileData){
		try{
			// Bytes 5–7 hold the declared entry count as padded digits. Example: a 136-byte file
			// with count "  1" and one entry of size 100 gives 8+20+8+100 = 136, so the loop ends
			// exactly and 1 == 1 gives true.
			int declaredCount = Integer.parseInt(new String(copyRange(fileData, 5, 3)).trim());
			int imageIndexHeadPos = 8;

			int countedCount = 0;
			while(imageIndexHeadPos < fileData.length){
				imageIndexHeadPos += 20;
				int dataSize = Integer.parseInt(new String(copyRange(fileData, imageIndexHeadPos, 8)).trim());
				// Zero or negative sizes fail the file, as does an entry that runs past the end.
				if(dataSize <= 0){
					return false;
				}
				imageIndexHeadPos += 8;
				imageIndexHeadPos += dataSize;
				if(imageIndexHeadPos > fileData.length){
					return false;
				}
				countedCount++;
			}
			
			return declaredCount == countedCount;
		}catch(RuntimeException ex){
			return false;
		}
	}
	
	private static byte[] readAsset(Context context,
			int areaId, int maxLen) {
		byte[] data= null;

		try{
			data = new byte[maxLen];
			String fileName = getFileName(areaId);
			InputStream in = context.getAssets().open(fileName);
			in.read(data, 0, maxLen);
			in.close();
		}catch(IOException ex){
			showErrorAndWait(context);
		}
		
		return data;
	}
	
	private static byte[] readFileRange(Context context, int areaId, int offset, int copyLen) {
		byte[] data = new byte[copyLen];

		try{
			FileInputStream in = context.openFileInput(getFileName(areaId));
			in.skip(offset);
			in.read(data);
			in.close();
		}catch(IOException ex){
			showErrorAndWait(context);
		}
		
		return data;
	}

	private static byte[] readImageById(Context context, String imageID) {
		int areaID = -1;

		// The fourth character of the ID picks the image file, B→1 through E→6. Any other letter
		// leaves areaID at -1, so getFileName throws once the ID is found in the index.
		char typeCh = imageID.charAt(3);

		switch (typeCh) {
		case 'B':
			areaID = 1;
			break;
		case 'M':
			areaID = 2;
			break;
		case 'C':
			areaID = 3;
			break;
		case 'S':
			areaID = 4;
			break;
		case 'T':
			areaID = 5;
			break;
		case 'E':
			areaID = 6;
			break;
		}

		int[] indexEntry = imageOffsets.get(imageID);

		if (indexEntry == null)
			throw new IllegalArgumentException("Invalid ImageID imageID="
					+ imageID);

		return readFileRange(context, areaID, indexEntry[0], indexEntry[1]);
	}

	private static byte[] copyRange(byte[] buff, int offset, int copyLen){
		byte[] data = new byte[copyLen];

		System.arraycopy(buff, offset, data, 0, data.length);

		return data;
	}	
	
	/**
	 * アイテムの値を区切り文字で分割する。
	 */
	public static String[] splitItem(String itemID, String sep) {
		// getPersistItem returns "" for a missing item, so the result is then a one-element array
		// holding "". sep is a regular expression, as in String.split.
		String data = getPersistItem(App.getAppContext(), itemID);
		
		if(data == null)
			return new String[0];
		
		return data.split(sep);		
	}
	
	private static String readStringRange(Context context, int areaId,
			int offset, int copyLen) {
		return IcCardClient.decodeBytes(readFileRange(context, areaId, offset, copyLen));
	}

	
	public static String getItemString(String itemID){
		return getItemText(App.getAppContext(), itemID);
	}
	
	
	public static void clearCaches(){
		// Clearing imageOffsets makes hasImage false, and image reads throw, until indexImages
		// runs again.
		imageOffsets.clear();
		synchronized (storeLock) {
			itemCache.clear();
		}
		recycleBitmaps();
		htmlCache.clear();
	}
	
	
	private static void writeFileSafely(Context context, int areaId,
			byte[] buff) {
		try{
			String fileName = getFileName(areaId);
			String incompleteFileName = "incomplete" + fileName;

			// The current file is first moved aside under the incomplete name. openFileOutput then
			// truncates and rewrites it there, and only after close is it renamed back, so the
			// real name points at fully written data.
			replaceFile(context, fileName, incompleteFileName);

			FileOutputStream out = context.openFileOutput(incompleteFileName, Context.MODE_PRIVATE );
			out.write(buff);
			out.close();

			replaceFile(context, incompleteFileName, fileName);
		}catch(IOException ex){
			showErrorAndWait(context);
		}
		
		// Caches are dropped whatever area was written; imageOffsets is kept, which is why callers
		// re-index image files.
		bitmapCache.clear();
		htmlCache.clear();
		synchronized (storeLock) {
			itemCache.clear();
		}
	}
	

	private static byte[] readFileBytes(Context context, int areaId) {
		// Despite taking an area number, this returns the packaged asset, not the stored file.
		return readAssetBytes(context,  getFileName( areaId));
	}

	private static byte[] readAssetBytes(Context context, String fileName) {
		byte[] data = null;

		try{
			InputStream in = context.getAssets().open(fileName);
			data = new byte[in.available()];
			in.read(data);
			in.close();
		}catch(IOException ex){
			showErrorAndWait(context);
		}

		return data;
	}
	
	
	
	public static String[] loadPermitList(Context context){
		
		
		// Each line names a permit file in the MFCPermits asset folder; the result holds their
		// trimmed contents in list order.
		String[] permitFileNames = readAssetText(context, PERMITS_FILE).split("\n");
		
		String[] permits = new String[permitFileNames.length];
		for(int i = 0; i < permits.length;i ++)
			permits[i] = readAssetText(context, "MFCPermits" + File.separator + permitFileNames[i].trim()).trim();
		
		return permits;
	}
	
	
	private static int getFileSize(Context context, int areaId) {
		File file = context.getFileStreamPath(getFileName(areaId));
		return (int) file.length();
	}
	
	public static Bitmap loadBitmap(Context context, String imageID) {
		if(bitmapCache.containsKey(imageID) && bitmapCache.get(imageID).isRecycled() == false)
			return bitmapCache.get(imageID);
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		if(AreaDataStore.isValidImageId(imageID)){
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opts.inDensity = metrics.densityDpi;
		}
			
		byte[] data = readImageById(context, imageID);
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		// Density is set to DENSITY_HIGH after decoding, whatever the options above requested.
		bmp.setDensity(DisplayMetrics.DENSITY_HIGH);
		
		if(imageID.startsWith("KDFB"))
			bitmapCache.put(imageID, bmp);
		
		return bmp;
	}
	
	
	public static String formatItemLabel(String id){
		// Appends the ID from its fifth character in parentheses: ID ABCD0012 with text X gives
		// X(0012). IDs shorter than 4 characters throw.
		return getItemString(id) + "(" + id.substring(4) + ")";
	}
	
	
	public static void initializeData(Context context) {
		// Restores file 0 and image files 1–5 from the assets and re-indexes those five; files 6
		// and 7 are left as they are.
		resetData(context);
		for (int i = 1; i <= 5; i++) {
			resetFile(context, i);
		}
	}

	
	private static String readStringFile(Context context, int areaId) {
		return IcCardClient.decodeBytes(readFileRange(context, areaId, 0, getFileSize(context, areaId)));
	}
	
	
	private static String getPersistItem(Context context, String id) {
		synchronized (storeLock) {
			// load file
			if (itemCache.isEmpty()) {
				// Loads once while the cache is empty. Each key is the text before the first '=',
				// and the value is the rest, trimmed, with literal \n turned into newlines.
				// Example: "A=x=y " gives A → "x=y", and "B=" or "B" gives B → "". Missing IDs
				// return "".
				String[] lines = readStringFile(context, 0).split("\n");
				for (String line : lines) {
					String[] sp = line.split("=");
					if (sp.length > 1)
						itemCache.put(sp[0], line.substring(sp[0].length() + 1).trim().replace("\\n","\n"));
					else
						itemCache.put(sp[0], "");
				}
			}
			Trace.log("PersistData.getItemData id=" + id + " item=" + itemCache.get(id));
			return itemCache.containsKey(id) ? itemCache.get(id) : "";
		}
	}
	
	public static void resetData(Context context) {
		synchronized (storeLock) {
			// Copies the asset over file 0, then writes DEFINITION_AREA_VERSION=30000 (24 + 5 = 29
			// bytes) over its first 29 bytes.
			writeFileSafely(context, 0, readFileBytes(context, 0));
			patchBytes(context, 0, ("DEFINITION_AREA_VERSION=" + "30000").getBytes(), 0, 29);
		}
	}
	
	
	public static boolean isValidImageId(String imageID){
		return imageID != null && imageID.length() == 8;
	}
	
	
	public static int parseIntItem(Context context, String id) {
		return Integer.parseInt(getPersistItem(context, id));
	}

	
	public static String readVersion(Context context, int areaId) {
		if(areaId == 0){
			// Reads the packaged asset, not the stored copy: file 0 through the version pattern
			// with 30000 as fallback, other areas by their first 5 bytes.
			Matcher m = AREA_VERSION_PATTERN.matcher(new String(readFileBytes(context, areaId)));
			return m.find() ? m.group(1) : "30000";
		}
		
		return new String(readAsset(context, areaId, 5));
	}
	
	
	private static void showErrorAndWait(final Context context){
		// Blocks the calling thread while a non-cancelable dialog runs on the UI thread; pressing
		// OK ends the app and notifies. The caller holds lock while posting and wait releases it,
		// so the notify cannot arrive before the wait starts. context must be an Activity, or the
		// cast throws.
		final Object lock = new Object();

		synchronized (lock) {
			((Activity)context).runOnUiThread(new Runnable(){
				@Override
				public void run() {
				    AlertDialog.Builder builder = new AlertDialog.Builder(context);
				    builder.setMessage("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)")
				           .setCancelable(false)
				           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				                    dialog.cancel();
				        			App.finishApp();
				    				synchronized(lock){ lock.notify(); }
				               }
				           });
				    AlertDialog alert = builder.create();
				    alert.show();
				}
			});
			
			try{
				lock.wait();
	        }catch(InterruptedException ex){
	        	throw new App.ExitException();
	        }
		}
	}
	
	/**
	 * 指定IDのイメージが索引に登録されているか調べる。
	 */
	public static boolean hasImage(String imageID) {
		return imageOffsets.get(imageID) != null;
	}	
	
	
	public static String readAreaVersion(Context context, int areaId) {
		return areaId == 0 ? getItemString("DEFINITION_AREA_VERSION")
				: readStringRange(context, areaId, 0, 5);
	}	
	
	
	public static String getItemText(Context context, String itemID) {
		return getPersistItem(context, itemID);
	}
	
	
	private static String readAssetText(Context context, String fileName) {
		return new String(readAssetBytes(context, fileName));
	}
	
	
	public static boolean hasFile(Context context, int areaId){
		File file = context.getFileStreamPath(getFileName(areaId));
		if(file == null || file.exists() == false)
			return false;
		return true;
	}
	
	/**
	 * イメージデータを MS932 の文字列に変換する。
	 */
	public static String loadHtml(Context context, String id) {
		if(AreaDataStore.htmlCache.containsKey(id))
			return AreaDataStore.htmlCache.get(id);
		String html = "";
		try {
			// Decodes the stored bytes with the MS932 charset and caches the text per ID; on
			// failure the dialog runs and "" is returned uncached.
			html = new String(readImageById(context, id), "MS932");
			AreaDataStore.htmlCache.put(id, html);
		} catch (UnsupportedEncodingException ex) {
			showErrorAndWait(context);
		}
		return html;
	}
	
	public static void resetFile(Context context, int areaId) {
		writeFileSafely(context, areaId, readFileBytes(context, areaId));
		// Overwrites the 5-byte version field that readAreaVersion reads with 30000 before
		// re-indexing.
		patchBytes(context, areaId, ("" + "30000").getBytes(), 0, 5);

		indexImages(context, areaId);
	}	
	
	/**
	 * ワークエリア内の各項目のオフセットと長さ。
	 */
	private static final Map<String, Pair<Integer, Integer>> WORK_AREA_OFFSETS;
	static {
		WORK_AREA_OFFSETS = new HashMap<String, Pair<Integer, Integer>>();
		// Each pair is {offset, length} in bytes; the fields lie end to end from 0 to 39.
		WORK_AREA_OFFSETS.put("KISHUHEN_ONETIMEPWD",         new Pair<Integer, Integer>(0, 9));
		WORK_AREA_OFFSETS.put("CONNECT_CONFIRM_SETTING",     new Pair<Integer, Integer>( 9, 1));
		WORK_AREA_OFFSETS.put("CNT_WAON_NOTICE_FLG",         new Pair<Integer, Integer>(10, 1));
		WORK_AREA_OFFSETS.put("CNT_ACCSESS_SUCCESS_DATE",    new Pair<Integer, Integer>(11, 14));
		WORK_AREA_OFFSETS.put("CNT_ACCSESS_FAIL_DATE",       new Pair<Integer, Integer>(11+14, 14));
	}

	public static String getWorkAreaData(Context context, String workAreaID){
		synchronized(workAreaLock){
			Pair<Integer, Integer> workAreaOffset = WORK_AREA_OFFSETS.get(workAreaID);
			
			if(workAreaOffset == null)
				throw new IllegalArgumentException("Invalid WorkAreaID id=" + workAreaID);
			
			return readStringRange(context, 7/*areaId*/, workAreaOffset.first, workAreaOffset.second);
		}
	}	
	
	

	/**
	 * assets の内容でファイルを書き直し、イメージの索引を作り直す。
	 */
	public static void rewriteFile(Context context, int areaId) {
		writeFileSafely(context, areaId, readFileBytes(context, areaId));
		indexImages(context, areaId);
	}
	
	


	public static void indexImages(Context context, int areaId) {
		
		int headPos = 8;
		int fileSize = getFileSize(context, areaId);

		while (headPos < fileSize) {
			// Records each entry's data offset and size under its trimmed ID. Old entries are
			// never removed, and an ID seen again is overwritten. Example: a header at 8 with size
			// 100 is stored as {36, 100}, and the next header is read at 136.
			String imageID = new String(readFileRange(context, areaId, headPos, 20)).trim();
			headPos += 20;
			int dataSize = Integer.parseInt(new String(readFileRange(context, areaId, headPos, 8)).trim());
			headPos += 8;
			imageOffsets.put(imageID, new int[] { headPos, dataSize });
			headPos += dataSize;
		}
	}

	private static Hashtable<String, int[]> imageOffsets = new Hashtable<String, int[]>();
	
	public static boolean isSupportedVersion(Context context, String version){
		// Drops the first of the five version characters and compares the rest as text. Example:
		// stored 10218 gives 0218, and "0219" >= "0218" makes version 02 supported. Versions other
		// than 02 and 03 give false.
		String areaVersion = AreaDataStore.readAreaVersion(context, 0).substring(1);
		
		if("02".equals(version)){
			return "0219".compareTo(areaVersion) >= 0;
		}else if("03".equals(version)){
			return "0318".compareTo(areaVersion) >= 0;
		}
	return false;
	}
	
	public static boolean isSupportedVersionForType(Context context, String fileType){
		String areaVersion = AreaDataStore.readAreaVersion(context, 5);
		String cmpVersion = areaVersion.substring(1);
		
		if("02".equals(fileType)){
			return "0202".compareTo(cmpVersion) >= 0;
		}else if("03".equals(fileType)){
			return "0303".compareTo(cmpVersion) >= 0;
		}
		
		return false;
	}		
	
	/**
	 * EMMのデータファイルを永続ストレージに保存する。
	 */
	public static boolean saveEmmData(Context context, String dataStr){
		synchronized (storeLock) {
			// EMMデータの作成
			writeFileSafely(context, 0/*areaId*/, IcCardClient.encodeMs932(dataStr.replace(';','\n')));
			InputValidator.state = getItemString(("EMM_FILE_TYPE"));
			return true;
		}
	}	
	
}
