/*
 * Builds the top menu screen, a grid of image cells with a banner, digit counters, scrolling
 * campaign text and a link, and runs the loop that waits for a tap and opens the screen chosen by
 * that tap's view tag. The constructor loads bitmaps into static fields, posts the layout build to
 * the UI thread and starts a background campaign fetch. runLoop then repeatedly shows the screen,
 * waits on this object's monitor and dispatches the selection. onCellClicked, reached from the UI
 * thread, records the tag and calls notify to wake that wait. The static screenState is shared by
 * both threads and gates taps, and layout and counters differ between InputValidator.state values
 * "02" and "03".
 */
package waon.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.felica.AreaDataStore;
import app.felica.Display;
import app.felica.FelicaCard;
import app.felica.IcCardClient;
import app.felica.InputValidator;
import app.felica.MessageDialog;
import app.felica.TextRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * トップ画面を表示／制御する。
 */
public class MainScreen {
    //----- Atributos Estáticos -----
    private static final int SCREEN_INACTIVE = 0;
    /**
     * Values are only compared for equality. WAITING means taps are accepted; BUSY and RESULT make
     * click handling drop taps until runLoop sets WAITING again.
     */
    private static final int SCREEN_WAITING = 1;
    private static final int SCREEN_BUSY = 3;
    private static final int SCREEN_RESULT = 4;
    /**
     * Static so that resetInstance and isBusy can read it without an instance; written both by
     * runLoop's thread and by onCellClicked on the UI thread.
     */
    private static int screenState = SCREEN_INACTIVE;
    /**
     * Glyphs for drawDigits: indexes 0 to 9 are the digits, 10 a comma, 11 a backslash, 12 'P' and
     * 13 '-'.
     */
    private static Bitmap[] digitBitmaps;
    /**
     * Filled by loadResources(5) in bitmapNames order. No cell in cellLayout shows entry 0, but
     * buildLayout takes the cell aspect ratio from it.
     */
    private static ArrayList<Bitmap> cellBitmaps;
    private static Bitmap bannerBitmap;
    private static Bitmap titleBitmap;
    private static Bitmap logoBitmap;
    /**
     * Drawn after a 'P' in the right panel; setCentrePointText stores null as "-", which
     * drawDigits draws as glyph 13.
     */
    private static String centrePointText;
    /**
     * When true, runLoop clears it and goes straight to runSelectedScreen with the previous
     * selectedIndex, skipping the counter refresh, the display and the wait.
     */
    private boolean restartRequested;

    private static final String[] bitmapNames = {"KDFTC1", "KDFTLB", "KDFTDB", "KDFTJ6", "KDFTMC", "KDFTKC"};
    private static final String[] frameNames = {"KDFE12", "KDFE13"};
    /**
     * Frames per name in loadFrames. With two names and 200 ms per frame, the looped animation has
     * 20 frames and lasts 4 seconds.
     */
    private static int frameCount = 10;

    /**
     * Shared by all instances; the static block gives each a MATCH_PARENT width and one alignment
     * rule.
     */
    private static final RelativeLayout.LayoutParams topAlignParams, bottomAlignParams, centerAlignParams;
    /**
     * Each value is a cell's tag and also its image's index in cellBitmaps, which follows the
     * order of bitmapNames. A 0 marks the animated cell, which never gets a click listener. Only
     * one 0 may appear, because each call to loadFrames recycles the frames of the animation built
     * before it.
     */
    private static final int[][] cellLayout = {
    		{1, 2, 3},
    		{5, 4, 0}
    	};
    static {
        topAlignParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        topAlignParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        bottomAlignParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottomAlignParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        centerAlignParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        centerAlignParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    }

    /**
     * Set by the constructor so other code can reach the live screen; resetInstance clears it.
     */
    public static MainScreen instance;

    /**
     * A null from the caller still draws, as a dash glyph.
     */
    public static void setCentrePointText(String text) {
        MainScreen.centrePointText = (text == null) ? "-" : text;
    }

