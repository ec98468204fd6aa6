/*
 * Keeps a process-wide two-level image cache: an in-memory LRU of decoded bitmaps bounded by byte
 * size, and a 10 MB disk LRU of raw downloaded bytes. Both levels share the same key. Bitmaps are
 * decoded with a power-of-two sample size taken from a bounds-only pass. Each decode retries with
 * a coarser sample size after an OutOfMemoryError. fetchBitmap downloads, decodes and fills both
 * levels, while getFromDisk decodes a disk entry and promotes it to memory.
 */
package com.norvabex.sspsdk.component.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.LruCache;

import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.net.HttpUtils;
import com.jakewharton.disklrucache.DiskLruCache;
import com.norvabex.sspsdk.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

class ImageCache {

	/**
	 * volatile so the double-checked lock in getInstance publishes a fully built instance to other
	 * threads.
	 */
	private static volatile ImageCache instance;
	private LruCache<String, Bitmap> memoryCache;
	private DiskLruCache diskCache;

	private ImageCache(Context ctx) {
		// Byte budget is a sixteenth of the max heap, capped at 16 MB; a 128 MB heap gives 8 MB
		// and a 512 MB heap gives 16 MB.
		int maxRamForImage = (int) Runtime.getRuntime().maxMemory() / 16;
		final int memClass = Math.min(maxRamForImage, 16 * 1024 * 1024);

		memoryCache = new LruCache<String, Bitmap>(memClass) {

			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Entries are weighed by pixel byte count, so the LRU bound above is in bytes, not
				// entries.
				return bitmap == null ? 0 : bitmap.getByteCount();
			}
		};

