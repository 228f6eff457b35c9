// Stand-in for the ad network's native ad: the fields the host stocked it with, a media view around
// the player for ads with a video, show and click reports, and the advertised app's download,
// reported on the main thread's clock after a click.
package com.fenvirix.appunion.sdk.nativemsg;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.fenvirix.appunion.sdk.video.IJKVideoView;

public class NativeData {
    private static final long DOWNLOAD_STEP_MILLIS = 500;
    private String mRenderType;
    private String mTitle;
    private String mDesc;
    private String mButtonDesc;
    private String mIconUrl;
    private Bitmap mLogo;
    private IJKVideoView mPlayer;
    private MediaView mMediaView;
    private NativeAd.NativeAdInteractionListener mInteractionListener;
    private NativeAd.NativeAdDownloadListener mDownloadListener;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * videoMillis is the length of the ad's video, 0 for an ad without one.
     */
    public NativeData(Context context, String renderType, String title, String desc, String buttonDesc,
                      String iconUrl, Bitmap logo, int videoMillis) {
        mRenderType = renderType;
        mTitle = title;
        mDesc = desc;
        mButtonDesc = buttonDesc;
        mIconUrl = iconUrl;
        mLogo = logo;
        if (videoMillis > 0) {
            mPlayer = new IJKVideoView(context, videoMillis);
            mMediaView = new MediaView(context);
            mMediaView.addView(mPlayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    public String getRenderType() {
        return mRenderType;
    }

    public String getTittle() {
        return mTitle;
    }

    public String getDesc() {
        return mDesc;
    }

    public String getButtonDesc() {
        return mButtonDesc;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public Bitmap getLogo() {
        return mLogo;
    }

    public MediaView getMediaView() {
        return mMediaView;
    }

    public void setVideoListener(final NativeAd.NativeAdVideoListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayer == null) {
                    listener.onVideoLoadFailed("The ad has no video");
                } else {
                    mPlayer.setListener(listener);
                    listener.onVideoLoaded();
                }
            }
        });
    }

    /**
     * onShow comes once the view is attached to a window; a click starts the app's download.
     */
    public void registerView(View view, NativeAd.NativeAdInteractionListener listener) {
        mInteractionListener = listener;
        view.post(new Runnable() {
            @Override
            public void run() {
                if (mInteractionListener != null) {
                    mInteractionListener.onShow();
                }
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInteractionListener == null) {
                    return;
                }
                mInteractionListener.onClick();
                for (int progress = 0; progress <= 100; progress += 25) {
                    final int step = progress;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mDownloadListener == null) {
                                return;
                            }
                            if (step == 0) {
                                mDownloadListener.onDownloadStart();
                            } else if (step < 100) {
                                mDownloadListener.onDownloading(step);
                            } else {
                                mDownloadListener.onDownloadFinish();
                            }
                        }
                    }, step / 25 * DOWNLOAD_STEP_MILLIS);
                }
            }
        });
    }

    public void setDownLoadListener(NativeAd.NativeAdDownloadListener listener) {
        mDownloadListener = listener;
    }

    public void destroyAd() {
        mHandler.removeCallbacksAndMessages(null);
        mInteractionListener = null;
        mDownloadListener = null;
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.setListener(null);
        }
    }

    /**
     * The ad's media view; its child 0 is the player.
     */
    public static class MediaView extends FrameLayout {
        private boolean mVoiceOpen = true;

        public MediaView(Context context) {
            super(context);
        }

        public void setVoiceOpen(boolean voiceOpen) {
            mVoiceOpen = voiceOpen;
        }
    }
}
