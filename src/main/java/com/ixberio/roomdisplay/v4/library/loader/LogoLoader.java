/*
 * Loads a logo for the display on a worker thread and then shows or hides an ImageView. In demo
 * mode the logo is a bundled resource; otherwise it is an image downloaded from the URL in the
 * configuration preferences. doLogoLoad stores the views and settings in fields and starts the
 * thread, which runs loadLogo. loadLogo reuses the PNG cached on external storage when the stored
 * URL and orientation still match, and otherwise downloads the image, caches it and records the
 * URL and orientation. The thread then messages a Handler, whose handleMessage runs setLogo or
 * clearLogo and resets the busy flag.
 */
package com.ixberio.roomdisplay.v4.library.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.ScreenUtils;
import com.ixberio.v4.library.R;

public class LogoLoader extends OnlineImageLoader {

	private final static String TAG = "LogoLoader";
	
	private Context _context;
	
	private ImageView _logoView;
	
	private View _mainView;
	
	private boolean _logoLoaded;
	
	private boolean _demoModeEnabled;
	
	private String _logoUrl;
	
	private float _size;
	
	private static final int SET_LOGO = 0;
	private static final int CLEAR_LOGO = 1;
	private static final int ERROR_LOGO = 2;
	
	/**
	 * Created with no Looper argument, so messages are handled on the thread that constructed this
	 * loader, not on the worker; CLEAR_LOGO and ERROR_LOGO both lead to clearLogo.
	 */
	private Handler handler = new Handler() {
		
        @Override
        public void handleMessage(Message msg) {
        	try {
            switch (msg.what) {
        		case SET_LOGO: {
        			setLogo();
        			break;
        		}
        		case CLEAR_LOGO: {
        			clearLogo();
        			break;
        		}
        		case ERROR_LOGO: {
        			clearLogo();
        			break;
        		}
            }
            // The busy flag is reset only after the message is handled, so a new load cannot start
            // until the previous result has been applied to the view.
            _isWorking = false;
        	} catch (Exception e) {
        		InformationHandler.logException(_main, TAG, "handler", e);
        	}
        }
	};
	
	public LogoLoader(GoGetActivity activity) {
		_main = activity;
		setCacheFilename("rdf_image_logo_cache.png");
	}
	
