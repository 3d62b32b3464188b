package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

/**
 * Loads images (e.g. contact photos) of one size. Subclasses load the bitmap in processBitmap;
 * onImageLoaded puts it on its view.
 */
public abstract class ImageLoader {

	public final Context context;
	public final int imageSize;
	public Bitmap loadingBitmap;
	public LruCache<String, Bitmap> memoryCache;
	public boolean pauseWork = false;
	public final Object pauseWorkLock = new Object();

	public ImageLoader(Context context, int imageSize) {
		this.context = context;
		this.imageSize = imageSize;
	}

	/** Loads the bitmap for the key and its URIs. */
	public abstract Bitmap processBitmap(Object key, Object uri, Object fallbackUri);

	public void onImageLoaded(ImageView imageView, Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
	}

	public int getImageSize() {
		return imageSize;
	}

	/** The bitmap shown while an image loads. */
	public void setLoadingBitmap(Bitmap bitmap) {
		loadingBitmap = bitmap;
	}

	/** A memory cache of the given fraction (0.05 - 0.8) of the app's heap, sized in kilobytes. */
	public void setImageCache(FragmentManager fragmentManager, float memoryFraction) {
		float fraction = Math.max(0.05f, Math.min(0.8f, memoryFraction));
		int sizeKb = Math.round(fraction * Runtime.getRuntime().maxMemory() / 1024);
		memoryCache = new LruCache<String, Bitmap>(sizeKb) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	/** Pauses loading (e.g. while a list is dragged) until called with false. */
	public void setPauseWork(boolean pause) {
		synchronized (pauseWorkLock) {
			pauseWork = pause;
			if (!pause)
				pauseWorkLock.notifyAll();
		}
	}
}
