package waon.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.felicanetworks.mfc.FSC;
import com.felicanetworks.mfc.Felica;

import app.felica.AreaDataStore;
import app.felica.BitmapSplash;
import app.felica.ConfigStore;
import app.felica.Display;
import app.felica.FelicaCard;
import app.felica.IcCardClient;
import app.felica.IconSplash;
import app.felica.InputValidator;
import app.felica.MessageDialog;
import app.felica.SecureFileStore;
import app.felica.SettingsHolder;
import app.felica.VersionUpCheck;
import app.felica.WaonCardReader;

import java.util.Hashtable;

/**
 * All state is static so the worker thread, the service callbacks and the Activity share it.
 * onCreate overwrites appContext and rootLayout for each new instance.
 */
public class App extends Activity {
	/**
	 * Application code.
	 */
	public static String appCode;

	/**
	 * Trade authorization code from the browser return (parameter name trade_auth_code)
	 */
	public static String tradeAuthCode;

	/**
	 * Set to true in onPause(); cleared again by resetStatics().
	 */
	public static boolean paused;

	/** Lock used when populating the felica */
	private static Object FELICA_LOCK;
	/** Lock used when populating the fscService */
	private static Object FSC_LOCK;

	/**
	 * FeliCa (NFC) service instance.
	 * Initialized lazily when the service connection is established.
	 */
	private static Felica felica;

	/**
	 * FSC service instance.
	 * Initialized lazily when the service connection is established.
	 */
	private static FSC fscService;

	/**
	 * When true, the check for the installed MFC package is skipped.
	 */
	public static final boolean isTestMode = false;
	private static Context appContext;

	/**
	 * Worker thread that performs the actual main operation.
	 */
	private static Thread workerThread;

	/**
	 * Root layout of the Activity.
	 */
	private static FrameLayout rootLayout;

	static {
		appCode = "1000";
		FELICA_LOCK = new Object();
		FSC_LOCK = new Object();
	}

	private ServiceConnection fscConnection;
	private ServiceConnection felicaConnection;