	/**
	 * size is the logo width as a fraction of mainView's width. All arguments are stored before
	 * the busy check, so a call made while a load runs still replaces the fields that the running
	 * thread reads.
	 */
	public void doLogoLoad(Context context, SharedPreferences prefs, ImageView logo, 
			View mainView, float size, boolean demoModeEnabled) {
		try {
		_logoView = logo;
		_context = context;
		_prefs = prefs;
		_mainView = mainView;
		_size = size;
		_logoLoaded = false;
		_demoModeEnabled = demoModeEnabled;
		
		// No thread starts while a load is in progress or once a download has failed with an
		// IOException (_notFound); such a call only updates the fields.
		if (!_isWorking && !_notFound) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Looper.prepare();
						_isWorking = true;				
						_logoUrl = PreferenceWrapper.getString(_prefs, _context.getString(R.string.config_v4_logo_url), "");
	
						// Outside demo mode, an empty configured URL hides the logo and deletes
						// any cached copy; in demo mode the bundled image loads whatever the URL
						// is.
						if (!_demoModeEnabled && _logoUrl.equals("")) {
							clearLogo();
							handler.sendEmptyMessage(CLEAR_LOGO);	
						} else {
							loadLogo();
							handler.sendEmptyMessage(SET_LOGO);
						}
					} catch (Throwable t) {
						InformationHandler.logException(_main, TAG, "doLogoLoad", t);
					} finally {
						try {
							Looper looper = Looper.myLooper();
							if (looper != null){
								looper.quit();
							}								
						} catch (Throwable t) {
							InformationHandler.logException(_main, TAG, "doLogoLoad", t);
						}
					}
				}
			});
			thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					InformationHandler.logException(_main, TAG, "doLogoLoad", ex);
				}

			});
						
			thread.start();	
		}
		
		} catch (Exception e) {
			InformationHandler.logException(_main, TAG, "doLogoLoad", e);
		}
	}	
	
	/**
	 * Leaves its result in _assetBitmap, which is null when nothing could be loaded; exceptions
	 * are logged and swallowed, so the worker still sends SET_LOGO, and setLogo hides the view
	 * when the bitmap is null.
	 */
	private void loadLogo() {
		try {
		if (_demoModeEnabled) {
			_main.addLog(TAG + ": loadLogo: demo start");
			_assetBitmap = BitmapFactory.decodeResource(_context.getResources(), R.drawable.gg_filled_rgb_white_600);
		} else {
			boolean isPortrait = false;
			if (ScreenUtils.getDeviceOrientation(_main) == Configuration.ORIENTATION_PORTRAIT) {
				isPortrait = true;
			}
			
			// The orientation saved with the cache is compared, so a logo downloaded in one
			// orientation is fetched again, at the size for the other one, after a rotation.
			boolean storedOrientation = PreferenceWrapper.getBoolean(_prefs, 
					_main.getString(R.string.pref_v4_logo_orientation), false);
			String storedUrl = PreferenceWrapper.getString(_prefs, _context.getString(R.string.pref_v4_logo_url), "");
			_assetBitmap = null;
			
			_main.addLog(TAG + ": loadLogo: start");
			
			// If logo in shared prefs IS the same as config _logoUrl
			if (storedUrl.equals(_logoUrl) && imageFileExists() && storedOrientation == isPortrait) {
				// set the local synch image as the logo
				_assetBitmap = readImageFromFile();
				_main.addLog(TAG + ": loadLogo: Stored in memory: true");	
			} else {
				_main.addLog(TAG + ": loadLogo: Stored in memory: false");

				try {
					if (_logoUrl != null && !_logoUrl.equals("")) {
						// Target width is the fraction times the main view's current width and is
						// used for both sides of maxSize; e.g. _size 0.25 with a 1200-pixel view
						// gives Point(300, 300). A view that has not been laid out has width 0,
						// which turns off size-based scaling in downloadBitmap.
						int width = Math.round(_size * _mainView.getWidth());
						_assetBitmap = downloadBitmap(_logoUrl, new Point(width, width));
					}
					
					if (_assetBitmap != null) {
						writeImageToFile(_assetBitmap);

						// URL and orientation are saved only after a successful download, so the
						// cache check above pairs them with the file just written.
						_prefs.edit()
							.putString(_context.getString(R.string.pref_v4_logo_url), _logoUrl)
							.putBoolean(_main.getString(R.string.pref_v4_logo_orientation), isPortrait)
							.apply();
						
						_main.addLog(TAG + ": loadLogo: Image cached in local storage.");	
					} else {
						_main.addLog(TAG + ": loadLogo: Unable to cache image locally.");
					}					
				} catch (Throwable e) {
					InformationHandler.logException(_main, TAG, "loadLogo", e);
					
					if (e instanceof Error) {
						Runtime.getRuntime().gc();
					}
					
					_assetBitmap = null;
				}
			}
		}
		} catch (Throwable e) {
			InformationHandler.logException(_main, TAG, "loadLogo", e);
		}
	}
	
	/**
	 * Runs on the handler's thread. The view changes are posted to the ImageView, so _logoLoaded
	 * becomes true only when that runnable executes.
	 */
	protected void setLogo() {
		try {
			_main.addLog(TAG + ": setLogo: Load to screen");
			if (_assetBitmap != null && _logoView != null) {
				try {
					double viewWidth = (double)_mainView.getWidth();
					
					if (viewWidth > 0) {
						final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) _logoView.getLayoutParams();
						// e.g. 1200 times 0.25 gives 300 pixels. The cast needs layout params of
						// the MarginLayoutParams type; if the cast fails, the catch below clears
						// the logo.
						params.width = (int)(viewWidth * _size);
						
						_logoView.post(new Runnable() {
						    @Override
						    public void run() {
						    	_logoView.setLayoutParams(params);
								_logoView.setImageBitmap(_assetBitmap);
								_logoView.invalidate();
								_logoView.setVisibility(View.VISIBLE);
								_logoLoaded = true;								
						    }
						});
					} else {
						clearLogo();
					}
				} catch (Exception e) {
					Log.e(TAG, "setLogo", e);
					InformationHandler.logException(_main, TAG, "setLogo", e);
					clearLogo();
				}				
			} else {
				clearLogo();
			}
			
			if (_logoView != null) {
				_logoView.postInvalidate();
			}
		} catch (Exception e) {
			Log.e(TAG, "setLogo", e);
			InformationHandler.logException(_main, TAG, "setLogo", e);
		}
	}
	
	/**
	 * Called from both the worker and the handler. Shows an error toast when a URL is configured,
	 * removes the stored orientation, drops the bitmap, deletes the cache file and hides the view.
	 */
	private void clearLogo() {
		try {
			if (!_logoUrl.equals("")) {
				_main.runOnUiThread(new Runnable() {
					@Override
				    public void run() {
						Toast toast = Toast.makeText(_context, 
								_context.getString(R.string.text_logoloader_error), 
								Toast.LENGTH_LONG);
						toast.show();
				    }
				});
			}
		} catch (Exception e) {
			InformationHandler.logException(_main, TAG, "clearLogo", e);
		}	
		
		try {
			_prefs.edit().remove(_context.getString(R.string.pref_v4_logo_orientation)).apply();
			_assetBitmap = null;
			removeImageFile();		
		} catch (Exception e) {
			InformationHandler.logException(_main, TAG, "clearLogo", e);
		}
		
		try {
			_logoView.post(new Runnable() {
				@Override
			    public void run() {
					_logoView.setVisibility(View.GONE);
			    }
			});
		} catch (Exception e) {
			InformationHandler.logException(_main, TAG, "clearLogo", e);
		}
		
		_logoLoaded = false;
	}
	
	public Boolean logoLoaded() {
		return _logoLoaded;
	}
	
	public Boolean isWorking() {
		return _isWorking;
	}
}
