/*
 * Home-screen widget that shows the card balance on demand and refreshes its layout from a center
 * inquiry, doing the work in a JobIntentService. Widget updates and the two click broadcasts all
 * become queued jobs. Each job binds the Felica service, loads settings from the area data store
 * and branches on the action: a text tap shows the balance (blanked by a timer, or a second tap
 * opens the app), an image tap re-asks the center when allowed, and a plain update runs the
 * scheduled inquiry. Static fields carry settings, the layout family and the shown flag between
 * jobs within the process.
 */
package waon.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import com.felicanetworks.mfc.Felica;

import app.felica.AppStatusChecker;
import app.felica.AreaDataStore;
import app.felica.FelicaCard;
import app.felica.InputValidator;
import app.felica.Trace;
import app.felica.WidgetCenterInquiry;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class WidgetApp extends AppWidgetProvider {
    /** EMM ファイル種別 */
    public static String emmFileType = "";
    /** DL可能バリュー単位 */
    public static int valueUnit = 0;
    /** DL可能ポイント単位 */
    public static int pointUnit = 0;
    /** 成功次回実行間隔（秒） */
    public static int schedTermSecSuccess = 0;
    /** 失敗次回実行間隔（秒） */
    public static int schedTermSecFail = 0;
    /** ICエラー時表示 */
    private static String errorText = "";
    /** 残高表示ボタン押下時の表示秒数 */
    private static int displaySeconds = 0;
    /** センターアクセス成功後、タップによる再アクセスを抑止する時間（秒） */
    private static int centerTapLimitSeconds = 0;
    /** 星レイアウト使用時true */
    private static boolean useHoshiLayout = false;
    /** 残高表示中true */
    private static boolean balanceShown = false;

    /**
     * Job service that does all widget work away from the broadcast receiver. Each layout choice
     * rebuilds views, and pushUpdate then sends it, so any text must be set after the layout is
     * chosen.
     */
    public static class WidgetService extends JobIntentService {
        /** 単一処理制御 */
        private static AtomicBoolean updating = new AtomicBoolean(false);
        /** レイアウト */
        RemoteViews views = null;
        /** 当ウィジットのコンポーネント */
        ComponentName widgetComponent = null;
        /** ウィジットマネージャ */
        AppWidgetManager appWidgetManager = null;
        /** アプリコンテキスト */
        private Context appContext = null;

        private int chooseLayout(String flag) {
            WidgetCenterInquiry inquiry = new WidgetCenterInquiry();
            // The tap flag uses the touch inquiry and anything else uses the scheduled one. A
            // result of 1 selects the star layout and 2 the plain one; any other result is
            // returned as 4 and leaves views and useHoshiLayout unchanged.
            int layout = "CENTER_ACCESS_TAP".equals(flag) ? inquiry.inquireTouch(this.appContext) : inquiry.inquire(this.appContext);
            if (layout == 1) {
                useHoshiLayout = true;
                this.views = new RemoteViews(getPackageName(), R.layout.widget_kanji_zandaka_hoshi_layout);
            } else if (layout == 2) {
                useHoshiLayout = false;
                this.views = new RemoteViews(getPackageName(), R.layout.widget_kanji_zandaka_layout);
            } else {
                return 4;
            }
            return layout;
        }

        private String formatNumber(int value) {
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            // Grouped in the default locale, so 1500 points read 1,500 where that locale groups
            // with commas.
            return numberFormat.format(value);
        }

        private void pushUpdate(ComponentName componentName, AppWidgetManager appWidgetManager) {
            Intent textViewIntent = new Intent(this.appContext, WidgetApp.class);
            textViewIntent.setAction("waon.app.WidgetApp.ACTION_TEXTVIEW_CLICK");
            // The immutable flag exists only from API 23, so older devices pass 0. Both intents
            // share request code 0 but differ in action, so they stay separate PendingIntents.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this.appContext, 0, textViewIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : 0);
            Intent imageViewIntent = new Intent(this.appContext, WidgetApp.class);
            imageViewIntent.setAction("waon.app.WidgetApp.ACTION_IMAGEVIEW_CLICK");
            PendingIntent imagePendingIntent = PendingIntent.getBroadcast(this.appContext, 0, imageViewIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : 0);
            this.views.setOnClickPendingIntent(R.id.widgetTextView, pendingIntent);
            this.views.setOnClickPendingIntent(R.id.widgetImageView, imagePendingIntent);
            // Updates every instance of this widget component at once; the views sent here replace
            // the ones shown before.
            appWidgetManager.updateAppWidget(componentName, this.views);
        }

        static void enqueueWork(Context context, Intent intent) {
            // JobIntentService needs one fixed job ID per service class, so every enqueue uses
            // 1000.
            JobIntentService.enqueueWork(context, WidgetService.class, 1000, intent);
        }

        private String formatYen(int balance) {
            // 12345 becomes ¥12,345.
            return new DecimalFormat("¥###,###").format(balance);
        }

        private void showBlank(ComponentName componentName, AppWidgetManager appWidgetManager) {
            // Picks the empty layout of the current family, so blanking does not switch between
            // the star and plain layouts.
            if ( useHoshiLayout )
                views = new RemoteViews(getPackageName(), R.layout.widget_kanji_zandaka_hoshi_layout);
            else
                views = new RemoteViews(getPackageName(), R.layout.widget_kanji_zandaka_layout);
            views.setTextViewText(R.id.widgetTextView, "");
            // Cleared so the next text tap reads the card again instead of opening the app.
            balanceShown = false;
            pushUpdate(componentName, appWidgetManager);
        }

        private void handleIntent(Intent intent) {
            this.appContext = getApplicationContext();
            // The request and error paths read App.getAppContext(), unset when only the widget ran.
            App.useContextIfUnset(this.appContext);
            this.widgetComponent = new ComponentName(this, WidgetApp.class);
            this.appWidgetManager = AppWidgetManager.getInstance(this);
            try {
                // Throws when area file 0 is absent; the catch below then blanks the widget.
                loadSettings();
                if ("waon.app.WidgetApp.ACTION_TEXTVIEW_CLICK".equals(intent.getAction())) {
                    // A second tap while the balance is showing opens the app instead of reading
                    // the card again.
                    if ( balanceShown ) {
                        openApp();
                        return;
                    } else {
                        updateBalanceText();
                        balanceShown = true;
                        pushUpdate(this.widgetComponent, this.appWidgetManager);
                        // Daemon timer that blanks the widget after displaySeconds (5 gives 5000
                        // ms). It cancels itself so its thread ends after the single run.
                        final Timer blankTimer = new Timer(true);
                        blankTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                WidgetService.this.showBlank(WidgetService.this.widgetComponent, WidgetService.this.appWidgetManager);
                                blankTimer.cancel();
                            }
                        }, (long) (displaySeconds * 1000));
                        return;
                    }
                } else if ("waon.app.WidgetApp.ACTION_IMAGEVIEW_CLICK".equals(intent.getAction())) {
                        if ( useHoshiLayout )
                            return;
                        // Time of the last successful center access, compared with the current
                        // timestamp. With a 60 s limit, an access 45 s ago gives 45000 ≤ 60000 and
                        // the tap is ignored; a stored time later than now also gives a negative
                        // result and is ignored.
                        String accessDate = AreaDataStore.getWorkAreaData(this.appContext, "CNT_ACCSESS_SUCCESS_DATE");
                        if ( WidgetApp.diffMillis(InputValidator.getTimestamp(1), accessDate) <= centerTapLimitSeconds * 1000)
                            return;
                        // A result of 4 leaves the widget as it was, unlike the scheduled branch,
                        // which blanks it.
                        if ( chooseLayout("CENTER_ACCESS_TAP") == 4 )
                            return;
                        balanceShown = false;
                } else {
                    // Reached by the actionless intent from onUpdate and by any other action.
                    if (chooseLayout("CENTER_ACCESS_CALENDAR") == 4) {
                        showBlank(this.widgetComponent, this.appWidgetManager);
                        return;
                    }
                    balanceShown = false;
                }
                // Sends the layout chosen by the inquiry, with both click intents attached, after
                // an image tap or a scheduled update.
                pushUpdate(this.widgetComponent, this.appWidgetManager);
            } catch (Exception e) {
                // Any failure, including missing settings or an unparseable date, ends with a
                // blank widget; a failure while blanking is dropped.
                try {
                    showBlank(this.widgetComponent, this.appWidgetManager);
                } catch (Exception unused) {
                    //Ignore
                }
            }
        }

        private void updateBalanceText() {
            try {
                // If another read holds the flag, views are left as they were, and the caller
                // still pushes them and marks the balance as shown.
                if (!updating.compareAndSet(false, true)) {
                    return;
                }
                AppStatusChecker statusChecker = new AppStatusChecker();
                // Any nonzero status shows the configured error text in place of the balance.
                if (statusChecker.check(this.appContext) != 0) {
                    showErrorText();
                    return;
                }
                int waonPoint = statusChecker.getTotalCount();
                // Rebuilds views, so the text below must be set after this call.
                selectLayoutByCardType();
                StringBuffer disp = new StringBuffer("");
                // Registration flag 01 gives two lines: the balance, a blank line, then the
                // points, e.g. ¥12,345 and P1,500. Any other flag shows only the balance.
                if ("01".equals(FelicaCard.registrationFlag)) {
                    disp.append(formatYen(FelicaCard.balance));
                    disp.append("\n\n");
                    disp.append("P");
                    disp.append(formatNumber(waonPoint));
                } else {
                    disp.append(formatYen(FelicaCard.balance));
                }
                this.views.setTextViewText(R.id.widgetTextView, disp.toString());
            } finally {
                updating.set(false);
            }
        }

        /**
         * File type 02 selects the first empty layout of the current family and any other type the
         * second. selectLayoutByCardType makes the same choice from the registration flag.
         */
        private void selectLayoutByFileType() {
            if (useHoshiLayout)
            {
                if ("02".equals(emmFileType))
                    this.views = new RemoteViews(getPackageName(), R.layout.widget_hoshi_kara_1_layout);
                else
                    this.views = new RemoteViews(getPackageName(), R.layout.widget_hoshi_kara_2_layout);
            }
            else
            {
                if ( "02".equals(emmFileType) )
                    this.views = new RemoteViews(getPackageName(), R.layout.widget_kara_1_layout);
                else
                    this.views = new RemoteViews(getPackageName(), R.layout.widget_kara_2_layout);
            }
        }

        private void selectLayoutByCardType() {
            if (useHoshiLayout)
            {
                if ( "01".equals(FelicaCard.registrationFlag) )
                    this.views = new RemoteViews(getPackageName(), R.layout.widget_hoshi_kara_1_layout);
                else
                    this.views = new RemoteViews(getPackageName(), R.layout.widget_hoshi_kara_2_layout);
            }
            else
            {
                if ("01".equals(FelicaCard.registrationFlag) )
                    this.views = new RemoteViews(getPackageName(), R.layout.widget_kara_1_layout);
                else
                    this.views = new RemoteViews(getPackageName(), R.layout.widget_kara_2_layout);
            }
        }

        private void openApp() {
            Intent intent = new Intent(this.getApplicationContext(), App.class);
            // Needed because the activity is started from a service context, which has no task of
            // its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("extra", "widget");
            startActivity(intent);
        }

        private void showErrorText() {
            selectLayoutByFileType();
            StringBuffer buffer = new StringBuffer("");
            // With file type 02 the error appears twice, separated by a blank line, like the
            // two-line balance display. Each copy ends in ten spaces.
            if ("02".equals(emmFileType)) {
                buffer.append(errorText);
                buffer.append("          ");
                buffer.append("\n\n");
            }
            buffer.append(errorText);
            buffer.append("          ");
            this.views.setTextViewText(R.id.widgetTextView, buffer.toString());
        }

        @Override
        protected void onHandleWork(Intent intent) {
            ServiceConnection serviceConnection = App.createFelicaConnection();
            // The Felica service stays bound for the whole of handleIntent. handleIntent catches
            // every Exception, so the unbind runs after it returns.
            bindService(new Intent(this, Felica.class), serviceConnection, Context.BIND_AUTO_CREATE);
            handleIntent(intent);
            unbindService(serviceConnection);
        }

        public void loadSettings() throws Exception {
            // Settings come only from area file 0, and its absence raises a plain Exception. Unit,
            // schedule and tap-limit values are read only for file types 02 and 03; otherwise they
            // keep their earlier static values, which start at 0.
            if (AreaDataStore.hasFile(this.appContext, 0)) {
                emmFileType = AreaDataStore.getItemText(this.appContext, "EMM_FILE_TYPE");
                errorText = AreaDataStore.getItemText(this.appContext, "WGT_IC_ERROR");
                displaySeconds = AreaDataStore.parseIntItem(this.appContext, "WGT_IC_DISP_SEC");
                if ("02".equals(emmFileType) || "03".equals(emmFileType)) {
                    valueUnit = AreaDataStore.parseIntItem(this.appContext, "DL_ENABLE_VALUE_UNIT");
                    pointUnit = AreaDataStore.parseIntItem(this.appContext, "DL_ENABLE_POINT_UNIT");
                    schedTermSecSuccess = AreaDataStore.parseIntItem(this.appContext, "WGT_SCHED_TERM_SEC_SCCSESS");
                    schedTermSecFail = AreaDataStore.parseIntItem(this.appContext, "WGT_SCHED_TERM_SEC_FAIL");
                    centerTapLimitSeconds = AreaDataStore.parseIntItem(this.appContext, "WGT_CENTER_NOTICE_TAP_LIMIT_SECONDS");
                    return;
                }
                return;
            }
            throw new Exception();
        }
    }

    /**
     * Returns time minus baseTime in milliseconds, parsing both as yyyyMMddHHmmss in the default time
     * zone. Times 90 s apart give 90000, and the result is negative when time is earlier.
     */
    public static long diffMillis(String time, String baseTime) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date1 = sdf.parse(time);
        Date date2 = sdf.parse(baseTime);
        return date1.getTime() - date2.getTime();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class turns standard widget broadcasts into onUpdate and its sibling callbacks;
        // only the two click actions are queued here.
        super.onReceive(context, intent);
        Trace.log("onUpdate");
        if ("waon.app.WidgetApp.ACTION_TEXTVIEW_CLICK".equals(intent.getAction()) || "waon.app.WidgetApp.ACTION_IMAGEVIEW_CLICK".equals(intent.getAction())) {
            WidgetService.enqueueWork(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Trace.log("onUpdate");
        // The intent has no action, so handleIntent takes its scheduled-inquiry branch.
        WidgetService.enqueueWork(context, new Intent(context, WidgetService.class));
    }
}
