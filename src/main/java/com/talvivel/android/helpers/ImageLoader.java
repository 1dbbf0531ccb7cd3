package com.talvivel.android.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.FileDescriptor;
import java.lang.ref.WeakReference;

/**
 * Loads bitmaps for list rows off the UI thread. A subclass turns the data of a row into a bitmap in
 * processBitmap; results are kept in a memory cache that outlives configuration changes, and the
 * work can be paused while the list flings.
 */
public abstract class ImageLoader {
	private static final String CACHE_FRAGMENT_TAG = "TalvivelImageLoaderCache";

	private final Context _context;
	private final int _imageSize;
	private Bitmap _loadingBitmap;
	private LruCache<String, Bitmap> _memoryCache;

	private final Object _pauseWorkLock = new Object();
	private boolean _pauseWork = false;

	public ImageLoader(Context context, int imageSize) {
		_context = context;
		_imageSize = imageSize;
	}

	public int getImageSize() {
		return _imageSize;
	}

	public void setLoadingImage(int resId) {
		_loadingBitmap = BitmapFactory.decodeResource(_context.getResources(), resId);
	}

	/**
	 * Sets up the memory cache with the given share of the heap (0.1f = 10%), kept in a retained
	 * fragment of the fragment manager so that it survives the activity being recreated.
	 */
	public void addImageCache(FragmentManager fragmentManager, float memCacheSizePercent) {
		CacheFragment cacheFragment = (CacheFragment) fragmentManager.findFragmentByTag(CACHE_FRAGMENT_TAG);
		if (cacheFragment == null) {
			cacheFragment = new CacheFragment();
			fragmentManager.beginTransaction().add(cacheFragment, CACHE_FRAGMENT_TAG).commitAllowingStateLoss();
		}
		if (cacheFragment.cache == null) {
			int cacheSizeKb = Math.round(memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
			cacheFragment.cache = new LruCache<String, Bitmap>(Math.max(cacheSizeKb, 1)) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return Math.max(bitmap.getByteCount() / 1024, 1);
				}
			};
		}
		_memoryCache = cacheFragment.cache;
	}

	/**
	 * While paused, started loads wait before decoding; used during a fling.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (_pauseWorkLock) {
			_pauseWork = pauseWork;
			if (!_pauseWork) {
				_pauseWorkLock.notifyAll();
			}
		}
	}

	public void loadImage(Object data, ImageView imageView) {
		if (data == null) {
			imageView.setTag(null);
			imageView.setImageBitmap(_loadingBitmap);
			return;
		}
		Bitmap cached = _memoryCache != null ? _memoryCache.get(String.valueOf(data)) : null;
		if (cached != null) {
			imageView.setTag(null);
			imageView.setImageBitmap(cached);
			return;
		}
		Object previous = imageView.getTag();
		if (previous instanceof LoadTask) {
			LoadTask previousTask = (LoadTask) previous;
			if (data.equals(previousTask._data)) {
				return;
			}
			previousTask.cancel(true);
		}
		LoadTask task = new LoadTask(data, imageView);
		imageView.setTag(task);
		imageView.setImageBitmap(_loadingBitmap);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Makes the bitmap for the data given to loadImage; runs on a background thread.
	 */
	protected abstract Bitmap processBitmap(Object data);

	/**
	 * Decodes the image with the largest power-of-two subsampling that keeps it at least
	 * reqWidth x reqHeight.
	 */
	public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

		int inSampleSize = 1;
		if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
			int halfHeight = options.outHeight / 2;
			int halfWidth = options.outWidth / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private final Object _data;
		private final WeakReference<ImageView> _imageViewRef;

		LoadTask(Object data, ImageView imageView) {
			_data = data;
			_imageViewRef = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			synchronized (_pauseWorkLock) {
				while (_pauseWork && !isCancelled()) {
					try {
						_pauseWorkLock.wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
			if (isCancelled()) {
				return null;
			}
			Bitmap bitmap = processBitmap(_data);
			if (bitmap != null && _memoryCache != null) {
				_memoryCache.put(String.valueOf(_data), bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = _imageViewRef.get();
			if (imageView == null || imageView.getTag() != this) {
				return;
			}
			imageView.setTag(null);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Headless fragment that keeps the memory cache across activity recreation.
	 */
	public static class CacheFragment extends Fragment {
		LruCache<String, Bitmap> cache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