    //----- Atributos -----
    private LinearLayout rootLayout;
    private ImageView[][] cellViews;
    private FrameLayout imageFrame;
    private LinearLayout leftPanel, rightPanel, bottomPanel;
    private ImageView titleImage, leftOverlayImage, bottomLeftImage;
    private ImageView bannerImage, logoImage;
    private ScrollingTextView telopView;
    private TextView linkText;
    /**
     * Replaced by each loadFrames call and started by showOnUiThread after the layout is attached.
     */
    AnimationDrawable frameAnimation = null;
    private LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private LinearLayout.LayoutParams fillWidthParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private LinearLayout.LayoutParams fullParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

    /**
     * Tag of the last tapped view: 1 to 5 come from cellLayout, 7 from the link text and 8 from
     * the telop.
     */
    private int selectedIndex = 0;
    /**
     * Index 0 holds the card balance and index 1 the summed split values. Both are refreshed at
     * the top of each runLoop pass and zeroed if reading them throws.
     */
    private int[] counterValues = {0, 0};

    /**
     * Shared by the cells, the link text and the telop. The state check drops taps that arrive
     * after a selection and before runLoop sets SCREEN_WAITING again.
     */
    private final View.OnClickListener cellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (screenState == SCREEN_BUSY || screenState == SCREEN_RESULT) return;
            onCellClicked(view);
        }
    };

    /**
     * Cast to Activity in showOnUiThread, so App.getAppContext must return the running Activity
     * there.
     */
    private final Context context = App.getAppContext();

    /**
     * 画像資源を読み込み、画面レイアウトを構築し、キャンペーン情報の取得を開始する。
     */
    public MainScreen() {
        // Only states "02" and "03" are handled by the layout and dispatch below; any other state
        // reports a fatal error.
        if (!"02".equals(InputValidator.state) && !"03".equals(InputValidator.state)) {
            InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
        }
        MessageDialog.headerImageId = "";
        MainScreen.instance = this;
        MainScreen.screenState = SCREEN_INACTIVE;
        restartRequested = false;

        // loadResources(5) inserts by index, so the list must start empty for entry n to match
        // bitmapNames[n].
        cellBitmaps = new ArrayList<Bitmap>();
        digitBitmaps = new Bitmap[14];
        // Must precede buildLayout, whose UI task reads these bitmaps' sizes to derive view sizes.
        this.loadBitmaps();
        this.buildLayout();
        // The fetch runs on its own thread and reaches the telop only through the UI thread.
        this.loadCampaignsAsync();
    }

    /**
     * Runs on the UI thread because it changes view listeners. Enabling skips the animated cell
     * (tag 0), which never gets a listener; disabling clears every cell. The link text and telop
     * follow the same flag.
     */
    private void setCellsClickable(boolean clickable) {
    	Display.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	for (int m = 0; m < cellViews.length; m++) {
            		ImageView[] cellViewArray = cellViews[m];
                    for (int n = 0; n < cellViewArray.length; n++) {
                    	if (clickable) {
                            if (cellLayout[m][n] != 0)
                            	cellViewArray[n].setOnClickListener(cellClickListener);
                        } else {
                        	cellViewArray[n].setOnClickListener(null);
                        }
                    }
            	}
            	linkText.setOnClickListener(clickable ? cellClickListener : null);
                telopView.setOnClickListener(clickable ? cellClickListener : null);
    		}
    	});
    }

    /**
     * ビットマップ資源の解放を行う。
     */
    private static void recycleBitmaps(int resGroup) {
        // Only group 5 (cell, banner, title and logo bitmaps) and group 6 (digit glyphs) release
        // anything; other values match no case. Null and already recycled bitmaps are skipped.
        int n;

        switch (resGroup) {
            case 5: // ボタン・背景画像
                for (n = 0; n < cellBitmaps.size(); n++)
                    if (!cellBitmaps.get(n).isRecycled()) {
                        cellBitmaps.get(n).recycle();
                    }

                if (bannerBitmap != null)
                    if (!bannerBitmap.isRecycled())
                        bannerBitmap.recycle();

                if (titleBitmap != null)
                    if (!titleBitmap.isRecycled())
                        titleBitmap.recycle();

                if (logoBitmap != null)
                    if (!logoBitmap.isRecycled())
                        logoBitmap.recycle();
                break;
            case 6: // フォント
                for (n = 0; n < digitBitmaps.length; n++)
                    if (digitBitmaps[n] != null)
                        if (!digitBitmaps[n].isRecycled())
                            digitBitmaps[n].recycle();
                break;
        }
    }

    /**
     * インスタンスを無効にする。
     */
    public static void resetInstance() {
        // After this isBusy returns false until a new instance's runLoop sets SCREEN_WAITING.
        MainScreen.instance = null;
        MainScreen.screenState = SCREEN_INACTIVE;
    }

    /**
     * Opens the screen for selectedIndex. Except for index 5, a card check runs first, and a
     * result of 8001 returns without opening anything. Values with no case open nothing. The card
     * check after the switch runs on every path except the early returns, and its result is not
     * used.
     */
    private void runSelectedScreen() {
        if (selectedIndex != 5) {
			if(FelicaCard.checkCard() == 8001)
				return;
		}

        Display nextDisplay = null;
        switch (selectedIndex) {
            case 1:
                nextDisplay = new WaonScreen("START");
                nextDisplay.execute();
                break;
            case 2:
                nextDisplay = new WaonMembershipScreen("START");
                nextDisplay.execute();
                break;
            case 3:
        		// In state "03" this index hands off to tryActivateApp with a configured URL and
        		// returns before the final card check; state "02" opens PointScreen; any other
        		// state is a fatal error.
        		if ("03".equals(InputValidator.state)) {
        			InputValidator.tryActivateApp(AreaDataStore.getItemString("JAL_MOBILE_SITE_URL"));
					return;
				} else if ("02".equals(InputValidator.state)) {
					nextDisplay = new PointScreen("START");
					nextDisplay.execute();
					break;
				}
        		InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");                
                break;
            case 4:
            	nextDisplay = new WaonInquiryScreen("KMGZ12");
                nextDisplay.execute();
                break;
            case 5:
            	nextDisplay = new WaonInquiryScreen("START");
                nextDisplay.execute();
                break;
            case 7: // 機種変更リンク
            	// Set before execute so this path's dialogs use that header image; runLoop clears
            	// it on its next pass.
            	MessageDialog.headerImageId = "KDFBZ4";
            	nextDisplay = new WaonMembershipScreen("KMG410");
            	nextDisplay.execute();
                break;
            case 8: // キャンペーンテロップ
            	nextDisplay = new WaonMembershipScreen("KMGX00");
                nextDisplay.execute();
                break;
        }
        FelicaCard.checkCard();
    }

    /**
     * アニメーション用のフレーム画像を読み込む。
     */
    private void loadFrames() {
        // Releases the bitmaps of the animation built by the previous call, so each call replaces
        // all 20 frames with newly loaded ones.
        if (frameAnimation != null) {
            for (int i = 0; i < frameAnimation.getNumberOfFrames(); i++) {
                Bitmap bitmap = ((BitmapDrawable) frameAnimation.getFrame(i)).getBitmap();
                if (bitmap != null)
                    if (!bitmap.isRecycled())
                        bitmap.recycle();
            }
        }

        frameAnimation = new AnimationDrawable();

        for (int n = 0; n < frameNames.length; n++) {
            for (int k = 0; k < frameCount; k++) {
                // Each name is the base name followed by a two-digit frame index, so frame 3 of a
                // base name ends in "03". Outside state "02" an added suffix selects a second
                // image set.
                String fileName = "02".equals(InputValidator.state) ?
                		String.format(frameNames[n] + "%02d", k) :
                		String.format(frameNames[n] + "%02d_jal", k);
                BitmapDrawable bmpDrawable = new BitmapDrawable(App.getAppContext().getResources(), AreaDataStore.loadBitmap(context, fileName));
                frameAnimation.addFrame(bmpDrawable, 200);
            }
        }
        // Loops until stopped, once showOnUiThread starts it.
        frameAnimation.setOneShot(false);
    }

    /**
     * 各種金額のテキスト表示を更新する。
     */
    private void updateCounters() {
        // The backslash, digits and commas become glyphs 11, 0 to 9 and 10 in drawDigits.
        String s = "\\" + InputValidator.addThousandsSeparators("" + counterValues[0]);
        drawDigits(leftPanel, s);
        // State "03" hides the point counters. rightPanel is never attached to imageFrame in that
        // state, so only bottomPanel needs hiding; otherwise both point panels are drawn.
        s = "03".equals(InputValidator.state) ? null : "P" + InputValidator.addThousandsSeparators(centrePointText);
        if (s == null) {
        	// GONE also removes the panel's space from the layout, not just its pixels.
        	bottomPanel.setVisibility(View.GONE);
        } else {
        	bottomPanel.setVisibility(View.VISIBLE);
        	rightPanel.setVisibility(View.VISIBLE);
        	drawDigits(rightPanel, s);
            s = "P" + InputValidator.addThousandsSeparators("" + counterValues[1]);
            drawDigits(bottomPanel, s);
        }
    }

    /**
     * 画像資源の読み込みを行う。
     */
    private void loadBitmaps() {
        // Only groups 5 and 6 load bitmaps; groups 4 and 1 load nothing. Group 5 must run before
        // buildLayout reads cellBitmaps.get(0).
        int[] resGroupArray = {5, 4, 1, 6};
        for (int resGroup : resGroupArray) {
            this.loadResources(resGroup);
        }
    }

    /**
     * 入力待ちまたは処理中であるかを返す。
     */
    public static boolean isBusy() {
        // True while waiting for a tap or while a tap is being taken; false when inactive or once
        // a selection has been handed to runLoop.
        return screenState == SCREEN_WAITING || screenState == SCREEN_BUSY;
    }

    /**
     * 画面レイアウトを構築する。
     */
    private void buildLayout() {
        // Posted to the UI thread because views are created there. Only sizes and structure are
        // set here; bitmaps are assigned later in applyImages.
        Display.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each image spans the screen width and keeps its aspect ratio: height = width *
                // bitmapHeight / bitmapWidth, so a 720x240 banner on a 1080-wide screen is 360
                // high.
                int bannerWidth = Display.getScreenWidth();
                int bannerHeight = bannerWidth * bannerBitmap.getHeight() / bannerBitmap.getWidth();
                int titleWidth = Display.getScreenWidth();
                int titleHeight = titleWidth * titleBitmap.getHeight() / titleBitmap.getWidth();
                int logoWidth = Display.getScreenWidth();
                int logoHeight = logoWidth * logoBitmap.getHeight() / logoBitmap.getWidth();

                rootLayout = new LinearLayout(context);
                rootLayout.setOrientation(LinearLayout.VERTICAL);
                rootLayout.setBackgroundColor(Color.rgb(124, 206, 245));
                LinearLayout cellContainer = new LinearLayout(context);
                cellContainer.setOrientation(LinearLayout.VERTICAL);
                LinearLayout topButtonRow = new LinearLayout(context);
                topButtonRow.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout bottomButtonRow = new LinearLayout(context);
                bottomButtonRow.setOrientation(LinearLayout.HORIZONTAL);
                // Each cell view is tagged with its cellLayout value, which onCellClicked reads
                // back as selectedIndex.
                int numRows = cellLayout.length;
                int numCols = cellLayout[0].length;
                cellViews = new ImageView[numRows][numCols];
                for (int i = 0; i < numRows; i++) {
                    for (int j = 0; j < numCols; j++) {
                        cellViews[i][j] = new ImageView(context);
                        cellViews[i][j].setTag(cellLayout[i][j]);
                        cellViews[i][j].setFocusable(false);
                    }
                }

                // Vertical padding of the digit panels: 2.5% of the title height, or 27.5% in
                // state "03"; a 360-pixel title gives 9 or 99 pixels.
                int framePadding = (int) (titleHeight * 2.5 / 100.0);
                if("03".equals(InputValidator.state)) framePadding = (int) (titleHeight * 0.275);
                
                imageFrame = new FrameLayout(context);
                leftPanel = new LinearLayout(context);
                leftPanel.setOrientation(LinearLayout.HORIZONTAL);

                rightPanel = new LinearLayout(context);
                rightPanel.setOrientation(LinearLayout.HORIZONTAL);
                
                bottomPanel = new LinearLayout(context);
                bottomPanel.setOrientation(LinearLayout.HORIZONTAL);

                titleImage = new ImageView(context);
                leftOverlayImage = new ImageView(context);
                bottomLeftImage = new ImageView(context);

                imageFrame.addView(titleImage, new FrameLayout.LayoutParams(titleWidth, titleHeight, Gravity.LEFT | Gravity.TOP));
                imageFrame.addView(leftPanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
                
                // Only state "02" places the overlay image and the middle-right panel and pads
                // both sides of the outer panels; otherwise the top panel is padded above and the
                // bottom panel below.
                if("02".equals(InputValidator.state))
                {
                	imageFrame.addView(leftOverlayImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
                	imageFrame.addView(rightPanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
                	leftPanel.setPadding(0, framePadding, 5, framePadding);
                	rightPanel.setPadding(0, 0, 5, 0);
                	bottomPanel.setPadding(0, framePadding, 5, framePadding);
                }
                else
                {
                	leftPanel.setPadding(0, framePadding, 5, 0);
                	bottomPanel.setPadding(0, 0, 5, framePadding);
                }
                
                imageFrame.addView(bottomLeftImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM));
                imageFrame.addView(bottomPanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM));

                LinearLayout bannerLayout = new LinearLayout(context);
                bannerLayout.setOrientation(LinearLayout.VERTICAL);
                // Ids 100 and 101 let bodyParams place the body below this banner block and above
                // the logo block.
                bannerLayout.setId(100);
                bannerImage = new ImageView(context);
                bannerLayout.addView(bannerImage, new LinearLayout.LayoutParams(bannerWidth, bannerHeight));
                bannerLayout.addView(imageFrame, fillWidthParams);
                telopView = new ScrollingTextView(context);
                telopView.setTextColor(Color.YELLOW);
                // Tag 8 selects the campaign case in runSelectedScreen.
                telopView.setTag(8);
                telopView.setFocusable(false);
                FrameLayout logoLayout = new FrameLayout(context);
                logoImage = new ImageView(context);
                logoLayout.addView(logoImage, new FrameLayout.LayoutParams(logoWidth, logoHeight, Gravity.LEFT | Gravity.TOP));
                logoLayout.addView(telopView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                LinearLayout linkLayout = new LinearLayout(context);
                linkLayout.setOrientation(LinearLayout.HORIZONTAL);
                linkLayout.setPadding(0, 0, 0, 5);
                linkLayout.setGravity(Gravity.CENTER);
                TextView introText = new TextView(context);
                introText.setText("機種変更をお考えの方は");
                introText.setTextColor(Color.RED);
                introText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                linkLayout.addView(introText, wrapParams);
                linkText = new TextView(context);
                linkText.setText(androidx.core.text.HtmlCompat.fromHtml("<u>こちら</u>", 0));
                linkText.setTextColor(Color.RED);
                linkText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                linkText.setClickable(true);
                // Tag 7 selects the link case in runSelectedScreen.
                linkText.setTag(7);
                linkText.setFocusable(false);
                linkLayout.addView(linkText, wrapParams);
                LinearLayout logoContainer = new LinearLayout(context);
                logoContainer.setId(101);
                logoContainer.setOrientation(LinearLayout.VERTICAL);
                logoContainer.addView(linkLayout, fillWidthParams);
                logoContainer.addView(logoLayout);
                RelativeLayout rootRelative = new RelativeLayout(context);
                rootRelative.addView(bannerLayout, topAlignParams);
                rootRelative.addView(logoContainer, bottomAlignParams);
                RelativeLayout bodyRelative = new RelativeLayout(context);
                // The body fills the space between the banner and logo blocks, and the cell grid
                // is centred inside it.
                RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                bodyParams.addRule(RelativeLayout.BELOW, 100);
                bodyParams.addRule(RelativeLayout.ABOVE, 101);

                rootRelative.addView(bodyRelative, bodyParams);
                bodyRelative.addView(cellContainer, centerAlignParams);
                rootLayout.addView(rootRelative, fullParams);

                Bitmap cellBmp = cellBitmaps.get(0);
                // Cells share the screen width equally between columns and take the aspect ratio
                // of cellBitmaps entry 0; three columns on a 1080-wide screen give cells 360 wide.
                int cellWidth = Display.getScreenWidth() / cellLayout[0].length;
                int cellHeight = cellWidth * cellBmp.getHeight() / cellBmp.getWidth();

                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(cellWidth, cellHeight);
                // Only rows 0 and 1 are placed; a third row in cellLayout would get views but no
                // parent.
                for (int n = 0; n < cellLayout.length; n++) {
                    for (int k = 0; k < cellLayout[n].length; k++) {
                        if (n == 0) topButtonRow.addView(cellViews[n][k], cellParams);
                        if (n == 1) bottomButtonRow.addView(cellViews[n][k], cellParams);
                    }
                }
                cellContainer.addView(topButtonRow, fillWidthParams);
                topButtonRow.setGravity(Gravity.CENTER);
                cellContainer.addView(bottomButtonRow, fillWidthParams);
                bottomButtonRow.setGravity(Gravity.CENTER);
            }
        });
    }

    /**
     * ボタン画像の設定を行う。
     */
    private void applyCellImages() {
        // Nonzero cells show the cellBitmaps entry at their tag index; the zero cell gets a newly
        // built animation as its background.
        int rows = cellLayout.length;
        int cols = cellLayout[0].length;

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (cellLayout[i][j] != 0) {
                    cellViews[i][j].setBackgroundColor(Color.TRANSPARENT);
                    cellViews[i][j].setImageBitmap(cellBitmaps.get(cellLayout[i][j]));
                }
                // 0番はアニメーション
                else {
                    // Reloads the frames on every call, so each runLoop display pass loads all
                    // animation bitmaps again and releases the previous ones.
                    loadFrames();
                    cellViews[i][j].setBackground(frameAnimation);
                }
                cellViews[i][j].setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }
    }

    private void applyImages() {
        applyCellImages();

        bannerImage.setImageBitmap(bannerBitmap);
        bannerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        titleImage.setImageBitmap(titleBitmap);
        titleImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
        logoImage.setImageBitmap(logoBitmap);
        logoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Clears the app root, fills images and counters, then attaches this layout and starts the
     * animation last, after its view is attached. buildLayout's task must already have run,
     * because it creates rootLayout and the views used here.
     */
    private void showOnUiThread() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                App.getRootLayout().removeAllViews();
                applyImages();
                updateCounters();
                App.getRootLayout().addView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                frameAnimation.start();
            }
        });
    }

    /**
     * ボタン操作を待機し、復帰時の状態を確認する。
     */
    private void waitForInput() {
        // The caller must hold this object's monitor, which runLoop's synchronized provides; wait
        // releases it so onCellClicked can enter and call notify. An active card reader is
        // released for the wait and activated again after it.
        try {
            if (FelicaCard.isActive()) {
                FelicaCard.releaseFelica();
                wait();
                FelicaCard.activateOrFinish(App.getAppContext());
            } else {
                wait();
            }
            // A wake with no pause returns to dispatch. After a pause the flag and the acquired
            // number are cleared, and unless the same card is present a message is shown and the
            // app finishes.
            if (!App.paused) {
                return;
            }
            App.paused = false;
            IcCardClient.clearAcquiredNumber();
            if (FelicaCard.isSameCard(this)) {
                return;
            }
            new MessageDialog(17, AreaDataStore.formatItemLabel("MSG_KMMZ3P")).execute();
            App.finishApp();
        } catch (InterruptedException e) {
            // An interrupt ends the app flow through App.ExitException instead of going back to
            // the loop.
            throw new App.ExitException();
        }
    }

    /**
     * Never returns normally; each pass refreshes counters, shows the screen, enables taps, waits,
     * then dispatches. screenState is set to SCREEN_WAITING before setCellsClickable, so taps
     * enabled there are accepted.
     */
    public synchronized void runLoop() {
        while (true) {
            MessageDialog.headerImageId = "";
            // Cleared on each pass so flags left by the previous screen do not carry into the next
            // one.
            Display.exitRequested = false;

            if (restartRequested) {
                restartRequested = false;
            } else {
                try {
                    // Any exception from reading the balance or the split zeroes both counters
                    // rather than leaving the loop.
                    counterValues[0] = FelicaCard.balance;
                    if("02".equals(InputValidator.state))
                    {
	                    if(InputValidator.isAppReady()) {
	                    	// The bottom counter is the sum of the first two split values, so 100
	                    	// and 50 give 150. In state "03" index 1 is not refreshed, as it is
	                    	// not displayed.
	                    	int[] split = InputValidator.calcCurrentSplit();
	                    	counterValues[1] = split[0] + split[1];
	                    }
	                    else
	                    {
	                    	counterValues[1] = 0;
	                    }
                    }
                } catch (Exception e) {
                    counterValues[0] = 0;
                    counterValues[1] = 0;
                }

                showOnUiThread();
                screenState = SCREEN_WAITING;
                setCellsClickable(true);
                this.waitForInput();
            }
            runSelectedScreen();
        }
    }

    /**
     * Group 5 releases the old images and then loads the cell images by name and the banner, title
     * and logo. Group 6 releases and then loads the 14 glyphs.
     */
    public void loadResources(int resGroup) {
        switch (resGroup) {
            case 1:
                recycleBitmaps(1);
                break;
            case 5: // ボタン・背景画像
                recycleBitmaps(5);
                for (int n = 0; n < bitmapNames.length; n++) {
                    // add(n, ...) inserts at n and shifts later entries, so bitmapNames[n] lands
                    // at index n only if the list started empty.
                    cellBitmaps.add(n, AreaDataStore.loadBitmap(context, bitmapNames[n]));
                }
                bannerBitmap = AreaDataStore.loadBitmap(context, "KDFT00");
                titleBitmap = AreaDataStore.loadBitmap(context, "KDFT03");
                logoBitmap = AreaDataStore.loadBitmap(context, "KDFT02");
                break;
            case 6: // フォント
                recycleBitmaps(6);
                for (int n = 0; n < 14; n++) {
                    // The suffix is n in uppercase hexadecimal, so glyphs 10 to 13 use suffixes A
                    // to D.
                    digitBitmaps[n] = AreaDataStore.loadBitmap(context, "KDFE6" + Integer.toString(n, 16).toUpperCase());
                }
                break;
        }
    }

    /**
     * Synchronized because notify needs this object's monitor. runLoop holds that monitor except
     * while in wait. The state is checked again under the lock, so a second tap queued behind the
     * first is dropped. In state "03", index 3 leaves the listeners attached, but SCREEN_RESULT
     * still blocks taps until the next pass.
     */
    synchronized void onCellClicked(View view) {
        if (screenState == SCREEN_BUSY || screenState == SCREEN_RESULT) return;

        screenState = SCREEN_BUSY;
        selectedIndex = (Integer) view.getTag();

        if(selectedIndex != 3 || !"03".equals(InputValidator.state)) {
        	setCellsClickable(false);
        }
        // BUSY is visible only inside this locked block; RESULT lasts until runLoop's next pass
        // sets SCREEN_WAITING.
        screenState = SCREEN_RESULT;
        this.notify();
    }

    /**
     * Replaces the target's children with one image per drawable character.
     */
    public void drawDigits(LinearLayout target, String digitStr) {
        target.removeAllViews();
        int length = digitStr.length();

        for (int i = 0; i < length; i++) {
            // Characters '0' to '9' map to glyphs 0 to 9 by subtracting 0x30, and ',', '\\', 'P'
            // and '-' map to 10 to 13; any other character gives -1 and is skipped.
            char ch = digitStr.charAt(i);

            // convert digit
            int glyph = (ch < 0x30 || ch > 0x39) ? -1 : (ch - 0x30);
            if (ch == ',') glyph = 10;
            if (ch == '\\') glyph = 11;
            if (ch == 'P') glyph = 12;
            if (ch == '-') glyph = 13;

            // check
            if (glyph != -1) {
                ImageView content = new ImageView(context);
                content.setImageBitmap(digitBitmaps[glyph]);
                content.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Glyph height is 0.45 of the scaled title height in state "03" and 0.3 otherwise,
                // and the width keeps the glyph's aspect ratio. With a 360-pixel title, a 30x60
                // glyph outside "03" is drawn 54x108.
                int titleHeight = (Display.getScreenWidth() * titleBitmap.getHeight() / titleBitmap.getWidth());
                int digitHeight = "03".equals(InputValidator.state) ?
                		(int) ((titleHeight) * 0.45) :
                		(int) ((titleHeight) * 0.3);
                int digitWidth = digitHeight * digitBitmaps[glyph].getWidth() / digitBitmaps[glyph].getHeight();

                target.addView(content, new LinearLayout.LayoutParams(digitWidth, digitHeight));
            }
        }
    }

    /**
     * The views are touched on the UI thread; WaonMembershipScreen calls this from the worker thread.
     */
    public void showCampaigns(final List<TextRecord> records) {
        Display.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                drawCampaigns(records);
            }
        });
    }

    /**
     * Joins the record titles into one scrolling line. The separator is six spaces unless a
     * non-blank value is configured, which is used trimmed.
     */
    private void drawCampaigns(List<TextRecord> records) {
    	String space = "      ";
    	String value = AreaDataStore.getItemString("CAMPAIGN_TELOP_SPACE");
    	if(value != null && !"".equals(value.trim()))
    		space = value.trim();
		int speedRate = AreaDataStore.readIntItem("CAMPAIGN_TELOP_SPEED");
		int countLimit = AreaDataStore.readIntItem("CAMPAIGN_TELOP_COUNT_LIMIT");
		int charLimit = AreaDataStore.readIntItem("CAMPAIGN_TELOP_CHAR_LIMIT");
		String overMark = AreaDataStore.getItemString("CAMPAIGN_TELOP_OVER_MARK");
		String telopText = "";
    	try {
    		SimpleDateFormat dateFormat = IcCardClient.getDateFormat();
	    	for (TextRecord textRecord : records) {
	    		// Stops after countLimit records, comparing the position that indexOf returns for
	    		// each record.
	    		if(records.indexOf(textRecord) == countLimit)
	    			break;
	    		// The parsed date is discarded; a date that fails to parse throws and clears the
	    		// whole telop.
	    		dateFormat.parse(textRecord.getDate());
				String text = textRecord.getTitle();
				// Titles longer than charLimit are cut and followed by overMark; with a limit of
				// 10, a 15-character title keeps its first 10 characters.
				if(text.length() > charLimit) {
					text = text.substring(0, charLimit) + overMark;
				}
				telopText += text + space;
	    	}
	    	// Drops the separator after the last title. With no records telopText is empty,
	    	// lastIndexOf returns -1 and substring throws, so an empty list ends in the catch and
	    	// disables the telop.
	    	telopText = telopText.substring(0, telopText.lastIndexOf(space));
    	} catch(Exception e) {
    		telopView.setText("");
    		telopView.setEnabled(false);
    		return;
    	}
    	telopView.setText(telopText);
    	telopView.setSpeedRate(speedRate);
    	// The root layout's width becomes the minimum width, so the text is at least as wide as
    	// the screen before scrolling restarts.
    	telopView.setMinWidth(rootLayout.getWidth());
    	telopView.restartScroll();
    	// An empty text leaves the telop disabled, so it takes no taps.
    	telopView.setEnabled(telopText.length() != 0);
    }

    /**
     * Fetches on a new thread so the caller is not blocked. Records are shown only when both
     * static status values on IcCardClient are 0 right after the fetch; otherwise the telop keeps
     * its earlier state.
     */
    public void loadCampaignsAsync() {
		new Thread(new Runnable() {
			public void run() {
				String url = AreaDataStore.getItemString("CAMPAIGN_INFO_URL");
				int limit = AreaDataStore.readIntItem("CAMPAIGN_INFO_DISP_LIMIT");
				final List<TextRecord> records = IcCardClient.fetchRssItems(url, limit);
				if(IcCardClient.parseStatus == 0 && IcCardClient.resultCode == 0) {
					Display.runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
			            	// showCampaigns posts to the UI thread again, so drawing runs one post
			            	// later.
			            	showCampaigns(records);
			            }
			        });
				}
			}
    	}).start();
	}
}