		try {
			// 10M File Cache
			diskCache = DiskLruCache.open(AppUtils.getImageDir(ctx), 1, 1, 10 * 1024 * 1024L);
		} catch (Throwable t) {
			// If opening fails, diskCache stays null and getFromDisk always misses.
			Logger.logError("ssp_ImageLoad", "", t);
		}
	}

	public static ImageCache getInstance(@NonNull Context ctx) {
		if (instance == null) {
			synchronized (ImageCache.class) {
				if (instance == null) {
					instance = new ImageCache(ctx.getApplicationContext());
				}
			}
		}
		return instance;
	}

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // Doubles the sample while both halved sides stay at or above the request. For 2000x1000
        // wanted at 400x200, the halves 1000x500 pass at 1 and 2 and fail at 4. The result is 4,
        // so the image decodes at 500x250.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height >> 1;
            final int halfWidth = width >> 1;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize <<= 1; // mean inSampleSize *= 2
            }
        }
        return inSampleSize;
    }

    static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                // Runtime exceptions still propagate; only checked failures from close are logged
                // and swallowed.
                throw rethrown;
            } catch (Exception ignored) {
                Logger.logError("ssp_ImageLoad", "closeQuietly: ", ignored);
            }
        }
    }

	private static Bitmap decodeSampledBytes(byte[] bytes, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;

		// The bounds-only pass runs only when both sizes are positive; otherwise the image decodes
		// at full size.
		if (reqHeight > 0 && reqWidth > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			options.inSampleSize =  calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
		}

		for (int i = 0; i < 4; i++) {
			try {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			} catch (OutOfMemoryError ex) {
				Logger.logError("ssp_ImageLoad", "bytes2Bitmap OutOfMemoryError", null);
				// Each OutOfMemoryError quadruples the sample size, so the four attempts go 1, 4,
				// 16, 64 from a start of 1; after the fourth failure null is returned.
				options.inSampleSize <<= 2;
			}
		}
		Logger.logError("ssp_ImageLoad", "bytes2Bitmap error inSampleSize:" + options.inSampleSize, null);
		return null;
	}

	static Bitmap fetchBitmap(ImageCache cache, String key, String url, int reqWidth, int reqHeight) {
		byte[] bs = null;
		// Makes two download attempts with 5 s and then 10 s timeouts. A null connection, a
		// non-2xx status or an exception moves on to the next attempt. The first complete read
		// ends the loop.
		for (int i = 1; i <= 2; i++) {
			int timeOut = 5000 * i;

			InputStream inputStream = null;
			HttpURLConnection httpURLConnection = null;
			ByteArrayOutputStream baos = null;
			try {
				httpURLConnection = HttpUtils.openConnection(url, "GET", timeOut, null);
				if (httpURLConnection == null) {
					continue;
				}
				if (200 > httpURLConnection.getResponseCode() || httpURLConnection.getResponseCode() >= 300) {
					continue;
				}

				inputStream = httpURLConnection.getInputStream();
				int len;
				baos = new ByteArrayOutputStream();
				while ((len = inputStream.read()) != -1) {
					baos.write(len);
				}
				baos.flush();
				bs = baos.toByteArray();
				break;
			} catch (Throwable t) {
				Logger.logError("ssp_sdk", "download: ", t);
			} finally {
				// Runs for every attempt, skipped ones included, so each connection and stream is
				// released before the next try.
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
				closeQuietly(baos);
				closeQuietly(inputStream);
			}
		}

		if (bs == null) {
			return null;
		}

		Bitmap bmp = null;

		try {
			bmp = decodeSampledBytes(bs, reqWidth, reqHeight);
			if (bmp == null) {
				return null;
			}
			// Memory gets the decoded bitmap, but disk gets the raw bytes, so a later disk hit
			// decodes again at whatever size is then requested.
			cache.memoryCache.put(key, bmp);

			DiskLruCache.Editor editor = null;
			OutputStream outputStream = null;

			try {
				// DiskLruCache returns null while another editor holds the key, and then nothing
				// is written.
				editor = cache.diskCache.edit(key);
				if (editor != null) {

					outputStream = editor.newOutputStream(0);
					if (bs.length > 0) {
						outputStream.write(bs);
						outputStream.flush();
						editor.commit();

					} else {
						editor.abort();
					}
				}

				cache.diskCache.flush();

			} catch (Throwable t) {
				Logger.logError("ssp_ImageLoad", "addBitmapToDiskCache: ", t);
			} finally {
				closeQuietly(outputStream);
			}

		} catch (Exception e) {
			Logger.logError("ssp_ImageLoad", url, e);
			bmp = null;
		}

		return bmp;
	}

	Bitmap getFromMemory(String key) {
		return memoryCache.get(key);
	}

	Bitmap getFromDisk(String key, int reqWidth, int reqHeight) {
		DiskLruCache.Snapshot snapshot = null;
		try {
			if (diskCache == null) {
				return null;
			}
			snapshot = diskCache.get(key);
			if (snapshot == null) {
				return null;
			}

			InputStream in = snapshot.getInputStream(0);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;

			// The bounds pass consumes the stream, so the snapshot is closed and fetched again to
			// decode from a fresh stream; if the entry was evicted in between, null is returned.
			if (reqHeight > 0 && reqWidth > 0) {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, options);
				options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
				options.inJustDecodeBounds = false;
				snapshot.close();
				snapshot = diskCache.get(key);
				if (snapshot == null) {
					return null;
				}
				in = snapshot.getInputStream(0);
			}

			Bitmap bmp;
			for (int i = 0; i < 4; i++) {
				try {
					bmp = BitmapFactory.decodeStream(in, null, options);
					if (bmp != null) {
						// Promoted to memory under the same key, so later lookups skip the disk
						// whatever size they request.
						memoryCache.put(key, bmp);
						return bmp;
					} else {
						return null;
					}
				} catch (OutOfMemoryError ex) {
					Logger.logError("ssp_ImageLoad", "read DiskCache error", ex);
					options.inSampleSize <<= 2;
				}
			}

		} catch (Throwable t) {
			Logger.logError("ssp_ImageLoad", key, t);
		} finally {
			closeQuietly(snapshot);
		}

		return null;
	}

    public interface BitmapCallback {
        void onBitmapLoaded(@Nullable Bitmap bitmap);
    }

}
