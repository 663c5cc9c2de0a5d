/*
 * Keeps one process-wide thumbnail cache, created lazily by init and read through
 * getThumbnailCache. On a cache miss, loadThumbnail returns null at once and queues the decode on
 * a single background thread. The result is then stored and announced to every registered listener
 * on the main thread. The requested set stops a second request for a key that is already in
 * progress. Listeners must be removed when their screen goes away, because the cache outlives
 * them.
 */
package com.privaria.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;

import com.privaria.util.file.FileTypes;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start-up set-up of the process-wide helpers: the gallery's thumbnail cache.
 */
public class StartupInit {
    private static final int THUMBNAIL_SIZE = 512;
    /**
     * Static, so it lives as long as the process; the synchronized accessors guard its creation.
     */
    private static ThumbnailCache thumbnailCache;

    public interface ThumbnailCacheListener {
        void onThumbnailCacheDone2(String key, String path, int type, Bitmap bmp);
    }

    /**
     * The cache takes an eighth of the app's memory class.
     */
    public static synchronized void init(Context context) {
        // Later calls keep the first cache; the context is only used to size it.
        if (thumbnailCache == null) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Falls back to 16 MB when no activity manager is returned. For example, a 192 MB
            // memory class gives a 24 MB (25165824 byte) cache.
            int megabytes = manager == null ? 16 : manager.getMemoryClass();
            thumbnailCache = new ThumbnailCache(megabytes * 1024 * 1024 / 8);
        }
    }

    /**
     * Null until init has run (the application does it on start).
     */
    public static synchronized ThumbnailCache getThumbnailCache() {
        return thumbnailCache;
    }

    /**
     * Thumbnails of local photo and video files, made one at a time on a background thread and
     * kept in memory by key.
     */
    public static class ThumbnailCache {
        private final LruCache<String, Bitmap> cache;
        /**
         * Keys that are queued or being made. Every access synchronizes on the set itself.
         */
        private final Set<String> requested = new HashSet<String>();
        /**
         * Copy-on-write lets the main thread iterate over the listeners even while they are added
         * or removed, including from inside a callback.
         */
        private final List<ThumbnailCacheListener> listeners = new CopyOnWriteArrayList<ThumbnailCacheListener>();
        /**
         * One thread, so thumbnails are made one after another in request order.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        ThumbnailCache(int maxBytes) {
            cache = new LruCache<String, Bitmap>(maxBytes) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Sizes are counted in bytes, so the limit passed in is a memory budget, not
                    // an item count.
                    return value.getByteCount();
                }
            };
        }

        public void addListener(ThumbnailCacheListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void removeListener(ThumbnailCacheListener listener) {
            listeners.remove(listener);
        }

        /**
         * The cached thumbnail of key, or null while it is being made from the file at path; the
         * listeners hear of it on the main thread once it is ready. A file that gives no thumbnail
         * is not tried again.
         */
        public Bitmap loadThumbnail(final String key, final String path, final int type) {
            Bitmap bitmap = cache.get(key);
            if (bitmap != null) {
                return bitmap;
            }
            synchronized (requested) {
                // add returns false for a key that is already pending, so each key is decoded at
                // most once at a time.
                if (!requested.add(key)) {
                    return null;
                }
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap made = makeThumbnail(path);
                    // A failed file returns here without clearing its key from requested, and that
                    // is what keeps it from being tried again.
                    if (made == null) {
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The bitmap is cached and its key cleared on the main thread before
                            // the listeners run, so a listener that calls loadThumbnail gets the
                            // bitmap back.
                            cache.put(key, made);
                            synchronized (requested) {
                                requested.remove(key);
                            }
                            for (ThumbnailCacheListener listener : listeners) {
                                listener.onThumbnailCacheDone2(key, path, type, made);
                            }
                        }
                    });
                }
            });
            return null;
        }

        private static Bitmap makeThumbnail(String path) {
            // Videos get a frame from the platform helper; photos are decoded in two passes below.
            if (FileTypes.getFileType(path) == 2) {
                return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size, no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int sampleSize = 1;
            // Keeps halving while the long side would stay at or above THUMBNAIL_SIZE after one
            // more halving. A 4000 px side gives 2000 and 1000, then 500 < 512 stops, so
            // sampleSize is 4 and about 1000 px are decoded.
            while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= THUMBNAIL_SIZE) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(path, options);
        }
    }
}
