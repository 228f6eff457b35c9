/*
 * Shows a native interstitial video ad: loadAd fetches one NativeData for the placement, accepts
 * it only if its render type is "plaqueVideo", and attaches a video listener that reports
 * readiness or failure to the caller's load listener. showInterstitial reads the mNativeData kept
 * by a successful loadAd, so it must come after loadAd's onAdLoaded. It inflates the layout, puts
 * the media view and text into it, hands the root to VigameUtils, and starts VigameApiActivity. A
 * countdown then reveals a close button that closes the activity and tears everything down through
 * destroyAd. While the ad shows, a screen broadcast receiver pauses playback and the countdown on
 * lock and resumes both on unlock.
 */
package com.fenvirix.appunion.sdk.nativemsg.plaque;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.libCore.API.R;
import com.fenvirix.appunion.sdk.PictureLoader;
import com.fenvirix.appunion.sdk.VigameUtils;
import com.fenvirix.appunion.sdk.nativemsg.NativeAd;
import com.fenvirix.appunion.sdk.nativemsg.NativeData;
import com.fenvirix.appunion.sdk.nativemsg.VigameApiActivity;
import com.fenvirix.appunion.sdk.nativemsg.VigameCountDownView;
import com.fenvirix.appunion.sdk.nativemsg.video.RewardVideo;
import com.fenvirix.appunion.sdk.video.IJKVideoView;

import java.util.List;

public class InterstitialVideo {
    private NativeData mNativeData;
    private String mPlacementId;
    private String TAG = "VigameNativeAd";
    private FrameLayout rootView;
    private FrameLayout mediaContainer;
    private FrameLayout nativeAdContainer;
    /**
     * Static, so the sound choice is shared by every instance in the process and carries over to
     * the next ad shown.
     */
    private static boolean voiceOn = true;
    /**
     * Private so that instances are only built with a context and placement id.
     */
    private InterstitialVideo() {
    }

    private Context mContext;
    private IJKVideoView ijkVideoView;
    private ImageView voiceSelector;

    public InterstitialVideo(Context context, String PlacementId) {
        this.mContext = context;
        this.mPlacementId = PlacementId;
    }

    private RewardVideo.RewardVideoOpenListener mVideoOpenListener;
    private ImageView imgIcon, imgLogo, imgClose;
    private TextView tvTittle, tvDesc, tvBtn;
    private VigameCountDownView countDownView;
    /**
     * Non-null once created; register and unregister both test it, and unregisterScreenListener
     * resets it to null.
     */
    private ScreenBroadcastReceiver mScreenReceiver;

    /**
     * 取消屏幕监听
     */
    public void unregisterScreenListener() {
        // Does nothing until a receiver is registered and the player is known; the same context is
        // used here as for registering. The receiver is dropped, so a later show registers anew.
        if (mScreenReceiver != null && ijkVideoView != null) {
            ijkVideoView.getContext().unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }
    }

    /**
     * 注册屏幕监听
     */
    public void registerScreenListener() {
        // ijkVideoView is only assigned in showInterstitial, so before a show this does nothing.
        // The player's context is used so that unregisterScreenListener removes the receiver from
        // the same context.
        if (ijkVideoView != null) {
            if (mScreenReceiver == null) mScreenReceiver = new ScreenBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            ijkVideoView.getContext().registerReceiver(mScreenReceiver, intentFilter);
        }
    }

