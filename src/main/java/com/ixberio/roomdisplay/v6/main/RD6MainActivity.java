/*
 * Main screen activity. Before handing off to the inherited onCreate, it disables strict mode,
 * removes the title bar, keeps the screen on, sets full screen, and registers three asset
 * typefaces under the keys "normal", "light" and "bold". Its overrides supply the layout, the
 * night-screen, relaunch and setup intents, the menu fragment, the device admin component, and an
 * updater tied to a version file and APK name.
 */
package com.ixberio.roomdisplay.v6.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Window;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.menu.MenuFragment;
import com.ixberio.roomdisplay.v4.library.update.GoGetUpdater;
import com.ixberio.roomdisplay.v4.library.utils.ScreenUtils;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.roomdisplay.v6.R;
import com.ixberio.roomdisplay.v6.library.main.RD6LMainActivity;
import com.ixberio.roomdisplay.v6.menu.RD6MenuFragment;
import com.ixberio.roomdisplay.v6.nightscreen.RD6NightScreenFragmentActivity;
import com.ixberio.roomdisplay.v6.security.RD6ScreenDeviceAdminReceiver;
import com.ixberio.roomdisplay.v6.setup.RD6Setup2Activity;

public class RD6MainActivity extends RD6LMainActivity {

	private final static String TAG = "RD6LMainActivity";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any Throwable in this setup is logged, and super.onCreate still runs afterwards.
		try {
			SystemUtils.disableStrictMode();
			
			final Context CONTEXT = this;
			// requestWindowFeature only takes effect before content is set, and super.onCreate
			// runs after this block.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			ScreenUtils.keepScreenOn(this);
			ScreenUtils.setFullScreen(CONTEXT, false);
						
			super.setFont("normal", Typeface.createFromAsset(getAssets(),"fonts/SofiaPro-Regular.ttf"));
			super.setFont("light", Typeface.createFromAsset(getAssets(),"fonts/SofiaPro-Light.ttf"));

			super.setFont("bold", Typeface.createFromAsset(getAssets(),"fonts/SofiaPro-Bold.ttf"));
			
		} catch (Throwable e) {
			InformationHandler.logException(this, TAG, "onCreate", e);
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public void setupAutoUpdate() {
		// Built with this activity and the inherited preferences; the two strings name the version
		// file and APK the updater works with.
		_gogetUpdater = new GoGetUpdater(this, _prefs, "version6.txt", "RoomDisplay6.apk");

		// Registers this activity as an observer to the updater object
		_gogetUpdater.addObserver(this);
	}

	@Override
	protected void setThisContentView() {
		setContentView(R.layout.v4_main_activity);
	}

	@Override
	protected Intent getNightScreen() {
		return new Intent().setClass(getApplicationContext(), RD6NightScreenFragmentActivity.class);
	}

	@Override
	protected Intent getIntent(Context context) {
		return new Intent(context, RD6MainActivity.class);
	}

	@Override
	protected Intent getSetupIntent(Context context) {
		return new Intent(context, RD6Setup2Activity.class);
	}

	@Override
	protected MenuFragment loadMenuFragment() {
		return new RD6MenuFragment();
	}

	@Override
	public ComponentName getDeviceAdminComponent(){
		return new ComponentName(this, RD6ScreenDeviceAdminReceiver.class);
	}

}
