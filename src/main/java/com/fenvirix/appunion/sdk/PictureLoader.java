/*
 * Fetches a picture from a URL and decodes it into a Bitmap on a new thread, then posts the
 * outcome to a Handler bound to the context's main looper. Because of this, the PicLoadListener is
 * always called on the main thread. Each getPicture call ends in exactly one of onLoaded or
 * onFail.
 */
package com.fenvirix.appunion.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads and decodes a picture on a worker thread, and answers on the main thread.
 */
public class PictureLoader {
    /**
     * Bound to the main looper in the constructor, so every posted answer runs on the main thread.
     */
    private Handler mHandler;

    public PictureLoader(Context context) {
        mHandler = new Handler(context.getMainLooper());
    }

    /**
     * Each call starts its own thread, so overlapping calls may answer in any order.
     */
    public void getPicture(final String url, final PicLoadListener listener) {
        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    InputStream in = new URL(url).openStream();
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    // A failed download is only printed here; the null bitmap then carries the
                    // failure on to onFail.
                    e.printStackTrace();
                }
                final Bitmap picture = bitmap;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // BitmapFactory returns null for data it cannot decode, so bytes that are
                        // not a picture also end in onFail.
                        if (picture != null) {
                            listener.onLoaded(picture);
                        } else {
                            listener.onFail();
                        }
                    }
                });
            }
        }.start();
    }

    public interface PicLoadListener {
        void onLoaded(Bitmap bitmap);

        void onFail();
    }
}
