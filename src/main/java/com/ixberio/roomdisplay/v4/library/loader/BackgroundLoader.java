/*
 * Loads the screen background from a configured image URL, caches it on storage, and falls back to
 * default drawables chosen by orientation. doBackgroundLoad starts only one worker at a time,
 * guarded by _isWorking. The worker either runs loadBackground and posts SET_BACKGROUND, or posts
 * CLEAR_BACKGROUND. The Handler then applies the result to the view and clears _isWorking.
 * Failures clear the cache, show the default drawable and count retries, and that count decides
 * what backgroundLoaded reports.
 */
package com.ixberio.roomdisplay.v4.library.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.ScreenUtils;
import com.ixberio.v4.library.R;

public class BackgroundLoader extends OnlineImageLoader {
	public static final String TAG = "BackgroundLoader";

	/**
	 * Drawable resource ids that getBackgroundFromResources uses for portrait and landscape.
	 */
	private int _bgPort;
	private int _bgLand;
	private View _backgroundView;
	private boolean _defaultBackground;

	private String _backgroundUrl;
	private boolean _backgroundLoaded;
	private int _numberOfLoadRetry = 0;
	private static final int SET_BACKGROUND = 0;
	private static final int CLEAR_BACKGROUND = 1;
	private static final int ERROR_BACKGROUND = 2;
	private static final int LOAD_RETRY = 5;