    /**
     * 加载广告
     */
    public void loadAd(final InterstitialVideoLoadListener interstitialVideoLoadListener) {
        // A new NativeAd is built on each load, and only one item is requested.
        NativeAd mNativeAd = new NativeAd(mContext, mPlacementId);
        mNativeAd.loadAd(1, new NativeAd.NativeAdLoadListener() {
            @Override
            public void loadSuccess(List<NativeData> list) {
                // A null list, an empty list or a null first item all end in the same failure
                // message; any items after the first are ignored.
                if (list != null && list.size() > 0 && list.get(0) != null) {
                    mNativeData = list.get(0);
                    // The caller is not told of success when the data arrives; onAdLoaded comes
                    // only later, from onVideoLoaded.
                    if (!mNativeData.getRenderType().equals("plaqueVideo")) {
                        interstitialVideoLoadListener.onAdLoadFail("PlacementId is not plaque type");
                    } else {
                        mNativeData.setVideoListener(new NativeAd.NativeAdVideoListener() {
                            @Override
                            public void onVideoLoaded() {
                                interstitialVideoLoadListener.onAdLoaded();
                            }

                            @Override
                            public void onVideoLoadFailed(String msg) {
                                interstitialVideoLoadListener.onAdLoadFail(msg);
                            }

                            @Override
                            public void onVideoPlayStart() {
                                // Play start restarts the countdown from the player's current
                                // progress, so after a pause it is not started from zero again.
                                if (mVideoOpenListener != null) {
                                    mVideoOpenListener.onVideoStart();
                                }
                                if (countDownView != null && ijkVideoView != null) {
                                    countDownView.start(ijkVideoView.getCurrentProgress());
                                }
                            }

                            @Override
                            public void onVideoPause() {
                                // Stopping the countdown on pause keeps the close button from
                                // appearing while playback is halted.
                                if (countDownView != null) {
                                    countDownView.stop();
                                }
                                if (mVideoOpenListener != null) {
                                    mVideoOpenListener.onVideoPause();
                                }
                            }

                            @Override
                            public void onVideoPlayError(String errorMsg) {

                            }

                            @Override
                            public void onVideoPlayFinish() {
                                // At the end of playback the lock and unlock handling is no longer
                                // needed. The last frame is decoded and, if one is returned, laid
                                // over the container at full size before the player is removed, so
                                // the final image stays on screen instead of a blank area. If
                                // decodeFrame returns null, the player is neither stopped nor
                                // removed here.
                                unregisterScreenListener();
                                Bitmap mBitmap = ijkVideoView.decodeFrame();
                                if (mBitmap != null) {
                                    ImageView lastView = new ImageView(mContext);
                                    lastView.setImageBitmap(mBitmap);
                                    lastView.setScaleType(ImageView.ScaleType.FIT_XY);
                                    ijkVideoView.stop();
                                    mediaContainer.addView(lastView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                                    mediaContainer.removeView(ijkVideoView);
                                }
                                if (mVideoOpenListener != null) {
                                    mVideoOpenListener.onVideoFinished();
                                }
                            }
                        });
                    }
                } else {
                    interstitialVideoLoadListener.onAdLoadFail("InterstitialVideo return empty");
                }
            }

            @Override
            public void loadFailed(String error) {
                interstitialVideoLoadListener.onAdLoadFail(error);
            }
        });
    }

    /**
     * onAdLoaded is sent once the video has loaded. onAdLoadFail carries the NativeAd error, the
     * empty-result message, the wrong-type message, or the video load error.
     */
    public interface InterstitialVideoLoadListener {
        void onAdLoaded();

        void onAdLoadFail(String error);
    }

    /**
     * onAdShow, onAdClicked and onAdError are forwarded from the interaction listener given to
     * registerView; onAdClose is sent when the close button is tapped.
     */
    public interface InterstitialVideoOpenListener {
        void onAdShow();

        void onAdError();

        void onAdClicked();

        void onAdClose();
    }

    public void showInterstitial(final InterstitialVideoOpenListener openListener) {
        rootView =
                (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.vigame_native_plaque_video_layout, null);
        mediaContainer = rootView.findViewById(R.id.media_container);
        countDownView = rootView.findViewById(R.id.countDownView);
        imgClose = rootView.findViewById(R.id.img_close);
        imgIcon = rootView.findViewById(R.id.img_icon);
        imgLogo = rootView.findViewById(R.id.img_log);
        tvTittle = rootView.findViewById(R.id.tv_tittle);
        tvDesc = rootView.findViewById(R.id.tv_desc);
        tvBtn = rootView.findViewById(R.id.tv_btn);
        voiceSelector = rootView.findViewById(R.id.voice_selector);
        // The player is taken from child 0 of this media view a few lines below, so the media view
        // must hold the IJKVideoView as its first child.
        mediaContainer.addView(mNativeData.getMediaView(), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Applies the shared static sound setting to this ad before playback.
        if (voiceOn) {
            voiceSelector.setImageResource(R.drawable.vigame_volume_on);
            mNativeData.getMediaView().setVoiceOpen(true);
        } else {
            voiceSelector.setImageResource(R.drawable.vigame_volume_off);
            mNativeData.getMediaView().setVoiceOpen(false);
        }
        voiceSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping the static field changes the setting for later ads as well as this one.
                voiceOn = !voiceOn;
                if (voiceOn) {
                    voiceSelector.setImageResource(R.drawable.vigame_volume_on);
                    mNativeData.getMediaView().setVoiceOpen(true);
                } else {
                    voiceSelector.setImageResource(R.drawable.vigame_volume_off);
                    mNativeData.getMediaView().setVoiceOpen(false);
                }
            }
        });
        ijkVideoView = (IJKVideoView) mNativeData.getMediaView().getChildAt(0);
        // Sets how long the countdown runs before the close button appears.
        countDownView.setTimeLength(5000);
        // The receiver is created and registered when none is registered; a show while one is
        // registered reuses it, which keeps it from being registered twice.
        if (mScreenReceiver == null) {
            mScreenReceiver = new ScreenBroadcastReceiver();
            // 注册屏幕锁屏广播监听
            registerScreenListener();
        }
        // The countdown is started before its listener is attached; the finish handler is set
        // right after.
        countDownView.start(0);
        countDownView.setCountDownTimerListener(new VigameCountDownView.CountDownTimerListener() {
            @Override
            public void onStartCount() {

            }

            @Override
            public void onFinishCount() {
                //倒计时结束，显示关闭按钮
                countDownView.setVisibility(View.GONE);
                imgClose.setVisibility(View.VISIBLE);
                imgClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity is closed and the caller notified before destroyAd drops
                        // the references.
                        VigameUtils.closeAdActivity(mContext);
                        openListener.onAdClose();
                        destroyAd();
                    }
                });
            }
        });
        // Rewinds the player so that each show begins at the start of the video.
        ijkVideoView.seekTo(0);
        mNativeData.registerView(rootView, new NativeAd.NativeAdInteractionListener() {
            @Override
            public void onShow() {
                openListener.onAdShow();
            }

            @Override
            public void onClick() {
                openListener.onAdClicked();
            }

            @Override
            public void onError() {
                openListener.onAdError();
            }
        });
        // The root view is given to VigameUtils before VigameApiActivity is started.
        VigameUtils.setAdView(rootView);
        mContext.startActivity(new Intent(mContext, VigameApiActivity.class));
        // The icon comes from its URL when one exists; if there is no URL or the download fails,
        // the ad logo is used instead.
        if (mNativeData.getIconUrl() != null) {
            PictureLoader loader = new PictureLoader(mContext);
            loader.getPicture(mNativeData.getIconUrl(), new PictureLoader.PicLoadListener() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    imgIcon.setImageBitmap(bitmap);
                }

                @Override
                public void onFail() {
                    imgIcon.setImageBitmap(mNativeData.getLogo());
                }
            });
        } else {
            imgIcon.setImageBitmap(mNativeData.getLogo());
        }
        imgLogo.setImageBitmap(mNativeData.getLogo());
        // Title and description are hidden rather than left empty when the data has none.
        if (mNativeData.getTittle() != null) {
            tvTittle.setText(mNativeData.getTittle());
        } else {
            tvTittle.setVisibility(View.GONE);
        }
        if (mNativeData.getDesc() != null) {
            tvDesc.setText(mNativeData.getDesc());
        } else {
            tvDesc.setVisibility(View.GONE);
        }
        // Keeps only the last two characters of the button text, e.g. a four-character label
        // "立即下载" becomes "下载"; a label shorter than two characters is kept whole.
        tvBtn.setText(mNativeData.getButtonDesc() != null ?
                mNativeData.getButtonDesc().substring(Math.max(0, mNativeData.getButtonDesc().length() - 2)) : "下载");
        // dip2px turns 20 dp into pixels, so the size is set in pixel units.
        tvBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, VigameUtils.dip2px(mContext, 20));
        // The button label follows the download state. For example, progress 45 shows "45%"; a
        // finished download shows the install label; a failure goes back to the download label;
        // once installed, the label becomes open.
        mNativeData.setDownLoadListener(new NativeAd.NativeAdDownloadListener() {
            @Override
            public void onDownloadStart() {

            }

            @Override
            public void onDownloading(int progress) {
                tvBtn.setText(progress + "%");
            }

            @Override
            public void onDownloadFinish() {
                tvBtn.setText("安装");
            }

            @Override
            public void onDownloadFailed(String failedMsg) {
                tvBtn.setText("下载");
            }

            @Override
            public void onInstalled(String packetName) {
                tvBtn.setText("打开");
            }
        });
    }

    /**
     * 监听锁屏
     */
    public class ScreenBroadcastReceiver extends BroadcastReceiver {
        /**
         * Holds the action of the most recent broadcast.
         */
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) { // 开屏
                Log.e(TAG, "--开屏--");
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Log.e(TAG, "--锁屏--");
                if (ijkVideoView != null) {
                    ijkVideoView.pause();
                }
                if (countDownView != null) {
                    countDownView.stop();
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) { // 解锁
                Log.e(TAG, "--解锁--");
                if (countDownView != null && ijkVideoView != null) {
                    countDownView.start(ijkVideoView.getCurrentProgress());
                }
                if (ijkVideoView != null) {
                    ijkVideoView.start();
                }
            }
        }
    }

    /**
     * 注销
     */
    private void destroyAd() {
        // This must run before ijkVideoView is nulled below, because unregisterScreenListener does
        // nothing when the player reference is gone.
        unregisterScreenListener();
        TAG = null;
        if (mNativeData != null) {
            mNativeData.destroyAd();
        }
        mNativeData = null;
        rootView = null;
        mediaContainer = null;
        mVideoOpenListener = null;
        nativeAdContainer = null;
        imgIcon = null;
        tvTittle = null;
        tvDesc = null;
        tvBtn = null;
        imgLogo = null;
        // The player is stopped before its reference is dropped.
        if (ijkVideoView != null) {
            ijkVideoView.stop();
        }
        ijkVideoView = null;
        countDownView = null;
    }
}
