/*
 * Downloads poster images on two background threads, downsizes them, caches them in memory and
 * sets them on ImageViews from the main thread. Each view is tagged with the key it was last asked
 * for, so a recycled view only receives the bitmap of its latest request. close is final:
 * afterwards load does nothing and pending work is dropped.
 */
package local.rezkaag;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PosterLoader {
  private final ExecutorService work = Executors.newFixedThreadPool(2);
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Capacity is counted in bitmap bytes, holding about 6 MiB of decoded posters.
   */
  private final LruCache<String, Bitmap> cache =
      new LruCache<String, Bitmap>(6 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) {
          return value.getByteCount();
        }
      };
  private volatile boolean closed;

  void load(String key, final ImageView view) {
    if (closed) return;
    view.setTag(key);
    Bitmap cached = cache.get(key);
    if (cached != null) { view.setImageBitmap(cached); return; }
    // Only HTTPS URLs are fetched; other keys are served from the cache or not at all.
    if (!key.startsWith("https://")) return;
    // Held weakly so that a queued download does not keep a discarded view alive.
    final WeakReference<ImageView> target = new WeakReference<>(view);
    work.execute(() -> {
      if (closed || Thread.currentThread().isInterrupted()) return;
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(key).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = connection.getInputStream()) {
          byte[] block = new byte[4096];
          for (int read; (read = input.read(block)) > 0;) {
            // Stops without caching once the body would pass 2 MiB (2 << 20 bytes).
            if (bytes.size() + read > (2 << 20)) return;
            bytes.write(block, 0, read);
          }
        }
        byte[] encoded = bytes.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(encoded, 0, encoded.length, options);
        options.inSampleSize = 1;
        // Doubles the sample size until the decode fits 420 by 630. Example: 1000x1500 goes 1, 2,
        // then 4, giving 250x375. If the bounds pass fails, width and height are -1, the loop is
        // skipped and the null bitmap is dropped below.
        while (options.outWidth / options.inSampleSize > 420
            || options.outHeight / options.inSampleSize > 630) options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        final Bitmap bitmap =
            BitmapFactory.decodeByteArray(encoded, 0, encoded.length, options);
        if (bitmap == null || closed) return;
        cache.put(key, bitmap);
        main.post(() -> {
          ImageView current = target.get();
          // The tag check drops results for a view that has since been rebound to another key.
          if (!closed && current != null && key.equals(current.getTag()))
            current.setImageBitmap(bitmap);
        });
      } catch (Exception ignored) {
      } finally {
        if (connection != null) connection.disconnect();
      }
    });
  }

  void close() {
    closed = true;
    work.shutdownNow();
    main.removeCallbacksAndMessages(null);
    cache.evictAll();
  }

  /** Drops all cached posters. */
  void trim() {
    cache.evictAll();
  }
}