	public static void launchIntent(int option, String[] params) {
		String errorMsgKey;
		Intent intent=null;
		Display display;

		// Options other than 1, 2 and 3 return without doing anything.
		switch(option){
			case 1: intent = new Intent(Intent.ACTION_VIEW, Uri.parse(params[0]));
			errorMsgKey = "MSG_KMMZ3R";
			break;
			case 2: intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AreaDataStore.getItemString("UPDATE_URL_ANDROID")));
			errorMsgKey = "MSG_KMMZ3T";
			break;
			case 3: intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + params[0]));
			errorMsgKey = "MSG_KMMZ3S";
			break;
			default: return;
		}
		// Checking for a handler first avoids ActivityNotFoundException from startActivity.
		// Without a handler, the option's message is shown instead.
		if(intent.resolveActivity(getAppContext().getPackageManager()) != null){
			getAppContext().startActivity(intent);
		} else {
			display = new MessageDialog(11, AreaDataStore.formatItemLabel(errorMsgKey));
			display.execute();
		}
	}

	/**
	 * Top-level startup routing logic.
	 * Reads the FeliCa key status and dispatches to the stored one-time password flow,
	 * to exit, to the server update with the start screen, to the LEAVE screen,
	 * or to the main loop.
	 */
	public static void routeStartup() {
		int keyStatus = FelicaCard.checkKeyVersion();    // Check FeliCa key version

		FelicaCard.checkCard();

		if (8002 == keyStatus) {
			App.resumeWithStoredPwd();
		} else if (8001 == keyStatus) {
			App.finishApp();

		} else if (!InputValidator.checkAccountStatus()) {
			App.finishApp();

		} else {
			boolean serviceBlocked = InputValidator.checkCardKind(1);
			boolean pendingApproval = InputValidator.checkCardKind(2);
			String cardId = FelicaCard.cardId;

			// Each of these routes to the startup update, which does not return normally.
			if (serviceBlocked || pendingApproval || cardId.equals("0000000000000000")) {
				updateFromServer(true, false);

			} else {
				// Card kind "01" expects state "02", any other kind "03". On a mismatch the area
				// data is reinitialized before the version check below.
				String expectedStatus = FelicaCard.registrationFlag.equals("01") ? "02" : "03";
				if (!InputValidator.state.equals(expectedStatus)) {
					AreaDataStore.initializeData(App.appContext);
				}

				// An update is needed when an area is still at "30000" or is not of type 02/03
				boolean needsUpdate = false;
				// Only areas 0 to 5 are checked here; null versions are skipped.
				for (int i = 0; i <= 5; i++) {
					String v = AreaDataStore.readAreaVersion(App.appContext, i);
					if (v != null) {
						String tradeCode = v.substring(1, 3);
						// && binds tighter than ||, so the test is "30000" or a code that is
						// neither "02" nor "03". For "10245" the code is "02" and no update
						// follows. v must be at least three characters long.
						if ("30000".equals(v) || !"02".equals(tradeCode) && !"03".equals(tradeCode)) {
							needsUpdate = true;
							break;
						}
					}
				}
				if (needsUpdate) {
					updateFromServer(false, false);
				}

				if (!InputValidator.isRegistrationComplete()) {
					new WaonMembershipScreen("LEAVE").execute();
					App.finishApp();
				} else {
					InputValidator.startJmbRegistration();
					InputValidator.loadPointBalance(false);
					AreaDataStore.writeWorkArea(App.appContext, "KISHUHEN_ONETIMEPWD", "         ", 9);
					// runLoop() never returns normally
					if (tradeAuthCode == null || tradeAuthCode.length() == 0) {
						MainScreen mainScreen = new MainScreen();
						mainScreen.runLoop();
						// throw null raises a NullPointerException; it only marks the branch as
						// not falling through. If runLoop ever returned, that exception is neither
						// ExitException nor RestartException and would end the worker thread.
						throw null;
					} else if (!InputValidator.checkCardKind(0)) {
						InputValidator.showTradeResult(tradeAuthCode);
						MainScreen mainScreen = new MainScreen();
						mainScreen.runLoop();
						throw null;
					} else {
						MainScreen mainScreen = new MainScreen();
						mainScreen.runLoop();
						throw null;
					}
				}
			}
		}
	}

	/**
	 * Resets all static state across the application.
	 * Called at the start of each worker thread run to clear any state
	 * left over from a previous run (e.g. after an app restart from the browser).
	 */
	private static void resetStatics() {
		// hooked is cleared here, so it is false again once a new run starts.
		BrowserHook.reset();
		IcCardClient.clearCaches();
		MessageDialog.clearStatics();
		Display.reset();
		InputValidator.resetState();
		ConfigStore.resetConfig();
		AreaDataStore.clearCaches();
		MainScreen.resetInstance();
		FelicaCard.clearCardId();
		WaonCardReader.clearReaderFlag();
		paused = false;
	}

	/**
	 * Runs the one-time initialisation sequence (runs on the worker thread).
	 * Checks all data area files for availability and version consistency,
	 * resets any missing or outdated areas, checks the FeliCa environment and then
	 * hands off to routeStartup().
	 */
	public static void runInitialization() {
		AreaDataStore.repairWorkArea(App.appContext);

		// For areas 0 to 6, a missing or outdated area 0 resets all data, area 6 is rewritten, and
		// the others are reset one by one.
		for (int i = 0; i <= 6; i++) {
			boolean hasFile = AreaDataStore.hasFile(App.appContext, i);
			if (!hasFile) {
				if (i == 0) {
					AreaDataStore.resetData(App.appContext);  // reset all data
				} else if (i == 6) {
					AreaDataStore.rewriteFile(App.appContext, i);
				} else {
					AreaDataStore.resetFile(App.appContext, i);        // reset file
				}
			} else {
				// Area 0 skips image verification. An area that fails it is reset with resetFile,
				// area 6 included.
				if (i == 0 || AreaDataStore.verifyImageFile(App.appContext, i)) {
					String areaVer = AreaDataStore.readAreaVersion(App.appContext, i);
					String savedVer = AreaDataStore.readVersion(App.appContext, i);
					// Versions compare as numbers after the first character, e.g. "20105" gives
					// 105. A null or non-numeric version throws here, and the worker thread does
					// not catch that.
					int areaVerNum = Integer.parseInt(areaVer.substring(1));
					int savedVerNum = Integer.parseInt(savedVer.substring(1));
					// Only an area older than its saved version is reset; otherwise image areas
					// are indexed.
					if (areaVerNum < savedVerNum) {
						if (i == 0) {
							AreaDataStore.resetData(App.appContext);  // reset all data
						} else if (i == 6) {
							AreaDataStore.rewriteFile(App.appContext, i);
						} else {
							AreaDataStore.resetFile(App.appContext, i);        // reset file
						}
					} else if (i != 0) {
						AreaDataStore.indexImages(App.appContext, i);
					}
				} else {
					AreaDataStore.resetFile(App.appContext, i);        // reset file
					continue;
				}
			}
		}

		// Read after the loop, so the state reflects any reset done above.
		InputValidator.state = AreaDataStore.getItemString("EMM_FILE_TYPE");
		if (AreaDataStore.isSupportedVersion(App.appContext, InputValidator.state) ||
				AreaDataStore.isSupportedVersionForType(App.appContext, InputValidator.state)) {
			AreaDataStore.resetData(App.appContext);
		}
		// Below API 31 a bitmap splash is drawn. From 31 the splash held in onCreate covers normal
		// launches, so only widget launches get the icon splash. The cast relies on onCreate
		// storing the Activity.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			BitmapSplash bitmapSplash = new BitmapSplash();
			bitmapSplash.show();
		} else {
			// FeliCaウィジェットからの起動時はアイコンのスプラッシュを表示
			Intent intent = ((Activity) App.appContext).getIntent();
			String extra = intent.getStringExtra("extra");
			if ("widget".equals(extra)) {
				IconSplash iconSplash = new IconSplash();
				iconSplash.show();
			}
		}
		// On the worker thread finishApp throws ExitException, so a missing com.felicanetworks.mfc
		// package ends initialization here and the steps below never run.
		if (!App.isTestMode)
			try {
				App.getAppContext().getPackageManager()
						.getPackageInfo("com.felicanetworks.mfc", 0);
			} catch (PackageManager.NameNotFoundException e) {
				new MessageDialog(16,
						AreaDataStore.formatItemLabel("MSG_KMMZ3G"))
						.execute();
				App.finishApp();
			}

		FelicaCard.activateOrFinish(App.appContext);
		int probeResult = FelicaCard.probeCard();
		// Any nonzero probe result shows a message and exits; 2 and 3 have their own messages.
		if (probeResult != 0) {
			if (probeResult == 2) {
				MessageDialog d = new MessageDialog(16,
						AreaDataStore.formatItemLabel("MSG_KMMZ3E"));
				d.execute();
			} else if (probeResult == 3) {
				MessageDialog d = new MessageDialog(16,
						AreaDataStore.formatItemLabel("MSG_KMMZ2O"));
				d.execute();
			} else {
				MessageDialog d = new MessageDialog(16,
						AreaDataStore.formatItemLabel("MSG_KMMZ32"));
				d.execute();
			}
			App.finishApp();
		}

		App.routeStartup();
	}

	/**
	 * Returns the application context for use in singletons and non-Activity code.
	 */
	public static Context getAppContext() {
		return App.appContext;
	}

	/**
	 * Gives the widget's context to the shared code when App has not run in this process.
	 */
	static void useContextIfUnset(Context context) {
		if (App.appContext == null) {
			App.appContext = context;
		}
	}

	/**
	 * Returns the FSC service instance.
	 * Blocks for up to 500 ms waiting for the service connection to be established.
	 */
	public static FSC getFscService() {
		// Waits once, for at most 500 ms. wait releases FSC_LOCK so onServiceConnected can store
		// the instance and notify. If the connection is not up in time or the wake-up is spurious,
		// null is returned.
		synchronized (FSC_LOCK) {
			if (App.fscService == null) {
				try {
					App.FSC_LOCK.wait(500L);
				} catch (InterruptedException ie) {
					MessageDialog dialog = new MessageDialog(16,
							"予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
					dialog.execute();
					App.finishApp();
				}
			}
		}

		return App.fscService;
	}

	/**
	 * Creates a ServiceConnection for the FSC (FeliCa Service Controller) background service.
	 * Stores the service instance in {@link #fscService} once connected.
	 */
	public static ServiceConnection createFscConnection() {
		return new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// Only the first connection is stored, and notify wakes a single waiter.
				// Disconnection keeps the old instance; only onCreate and onDestroy clear it.
				synchronized (App.FSC_LOCK) {
					if (App.fscService == null) {
						FSC.LocalBinder binder = (FSC.LocalBinder) service;
						App.fscService = binder.getInstance();
						App.FSC_LOCK.notify();
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {

			}
		};
	}

	/**
	 * Returns the Felica service instance.
	 * Blocks for up to 500 ms waiting for the service connection to be established.
	 */
	public static Felica getFelica() {
		// Same rule as getFscService: one wait of at most 500 ms under FELICA_LOCK, and null may
		// be returned.
		synchronized (FELICA_LOCK) {
			if (App.felica == null) {
				try {
					App.FELICA_LOCK.wait(500L);
				} catch (InterruptedException ie) {
					MessageDialog dialog = new MessageDialog(16,
							"予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
					dialog.execute();
					App.finishApp();
				}
			}
		}

		return App.felica;
	}

	/**
	 * Creates a ServiceConnection for the Felica (FeliCa NFC) background service.
	 * Stores the service instance in {@link #felica} once connected.
	 */
	public static ServiceConnection createFelicaConnection() {
		return new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// Same rule as the FSC connection: first instance kept, one waiter woken.
				synchronized (App.FELICA_LOCK) {
					if (App.felica == null) {
						Felica.LocalBinder binder =
								(Felica.LocalBinder) service;
						App.felica = binder.getInstance();
						App.FELICA_LOCK.notify();
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
			}
		};
	}

	/**
	 * Returns the root FrameLayout of the current Activity.
	 */
	public static FrameLayout getRootLayout() {
		return rootLayout;
	}

	/**
	 * Returns true if the worker thread exists and is blocked
	 * (WAITING or TIMED_WAITING).
	 * Used in onBackPressed() to determine if the back press should be routed
	 * to the active Display.
	 */
	private boolean isWorkerWaiting() {
		// Blocked means the worker waits in a Display for user input. While it is RUNNABLE, back
		// presses are ignored.
		return workerThread != null && (
				workerThread.getState() == Thread.State.WAITING ||
						workerThread.getState() == Thread.State.TIMED_WAITING);
	}

	/**
	 * If a one-time password is stored in the work area, encrypts it with the card data,
	 * saves it and clears the work area. Shows the "KMG412" screen when saved data exists;
	 * otherwise runs the server update in startup mode.
	 */
	public static void resumeWithStoredPwd() {
		String storedPwd = AreaDataStore.getWorkAreaData(App.appContext, "KISHUHEN_ONETIMEPWD");
		// Nine spaces mean no stored password. Otherwise it is encrypted with
		// FelicaCard.containerIssueInfo and idm, saved, and the area cleared so it is saved only
		// once.
		if (!"         ".equals(storedPwd)) {
			byte[] encryptedPwd = SecureFileStore.encrypt(storedPwd, FelicaCard.containerIssueInfo, FelicaCard.idm);
			SecureFileStore.saveData(encryptedPwd);
			AreaDataStore.writeWorkArea(App.appContext, "KISHUHEN_ONETIMEPWD", "         ", 9);
		}
		if (SecureFileStore.hasData()) {
			new WaonMembershipScreen("KMG412").execute();
		} else {
			updateFromServer(true, false);
		}
	}

	/**
	 * Aborts the current main-loop iteration without closing the activity.
	 * Throws RestartException to unwind back to the outer while(true) in the worker thread.
	 */
	public static void abortFlow() {
		tradeAuthCode = null;
		// The worker catches this; it releases FeliCa and runs the whole startup again.
		throw new RestartException();
	}

	/**
	 * Signals the entire application to exit.
	 * Clears tradeAuthCode, finishes the Activity, and stops the background worker thread.
	 * When called from the worker thread itself, throws ExitException.
	 */
	public static void finishApp() {
		tradeAuthCode = null;
		((Activity) App.getAppContext()).finish();
		// ExitException unwinds the worker's run, which then returns. From any other thread the
		// worker is stopped instead, after finish() has been requested.
		if (Thread.currentThread() == workerThread) {
			throw new ExitException();
		}
		App.stopWorker(false);
	}

	/**
	 * Waits while the worker thread is running or in a timed wait.
	 */
	private static void waitForWorker() {
		if (workerThread != null) {
			// Polls every 100 ms until the worker blocks, waits with no time limit or ends, so a
			// timed wait is over before stopWorker looks at it; interrupts of the caller are
			// ignored.
			while (workerThread.getState() == Thread.State.RUNNABLE
					|| workerThread.getState() == Thread.State.TIMED_WAITING) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	/**
	 * Stops the background worker thread.
	 *
	 * @param fWait If true, first waits until the thread is no longer running or in a timed
	 *              wait; then the thread is interrupted and joined if it is WAITING.
	 */
	public static void stopWorker(boolean fWait) {
		if (workerThread != null) {
			if (fWait) {
				waitForWorker();
			}

			// Only a WAITING thread is interrupted and joined; without fWait a TIMED_WAITING or
			// RUNNABLE worker is left running. The join has no timeout.
			if (workerThread.getState() == Thread.State.WAITING) {
				workerThread.interrupt();
				try {
					workerThread.join();
				} catch (InterruptedException ie) {

				}
			}

			// The reference is dropped even if the thread is still alive.
			workerThread = null;
		}

	}

	/**
	 * Sends the current versions of all data areas to the server (21110),
	 * saves the returned area data and applies a version-up or the returned image downloads.
	 * Finishes the app on failure.
	 *
	 * @param isStartup true to show the start screen until the state is "02" or "03" and then run the main loop
	 * @param showCardLock true to show the "communicating" overlay during the request and the image download
	 */
	public static void updateFromServer(boolean isStartup, boolean showCardLock) {
		if (isStartup) {
			if (App.tradeAuthCode != null && App.tradeAuthCode.length() != 0) {
				InputValidator.showMessage("KMMZ57");
			}
		}

		boolean success = true;
		// A missing area version is sent as "30000". Seven versions are sent, but only five
		// download URLs are read back.
		String[] versions = new String[7];
		for (int i = 0; i < 7; i++) {
			String v = AreaDataStore.readAreaVersion(App.appContext, i);
			versions[i] = (v == null) ? "30000" : v;
		}

		int sendResult;
		SettingsHolder settingsHolder = new SettingsHolder();
		settingsHolder.putValue("ini_ver", versions[0]);
		settingsHolder.putValue("image_ver1", versions[1]);
		settingsHolder.putValue("image_ver2", versions[2]);
		settingsHolder.putValue("image_ver3", versions[3]);
		settingsHolder.putValue("image_ver4", versions[4]);
		settingsHolder.putValue("image_ver5", versions[5]);
		settingsHolder.putValue("image_ver6", versions[6]);
		settingsHolder.setLockMessageKind(0);
		settingsHolder.setCardLockShown(showCardLock);
		settingsHolder.setRegistrationRequired(false);
		sendResult = IcCardClient.sendPlain("21110", settingsHolder);

		if (sendResult == 0) {
			Hashtable<String, String> response = IcCardClient.getLastResponse();
			String versionUpFlag = response.get("soft_ver_result");
			String areaDataStr = response.get("ini_file_inf");
			String[] imageUrls = new String[5];
			for (int i = 0; i < 5; i++) {
				imageUrls[i] = response.get("image" + (i + 1) + "_dl_url");
			}

			// soft_ver_result is required. A missing ini_file_inf counts as saved.
			if (versionUpFlag == null) {
				// 21110で必須項目、”ソフトバージョンアップ有無”の項目エラーの場合、バージョンアップ処理なし
				MessageDialog msgDialog = new MessageDialog(10, AreaDataStore.formatItemLabel("MSG_KMMZ33"));
				msgDialog.execute();
				success = false;
			} else {
				boolean saveOk;
				if (areaDataStr != null) {
					saveOk = AreaDataStore.saveEmmData(App.appContext, areaDataStr);
				} else {
					saveOk = true;
				}

				if (!saveOk) {
					MessageDialog msgDialog = new MessageDialog(10, AreaDataStore.formatItemLabel("MSG_KMMZ33"));
					msgDialog.execute();
					success = false;
				} else if (VersionUpCheck.isFlagOn(versionUpFlag)) {
					VersionUpCheck.showVersionUpScreen();
				} else {
					if (!VersionUpCheck.downloadImages(imageUrls, showCardLock)) {
						success = false;
					}
				}
			}
		} else {
			// サーバー通信エラーの場合(応答がNG)
			success = false;
		}

		// finishApp throws on the worker thread, so the lines below run only after a successful
		// exchange. When called from another thread they still run.
		if (!success) {
			App.finishApp();
		}


		// Nine spaces mark the one-time password work area as empty; resumeWithStoredPwd compares
		// against that value.
		AreaDataStore.writeWorkArea(App.appContext, "KISHUHEN_ONETIMEPWD", "         ", 9);
		if (isStartup) {
			WaonRegistrationScreen startScreen;
			// The start screen repeats until the state becomes "02" or "03"; exitRequested is
			// cleared after each pass.
			do {
				startScreen = new WaonRegistrationScreen("START");
				startScreen.execute();
				Display.exitRequested = false;
			} while (!("02".equals(InputValidator.state) || "03".equals(InputValidator.state)));


			MainScreen mainScreen = new MainScreen();
			mainScreen.runLoop();
			// runLoop() never returns normally
			throw null;
		}
	}

	/**
	 * Called when the user presses the back button.
	 * If the worker thread is waiting for input, routes the back press to the active Display.
	 * If MainScreen reports that it is busy, leaves the app (system back on API 31+,
	 * finishApp() on older API levels).
	 */
	@Override
	public void onBackPressed() {
		if (this.isWorkerWaiting()) {
			if (Display.waitingDisplay != null) {
				// On API 31 and later these three screens hand the press to the system default
				// instead of the Display.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
						("KMGZ00".equals(Display.waitingDisplay.screenName) ||
								"VerUp".equals(Display.waitingDisplay.screenName) ||
								"KMGZ08".equals(Display.waitingDisplay.screenName))
				) {
					super.onBackPressed();
				} else {
					Display.waitingDisplay.onBackPressed();
				}
			}

			// Checked even after the press went to the Display, so one press can both reach the
			// Display and leave the app.
			if (MainScreen.isBusy()) {  // Exit app
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					super.onBackPressed();
				} else {
					App.finishApp();
				}
			}
		}
	}

	/**
	 * Called once when the Activity is first created.
	 * Sets up the content view, binds the Felica and FSC services, and launches
	 * the background worker thread that drives all Display flows.
	 * An invalid trade authorization code is cleared.
	 *
	 * @param bundle Saved instance state.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Stored first: the rest of the class casts appContext to Activity and starts activities
		// from it.
		App.appContext = this;
		rootLayout = new FrameLayout(App.appContext);
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.setContentView(rootLayout);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			//スプラッシュスクリーンを表示
			View content = findViewById(android.R.id.content);
			// Keep the splash screen until the first screen is ready; not for widget launches
			if (!"widget".equals((this.getIntent().getStringExtra("extra")))) {
				content.getViewTreeObserver().addOnPreDrawListener(
						new ViewTreeObserver.OnPreDrawListener() {
							@Override
							public boolean onPreDraw() {
								// Returning false holds the first frame, keeping the system
								// splash, until MainScreen or a waiting Display exists. The
								// listener then removes itself so later frames draw normally.
								if (MainScreen.instance == null && Display.waitingDisplay == null) {
									return false;
								} else {
									content.getViewTreeObserver().removeOnPreDrawListener(this);
									return true;
								}
							}
						}
				);
			}
		}

		try {
			// Seconds since the epoch, as a decimal string.
			InputValidator.setServerTime(Long.toString(System.currentTimeMillis() / 1000L));
			if (!InputValidator.isValidCardCode(App.tradeAuthCode)) {
				App.tradeAuthCode = null;
			}
			// Cleared before binding so getFelica waits for this Activity's connection instead of
			// returning an earlier instance.
			felica = null;
			this.felicaConnection = App.createFelicaConnection();
			Intent felicaIntent = new Intent(this, Felica.class);
			this.bindService(felicaIntent, felicaConnection, Context.BIND_AUTO_CREATE);
			// Same for fscService.
			fscService = null;
			this.fscConnection = App.createFscConnection();
			Intent fscIntent = new Intent(appContext, FSC.class);
			this.bindService(fscIntent, fscConnection, Context.BIND_AUTO_CREATE);
			// A worker left from an earlier instance is waited on and stopped before the new one
			// starts.
			App.stopWorker(true);
			workerThread = new Thread(new Runnable() {
				public void run() {
					// Only RestartException loops. A normal return or ExitException ends the
					// thread, and any other exception escapes and ends it too.
					while (true) {
						try {
							App.resetStatics();
							Display.initScreenSize();
							App.runInitialization();
							return;
						} catch (ExitException ee) {
							return;
						} catch (RestartException re) {
							FelicaCard.releaseFelica();
						}
					}
				}
			});
			workerThread.start();
		} catch (Exception e) {
			MessageDialog dlg = new MessageDialog(16,
					"予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
			dlg.execute();
		}
	}

	/**
	 * Called when the Activity is destroyed.
	 * Releases FeliCa resources and unbinds the FSC and Felica services.
	 */
	@Override
	public void onDestroy() {
		// FeliCa is released while both services are still bound. The nulls make later getters
		// wait again.
		FelicaCard.releaseFelica();
		this.unbindService(fscConnection);
		fscService = null;
		this.unbindService(felicaConnection);
		felica = null;
		super.onDestroy();
	}

	/**
	 * Called when the user leaves the current Activity.
	 * Sets {@link #paused}.
	 * Also stops the card reader if the waiting Display is a WaonInquiryScreen.
	 */
	@Override
	public void onPause() {
		super.onPause();
		App.paused = true;
		// paused stays true until the next resetStatics. Reader mode stops when an inquiry screen
		// is left.
		if ((Display.waitingDisplay instanceof WaonInquiryScreen)) {
			((WaonInquiryScreen) Display.waitingDisplay).stopReading();
			WaonCardReader.stopReaderMode();
		}
	}

	/**
	 * Called when the Activity is restarted.
	 * BrowserHook.hooked is set to true by BrowserHook when it receives the browser return
	 * and starts this Activity, which signals that this restart was browser-initiated.
	 * In that case all static state is reset and the startup flow is re-run with tradeAuthCode.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// resetStatics clears hooked, so a later restart without a browser return does not rerun
		// startup. A RestartException runs it again, as in the worker started by onCreate.
		if (BrowserHook.hooked) {
			App.stopWorker(true);
			workerThread = new Thread(new Runnable() {
				public void run() {
					try {
						App.resetStatics();
						Display.initScreenSize();
						App.runInitialization();
					} catch (ExitException ee) {
					} catch (RestartException re) {
						FelicaCard.releaseFelica();
						run();
					}
				}
			});
			workerThread.start();
		}
	}

	/**
	 * Exception thrown when a flow needs to be restarted from the top of the worker loop.
	 */
	public static class RestartException extends RuntimeException {
	}

	/**
	 * Exception thrown when the application should exit completely.
	 */
	public static class ExitException extends RuntimeException {
	}
}
