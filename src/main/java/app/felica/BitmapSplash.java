/*
 * Shows a splash screen of one stored image, scaled to the screen width, on a fixed RGB
 * background. The constructor loads the bitmap on the calling thread and builds the view on the UI
 * thread. show later swaps that view in as the only content of the app's root layout.
 */
package app.felica;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import waon.app.App;

public class BitmapSplash {

	private final static ViewGroup.LayoutParams fullSize =
        new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	
	private LinearLayout container;
	
	
	public BitmapSplash(){
		// Loaded before posting, so the image file read happens on the constructing thread; KDFE
		// IDs are not kept in the bitmap cache.
		final Bitmap bitmap = AreaDataStore.loadBitmap(App.getAppContext(), "KDFE0014");
		
		Display.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				container = new LinearLayout(App.getAppContext());
				container.setLayoutParams(new RelativeLayout.LayoutParams(fullSize));
				container.setOrientation(LinearLayout.VERTICAL);
				container.setGravity(Gravity.CENTER);
				
				ImageView image = new ImageView(App.getAppContext());
				image.setImageBitmap(bitmap);
				image.setScaleType(ScaleType.CENTER_CROP);
				
				int width = Display.getScreenWidth();
				// Keeps the aspect ratio at full screen width, and multiplying before dividing
				// avoids early rounding. Example: 480×320 on a 1080-pixel screen gives
				// 320*1080/480 = 720.
				int height = bitmap.getHeight() * width / bitmap.getWidth();
				container.addView(image, new LinearLayout.LayoutParams(width, height));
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
					
					// Relies on container having been built by the constructor's runnable; every
					// earlier view is removed first.
					App.getRootLayout().removeAllViews();
					App.getRootLayout().addView(root);
				}
			});
		}
	}
}
