/*
 * Keeps icon bitmaps in one shared instance with two tiers: an in-memory LRU weighted by kilobytes
 * and a DiskLruCache that is opened on the IO thread. The create, scale and fetch methods build a
 * bitmap on a background task and derive a string id from it, either an MD5 hex of the pixels or a
 * hash of the URL and size. They map the id to an IconLruCacheKey in cacheKeys, store the bitmap
 * in memory, on disk or both, and report the id through an ImageCallback. Readers pass that id
 * back to getCachedIcon, getIconOrDefault, getIconAsync or getScaledIcon, which fall back to
 * default bitmaps on a miss. Disk access is serialized on diskLock, and pendingHashes suppresses
 * repeated URL fetches for the same id.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.jakewharton.disklrucache.DiskLruCache;
import com.quadarix.core.errors.MIError;
import com.quadarix.core.errors.MIErrorEnum;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Instances come only from getInstance(), because the constructor is private; reset() discards the
 * current one.
 */
final class IconCache {

    static final int DEFAULT_MARKER_RES = R.drawable.misdk_default_marker;
    static final int DEFAULT_PATCH_RES = R.drawable.misdk_default_patch;
    static final int ERROR_ICON_RES = R.drawable.misdk_ic_error_24dp;

    /**
     * Used as the log tag when a disk read fails in loadFromDisk.
     */
    static final String TAG = "i0";
    private static IconCache instance = null;

    /**
     * Returned by getDefaultIcon in place of defaultBitmap while developer mode is on.
     */
    private final Bitmap errorBitmap;

    /**
     * Fallback for getCachedIcon. It is decoded at 400x400 with both trailing flags false, unlike
     * the two marker bitmaps.
     */
    private final Bitmap defaultPatch;
    private final Bitmap defaultBitmap;
    /**
     * Edge length in pixels of a default square icon, converted from the default icon height;
     * create methods without explicit sizes use it for both width and height.
     */
    private final int iconSizePx = DimensionUtils.toPixels(DisplayHolder.DEFAULT_ICON_SIZE.getHeight());
    private final int patchSizePx = 400;

    /**
     * Bitmaps are looked up with the full key object, so a caller holding only an id must go
     * through cacheKeys first.
     */
    private final IconLruCache<IconLruCacheKey, Bitmap> memoryCache;
    /**
     * Filled only by fetchSizedIcon with the real downloaded dimensions, and read by getIconSize.
     * It is wrapped as synchronized because background tasks write to it.
     */
    private final Map<String, MPIconSize> iconSizes;
    /**
     * Ids of URL fetches that have started, guarded by synchronizing on the set itself. An id is
     * removed only when its download yields null, so after a successful fetch the same request is
     * answered at once with the id.
     */
    private final HashSet<String> pendingHashes;
    /**
     * Maps the id handed to callers to the key the memory cache needs. hasIcon consults only this
     * map.
     */
    private final Map<String, IconLruCacheKey> cacheKeys;

    /**
     * Stays null until the IO task opens it, and becomes null again after reset; every disk method
     * checks for null and isClosed while holding diskLock.
     */
    private DiskLruCache diskCache = null;
    private final Object diskLock = new Object();

    /**
     * Private constructor
     */
    private IconCache() {
        // Starts with room for 100 in-flight ids.
        pendingHashes = new HashSet<>(100);
        iconSizes = Collections.synchronizedMap(new HashMap<>());
        // We compute a max cache size and divide it by 8
        // instead of having a constant MEGABYTE -> 1024 kBytes
        // we use just 1000.
        int maxCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1000) / 8;
        // Entries are weighed by the bitmap's allocation size in kilobytes
        memoryCache = new IconLruCache<>(maxCacheSize, bitmap -> bitmap.getAllocationByteCount() / 1000);

        // Synchronized because background tasks add keys while callers on other threads read them.
        cacheKeys = Collections.synchronizedMap(new HashMap<>());

