// Stand-in for the IJK video player, a renderer: it decodes and draws nothing, and plays a clip
// of the given length on the main thread's clock from the moment it is shown, reporting start,
// pause and finish to the ad's video listener.
package com.fenvirix.appunion.sdk.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.fenvirix.appunion.sdk.nativemsg.NativeAd;

public class IJKVideoView extends View {
    private int mDuration;
    private int mPosition;
    // Uptime at which playback last started from mPosition, or -1 while not playing.
    private long mStartedAt = -1;
    private NativeAd.NativeAdVideoListener mListener;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mFinish = new Runnable() {
        @Override
        public void run() {
            mPosition = mDuration;
            mStartedAt = -1;
            if (mListener != null) {
                mListener.onVideoPlayFinish();
            }
        }
    };

    public IJKVideoView(Context context, int durationMillis) {
        super(context);
        mDuration = durationMillis;
        setBackgroundColor(Color.BLACK);
    }

    public void setListener(NativeAd.NativeAdVideoListener listener) {
        mListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start();
    }

    public int getDuration() {
        return mDuration;
    }

    public int getCurrentProgress() {
        if (mStartedAt < 0) {
            return mPosition;
        }
        return (int) Math.min(mDuration, mPosition + SystemClock.uptimeMillis() - mStartedAt);
    }

    public void seekTo(int position) {
        boolean playing = mStartedAt >= 0;
        stop();
        mPosition = position;
        if (playing) {
            play();
        }
    }

    public void start() {
        if (mStartedAt < 0 && mPosition < mDuration) {
            play();
            if (mListener != null) {
                mListener.onVideoPlayStart();
            }
        }
    }

    private void play() {
        mStartedAt = SystemClock.uptimeMillis();
        mHandler.postDelayed(mFinish, mDuration - mPosition);
    }

    public void pause() {
        if (mStartedAt >= 0) {
            mPosition = getCurrentProgress();
            mStartedAt = -1;
            mHandler.removeCallbacks(mFinish);
            if (mListener != null) {
                mListener.onVideoPause();
            }
        }
    }

    public void stop() {
        mHandler.removeCallbacks(mFinish);
        mStartedAt = -1;
        mPosition = 0;
    }

    /**
     * The frame at the current position, as the view's size.
     */
    public Bitmap decodeFrame() {
        Bitmap frame = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        return frame;
    }
}
