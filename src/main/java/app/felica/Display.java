/*
 * Builds Android screens from code and runs each one as a blocking loop on a worker thread.
 * Subclasses call the add* methods, and each of them runs its view work on the UI thread through
 * runOnUiThread and waits for it. The views go into rows of a vertical content layout. The pixel
 * extents of the last view (usedWidth, usedHeight) decide where the next view lands. execute()
 * then assembles the root layout, shows it and waits on this object's monitor. A click
 * (onKeySelect), requestContinue or requestExit wakes it, and each click is passed to onFocusIdle.
 * The static screen sizes must be set by initScreenSize before a Display is built, and reset()
 * clears the state shared by all screens.
 */
package app.felica;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import waon.app.App;
import waon.app.R;

public abstract class Display {
	/**
	 * Points at the display that is blocked in waitForInput and is null at other times;
	 * onKeySelect and both soft keys ignore input while it is null.
	 */
	public static Display waitingDisplay;
	/**
	 * Shared by all screens: once requestExit sets it, the current execute loop and every later
	 * one return at once until reset clears it.
	 */
	public static boolean exitRequested = false;

	// 画面で共通
	protected static String message;
	/**
	 * These LayoutParams objects are shared by every view they are passed to and must not be
	 * changed after the static block. A RelativeLayout keeps its child's bounds in the child's
	 * params, so each centred button gets its own copy of centerParams.
	 */
	private final static ViewGroup.LayoutParams wrapParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);

	private final static ViewGroup.LayoutParams matchParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);

	private final static ViewGroup.LayoutParams widthMatchParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);

	private final static RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(
			wrapParams);
	private final static RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(
			wrapParams);
	private final static RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
			wrapParams);
	private final static RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(
			widthMatchParams);
	private final static RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
			widthMatchParams);
	static {
		// The rules are added once, before any view uses these params; topParams serves both
		// topLayout inside rootLayout and contentLayout.
		topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	}

	/**
	 * Its density converts the dp arguments of the add* methods to pixels, e.g. 10 dp at density
	 * 2.0 becomes 20 px.
	 */
	DisplayMetrics metrics;

	/**
	 * Holds the caller id of the last clicked view, which is handed to onFocusIdle; buildLayout
	 * first sets it to the focus anchor's id 5000.
	 */
	protected int focusId = 0;
	/**
	 * Pixel sizes filled by initScreenSize; until then they are 0, so contentWidth and
	 * availableHeight yield 0.
	 */
	private static int screenWidth, screenHeight;
	private static int statusBarHeight;
	private static int navBarHeight;
	/**
	 * Right edge in px (indent plus measured width) of the last view added; newRow compares the
	 * next indent with it.
	 */
	private int usedWidth;
	/**
	 * Bottom in px (top plus measured height) of the last view added; each add replaces it rather
	 * than taking the maximum.
	 */
	private int usedHeight;
	/**
	 * rootLayout is what showScreen attaches; topLayout (id 1001) is a fixed bar, and the scroll
	 * view holding contentLayout sits below it.
	 */
	private RelativeLayout rootLayout;
	private LinearLayout topLayout, contentLayout, bottomLayout;
	/**
	 * Result slot written by the UI-thread runnable in measureTextWidth and read after the
	 * blocking runOnUiThread returns.
	 */
	private int measuredWidth;
	/**
	 * Maps caller ids to views, only for views added with an id other than -1.
	 */
	Map<Integer, View> viewsById;
	/**
	 * Every added view in the order added, registered or not; the spinner listeners find
	 * dependents by position in this list.
	 */
	List<View> viewList;

	/**
	 * A single TextView created lazily and reused for every text measurement.
	 */
	private TextView measureView;

	/**
	 * Two labels, both "" until setSoftKeys; onBackPressed picks a key by whether the first is
	 * empty.
	 */
	private String[] softKeyLabels;
	public String screenName;

	/**
	 * The current frame animation; addAnimation replaces it after recycling its bitmaps, and
	 * showScreen starts it.
	 */
	private AnimationDrawable animation;
	/**
	 * Set by requestContinue; nothing in this class clears it, so a finished instance returns from
	 * execute without showing anything.
	 */
	private boolean finishRequested;
	/**
	 * Colour state for createLabelView, flipped by addRichText as it passes red tags;
	 * addWrappedText sets it to false before each text.
	 */
	private boolean redText;

	/**
	 * Height in dp written by the UI runnables of the add* methods and returned once runOnUiThread
	 * has waited for them.
	 */
	int lastHeight;

	/**
	 * Builds the three layouts on the UI thread and blocks until they exist. usedWidth starts at
	 * the full content width, so the first newRow with a positive indent never tries to continue a
	 * row.
	 */
	public Display(String screenName) {
		Trace.log("Disp.Disp screen=" + screenName);
		metrics = App.getAppContext().getResources().getDisplayMetrics();
		usedWidth = contentWidth();
		usedHeight = 0;
		viewsById = new HashMap<Integer, View>();
		viewList = new ArrayList<View>();
		softKeyLabels = new String[] { "", "" };
		this.screenName = screenName;
		runOnUiThread(new Runnable() {
			public void run() {
				topLayout = new LinearLayout(App.getAppContext());
				// buildLayout places the scroll view BELOW this id, so the id and that rule must
				// match.
				topLayout.setId(1001);
				topLayout.setLayoutParams(widthMatchParams);
				topLayout.setOrientation(LinearLayout.VERTICAL);

				contentLayout = new LinearLayout(App.getAppContext());
				contentLayout.setLayoutParams(topParams);
				contentLayout.setOrientation(LinearLayout.VERTICAL);
				// This 5 px spacer is why buildLayout treats a content height above 5 as real
				// content.
				contentLayout.addView(createSpacer(5));
				bottomLayout = new LinearLayout(App.getAppContext());
				bottomLayout.setLayoutParams(bottomParams);
				bottomLayout.setOrientation(LinearLayout.VERTICAL);
				// With splitting off, a touch is not divided among children, so two buttons cannot
				// be pressed by separate fingers at once.
				contentLayout.setMotionEventSplittingEnabled(false);
				bottomLayout.setMotionEventSplittingEnabled(false);
			}
		});
	}

	// execute interface
	public int execute() {
		// Loops show, wait, then onFocusIdle. It stops as soon as a request flag is set, which can
		// happen on another thread during the wait or inside onFocusIdle. ret is never changed, so
		// the result is 0.
		Trace.log("Disp.exe screen=" + screenName);
		int ret = 0;
		if (!finishRequested && !exitRequested) {
			buildLayout();
			while (true) {
				showScreen();
				waitForInput();
				if (finishRequested || exitRequested) {
					break;
				}
				// focusId now holds the id of the clicked view; onFocusIdle may end the screen,
				// which is why the flags are checked again.
				onFocusIdle(focusId);
				if (finishRequested || exitRequested) {
					break;
				}
			}
			// Runs only after the loop, and also when the loop ended with no input at all.
			clearViews();
		}
		return ret;
	}

	/**
	 * Blocks on this object's monitor until notify is called from onKeySelect or a request method.
	 * Afterwards it handles a pause that happened during the wait.
	 */
	private void waitForInput() {
		try {
			// An active card is released for the whole wait and activated again once the wait
			// ends.
			if (FelicaCard.isActive()) {
				FelicaCard.releaseFelica();
				synchronized (this) {
					// Set under the same monitor that notify uses, so onKeySelect sees a non-null
					// value only while this thread is in or near the wait.
					waitingDisplay = this;
					// A screen's own thread may have ended it before this wait.
					if (!finishRequested && !exitRequested) {
						wait();
					}
					waitingDisplay = null;
				}
				FelicaCard.activateOrFinish(App.getAppContext());
			} else {
				synchronized (this) {
					waitingDisplay = this;
					// A screen's own thread may have ended it before this wait.
					if (!finishRequested && !exitRequested) {
						wait();
					}
					waitingDisplay = null;
				}
			}
		} catch (InterruptedException e1) {
			// An interrupted wait ends the screen flow through App.ExitException.
			throw new App.ExitException();
		}
		// After a pause during the wait, the acquired number is cleared. If the card now differs,
		// a message dialog is shown and the flow is aborted.
		if (App.paused) {
			App.paused = false;
			IcCardClient.clearAcquiredNumber();
			if (!FelicaCard.isSameCard(this)) {
				new MessageDialog(Gravity.CENTER,
						AreaDataStore.formatItemLabel("MSG_KMMZ3P")).show();
				App.abortFlow();
			}
		}
	}

	/**
	 * Renders text as HTML in legacy mode (flag 0), in the title colour; fontIndex indexes
	 * InputValidator.fontSizes.
	 */
	private TextView createTextView(String text, int fontIndex) {
		TextView cmpt = new TextView(App.getAppContext());
		cmpt.setTextColor(InputValidator.titleColor);
		cmpt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				InputValidator.fontSizes[fontIndex]);
		cmpt.setText(androidx.core.text.HtmlCompat.fromHtml(text, 0));

		return cmpt;
	}

	/**
	 * A single-line label whose colour is fixed from redText when the label is created.
	 */
	private TextView createLabelView(String text, int fontIndex) {
		TextView cmpt = new TextView(App.getAppContext());
		cmpt.setSingleLine();
		cmpt.setTextColor(redText ? Color.RED
				: InputValidator.titleColor);
		cmpt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				InputValidator.fontSizes[fontIndex]);
		cmpt.setText(text);
		return cmpt;
	}

	/**
	 * Splits text at red tags into consecutive labels, appended to row or to a new LinearLayout
	 * when row is null. Example: "a<red>b</red>c" gives "a" in the current colour, then "b" red,
	 * then "c" in the title colour. redText is left as the text ends, so an open red run carries
	 * into the next row.
	 */
	private LinearLayout addRichText(LinearLayout row, String text, int fontIndex) {
		if (row == null) {
			row = new LinearLayout(App.getAppContext());
		}
		if (text.contains("<red>")) {
			row.addView(createLabelView(
					text.substring(0, text.lastIndexOf("<red>")), fontIndex));
			redText = true;
			return addRichText(row,
					text.substring(text.lastIndexOf("<red>") + 5), fontIndex);
		} else if (text.contains("</red>")) {
			row.addView(createLabelView(
					text.substring(0, text.lastIndexOf("</red>")), fontIndex));
			redText = false;
			return addRichText(row,
					text.substring(text.lastIndexOf("</red>") + 6), fontIndex);
		} else {
			row.addView(createLabelView(text, fontIndex));
			return row;
		}
	}

	/**
	 * Records the clicked id and wakes this display's wait; clicks that arrive while no display is
	 * waiting are dropped.
	 */
	private void onKeySelect(int which) {
		Trace.log("Disp.onKeySelect focus=" + which);
		if (waitingDisplay != null) {
			hideKeyboard();
			focusId = which;
			synchronized (this) {
				notify();
			}
		}
	}

	/**
	 * Runs on the UI thread: it empties each spinner's adapter and then both view registries, so a
	 * reused instance starts with no views.
	 */
	private void clearViews() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (View view : viewsById.values()) {
					if (view instanceof Spinner) {
						((ArrayAdapter<?>) ((Spinner) view).getAdapter())
								.clear();
					}
				}
				viewsById.clear();
				viewList.clear();
			}
		});
	}

	/**
	 * Clears the state shared by all screens. Per-instance flags such as finishRequested are not
	 * touched, and initScreenSize must run again before sizes are valid.
	 */
	public static void reset() {
		exitRequested = false;
		waitingDisplay = null;
		message = "";
		screenWidth = screenHeight = statusBarHeight = navBarHeight = 0;
	}

	// 1x1 focusable view that takes the focus when no registered view has it
	private View createFocusAnchor() {
		// The view gets id 5000, which showScreen finds with findViewById when focusId is not a
		// registered key.
		View view = new TextView(App.getAppContext());
		view.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
		view.setVisibility(View.VISIBLE);
		final int id = 5000;
		view.setId(id);
		view.setNextFocusUpId(0);
		view.setNextFocusDownId(0);
		// Left and right point back at the anchor itself, so horizontal focus moves stay on it.
		view.setNextFocusLeftId(view.getId());
		view.setNextFocusRightId(view.getId());
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		focusId = id;
		return view;
	}

	/**
	 * Runs once per execute, after the add* calls. It puts the fixed top bar and the scroll view
	 * into rootLayout and pads the content so the bottom buttons sit at the screen bottom when
	 * everything fits.
	 */
	private void buildLayout() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams params;

				rootLayout = new RelativeLayout(App.getAppContext());
				rootLayout.setLayoutParams(matchParams);
				rootLayout.setBackgroundColor(Color.WHITE);

				rootLayout.addView(topLayout, topParams);

				rootLayout.addView(createFocusAnchor());

				// Above 5 px means something was added beyond the initial spacer, and a 20 px gap
				// then separates it from the bottom buttons.
				if (measureHeight(contentLayout) > 5) {
					contentLayout.addView(createSpacer(20));
				}
				// Example: availableHeight 1800, top 200, content 1000 and bottom 300 give a gap
				// of 300, so a 300 px spacer pushes the buttons to the bottom. A gap of 0 or less
				// adds nothing and the page scrolls instead.
				int gap = availableHeight() - measureHeight(topLayout)
						- measureHeight(contentLayout)
						- measureHeight(bottomLayout);
				if (gap > 0) {
					contentLayout.addView(createSpacer(gap));
				}
				// bottomLayout is the last child of the scrolled content, so the bottom buttons
				// scroll with the page.
				contentLayout.addView(bottomLayout);

				ScrollView sv = (ScrollView) ((Activity) App.getAppContext())
						.getLayoutInflater().inflate(
								R.layout.waon_scroll_view_lightblue, null);
				// Any children inflated from the layout are dropped, so contentLayout is the
				// scroll view's only child.
				sv.removeAllViews();
				sv.addView(contentLayout, matchParams);
				params = new RelativeLayout.LayoutParams(matchParams);
				params.addRule(RelativeLayout.BELOW, 1001);
				rootLayout.addView(sv, params);
			}
		});
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	/**
	 * Screen height minus both bars in px. Both bars are subtracted whenever initScreenSize found
	 * their sizes.
	 */
	private int availableHeight() {
		return screenHeight - statusBarHeight - navBarHeight;
	}

	private int contentWidth() {
		return screenWidth;
	}

	/**
	 * Measures with AT_MOST specs, so the result is the view's wrapped height capped at
	 * availableHeight.
	 */
	private int measureHeight(View view) {
		view.measure(
				View.MeasureSpec.makeMeasureSpec(contentWidth(),
						View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(availableHeight(),
						View.MeasureSpec.AT_MOST));
		return view.getMeasuredHeight();
	}

	/**
	 * Same specs as measureHeight; the width is capped at the screen width.
	 */
	private int measureWidth(View view) {
		view.measure(
				View.MeasureSpec.makeMeasureSpec(contentWidth(),
						View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(availableHeight(),
						View.MeasureSpec.AT_MOST));
		return view.getMeasuredWidth();
	}

	private TextView getMeasureView() {
		if (measureView == null) {
			measureView = new TextView(App.getAppContext());
			measureView.setLayoutParams(wrapParams);
		}
		return measureView;
	}

	/**
	 * Width in dp of text at font index 0.
	 */
	public int measureText(String text) {
		return measureTextDp(text, 0);
	}

	/**
	 * Pixel width divided by density and truncated, e.g. 301 px at density 2.0 gives 150 dp.
	 */
	public int measureTextDp(final String text, final int fontIndex) {
		return (int) (measureTextWidth(text, fontIndex) / metrics.density);
	}

	/**
	 * Sets the shared measure view on the UI thread and returns the width it stored in
	 * measuredWidth.
	 */
	private int measureTextWidth(final String text, final int fontIndex) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView view = getMeasureView();
				view.setText(text);
				view.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						InputValidator.fontSizes[fontIndex]);
				// Plain pixel counts are passed as measure specs; their mode bits are zero
				// (UNSPECIFIED), so the width is not limited to those sizes.
				view.measure(contentWidth(), availableHeight());
				measuredWidth = view.getMeasuredWidth();
			}
		});
		return measuredWidth;
	}

	/**
	 * Must run on the activity before any Display is built. The status bar height starts at 25 dp
	 * in px and is replaced by the platform dimension when that resource exists. The navigation
	 * bar height is 0 unless its resource exists.
	 */
	public static void initScreenSize() {
		Rect rect = androidx.window.layout.WindowMetricsCalculator.getOrCreate()
				.computeCurrentWindowMetrics((Activity) App.getAppContext()).getBounds();
		screenWidth = rect.width();
		screenHeight = rect.height();
		statusBarHeight = (int) (25 * App.getAppContext().getResources()
				.getDisplayMetrics().density);
		int resourceId = App.getAppContext().getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = App.getAppContext().getResources()
					.getDimensionPixelSize(resourceId);
		}
		navBarHeight = 0;
		resourceId = App.getAppContext().getResources().getIdentifier(
				"navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			navBarHeight = App.getAppContext().getResources()
					.getDimensionPixelSize(resourceId);
		}
	}

	/**
	 * Makes rootLayout the only child of the app root. It focuses the clicked view if it is
	 * registered, or the anchor otherwise, and restarts the animation if there is one.
	 */
	private void showScreen() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				App.getRootLayout().removeAllViews();
				App.getRootLayout().addView(rootLayout);
				if (viewsById.containsKey(focusId)) {
					viewsById.get(focusId).requestFocusFromTouch();
				} else {
					View focusAnchor = App.getRootLayout().findViewById(5000);
					if (focusAnchor != null) {
						focusAnchor.requestFocus();
					}
				}
				if (animation != null) {
					animation.start();
				}
				((Activity) App.getAppContext()).getWindow().setSoftInputMode(
						131088);
			}
		});
	}

	/**
	 * Hides the soft keyboard through the window token of the app's root layout.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) App
				.getAppContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(App.getRootLayout().getWindowToken(), 0);
	}

	/**
	 * Each listener captures its own caller id. Focus moves to the clicked view before onKeySelect
	 * wakes the waiting thread.
	 */
	private View.OnClickListener createClickListener(final int focus) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.requestFocusFromTouch();
				onKeySelect(focus);
			}
		};
	}

	/**
	 * The height is in px, not dp, unlike the positions given to the add* methods.
	 */
	private View createSpacer(int height) {
		FrameLayout spacer = new FrameLayout(App.getAppContext());
		spacer.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height));
		return spacer;
	}

	/**
	 * Positions are in dp and converted to pixels. A top beyond usedHeight inserts a spacer of the
	 * difference. An indent beyond usedWidth, with no spacer inserted, continues the last row after
	 * a filler of the difference; otherwise a new row starts, padded by the indent. Example at
	 * density 2.0 after a view at indent 10 that measured 100 px: usedWidth is 120, so indent 80
	 * (160 px) joins that row after a 40 px filler, while indent 40 (80 px) starts a new row.
	 */
	private LinearLayout newRow(int indent, int top) {
		LinearLayout row;
		float density = metrics.density;
		final int indentPx = (int) (indent * density);
		final int topPx = (int) (top * density);

		if (topPx > usedHeight) {
			contentLayout.addView(createSpacer(topPx - usedHeight));
		}
		// Continuing a row needs the last child of contentLayout to be a row LinearLayout, which
		// holds after newRow; the cast fails if a spacer was added last.
		if (indentPx > usedWidth && topPx <= usedHeight) {
			row = (LinearLayout) contentLayout.getChildAt(contentLayout
					.getChildCount() - 1);
			FrameLayout frame = new FrameLayout(App.getAppContext());
			frame.setLayoutParams(new ViewGroup.LayoutParams(
					(indentPx - usedWidth), ViewGroup.LayoutParams.MATCH_PARENT));
			// Both branches turn off touch splitting where the platform supports it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				frame.setMotionEventSplittingEnabled(false);
			}
			row.addView(frame);
		} else {
			row = new LinearLayout(App.getAppContext());
			row.setLayoutParams(matchParams);
			row.setOrientation(LinearLayout.HORIZONTAL);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				row.setMotionEventSplittingEnabled(false);
			}

			// With indent 0 the row gets no leading filler.
			if (indentPx != 0) {
				FrameLayout frame = new FrameLayout(App.getAppContext());
				frame.setLayoutParams(new ViewGroup.LayoutParams(indentPx,
						ViewGroup.LayoutParams.MATCH_PARENT));
				row.addView(frame);

			}
			contentLayout.addView(row);
		}
		return row;
	}

	/**
	 * Updates usedWidth and usedHeight to this view's extents and adds it to viewList. When id is
	 * not -1, it also registers the view and links its focus to its neighbours. Returns the
	 * measured height in dp.
	 */
	private int addViewWithId(int id, View view, int indent, int top) {
		float density = metrics.density;
		usedWidth = (int) (indent * density) + measureWidth(view);
		usedHeight = (int) (top * density) + measureHeight(view);

		viewList.add(view);

		if (id != -1) {
			viewsById.put(id, view);
			// Android ids are assigned 1, 2, 3 … in registration order. Example: caller ids 10, 20
			// and 30 get ids 1, 2 and 3, and view 2 focuses up to 1 and down to 3. The first view
			// points up to itself, and the last points down to an id that exists only once another
			// view registers. Reusing a caller id replaces the map entry without raising the
			// count.
			final int count = viewsById.keySet().size();
			view.setId(count);
			view.setNextFocusUpId(count == 1 ? 1 : count - 1);
			view.setNextFocusDownId(count + 1);
			view.setNextFocusLeftId(count);
			view.setNextFocusRightId(count);
		}
		return (int) (measureHeight(view) / metrics.density);
	}

	/**
	 * Stops a running animation and recycles each frame's bitmap. Every frame must be a
	 * BitmapDrawable for the cast.
	 */
	private void recycleFrames(AnimationDrawable anim) {
		if (anim != null) {
			if (anim.isRunning()) {
				anim.stop();
			}
			for (int i = 0; i < anim.getNumberOfFrames(); i++) {
				Bitmap bitmap = ((BitmapDrawable) anim.getFrame(i)).getBitmap();
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}
	}

	/**
	 * Content width in dp, truncated.
	 */
	public int getContentWidthDp() {
		return (int) (contentWidth() / metrics.density);
	}

	// layout component
	protected int addTextLine(final String text, final int fontIndex,
			final int indent, final int top) {
		// Adds one HTML-rendered TextView spanning the row and returns its height in dp once the
		// UI thread has finished.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout row = newRow(indent, top);
				TextView cmpt = createTextView(text, fontIndex);
				row.addView(cmpt, widthMatchParams);
				lastHeight = addViewWithId(-1, cmpt, indent, top);
			}
		});
		return lastHeight;
	}

	/**
	 * Lays text out as a vertical stack of lines that fit within the content width, less 8 dp and
	 * the indent. Each line is a row of labels from addRichText, so red tags survive wrapping.
	 */
	protected int addWrappedText(final String text, final int fontIndex,
			final int indent, final int top) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout row = newRow(indent, top);
				RelativeLayout rrow = new RelativeLayout(App.getAppContext());
				row.addView(rrow, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
				LinearLayout view = new LinearLayout(App.getAppContext());
				view.setOrientation(LinearLayout.VERTICAL);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						wrapParams);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				rrow.addView(view, params);
				final int marginDp = 8;
				int maxWidthDp = getContentWidthDp() - marginDp - indent;
				String checkText = new String();
				// Starts each text in the normal colour whatever the previous text left behind.
				redText = false;
				for (int i = 0; i < text.length(); i++) {
					// A tag is copied whole into checkText; i += 4 and the loop's own increment
					// step over the 5 characters of "<red>" (5 + 1 over the 6 of "</red>").
					if (text.substring(i).startsWith("<red>")) {
						checkText += "<red>";
						i += 4;
					} else if (text.substring(i).startsWith("</red>")) {
						checkText += "</red>";
						i += 5;
					} else {
						checkText += text.charAt(i);
					}
					String plainText = checkText.replace("<red>", "")
							.replace("</red>", "");
					// measureTextDp runs at once here, because this code is already on the UI
					// thread and runOnUiThread only waits when called from another thread. A line
					// breaks when the plain text exceeds maxWidthDp or when a newline is reached.
					if (measureTextDp(plainText, fontIndex) > maxWidthDp
							|| text.charAt(i) == '\n') {
						String ch = String.valueOf(text.charAt(i));
						// Keeps the listed marks from starting a line. Example with every
						// character 30 dp wide and a 100 dp limit: at "ABCD" the line "ABC" is
						// flushed and "D" starts the next one. If D were a mark, "AB" is flushed
						// and "C" moves down with it. Two marks in a row move two characters down
						// with the current one.
						if ("､、。ﾟﾞ"
								.contains(String.valueOf(text.charAt(i)))
								&& "､、。ﾟﾞ".contains(String.valueOf(text
										.charAt(i - 1)))) {
							LinearLayout rr = addRichText(null,
									checkText.substring(0,
											checkText.length() - 3), fontIndex);
							view.addView(rr, wrapParams);
							checkText = "" + text.charAt(i - 2) + text.charAt(i - 1) + ch;
						} else if ("､、。ﾟﾞ".contains(String.valueOf(text
								.charAt(i)))) {
							LinearLayout rr = addRichText(null,
									checkText.substring(0,
											checkText.length() - 2), fontIndex);
							view.addView(rr, wrapParams);
							checkText = "" + text.charAt(i - 1) + ch;
						} else {
							LinearLayout rr = addRichText(null,
									checkText.substring(0,
											checkText.length() - 1), fontIndex);
							view.addView(rr, wrapParams);
							// A newline only ends the line and is not carried into the next one.
							if (text.charAt(i) != '\n') {
								checkText = "" + ch;
							} else {
								checkText = "";
							}
						}
					}
				}
				// Flushes the final partial line, which may be empty.
				LinearLayout rr = addRichText(null, checkText, fontIndex);
				view.addView(rr, wrapParams);
				// The stacked line view is registered, so usedWidth becomes the indent plus the
				// widest line.
				lastHeight = addViewWithId(-1, view, indent, top);
			}
		});
		return lastHeight;
	}

	/**
	 * Wrapped text at font index 0.
	 */
	protected int addText(String text, int indent, int top) {
		return addWrappedText(text, 0, indent, top);
	}

	/**
	 * Ids starting with "KDFS" are loaded as HTML and shown as wrapped text. Any other id is shown
	 * as a bitmap scaled to the screen width. Example: a 540 × 300 bitmap on a 1080 px screen
	 * becomes 1080 × 600.
	 */
	protected int addImageOrResource(String imageId, int indent, int top) {
		if (imageId.startsWith("KDFS")) {
			return addText(
					AreaDataStore.loadHtml(App.getAppContext(), imageId), indent,
					top);
		}
		final Bitmap bitmap = AreaDataStore.loadBitmap(App.getAppContext(), imageId);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout row = newRow(indent, top);
				ImageView view = new ImageView(App.getAppContext());
				view.setImageBitmap(bitmap);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				int width = screenWidth;
				int height = screenWidth * bitmap.getHeight()
						/ bitmap.getWidth();
				row.addView(view, new LinearLayout.LayoutParams(width, height));
				lastHeight = addViewWithId(-1, view, indent, top);
			}
		});
		return lastHeight;
	}

	/**
	 * The image goes into topLayout, above the scroll view, so it does not scroll; indent and top
	 * only reach addViewWithId.
	 */
	protected int addImage(String imageId, int indent, int top) {
		final Bitmap bitmap = AreaDataStore.loadBitmap(App.getAppContext(), imageId);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ImageView view = new ImageView(App.getAppContext());
				view.setImageBitmap(bitmap);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				int width = screenWidth;
				int height = screenWidth * bitmap.getHeight()
						/ bitmap.getWidth();
				topLayout.addView(view,
						new LinearLayout.LayoutParams(width, height));
				lastHeight = addViewWithId(-1, view, indent, top);
			}
		});
		return lastHeight;
	}

	/**
	 * Like addImageOrResource, but the whole row is registered, so usedWidth and usedHeight follow
	 * the row's measurement rather than the image's.
	 */
	protected int addImageRow(String imageId, int indent, int top) {
		if (imageId.startsWith("KDFS")) {
			return addText(
					AreaDataStore.loadHtml(App.getAppContext(), imageId), indent,
					top);
		}
		final Bitmap bitmap = AreaDataStore.loadBitmap(App.getAppContext(), imageId);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout row = newRow(indent, top);
				ImageView view = new ImageView(App.getAppContext());
				view.setImageBitmap(bitmap);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				int width = screenWidth;
				int height = screenWidth * bitmap.getHeight()
						/ bitmap.getWidth();
				row.addView(view, new LinearLayout.LayoutParams(width, height));
				lastHeight = addViewWithId(-1, row, indent, top);
			}
		});
		return lastHeight;
	}

	/**
	 * The frames are loaded on the calling thread before any view work, after the previous
	 * animation's bitmaps are recycled. The animation loops and is started by showScreen.
	 * resources must hold at least one entry, since frame 0 sets the view size.
	 */
	protected int addAnimation(final String[] resources,
			final int frameDuration, final int top) {
		recycleFrames(animation);
		animation = new AnimationDrawable();
		for (String resource : resources) {
			animation.addFrame(new BitmapDrawable(App.getAppContext()
					.getResources(), AreaDataStore.loadBitmap(
					App.getAppContext(), resource)), frameDuration);
		}
		animation.setOneShot(false);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout row = newRow(0, top);
				RelativeLayout rl = new RelativeLayout(App.getAppContext());

				ImageView view = new ImageView(App.getAppContext());
				view.setImageDrawable(animation);
				view.setBackgroundColor(Color.rgb(124, 206, 245));
				Bitmap bitmap = ((BitmapDrawable) animation.getFrame(0))
						.getBitmap();
				// The view is content-width wide with frame 0's aspect ratio and is centred
				// horizontally.
				int width = contentWidth();
				int height = width * bitmap.getHeight() / bitmap.getWidth();
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						width, height);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				rl.addView(view, params);
				row.addView(rl, widthMatchParams);
				lastHeight = addViewWithId(-1, rl, 0, top);
			}
		});
		return lastHeight;
	}

	/**
	 * A single-line label inside a horizontal scroll view of width dp. The label is registered, so
	 * usedWidth reflects the full text width, not the scroll view width. Its colour comes from
	 * whatever redText currently holds.
	 */
	protected int addScrollingText(final String text, final int indent,
			final int top, final int width) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout row = newRow(indent, top);
				HorizontalScrollView view = new HorizontalScrollView(
						App.getAppContext());
				view.setLayoutParams(new ViewGroup.LayoutParams(
						(int) (width * metrics.density),
						ViewGroup.LayoutParams.WRAP_CONTENT));
				TextView tv = createLabelView(text, 0);
				view.addView(tv, widthMatchParams);
				row.addView(view);
				lastHeight = addViewWithId(-1, tv, indent, top);
			}
		});
		return lastHeight;
	}

	/**
	 * Blue underlined HTML text that behaves like a button: a click selects id and wakes the
	 * waiting thread.
	 */
	protected int addLinkText(final int id, final String text, final int indent,
			final int top) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout row = newRow(indent, top);
				TextView button = new TextView(App.getAppContext());
				final String linkText = "<font color='blue'><u>" + text
						+ "</u></font>";
				button.setText(androidx.core.text.HtmlCompat.fromHtml(linkText, 0));
				button.setGravity(Gravity.LEFT);
				button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				button.setTextColor(InputValidator.titleColor);
				button.setClickable(true);
				button.setOnClickListener(createClickListener(id));
				row.addView(button, widthMatchParams);
				lastHeight = addViewWithId(id, button, indent, top);
			}
		});
		return lastHeight;
	}

	/**
	 * The label is loaded as HTML on the calling thread. The button joins bottomLayout, which
	 * buildLayout puts at the end of the content. Its 0, 0 position still resets usedWidth and
	 * usedHeight to the button's own size.
	 */
	protected int addBottomButton(final int id, final String labelId,
			final String label2, final String label3) {
		final String text = AreaDataStore.loadHtml(App.getAppContext(), labelId);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Button button = new Button(App.getAppContext());
				button.setText(text);
				button.setTextColor(InputValidator.titleColor);
				button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				button.setGravity(Gravity.LEFT);
				button.setOnClickListener(createClickListener(id));
				bottomLayout.addView(button, widthMatchParams);
				lastHeight = addViewWithId(id, button, 0, 0);
			}
		});
		return lastHeight;
	}

	/**
	 * A left-aligned button spanning the row.
	 */
	protected int addLeftButton(final int id, final String text,
			final int indent, final int top) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout row = newRow(indent, top);
				Button button = new Button(App.getAppContext());
				button.setText(text);
				button.setGravity(Gravity.LEFT);
				button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				button.setTextColor(InputValidator.titleColor);
				button.setOnClickListener(createClickListener(id));
				row.addView(button, widthMatchParams);
				lastHeight = addViewWithId(id, button, indent, top);
			}
		});
		return lastHeight;
	}

	/**
	 * A button 4/5 of the content width, centred. Example: 1080 px gives 864 px.
	 */
	protected int addWideButton(final int id, final String text,
			final int top) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout row = newRow(0, top);
				RelativeLayout rl = new RelativeLayout(App.getAppContext());
				Button button = new Button(App.getAppContext());
				button.setText(text);
				button.setTextColor(InputValidator.titleColor);
				button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				button.setGravity(Gravity.CENTER);
				button.setWidth(contentWidth() * 4 / 5);
				button.setOnClickListener(createClickListener(id));
				// A fresh copy of centerParams is passed, as the javadoc on the shared params
				// explains.
				rl.addView(button, new RelativeLayout.LayoutParams(centerParams));
				row.addView(rl, matchParams);
				lastHeight = addViewWithId(id, button, 0, top);
			}
		});
		return lastHeight;
	}

	/**
	 * A button half the content width, centred in its row, with a label loaded as HTML on the UI
	 * thread.
	 */
	protected int addHalfButton(final int id, final String labelId,
			final String label2, final String label3,
			final int indent,  final int top) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout row = newRow(0, top);
				RelativeLayout rl = new RelativeLayout(App.getAppContext());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					rl.setMotionEventSplittingEnabled(false);
				}
				Button button = new Button(App.getAppContext());
				button.setText(AreaDataStore.loadHtml(App.getAppContext(), labelId));
				button.setTextColor(InputValidator.titleColor);
				button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				button.setGravity(Gravity.CENTER);
				button.setWidth(contentWidth() / 2);
				button.setOnClickListener(createClickListener(id));
				rl.addView(button, new RelativeLayout.LayoutParams(centerParams));
				row.addView(rl, matchParams);
				lastHeight = addViewWithId(id, button, indent, top);
			}
		});
		return lastHeight;
	}

	/**
	 * Result and argument slots shared with UI runnables. Each is read only while runOnUiThread
	 * holds the calling thread.
	 */
	String inputResult;
	String editTextValue;

	/**
	 * Width is in dp, converted to px. length caps the number of characters through a
	 * LengthFilter.
	 */
	protected int addEditText(final int id, final String text, final int inputVariant, final int inputType,
			final int indent, final int top, final int width, final int length) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout row = newRow(indent, top);
				EditText editText = new EditText(App.getAppContext());
				editText.setWidth((int)(width * metrics.density));
				editText.setTextColor(InputValidator.titleColor);
				editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				editText.setText(text);
				editText.setSingleLine();
				editText
						.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
								length) });
				// Type 1 is numeric: inputVariant 0 is right-aligned, inputVariant 1 masked in
				// monospace. Type 2 is e-mail address text (inputVariant 0) or password
				// (inputVariant 1). Type 4 is plain text, masked when inputVariant is 1. Other
				// values keep the EditText defaults.
				switch (inputType) {
				case 1:
					editText.setInputType(InputType.TYPE_CLASS_NUMBER);
					if (inputVariant == 0) {
						editText.setGravity(Gravity.RIGHT);
					} else if (inputVariant == 1) {
						editText
								.setTransformationMethod(PasswordTransformationMethod
										.getInstance());
						editText.setTypeface(Typeface.MONOSPACE);
					}
					break;

				case 2:
					if (inputVariant == 0) {
						editText
								.setInputType(InputType.TYPE_CLASS_TEXT
										| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					} else if (inputVariant == 1) {
						editText.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
					break;

				case 4:
					editText.setInputType(InputType.TYPE_CLASS_TEXT);
					if (inputVariant == 1) {
						editText
								.setTransformationMethod(PasswordTransformationMethod
										.getInstance());
						editText.setTypeface(Typeface.MONOSPACE);
					}
					break;
				}

				row.addView(editText, wrapParams);
				lastHeight = addViewWithId(id, editText, indent, top);
			}
		});
		return lastHeight;
	}

	protected int addSpinner(final int id, final String labels[],
			final String values[], final int initialSelection, final int indent,
			final int top, final int width) {
		// No dependent views: every showDependents entry is false and dependentCount is 0, so
		// selection changes do nothing.
		return addSpinner(id, labels, values, initialSelection, indent, top, width,
				new boolean[labels.length], 0);
	}

	/**
	 * Passes null dropdowns, so each dropdown entry shows its label.
	 */
	protected int addSpinner(final int id, final String labels[],
			final String values[], final int initialSelection, final int indent,
			final int top, final int width,
			final boolean showDependents[], final int dependentCount) {
		return addSpinner(id, labels, values, null, initialSelection, indent, top,
				width, showDependents, dependentCount);
	}

	/**
	 * The value goes through editTextValue, which the blocked caller cannot overwrite before the
	 * runnable reads it. Ids not mapped to an EditText are ignored.
	 */
	protected void setEditText(final int id, String txt){
		editTextValue = txt;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (viewsById.get(id) instanceof EditText) {
					((EditText) viewsById.get(id)).setText(
							new String(editTextValue));
				}
			}
		});
	}


	// the dependentCount views after the spinner are shown or hidden by
	// showDependents[selected position]
	protected int addSpinner(final int id, final String labels[],
			final String values[], final String dropdowns[],
			final int initialSelection, final int indent, final int top,
			final int width, final boolean showDependents[], final int dependentCount) {
		// labels, values and dropdowns (when given) are read index by index and must be the same
		// length. showDependents needs an entry for every position.
		runOnUiThread(new Runnable() {
			// initialSelection is 1-based: 1 selects the first item.
			@Override
			public void run() {
				LinearLayout row = newRow(indent, top);
				final Spinner spinner = new Spinner(App.getAppContext());
				List<SpinnerItem> items = new ArrayList<SpinnerItem>();
				for (int i = 0; i < labels.length; i++) {
					items.add(new SpinnerItem(labels[i], values[i],
							dropdowns != null ? dropdowns[i] : null));
				}
				spinner.setAdapter(new SpinnerAdapter(App.getAppContext(),
						items));
				spinner.setSelection(initialSelection - 1);
				spinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							// Finds the spinner in viewList by identity; the next dependentCount
							// views in the list, registered or not, are its dependents. Hidden
							// dependents become INVISIBLE and keep their space.
							public void onItemSelected(AdapterView<?> parent,
									View view, final int position, long id) {
								if (dependentCount > 0) {
									int index;
									for (index = 0; viewList.get(index) != spinner; index++) {
									}
									index++;
									for (int j = 0; j < dependentCount; j++) {
										viewList.get(index + j).setVisibility(
												showDependents[position] ? View.VISIBLE
														: View.INVISIBLE);
									}
									// When hidden, down-focus from the spinner skips to the first
									// registered view after the dependents, and that view points
									// back up. Example: spinner at 3 with two dependents at 4 and
									// 5 links to the first registered view at 6 or later.
									if (!showDependents[position]) {
										for (int j = index + dependentCount; j < viewList
												.size(); j++) {
											if (viewsById.containsValue(viewList
													.get(j))) {
												View v = viewList.get(j);
												spinner.setNextFocusDownId(v
														.getId());
												v.setNextFocusUpId(spinner
														.getId());
												break;
											}
										}
									} else {
										// When shown, focus is chained through each registered
										// view from the first dependent on. The chain stops after
										// linking the first registered view positioned beyond
										// index + dependentCount.
										View v = spinner;
										for (int j = index; j < viewList
												.size(); j++) {
											if (viewsById.containsValue(viewList
													.get(j))) {
												View nv = viewList.get(j);
												v.setNextFocusDownId(nv.getId());
												nv.setNextFocusUpId(v.getId());
												if (j > index + dependentCount) {
													break;
												}
												v = nv;
											}
										}
									}
									// Nested spinners among the shown dependents replay their
									// current selection, so their own dependents match it; the
									// null parent and view are not read by these listeners.
									if (showDependents[position]) {
										for (int j = 0; j < dependentCount; j++) {
											if (viewList.get(index + j) instanceof Spinner) {
												Spinner s = (Spinner) viewList.get(index + j);
												s.getOnItemSelectedListener()
														.onItemSelected(null, null,
																s.getSelectedItemPosition(),
																0);
											}
										}
									}
								}
							}

							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
				row.addView(spinner, new ViewGroup.LayoutParams(
						(int) (width * metrics.density),
						ViewGroup.LayoutParams.WRAP_CONTENT));
				lastHeight = addViewWithId(id, spinner, indent, top);
			}
		});
		return lastHeight;
	}

	// switches the input type of the preceding EditTexts flagged in switchableEditTexts
	protected int addEditSpinner(final int id, final String labels[],
			final String values[], final String dropdowns[],
			final int initialSelection, final int indent, final int top, final int width,
			final boolean switchableEditTexts[], final int editTextCount) {
		// Changes, on each selection, the input type of EditTexts that precede the spinner in
		// viewList.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each flag in switchableEditTexts belongs to one EditText, so its length must
				// equal editTextCount.
				if (switchableEditTexts.length != editTextCount) {
				    throw new App.ExitException();
				}
				LinearLayout row = newRow(indent, top);
				final Spinner spinner = new Spinner(App.getAppContext());
				List<SpinnerItem> items = new ArrayList<SpinnerItem>();
				for (int i = 0; i < labels.length; i++) {
					items.add(new SpinnerItem(labels[i], values[i],
							dropdowns != null ? dropdowns[i] : null));
				}
				spinner.setAdapter(new SpinnerAdapter(App.getAppContext(),
						items));
				spinner.setSelection(initialSelection - 1);
				spinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent,
									View view, final int position, long id) {
								if (editTextCount > 0) {
									int index;
									for (index = 0; viewList.get(index) != spinner; index++) {
									}
									index++;
									int remaining = editTextCount;
									// index is one past the spinner, so the first step looks at
									// the spinner itself, which is never an EditText. The walk
									// stops at the list start or after editTextCount EditTexts.
									for (int back = 1; index - back >= 0 && remaining > 0; back++) {
										// Walks back over preceding EditTexts.
										// switchableEditTexts[0] belongs to the nearest,
										// switchableEditTexts[1] to the next one back, until
										// editTextCount EditTexts have been counted.
										if (viewList.get(index - back) instanceof EditText) {
											boolean switchable = switchableEditTexts[editTextCount - remaining];
											remaining--;
											if (switchable) {
												EditText et = (EditText) viewList.get(index - back);
												int selectionStart = et.getSelectionStart();
												int selectionEnd = et.getSelectionEnd();
												SpinnerItem item = (SpinnerItem) spinner.getItemAtPosition(position);
												// A selected value of "1" gives e-mail address text;
												// any other value gives a password field.
												int inputType = "1".equals(item.value) ?
														InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
														: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
												et.setInputType(inputType);
												// The cursor is put back at the later end of the
												// saved selection after the type change.
												et.setSelection(Math.max(selectionStart, selectionEnd));
											}
										}
									}
								}
							}

							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
				row.addView(spinner, new ViewGroup.LayoutParams(
						(int) (width * metrics.density),
						ViewGroup.LayoutParams.WRAP_CONTENT));
				lastHeight = addViewWithId(id, spinner, indent, top);
			}
		});
		return lastHeight;
	}

	/**
	 * Reads an EditText's text or a spinner's selected value on the UI thread. It returns a copy
	 * once the runnable has finished.
	 */
	protected String getEditText(final int id) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (viewsById.get(id) instanceof EditText) {
					inputResult = ((EditText) viewsById.get(id)).getText()
							.toString();
				} else if (viewsById.get(id) instanceof Spinner) {
					inputResult = ((SpinnerItem) ((Spinner) viewsById.get(id))
							.getSelectedItem()).value;
				} else {
					return;
				}
			}
		});
		return new String(inputResult);
	}

	/**
	 * GONE removes the view's space, unlike the INVISIBLE used for spinner dependents. The id must
	 * be registered.
	 */
	protected void setViewVisible(final int id, final boolean visible) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				viewsById.get(id).setVisibility(
						visible ? LinearLayout.VISIBLE : LinearLayout.GONE);
			}
		});
	}

	/**
	 * Writes the message shared by all screens, which reset sets back to "".
	 */
	protected void setMessage(String text) {
		message = text;
	}

	/**
	 * One spinner entry. dropdownLabel falls back to label when none is given.
	 */
	private class SpinnerItem {
		String label;
		String value;
		String dropdownLabel;

		SpinnerItem(String label, String value, String dropdownLabel) {
			this.label = label;
			this.value = value;
			this.dropdownLabel = dropdownLabel != null ? dropdownLabel : label;
		}
	}

	/**
	 * Shows each item's label in the closed spinner using the app's layout, and its dropdownLabel
	 * in the open list using the platform dropdown layout.
	 */
	private class SpinnerAdapter extends ArrayAdapter<SpinnerItem> {
		private LayoutInflater inflater;

		SpinnerAdapter(Context context, List<SpinnerItem> items) {
			super(context, R.layout.waon_simple_spinner_item, items);
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Reuses convertView when given. Otherwise it inflates the platform dropdown item, which
		 * must be a TextView for the cast.
		 */
		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			TextView view = (TextView) (convertView == null ? inflater
					.inflate(android.R.layout.simple_spinner_dropdown_item,
							parent, false) : convertView);
			SpinnerItem item = getItem(position);
			if (item != null) {
				view.setText(item.dropdownLabel);
			}
			return view;
		}

		/**
		 * Same reuse rule for the closed view, with the app's spinner item layout.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) (convertView == null ? inflater.inflate(
					R.layout.waon_simple_spinner_item, parent, false)
					: convertView);
			SpinnerItem item = getItem(position);
			if (item != null) {
				view.setText(item.label);
			}
			return view;
		}
	}

	/**
	 * Called on the screen's thread with the clicked caller id after every wake that did not end
	 * the screen. Calling requestContinue or requestExit here ends the loop.
	 */
	protected abstract void onFocusIdle(int focusedId);

	/**
	 * Back goes to soft key 1 when its label is set, otherwise to soft key 2.
	 */
	public void onBackPressed() {
		Trace.log("onBackPressed");
		hideKeyboard();
		if (softKeyLabels[0].length() > 0) {
			onSoftKey1();
		} else {
			onSoftKey2();
		}
	}

	/**
	 * Labels are compared by exact text in the soft key handlers.
	 */
	protected void setSoftKeys(final String key1, final String key2) {
		softKeyLabels[0] = key1;
		softKeyLabels[1] = key2;
	}

	/**
	 * Acts only while a display waits. One fixed label ends this screen through requestContinue
	 * and another ends the flow through requestExit. Any other label does nothing.
	 */
	protected void onSoftKey1() {
		Trace.log("Disp.eventSoft1Key");
		if (waitingDisplay == null) {
			return;
		}
		if (softKeyLabels[0].equals("戻る")) {
			requestContinue();
		}
		if (softKeyLabels[0].equals("ﾒﾆｭｰ")) {
			requestExit();
		}
	}

	/**
	 * Acts only while a display waits, and only a matching fixed label finishes the app.
	 */
	protected void onSoftKey2() {
		Trace.log("Disp.eventSoft2Key");
		if (waitingDisplay == null) {
			return;
		}
		if (softKeyLabels[1].equals("終了")) {
			App.finishApp();
		}
	}

	/**
	 * The flag is set before notify, so the woken loop sees it. waitForInput also checks it before
	 * waiting, so a request made earlier is not lost.
	 */
	public void requestExit() {
		exitRequested = true;
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Ends only this instance's loop; finishRequested stays set for good.
	 */
	protected void requestContinue() {
		finishRequested = true;
		synchronized (this) {
			notify();
		}
	}

	// runs the action on the UI thread and, from any other thread, waits until it has finished
	public static void runOnUiThread(final Runnable action) {
		// A new lock is made for each call.
		final Object lock = new Object();
		// The caller holds the lock before posting, so the UI runnable's notify must wait until
		// this thread releases the lock in wait(). The wake-up therefore cannot be lost.
		synchronized (lock) {
			((Activity) App.getAppContext()).runOnUiThread(new Runnable() {
				public void run() {
					action.run();
					synchronized (lock) {
						lock.notify();
					}
				}
			});
			// On the UI thread, Activity.runOnUiThread has already run the action, and waiting
			// here would never end.
			if (((Activity) App.getAppContext()).getMainLooper().getThread() != Thread
					.currentThread()) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				    // An interrupted wait ends the flow through App.ExitException.
				    throw new App.ExitException();
				}
			}
		}
	}
}