	/**
	 * Built with no Looper argument, so messages are handled on the thread that constructed the
	 * loader; the worker thread only posts results here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SET_BACKGROUND:
					setBackground();
					break;
				case CLEAR_BACKGROUND:
					clearBackground(false);
					break;
				case ERROR_BACKGROUND:
					errorClearBackground();
					break;
			}
			// Reset after every message, so a new doBackgroundLoad can start once the previous
			// result has been applied.
			_isWorking = false;
		}
	};

	public BackgroundLoader(GoGetActivity main, SharedPreferences prefs, int defResPort, int defResLand){
		_prefs = prefs;
		_main = main;
		_backgroundLoaded = false;
		_bgPort = defResPort;
		_bgLand = defResLand;
		setCacheFilename("rdf_image_bg_cache.png");
	}

	public void doBackgroundLoad(View bgv, boolean defaultBackground) {
		_backgroundView = bgv;
		_defaultBackground = defaultBackground;

		if(!_isWorking) {
			_isWorking = true;
			Thread getData = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Looper.prepare();
						_isWorking = true;
						_backgroundUrl = PreferenceWrapper.getString(_prefs, _main.getString(R.string.config_v4_background_url), "");
						// A non-empty configured URL loads an image, unless the caller asked for
						// the default background.
						if (!_backgroundUrl.equals("") && !_defaultBackground) {
							loadBackground();
							handler.sendEmptyMessage(SET_BACKGROUND);
						} else {
							_main.addLog("BackgroundLoader: loadSettings: Background: not found");
							handler.sendEmptyMessage(CLEAR_BACKGROUND);
						}
					} catch (Throwable e) {
						InformationHandler.logException(_main, TAG, "doBackgroundLoad", e);
					} finally {
						try {
							Looper myLooper = Looper.myLooper();
							if (myLooper != null) {
								myLooper.quit();
							}
						} catch (Throwable ex) {
							InformationHandler.logException(_main, TAG, "doBackgroundLoad", ex);
						}
					}
				}
			});
			getData.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread t, Throwable e) {
					InformationHandler.logException(_main, TAG, "doBackgroundLoad", e);
				}
			});
			getData.start();
		}
	}

	private void loadBackground() {
		// pref_v4_background_url and the orientation flag describe the image already cached, while
		// _backgroundUrl is the configured one. The two are compared to decide whether the cache
		// is still valid.
		String currentUrl = PreferenceWrapper.getString(_prefs, _main.getString(R.string.pref_v4_background_url), "");
		boolean wasPortrait = PreferenceWrapper.getBoolean(_prefs, _main.getString(R.string.pref_v4_background_orientation), false);
		_main.addLog("BackgroundLoader: loadBackground: trying to load background from storage");
		try {
			boolean isPortrait = ScreenUtils.getDeviceOrientation(_main) == Configuration.ORIENTATION_PORTRAIT;
			// Example: an image cached in portrait with the same URL, and the device now in
			// landscape. wasPortrait true differs from isPortrait false, so the image is
			// downloaded again.
			if(currentUrl.equals(_backgroundUrl) && imageFileExists() && wasPortrait == isPortrait) {
				_assetBitmap = readImageFromFile();
				_main.addLog("BackgroundLoader: loadBackground: Found saved image on storage.");
			} else {
				_main.addLog("BackgroundLoader: loadBackground: No image present on storage. Fetching new version.");
				try {
					if (_backgroundUrl != null && !_backgroundUrl.equals("")) {
						_assetBitmap = downloadBitmap(_backgroundUrl, ScreenUtils.getScreenSize(_main));
						if (_main.isRoomDisplay()) {
							// Downloaded backgrounds are made grayscale on room displays, unless
							// the app major version is 7.
							if (_assetBitmap != null && _main.getAppMajorVersion() != 7) {
								_assetBitmap = toGrayscale(_assetBitmap);
							}
						}
					}

					if (_assetBitmap != null) {
						// The file and both prefs are written together, so the next call can match
						// the URL and orientation against this file.
						writeImageToFile(_assetBitmap);
						_prefs.edit()
								.putString(_main.getString(R.string.pref_v4_background_url), _backgroundUrl)
								.putBoolean(_main.getString(R.string.pref_v4_background_orientation), isPortrait)
								.apply();
						_main.addLog("BackgroundLoader: loadBackground: Image cached in local storage.");
					} else {
						_main.addLog("BackgroundLoader: loadBackground: Unable to cache image locally.");
					}
				} catch (Throwable e) {
					InformationHandler.logException(_main, TAG, "loadBackground", e);
					// An Error such as running out of memory triggers a garbage collection.
					// _assetBitmap is then null, so setBackground takes its failure path.
					if (e instanceof Error) {
						Runtime.getRuntime().gc();
					}
					_assetBitmap = null;
				}
			}
		} catch (Throwable e) {
			InformationHandler.logException(_main, TAG, "loadBackground", e);
		}
	}

	private void setBackground() {
		_main.addLog("BackgroundLoader: setBackground: Load to screen");
		try {
			if (_assetBitmap != null) {
				int height = _backgroundView.getHeight();
				int width = _backgroundView.getWidth();
				// A view not yet laid out reports zero size, so the bitmap is used unscaled.
				if (height > 0 && width > 0) {
					changeBackgroundInView(_backgroundView, new BitmapDrawable(_main.getResources(), Bitmap.createScaledBitmap(_assetBitmap, width, height, true)));
				} else {
					changeBackgroundInView(_backgroundView, new BitmapDrawable(_backgroundView.getResources(), _assetBitmap));
				}
				_backgroundLoaded = true;
				_main.addLog("BackgroundLoader: setBackground:  Bitmap loaded");
			}else  {
				// A missing bitmap with a URL configured counts as a failure, with a toast and a
				// retry; with no URL configured it is a plain clear.
				if (!PreferenceWrapper.getString(_prefs, _main.getString(R.string.config_v4_background_url), "").equals("")) {
					errorClearBackground();
					_main.addLog("BackgroundLoader: setBackground: No Bitmap loaded somethings wrong.");
				} else {
					clearBackground(false);
					_main.addLog("BackgroundLoader: setBackground:  No Bitmap loaded");
				}
			}
			_backgroundView.postInvalidate();
		} catch (Throwable e) {
			InformationHandler.logException(_main, TAG, "setBackground", e);
			clearBackground(true);
		}
	}

	/**
	 * Deletes the cached file and the orientation pref, clears _backgroundUrl, then shows the
	 * default drawable, scaled to the view when it has a size. The retry counter sets
	 * _backgroundLoaded. Starting from 0, five calls with tryAgain raise the counter to 5 and
	 * leave it false, and the sixth resets the counter to 0 and sets it true. A call with tryAgain
	 * false always resets the counter and sets it true.
	 */
	private void clearBackground(boolean tryAgain) {
		try {
			_prefs.edit().remove(_main.getString(R.string.pref_v4_background_orientation)).apply();
			removeImageFile();
			_assetBitmap = null;
			_backgroundUrl = "";
		} catch (Throwable e) {
			InformationHandler.logException(_main, TAG, "clearBackground", e);
		}

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				int height = _backgroundView.getHeight();
				int width = _backgroundView.getWidth();
				if (height > 0 && width > 0) {
					// getBackgroundFromResources returns null when the drawable cannot be read.
					// The exception that getBitmap then throws is logged by the catch below.
					BitmapDrawable b = getBackgroundFromResources(_main);
					BitmapDrawable bitmapDrawable = new BitmapDrawable(_main.getResources(), Bitmap.createScaledBitmap(b.getBitmap(), _backgroundView.getWidth(), _backgroundView.getHeight(), true));
					changeBackgroundInView(_backgroundView, bitmapDrawable);
				} else {
					changeBackgroundInView(_backgroundView, getBackgroundFromResources(_main));
				}
			}
		} catch (Throwable e) {
			InformationHandler.logException(_main, TAG, "clearBackground", e);
		}

		if (tryAgain && _numberOfLoadRetry < LOAD_RETRY) {
			_numberOfLoadRetry++;
			_backgroundLoaded = false;
		} else {
			_numberOfLoadRetry = 0;
			_backgroundLoaded = true;
		}
	}

	private void showErrorToast() {
		if (_main != null) {
			// Shown only while a background URL is still set.
			if (!_backgroundUrl.equals("")) {
				_main.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(_main, _main.getString(R.string.text_backgroundloader_error), Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	private BitmapDrawable getBackgroundFromResources(Context context) {
		BitmapDrawable bitmapDrawable;
		try {
			if (ScreenUtils.getDeviceOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
				bitmapDrawable = (BitmapDrawable) context.getResources().getDrawable(_bgPort);
			} else {
				bitmapDrawable = (BitmapDrawable) context.getResources().getDrawable(_bgLand);
			}
		} catch(Throwable e) {
			InformationHandler.logException(_main, TAG, "getBackgroundFromResources", e);
			bitmapDrawable = null;
		}

		return bitmapDrawable;
	}

	public boolean backgroundLoaded() {
		return _backgroundLoaded;
	}
	/**
	 * Boxed copy of the guard flag that doBackgroundLoad sets and the Handler clears.
	 */
	public Boolean isWorking() { return _isWorking; }

	private void errorClearBackground() {
		try {
			// The toast must come first, because clearBackground resets _backgroundUrl, which
			// showErrorToast checks.
			showErrorToast();
		} catch (Throwable e) {
			InformationHandler.logException(_main, TAG, "clearBackground", e);
		}
		clearBackground(true);
	}
}