        // The marker bitmaps are decoded eagerly, on the thread that first calls getInstance().
        defaultBitmap = BitmapUtils.fromResource(DEFAULT_MARKER_RES, 0, iconSizePx, iconSizePx, true, true);
        errorBitmap = BitmapUtils.fromResource(ERROR_ICON_RES, 0, iconSizePx, iconSizePx, true, true);
        defaultPatch = BitmapUtils.fromResource(IconCache.DEFAULT_PATCH_RES, 0, patchSizePx, patchSizePx, false, false);

        // Opening the disk cache is pushed to the IO thread so construction does not wait on
        // storage. Until it finishes, saveToDisk skips writes and loadFromDisk returns null.
        TaskRunner.runOnIoThread(() -> {
            synchronized (diskLock) {
                try {
                    // The arguments are the app version 616, one value per entry (index 0 is used
                    // by every read and write) and a limit of 500,000,000 bytes.
                    diskCache = DiskLruCache.open(StorageUtils.getCacheDir("bitmaps"), 616, 1, 500000000L); // approx 500MB disk cache
                } catch (IOException e) {
                    // On failure diskCache stays null, which disables the disk tier for this
                    // instance.
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Resets IconCache values.<br/>
     */
    static synchronized void reset() {
        if (instance != null) {
            if (instance.memoryCache != null) {
                // Keys are cleared first, so lookups miss from this point on, even before the
                // bitmaps are evicted.
                instance.cacheKeys.clear();
                instance.memoryCache.evictAll();
            }

            // Holding diskLock keeps any disk read or write from running while the directory is
            // deleted.
            synchronized (instance.diskLock) {
                if (instance.diskCache != null && !instance.diskCache.isClosed()) {
                    try {
                        // DiskLruCache.delete closes the cache and removes all of its files.
                        instance.diskCache.delete();
                        // The field is cleared only if deletion succeeded.
                        instance.diskCache = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The singleton is dropped even when deletion failed; the next getInstance() builds a
        // fresh instance that opens the directory again.
        instance = null;
    }

    private boolean isValidKey(String key) {
        // An empty id comes from hashBitmap when the bitmap is null or MD5 is unavailable, and
        // such ids are never stored.
        return !key.isEmpty();
    }

    /**
     * Returns the cached icon for the given id/hash, or the default patch.<br/>
     */
    IconResult getCachedIcon(String key) {
        Bitmap bm = null;
        // Two-step lookup, from id to key and then from key to bitmap; a missing key or an evicted
        // bitmap both count as a miss.
        IconLruCacheKey iconCacheKey = cacheKeys.get(key);
        if (iconCacheKey != null) {
            bm = memoryCache.get(iconCacheKey);
        }
        // A miss returns the patch bitmap tagged "default_patch", not the caller's key.
        return bm != null ? new IconResult(bm, key) : new IconResult(defaultPatch, "default_patch");
    }


    private void saveToDisk(String id, Bitmap bitmap) {
        synchronized (diskLock) {
            if (diskCache != null && !diskCache.isClosed()) {
                try {
                    // An entry that already exists is kept. Its snapshot is closed only to release
                    // the open streams.
                    DiskLruCache.Snapshot existing = diskCache.get(id);
                    if (existing == null) {
                        writeBitmap(bitmap, diskCache.edit(id));
                    } else {
                        existing.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    MPIconSize getIconSize(String iconHash) {
        // Returns null for any hash that fetchSizedIcon has not downloaded successfully.
        if (iconSizes.containsKey(iconHash)) {
            return iconSizes.get(iconHash);
        } else {
            return null;
        }
    }


    /**
     * Computes the MD5 hash from a Bitmap and converts it to a String. Can be relatively
     * expensive if the bitmap size is large. Will return an empty String if computing the
     * MD5 hash fails.
     */
    static String hashBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        // The buffer is sized to the bitmap's allocation byte count, which is at least the pixel
        // bytes copied. Identical pixel data with the same allocation size therefore gives the
        // same id, so such icons share one cache entry.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getAllocationByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        // toHexString runs the MD5 step before hex-encoding.
        return toHexString(buffer.array());
    }

    private Bitmap loadFromDisk(String id) {
        synchronized (diskLock) {
            if (diskCache == null || diskCache.isClosed()) {
                return null;
            }

            Bitmap bm = null;
            try {
                DiskLruCache.Snapshot snapshot = diskCache.get(id);
                if (snapshot != null) {
                    // Decodes stream 0 through a 1,000,000-byte buffer. decodeStream yields null
                    // if the stored bytes cannot be decoded.
                    bm = BitmapFactory.decodeStream(new BufferedInputStream(snapshot.getInputStream(0), 1000000));
                    snapshot.close();
                } else return null;

            } catch (IOException e) {
                // An IOException is only logged. The method then returns whatever bm holds, which
                // is null if the failure came before decoding finished.
                if (e.getMessage() != null) {
                    MPDebugLog.LogE(TAG, e.getMessage());
                }
            }

            return bm;
        }
    }

    /**
     * Returns the MD5 digest of given byte array in hexadecimal format
     *
     * @return hex MD5 of byte array
     */
    private static String toHexString(byte[] input) {
        // A 16-byte MD5 digest gives 32 hex characters. An empty digest from computeMd5 gives "".
        byte[] digest = computeMd5(input);
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Formatter treats a negative byte as unsigned here, so (byte) 0xAB prints "AB", which
            // becomes "ab" after lowercasing.
            sb.append(String.format("%02X", b));
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    private void writeBitmap(Bitmap bitmap, DiskLruCache.Editor editor) throws IOException {
        // The stream is closed by try-with-resources after commit has run.
        try (OutputStream out = new BufferedOutputStream(editor.newOutputStream(0), 1000000)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            editor.commit();
        } catch (IOException e) {
            // Aborting discards the partial entry so no half-written PNG becomes readable.
            editor.abort();
        }
    }

    /**
     * Returns the singleton instance of IconCache.<br/>
     */
    public static synchronized IconCache getInstance() {
        // Synchronized on the class like reset(), so creation and reset never interleave.
        if (instance == null) {
            instance = new IconCache();
        }
        return instance;
    }

    IconResult getIconOrDefault(String key) {
        Bitmap bm = null;
        IconLruCacheKey iconCacheKey = cacheKeys.get(key);
        if (iconCacheKey != null) {
            bm = memoryCache.get(iconCacheKey);
        }
        // Unlike getCachedIcon, a miss falls back to the marker or error bitmap tagged "default".
        return bm != null ? new IconResult(bm, key) : new IconResult(getDefaultIcon(), "default");
    }

    public boolean hasIcon(String hash) {
        // True once an id is registered, whether or not its bitmap is still in memory.
        return cacheKeys.containsKey(hash);
    }

    /**
     * Fetches from network or rescales from memory the cached icon when the requested
     * size differs from the cached one. The scale is multiplied with the screen density
     * scale factor on top.
     *
     * @param hash      Hash of a potentially existing cached Bitmap
     * @param scale     Scale factor
     * @param iconSize  Icon size values
     * @param listener  The Listener
     */
    public void resizeIcon(String hash, Float scale, MPIconSize iconSize, ImageCallback listener) {
        IconLruCacheKey iconCacheKey = cacheKeys.get(hash);
        if (iconCacheKey != null) {
            Bitmap bm = null;
            // For example, scale 1.5 on a display with density 2 gives a screenScale of 3.
            float screenScale = scale * DimensionUtils.getDensity();
            // Nothing happens when the hash is unknown, iconSize is null, or both scaled sizes are
            // equal; in those cases the listener is never called.
            if (iconSize != null && !iconCacheKey.getSize().scaleUp(iconCacheKey.getScale())
                    .equals(iconSize.scaleUp(screenScale))){

                // A remote refetch needs a stored URL, network access and a URL matching
                // IMAGE_ENDPOINT. Otherwise the bitmap in memory is rescaled.
                if (iconCacheKey.getUrl() != null && NetworkState.isOnline() && MPConstants.IMAGE_ENDPOINT
                        .matcher(iconCacheKey.getUrl()).matches()) {
                    fetchIconFromUrl(iconCacheKey.getUrl(), iconSize.getWidth(), iconSize.getHeight(),
                            BitmapUtils.ScaleMode.CONTAIN, screenScale, listener);
                } else {
                    // The resized bitmap gets a new pixel-hash id, and that new id is what the
                    // listener receives.
                    bm = memoryCache.get(iconCacheKey);
                    resizeAndCacheIcon(bm, iconSize.getWidth(), iconSize.getHeight(),
                            screenScale, listener);
                }
            }
        }
    }

    Bitmap getDefaultIcon() {
        if (MPDebugLog.isDeveloperMode()) {
            return errorBitmap;
        } else {
            return defaultBitmap;
        }
    }

    Bitmap getScaledIcon(String hash, double zoom) {
        Bitmap bitmap = null;
        IconLruCacheKey iconCacheKey = cacheKeys.get(hash);
        if (iconCacheKey != null) {
            // The disk tier is read here rather than memory, so only ids saved through saveToDisk
            // can be found. Other ids fall through to the default icon.
            bitmap = loadFromDisk(iconCacheKey.getId());
        }

        if (bitmap != null) {
            // For example, at zoom 18 a 1200x800 bitmap becomes 300x200. At zoom 20 or above, or
            // at 1000x1000, it is returned unchanged.
            if (shouldDownscale((float) zoom, bitmap.getHeight(), bitmap.getWidth())) {
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 4,
                        bitmap.getHeight() / 4, true);
            }
            return bitmap;
        } else {
            return getDefaultIcon();
        }
    }

    void getIconAsync(final String id, final OnResultAndDataReadyListener<IconResult> listener) {
        // Checked before switching threads, so only main-thread callers get their callback posted
        // back to the main thread. Other callers are called on the worker thread.
        final boolean postResult = TaskRunner.isMainThread();
        TaskRunner.runInBackground(() -> {
            IconLruCacheKey ck = cacheKeys.get(id);
            if (ck == null) {
                if (postResult)
                    TaskRunner.runOnMainThread(() -> listener.onResult(new IconResult(getDefaultIcon(), "default"), null));
                else {
                    listener.onResult(new IconResult(getDefaultIcon(), "default"), null);
                }
                return;
            }
            // No default substitution happens here. An evicted bitmap reaches the listener as null
            // with the original id.
            Bitmap bm = memoryCache.get(ck);
            if (postResult)
                TaskRunner.runOnMainThread(() -> listener.onResult(new IconResult(bm, id), null));
            else {
                listener.onResult(new IconResult(bm, id), null);
            }
        });
    }

    void createIconFromResource(final int resource, int styleId, final Float scale, final ImageCallback listener) {
        TaskRunner.runInBackground(() -> {
            Bitmap bitmap;
            // A null scale or a scale of 1 gives the plain square. For example, an iconSizePx of
            // 96 with scale 1.5 gives 144x144.
            if (scale != null && scale != 1f) {
                bitmap = BitmapUtils.fromResource(resource, styleId, (int) (iconSizePx * scale), (int) (iconSizePx * scale), true, true);
            } else {
                bitmap = BitmapUtils.fromResource(resource, styleId, iconSizePx, iconSizePx, true, true);
            }

            String id = hashBitmap(bitmap);
            // The key records the unscaled square and the scale. Its supplier rebuilds the same
            // bitmap from the resource.
            IconLruCacheKey iconCacheKey = new IconLruCacheKey(id, null,
                    scale != null ? scale : 1f, new MPIconSize(iconSizePx, iconSizePx),
                    () -> {
                        Bitmap bitmap1;
                        if (scale != null && scale != 1f) {
                            bitmap1 = BitmapUtils.fromResource(resource, styleId, (int) (iconSizePx * scale), (int) (iconSizePx * scale), true, true);
                        } else {
                            bitmap1 = BitmapUtils.fromResource(resource, styleId, iconSizePx, iconSizePx, true, true);
                        }
                        return bitmap1;
                    });

            // With an empty id nothing is cached, yet notifyResult still runs and reports the MD5
            // error.
            if (isValidKey(id)) {
                // Cache
                cacheKeys.put(id, iconCacheKey);
                memoryCache.put(iconCacheKey, bitmap);
            }
            notifyResult(id, bitmap, listener);
        });
    }

    void createIconFromDrawable(final Drawable drawable, int styleId, final Float scale, final ImageCallback listener) {
        TaskRunner.runInBackground(() -> {
            Bitmap bitmap;
            if (scale != null && scale != 1.0f) {
                bitmap = BitmapUtils.fromDrawable(drawable, styleId, (int) (iconSizePx * scale), (int) (iconSizePx * scale), true, true);
            } else {
                bitmap = BitmapUtils.fromDrawable(drawable, styleId, iconSizePx, iconSizePx, true, true);
            }

            String id = hashBitmap(bitmap);
            // The supplier captures the drawable, so the key keeps a reference to it for as long
            // as the key lives.
            IconLruCacheKey iconCacheKey = new IconLruCacheKey(id, null,
                    scale != null ? scale : 1f, new MPIconSize(iconSizePx, iconSizePx),
                    () -> {
                        Bitmap bitmap1;
                        if (scale != null && scale != 1f) {
                            bitmap1 = BitmapUtils.fromDrawable(drawable, styleId, (int) (iconSizePx * scale), (int) (iconSizePx * scale), true, true);
                        } else {
                            bitmap1 = BitmapUtils.fromDrawable(drawable, styleId, iconSizePx, iconSizePx, true, true);
                        }
                        return bitmap1;
                    });

            if (isValidKey(id)) {
                // Cache
                cacheKeys.put(id, iconCacheKey);
                memoryCache.put(iconCacheKey, bitmap);
            }
            notifyResult(id, bitmap, listener);
        });
    }

    void fetchIconFromUrl(final String url, final int width, final int height, final BitmapUtils.ScaleMode scaleMode,
                          final Float scale, final ImageCallback listener) {
        float scaleVal = scale != null ? scale : 1f;
        // For example, width 40, height 30 and scale 2 give w 80 and h 60.
        int h = (int) (height * scaleVal);
        int w = (int) (width * scaleVal);
        String path = DimensionUtils.getScaledImageUrl(url, h, w, scaleMode);
        // The id is the string hash of url, h and w concatenated; the example above hashes url +
        // "6080".
        String iconId = Integer.toString((url + h + w).hashCode());

        // The error is reported at once on the calling thread, before any id is reserved.
        if (path == null) {
            listener.onResult(null, new MIError(MIErrorEnum.NETWORK_ERROR, "Could not fetch image with url: " + url + ", and the given sizes: h:" + height + " w:" + width));
            return;
        }

        // Check overlapping requests using the provided url
        synchronized (pendingHashes) {
            // A repeated id is answered on the calling thread with the id and no error, even if
            // its first fetch is still running.
            if (pendingHashes.contains(iconId)) {
                listener.onResult(iconId, null);
                return;
            } else {
                pendingHashes.add(iconId);
            }
        }

        TaskRunner.runInBackground(() -> {
            Bitmap bitmap = loadScaledImage(path, width, height, scaleVal);
            // Freeing the id on failure lets a later call try the same request again.
            if (bitmap == null) {
                synchronized (pendingHashes) {
                    pendingHashes.remove(iconId);
                }
            }
            // When the id is already registered, notifyResult runs here and again after caching,
            // so the listener receives two calls.
            if (cacheKeys.containsKey(iconId)) {
                notifyResult(iconId, bitmap, listener);
            }

            // The URL is stored in the key so resizeIcon can fetch the image again at another
            // size.
            IconLruCacheKey iconCacheKey = new IconLruCacheKey(iconId, url, scaleVal,
                    new MPIconSize(width, height), () -> loadScaledImage(path, width, height, scaleVal));

            // Only a non-null bitmap is cached; a null bitmap reaches the listener as the "Bitmap
            // was null" error.
            if (isValidKey(iconId) && bitmap != null) {
                // Cache
                cacheKeys.put(iconId, iconCacheKey);
                memoryCache.put(iconCacheKey, bitmap);
            }

            notifyResult(iconId, bitmap, listener);
        });
    }

    void fetchSizedIcon(final String url, final double scale, final ImageCallback listener,
                        final double width, final double height) {
        // The key always records a scale of 1, whatever scale was passed in.
        float screenScale = 1f;
        String localHash = url + scale + width + height;
        String iconId = Integer.toString(localHash.hashCode());
        synchronized (pendingHashes) {
            if (pendingHashes.contains(iconId)) {
                listener.onResult(iconId, null);
                return;
            } else {
                pendingHashes.add(iconId);
            }
        }

        TaskRunner.runInBackground(() -> {
            Bitmap bitmap = downloadIcon(url, scale, width, height);
            if (bitmap != null) {
                // Records the size after downloadIcon has fitted and stretched the bitmap, not the
                // requested width and height.
                iconSizes.put(iconId, new MPIconSize(bitmap.getWidth(), bitmap.getHeight()));

                // A new entry is written to disk only, not to memory, so getCachedIcon misses it
                // while getScaledIcon can read it.
                if (!cacheKeys.containsKey(iconId)) {
                    // Cache miss
                    IconLruCacheKey iconCacheKey = new IconLruCacheKey(iconId, url, screenScale,
                            new MPIconSize((int)width, (int)height), () -> loadFromDisk(iconId));

                    if (isValidKey(iconId)) {
                        // Cache
                        cacheKeys.put(iconId, iconCacheKey);
                        saveToDisk(iconCacheKey.getId(), bitmap);
                    }
                }
            } else {
                synchronized (pendingHashes) {
                    pendingHashes.remove(iconId);
                }
            }
            notifyResult(iconId, bitmap, listener);
        });
    }

    private Bitmap loadImageSync(final String url, final int width, final int height) {
        // Blocks the calling thread until the provider's callback counts down, so every caller
        // here runs it from a background task.
        final CountDownLatch latch = new CountDownLatch(1);
        // A single-element array lets the callback hand its bitmap back to the waiting thread.
        final Bitmap[] imgs = new Bitmap[1];
        QuadaRix.getImageProvider().loadImageAsync(url, (bitmap, error) -> {
            Bitmap result = bitmap;
            if (result == null) {
                latch.countDown();
                return;
            }

            // && binds tighter than ||, so a zero dimension keeps the source's value. For example,
            // a request of 100x0 for a 200x150 image gives 100x150.
            if (result.getWidth() != width && width != 0 || result.getHeight() != height && height != 0) {
                //Scale image to desired size
                result = Bitmap.createScaledBitmap(result, width != 0 ? width : result.getWidth(),
                        height != 0 ? height : result.getHeight(), true);
            }
            imgs[0] = result;
            latch.countDown();
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and returns null, as if the load had
            // failed.
            Thread.currentThread().interrupt();
            return null;
        }
        return imgs[0];
    }

    private Bitmap loadScaledImage(final String url, final int width, final int height, final Float scale) {
        // For example, 40x30 with scale 2 loads at 80x60.
        if (scale != null && scale != 1) {
            return loadImageSync(url, (int) (width * scale), (int) (height * scale));
        } else {
            return loadImageSync(url, width, height);
        }
    }

    private Bitmap downloadIcon(final String url, final double scale, final double gsX, final double gsY) {
        final CountDownLatch latch = new CountDownLatch(1);
        final Bitmap[] imgs = new Bitmap[1];

        // The context is passed through a WeakReference, so the downloader does not keep it
        // reachable.
        new BitmapDownloader(new WeakReference<>(QuadaRix.getContext()),
                             url, QuadaRix.getAPIKey()).download((result, error) -> {
            Bitmap bm = result;
            if (bm == null) {
                latch.countDown();
                return;
            }

            int width = bm.getWidth();
            int height = bm.getHeight();
            double ratio = (double) bm.getWidth() / bm.getHeight();
            double realScale = scale / ratio;
            // gsX and gsY are divided by 0.014 to get the pixel box. For example, gsX 1.4 and gsY
            // 0.7 give a box of 100x50.
            double h = gsY / 0.014;
            double w = gsX / 0.014;
            double rawHeight = height / h;
            double rawWidth = width / w;

            // The bitmap is only ever shrunk to fit the box, keeping its aspect ratio. A 200x100
            // bitmap in a 100x50 box has both ratios at 2, so it becomes 100x50.
            if (rawHeight >= rawWidth) {
                if (rawHeight > 1) {
                    height = (int) h;
                    width = (int) (width / rawHeight);
                }
            } else if (rawWidth > 1) {
                height = (int) (height / rawWidth);
                width = (int) w;
            }

            // realScale is scale divided by the aspect ratio. With a 100x50 result (ratio 2),
            // scale 2 keeps 100x50, while scale 1 gives realScale 0.5 and a height of 50/0.5, so
            // 100x100.
            if (realScale > 1) {
                int scaledWidth = (int) (width * realScale);
                bm = Bitmap.createScaledBitmap(bm, scaledWidth, height, true);
            } else if (realScale < 1) {
                int scaledHeight = (int) (height / realScale);
                bm = Bitmap.createScaledBitmap(bm, width, scaledHeight, true);
            } else {
                bm = Bitmap.createScaledBitmap(bm, width, height, true);
            }
            imgs[0] = bm;
            latch.countDown();
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return imgs[0];
    }

    void createIconFromResourceSized(final int resource, int styleId, final int width, final int height,
                                     final Float scale, final ImageCallback listener) {
        TaskRunner.runInBackground(() -> {
            int h = height;
            int w = width;
            if (scale != null && scale != 1f) {
                h = (int) (h * scale);
                w = (int) (w * scale);
            }

            final int setHeight = h;
            final int setWidth = w;
            // The trailing flag is false here, unlike the unsized create methods.
            Bitmap bitmap = BitmapUtils.fromResource(resource, styleId, setWidth, setHeight, true, false);
            String id = hashBitmap(bitmap);
            // The key records the unscaled width and height, and a null scale is stored as null
            // rather than 1.
            IconLruCacheKey iconCacheKey = new IconLruCacheKey(id, null, scale, new MPIconSize(width, height),
                    () -> BitmapUtils.fromResource(resource, styleId, setWidth, setHeight, true, false));

            if (isValidKey(id)) {
                // Cache
                cacheKeys.put(id, iconCacheKey);
                memoryCache.put(iconCacheKey, bitmap);
            }
            notifyResult(id, bitmap, listener);
        });
    }

    void createIconFromDrawableSized(final Drawable drawable, int styleId, final int width, final int height,
                                     final Float scale, final ImageCallback listener) {
        TaskRunner.runInBackground(() -> {
            // mutate() keeps the styling applied below from changing other drawables that share
            // this one's constant state.
            Drawable drawable1 = drawable.mutate();
            int h = height;
            int w = width;
            if (scale != null && scale != 1f) {
                h = (int) (h * scale);
                w = (int) (w * scale);
            }

            final int setHeight = h;
            final int setWidth = w;
            Bitmap bitmap = BitmapUtils.fromDrawable(drawable1, styleId, setWidth, setHeight, true, false);
            String id = hashBitmap(bitmap);
            IconLruCacheKey iconCacheKey = new IconLruCacheKey(id, null, scale, new MPIconSize(width, height),
                    () -> BitmapUtils.fromDrawable(drawable1, styleId, setWidth, setHeight, true, false));

            if (isValidKey(id)) {
                // Cache
                cacheKeys.put(id, iconCacheKey);
                memoryCache.put(iconCacheKey, bitmap);
            }
            notifyResult(id, bitmap, listener);
        });
    }

    void scaleAndCacheIcon(final Bitmap bitmap, final Float scale, final ImageCallback listener) {
        TaskRunner.runInBackground(() -> {
            Bitmap bm;
            if (scale != null && scale != 1) {
                // For example, a 100x50 bitmap with scale 0.5 becomes 50x25, while the key records
                // 100x50.
                bm = BitmapUtils.scaleBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                        (int) (bitmap.getHeight() * scale), false);
            } else {
                bm = bitmap;
            }

            String id = hashBitmap(bm);
            IconLruCacheKey iconCacheKey = new IconLruCacheKey(id, null, scale,
                    new MPIconSize(bitmap.getWidth(), bitmap.getHeight()), () -> loadFromDisk(id));

            if (isValidKey(id)) {
                // Cache
                cacheKeys.put(id, iconCacheKey);
                // This path writes to disk and to memory, so getScaledIcon can still find the
                // bitmap after it has been evicted from memory.
                saveToDisk(iconCacheKey.getId(), bm);
                memoryCache.put(iconCacheKey, bm);
            }
            notifyResult(id, bm, listener);
        });
    }

    void resizeAndCacheIcon(final Bitmap bitmap, final int width, final int height,
                            final Float scale, final ImageCallback listener) {
        TaskRunner.runInBackground(() -> {
            Bitmap bm;
            if (scale != null && scale != 1) {
                // width and height are the target size. The source bitmap's own size is ignored
                // apart from being rescaled.
                bm = BitmapUtils.scaleBitmap(bitmap, (int) (width * scale), (int) (height * scale), false);
            } else {
                bm = BitmapUtils.scaleBitmap(bitmap, width, height, false);
            }

            String id = hashBitmap(bm);
            IconLruCacheKey iconCacheKey = new IconLruCacheKey(id, null, scale,
                    new MPIconSize(width, height), () -> loadFromDisk(id));

            if (isValidKey(id)) {
                // Cache
                cacheKeys.put(id, iconCacheKey);
                saveToDisk(iconCacheKey.getId(), bm);
                memoryCache.put(iconCacheKey, bm);
            }
            notifyResult(id, bm, listener);
        });
    }

    IconResult cacheBitmap(final Bitmap bm) {
        // Runs on the caller's thread, including the MD5 over every pixel and the disk write,
        // which waits on diskLock.
        String id = hashBitmap(bm);
        IconLruCacheKey iconCacheKey = new IconLruCacheKey(id, null,
                1f, new MPIconSize(bm.getWidth(), bm.getHeight()),
                () -> loadFromDisk(id));

        if (isValidKey(id)) {
            // Cache
            cacheKeys.put(id, iconCacheKey);
            saveToDisk(iconCacheKey.getId(), bm);
            memoryCache.put(iconCacheKey, bm);
        }

        // Returned even when the id is empty and nothing was cached.
        return new IconResult(bm, id);
    }

    private void notifyResult(String id, Bitmap bitmap, ImageCallback listener) {

        // There are three outcomes: the id with no error, an MD5 error for an empty id, or a
        // null-bitmap error. A null listener is tolerated in every case.
        if (bitmap != null) {
            if (!id.isEmpty()) {
                if (listener != null) {
                    listener.onResult(id, null);
                }
            } else {  // Failed to compute MD5
                if (listener != null) {
                    listener.onResult(null, new MIError(MIErrorEnum.UNKNOWN_ERROR, "Error computing MD5 hash for bitmap!"));
                }
            }
        } else {
            if (listener != null) {
                listener.onResult(null, new MIError(MIErrorEnum.UNKNOWN_ERROR, "Error! Bitmap was null!"));
            }
        }

    }

    /**
     * Computes MD5 hash and converts it to a byte[]
     *
     * @param input Variable length byte[] input is accepted
     * @return The computed hash as byte[]
     */
    private static byte[] computeMd5(byte[] input) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(input);
        } catch (NoSuchAlgorithmException e) {
            // The empty array becomes an empty id in toHexString, and isValidKey then refuses to
            // cache it.
            return new byte[0];
        }
        return md.digest();
    }

    /**
     * Returns true if the zoom is below 20 and the icon is above 1000px in either dimension
     *
     * @param zoom   Map zoom level
     * @param height Bitmap height
     * @param width  Bitmap width
     * @return boolean
     */
    static boolean shouldDownscale(float zoom, int height, int width) {
        // Both comparisons are strict, so zoom 20 or a side of exactly 1000 pixels does not
        // trigger downscaling.
        return zoom < 20.0f
                && (height > 1000 || width > 1000);
    }

}
