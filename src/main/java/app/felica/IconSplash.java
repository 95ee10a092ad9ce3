/*
 * Shows a splash screen of the launcher foreground icon, centred on a fixed RGB background. The
 * constructor builds the view on the UI thread, and show replaces everything in the app's root
 * layout with it while hiding the soft keyboard.
 */
package app.felica;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import waon.app.App;
import waon.app.R;

public class IconSplash {

	private final static ViewGroup.LayoutParams fullSize =
        new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	
	private LinearLayout container;
	
	

	public IconSplash(){

		Display.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				container = new LinearLayout(App.getAppContext());
				container.setLayoutParams(new RelativeLayout.LayoutParams(fullSize));
				container.setOrientation(LinearLayout.VERTICAL);
				container.setGravity(Gravity.CENTER);
				
				ImageView image = new ImageView(App.getAppContext());
				image.setImageResource(R.mipmap.ic_launcher_foreground);
				image.setScaleType(ScaleType.CENTER_CROP);

				// The icon is a square whose side is the screen width divided by 1.35, truncated:
				// 1080 / 1.35 gives 800 pixels.
				int size = (int) (Display.getScreenWidth() / 1.35f);
				container.addView(image, new LinearLayout.LayoutParams(size, size));
			}
		});
	}

	
	public void show(){

		synchronized (this) {
			Display.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((Activity)App.getAppContext()).getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
					
					RelativeLayout root = new RelativeLayout(App.getAppContext());
					root.setLayoutParams(new ViewGroup.LayoutParams(fullSize));
					root.setBackgroundColor(Color.rgb(124, 206, 245));
					root.addView(container);
					
					// Reads container, which the constructor's runnable sets, so this runnable
					// must run after that one.
					App.getRootLayout().removeAllViews();
					App.getRootLayout().addView(root);
				}
			});
		}
	}
}
