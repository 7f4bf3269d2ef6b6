package com.pelvomex.officebox.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.pelvomex.officebox.R;
import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.server.HttpUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images of the server into ImageViews. The request goes off the main thread through the
 * app's HTTP client with the login session's cookies; only an answer whose Content-Type is the
 * MIME type of an image extension is shown. Decoded images are kept in a small memory cache
 * shared by all loaders, keyed by URL. A view recycled for another URL before its image came
 * keeps the newer request's image.
 */
public class ImageLoader {

    /**
     * Longest side of an image decoded by displayImage.
     */
    public static final int MAX_SIZE = 1024;

    /**
     * The MIME types of the extensions AppUtils.isImage accepts, for when the platform's type
     * table lacks one.
     */
    private static final String[] IMAGE_TYPES = {"image/jpeg", "image/pjpeg", "image/png",
            "image/gif", "image/bmp", "image/x-ms-bmp"};

    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Map<ImageView, String> sRequests =
            Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 16 * 1024 * 1024)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }
    };

    protected Context mContext;

    public ImageLoader(Context context) {
        mContext = context;
    }

    public void displayImage(ImageView view, String url) {
        load(view, url, MAX_SIZE, 0, false, R.drawable.file_s_image);
    }

    /**
     * Shows the image of url in view: at most maxSize pixels on its longer side, turned by
     * rotation degrees, from the memory cache unless refresh is set. The placeholder shows until
     * the image is there, and stays when it cannot be had.
     */
    public void load(final ImageView view, final String url, final int maxSize, final int rotation,
                     boolean refresh, final int placeholder) {
        final String key = url + "#" + maxSize + "#" + rotation;
        sRequests.put(view, key);
        Bitmap cached = refresh ? null : sCache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageResource(placeholder);
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url, maxSize, rotation);
                if (bitmap == null)
                    return;
                sCache.put(key, bitmap);
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (key.equals(sRequests.get(view)))
                            view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    /**
     * Downloads and decodes one image; null on any failure.
     */
    private static Bitmap fetch(String url, int maxSize, int rotation) {
        if (HttpUtils.getClient() == null)
            return null;
        try {
            HttpClient client = HttpUtils.getClient().getHttpClient();
            HttpContext context = new BasicHttpContext();
            context.setAttribute(ClientContext.COOKIE_STORE, HttpUtils.getCookie());
            HttpResponse response = client.execute(new HttpGet(url), context);
            HttpEntity entity = response.getEntity();
            byte[] data = entity == null ? null : EntityUtils.toByteArray(entity);
            if (response.getStatusLine().getStatusCode() != 200 || data == null) {
                DLog.e("ImageLoader", url + " -> " + response.getStatusLine());
                return null;
            }
            if (!isImageType(response.getFirstHeader("Content-Type"))) {
                DLog.e("ImageLoader", url + " is not an image");
                return null;
            }
            return decode(data, maxSize, rotation);
        } catch (Exception e) {
            DLog.e("ImageLoader", url + " " + e);
            return null;
        }
    }

    /**
     * True when the Content-Type is the MIME type of an image extension, e.g. image/png.
     */
    static boolean isImageType(Header header) {
        if (header == null)
            return false;
        String type = header.getValue();
        int semi = type.indexOf(';');
        if (semi >= 0)
            type = type.substring(0, semi);
        type = type.trim().toLowerCase();
        for (String known : IMAGE_TYPES) {
            if (known.equals(type))
                return true;
        }
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        return ext != null && AppUtils.isImage(ext);
    }

    private static Bitmap decode(byte[] data, int maxSize, int rotation) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= maxSize || bounds.outHeight / (sample * 2) >= maxSize)
            sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null || rotation % 360 == 0)
            return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
