/*
 * Downloads an image over a URLConnection, decodes it at a reduced sample size, and keeps one
 * decoded copy as a PNG on external storage under a name set by the subclass. downloadBitmap
 * writes the response to a temporary file, reads the image bounds from it, then decodes it again
 * with a sample size chosen from the content length and the requested maximum size. The write,
 * read, exists and remove helpers all resolve the same file through imageCacheFile, so they return
 * false or null, or do nothing, until setCacheFilename has been called. The package-private fields
 * carry state to subclasses, with _assetBitmap holding the latest image.
 */
package com.ixberio.roomdisplay.v4.library.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class OnlineImageLoader {
	
	private final static String TAG = "OnlineImageLoader";
	
	SharedPreferences _prefs;
	
	/**
	 * Set by the subclass while a load runs; this class does not change it.
	 */
	boolean _isWorking; 
	
	/**
	 * Set to true by downloadBitmap when a download fails with an IOException other than a
	 * timeout; this class never resets it.
	 */
	boolean _notFound = false;
	
	GoGetActivity _main;
	
	String _cacheFilename;
	
	/**
	 * Latest decoded image; changeBackgroundInView clears it once the drawable has been applied.
	 */
	Bitmap _assetBitmap;

	/**************************************** Utilities *********************************************************/
	
	protected void changeBackgroundInView(final View backgroundView, final BitmapDrawable bitmapDrawable) {
		// The view's post runs the change on the UI thread, so this can be called from a worker.
		// Jelly Bean and later use setBackground; older levels use setBackgroundDrawable.
		backgroundView.post(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
		    public void run() {
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						backgroundView.setBackground(bitmapDrawable);
					} else {
						backgroundView.setBackgroundDrawable(bitmapDrawable);
					}
					
					// The drawable now holds the bitmap, so the loader drops its own reference.
					_assetBitmap = null;
					
				} catch (Throwable e) {
					InformationHandler.logException(backgroundView.getContext(), TAG, "backgroundView.post", e);
				}
		    }
		});
	}
	
	/**************************************** Online Helpers *****************************************************/
	
	protected Bitmap downloadBitmap(String url, Point maxSize) throws IOException {
		// Returns null instead of throwing when the download, the copy or the decode fails; only
		// the logged messages differ. The return inside the inner try still runs both finally
		// blocks, so the temporary file is deleted on that path too.
		_main.addLog(TAG + ": Downloading from url: " + url);
		
		File tmpImage = getTempFile(_main, url);
		Bitmap resultBitmap = null;

		try {
			URL serverUrl = new URL(url);			
			URLConnection conn = serverUrl.openConnection();
			// Connection and read timeouts are 60 seconds each; a SocketTimeoutException is caught
			// on its own below and does not set _notFound.
			conn.setConnectTimeout(60 * 1000); // 60 second timeout
			conn.setReadTimeout(60 * 1000);

			InputStream inputStream = new BufferedInputStream(conn.getInputStream());
			OutputStream output = new FileOutputStream(tmpImage);

			// Copies the response in 1 KB chunks to the temporary file, so it can be opened twice
			// for the two decode passes below.
			byte data[] = new byte[1024];
			int count;
			while ((count = inputStream.read(data)) != -1) {
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			inputStream.close();
			
			_main.addLog(TAG + ": Finished downloading image.");
			
			int width = 0;
			int height = 0;
			
			FileInputStream getOptions = new FileInputStream(tmpImage);
			
			try {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// Bounds-only pass: fills outWidth and outHeight without allocating pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(getOptions, null, options);
				
				width = options.outWidth;
				height = options.outHeight;
			} finally {
				getOptions.close();
			}

			FileInputStream fileInputStream = new FileInputStream(tmpImage);
			
			try {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDither = false;
				options.inPurgeable = true;
				options.inInputShareable = true;			
				
				// getContentLength gives -1 when no length is sent, which keeps the sample at 1;
				// above 750,000 bytes the sample starts at 2.
				int contentLength = conn.getContentLength();
				int scaleDownSample = 1;
				
				if (contentLength > 750 * 1000) { // 750 KB
					scaleDownSample = 2;
				}
				
				// Takes the larger integer ratio of image side to maximum side, but never less
				// than the starting sample; e.g. a 1600x900 image with maxSize 300x300 gives
				// max(5, 3) = 5. A zero in maxSize skips this rule, so the division cannot fail.
				if (maxSize.x != 0 && maxSize.y != 0) {
					scaleDownSample = Math.max(scaleDownSample, 
						Math.max(width / maxSize.x, height / maxSize.y));
				}
				
				_main.addLog(TAG + ": Scaling down downloaded picture: " + 
						Integer.toString(scaleDownSample) + "x");
				
				options.inSampleSize = scaleDownSample;
				
				resultBitmap = BitmapFactory.decodeStream(fileInputStream, null, options);	
				return resultBitmap;
			} catch (Throwable t) {
				InformationHandler.logException(_main, "BackgroundLoader", "downloadBackground", t);
			} finally {
				fileInputStream.close();
			}

		} catch (SocketTimeoutException e) {
			_main.addMessage(String.format(TAG + ": Unable to download image from %s. Connection timeout.", url));
		} catch (IOException e) {
			// Any other IOException, for example an unknown host or an HTTP error response, is
			// treated as not found.
			_main.addMessage(String.format(TAG + ": Unable to download image from %s. Not found.", url));
			_notFound = true;
		} catch (Throwable t) {
			InformationHandler.logException(_main, "BackgroundLoader", "downloadBackground", t);
		} finally {
			// Runs on success and failure: requests garbage collection and deletes the temporary
			// copy.
			System.gc();
			 _main.addLog("TAG + : deleted image cache: " + Boolean.toString(tmpImage.delete()));
		}

		_main.addLog(TAG + ": Finished downloading image.");
		return resultBitmap;
	}
	
	
	/**
	 * Places the download file in the app's external cache directory; returns null, after logging,
	 * when creation fails.
	 */
	protected File getTempFile(Context context, String url) {
		File file = null;
		try {
			String fileName = Uri.parse(url).getLastPathSegment();
			// The last URL segment is the suffix, as it may be shorter than the 3 characters
			// createTempFile needs for a prefix, or missing.
			file = File.createTempFile("img", fileName, context.getExternalCacheDir());
		} catch(Throwable t) {
			InformationHandler.logException(_main, TAG, "getTempFile", t);
		}
		return file;
	}
	
	/************************************* Writing Helpers *******************************************************/
	
	protected boolean writeImageToFile(Bitmap bitmap) {
		// Overwrites the single cache file with a PNG of the bitmap; returns false when no cache
		// filename is set or writing throws.
		try {
			File file = imageCacheFile();
			
			if (file != null) {
				FileOutputStream fos = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				return true;
			} else {
				return false;
			}
		} catch (Throwable t) {
			InformationHandler.logException(_main, "BackgroundLoader", "writeImageToFile", t);
			return false;
		}
	}	
	
	/**************************************** Reading Helpers *******************************************************/
	
	protected Bitmap readImageFromFile() {
		// Returns null when no cache filename is set, the file is missing, decoding fails or
		// anything throws.
		Bitmap bitmap = null;
		try {
			File file = imageCacheFile();
			
			if (file != null) {
				if (file.exists()) {
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inDither = false;
					options.inPurgeable = true;
					options.inInputShareable = true;

					bitmap = BitmapFactory.decodeFile(file.getCanonicalPath(), options);
				}
			}
		} catch (Throwable t) {
			InformationHandler.logException(_main, "BackgroundLoader", "readImageFromFile", t);
			return null;
		}
		return bitmap;
	}
	
	/**************************************** File Helpers *******************************************************/
	
	protected File imageCacheFile() {
		if (getCacheFilename() != null) {
			// The cache file sits directly in the external storage root, so the name must be
			// unique there; LogoLoader's name gives the root followed by rdf_image_logo_cache.png.
			String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
			File file;
			try {
				file = new File(sdcard, getCacheFilename());
			} catch (Throwable t) {
				InformationHandler.logException(_main, "BackgroundLoader", "imageCacheFile", t);
				file = null;
			}
			return file;
		} else {
			return null;
		}
	}
	
	/**
	 * Deletes the cache file if present and logs whether the delete succeeded; failures are
	 * logged, not thrown.
	 */
	protected void removeImageFile() {
		try {
			File file = imageCacheFile();
			
			if (file != null) {
				if (file.exists()) {
					_main.addLog(TAG + ": Removed image file from storage: Success " + 
						Boolean.toString(file.delete()));
				}
			}
		} catch (Throwable t) {
			InformationHandler.logException(_main, "BackgroundLoader", "removeImageFile", t);
		}
	}	
	
	/**
	 * False when no cache filename is set, the file is missing or the check throws.
	 */
	protected boolean imageFileExists() {
		try {
			File file = imageCacheFile();
			if (file != null) {
				if (file.exists()) {
					return true;
				}
			}
		} catch (Throwable t) {
			InformationHandler.logException(_main, "BackgroundLoader", "imageFileExists", t);
		}
		return false;
	}	
	
	/**************************************** Grayscale *******************************************************/
	
	protected Bitmap toGrayscale(Bitmap bmpOriginal) {
		// Draws the original through a zero-saturation colour matrix into a new RGB_565 bitmap of
		// the same size, which has no alpha channel; returns null if any step throws.
		Bitmap bmpGrayscale = null;
		
		try {
			int width, height;
			height = bmpOriginal.getHeight();
			width = bmpOriginal.getWidth();    

			bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			Canvas c = new Canvas(bmpGrayscale);
			Paint paint = new Paint();
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
			paint.setColorFilter(f);
			c.drawBitmap(bmpOriginal, 0, 0, paint);
		} catch (Throwable t) {
			InformationHandler.logException(_main, "BackgroundLoader", "toGrayscale", t);
		}
		
		return bmpGrayscale;
	}
	
	/**************************************** Getters / Setters *******************************************************/
	
	public String getCacheFilename() { return _cacheFilename; }
	public void setCacheFilename(String value) { _cacheFilename = value; }

}
