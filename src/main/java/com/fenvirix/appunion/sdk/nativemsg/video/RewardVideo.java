/*
 * Shows one native video ad as a full-screen rewarded video. loadAd asks NativeAd for a single ad,
 * keeps it only if its render type is "video", and hooks its video callbacks to the countdown, the
 * screen receiver and the open listener. showAd then builds the layout around the ad's media view
 * and starts VigameApiActivity, so it needs a successful loadAd first. Playback, the countdown and
 * a screen broadcast receiver share the player and countdown fields, which destroyAd clears when
 * the close button is tapped. After a close, a new loadAd is needed before the next showAd.
 */
package com.fenvirix.appunion.sdk.nativemsg.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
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
import com.fenvirix.appunion.sdk.video.IJKVideoView;

import java.util.List;

public class RewardVideo {
    /**
     * Static, so the mute choice is shared by every RewardVideo and carries over to the next ad
     * shown in the process.
     */
    private static boolean voiceOn = true;
    private ScreenBroadcastReceiver mScreenReceiver;
    private ImageView imgIcon;
    private TextView tvTittle;
    private TextView tvDesc;
    private TextView tvBtn;
    private FrameLayout mediaContainer;
    private NativeData mNativeData;
    private IJKVideoView ijkVideoView;
    private ImageView imgLogo;
    private FrameLayout rootView;
    private RewardVideoOpenListener mVideoOpenListener;
    private FrameLayout nativeAdContainer;
    private VigameCountDownView countDownView;
    /**
     * Tag for the screen receiver's log lines.
     */
    private String TAG = "RewardVideo";
    private Context mContext;
    private String placementId;
    private ImageView voiceSelector;
    private ImageView imgClose;

    /**
     * Unused no-argument form; the public constructor is the one that sets the context and
     * placement id the other methods rely on.
     */
    private RewardVideo() {

    }


    /**
     * The context inflates the layout, starts the activity and loads the icon; the placement id
     * goes to a fresh NativeAd on every loadAd.
     */
    public RewardVideo(Context context, String placementId) {
        this.mContext = context;
        this.placementId = placementId;

    }


    /**
     * Does nothing unless a receiver is registered and the player exists. It drops the receiver,
     * so the next show or registerScreenListener registers a new one.
     */
    public void unregisterScreenListener() {
        if (mScreenReceiver != null && ijkVideoView != null) {
            ijkVideoView.getContext().unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }
    }

    /**
     * Does nothing before showAd has set the player. The receiver is registered on the player's
     * context for screen on, screen off and user present.
     */
    public void registerScreenListener() {
        if (ijkVideoView != null) {
            if (mScreenReceiver == null) mScreenReceiver = new ScreenBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            ijkVideoView.getContext().registerReceiver(mScreenReceiver, filter);
        }
    }

    /**
     * Asks for exactly one ad, and each call overwrites mNativeData. Failures from NativeAd, an
     * empty or null-headed list and a non-video render type all go to onAdLoadFail.
     */
    public void loadAd(final RewardVideoListener rewardVideoListener) {

        new NativeAd(mContext, placementId).loadAd(1, new NativeAd.NativeAdLoadListener() {
            @Override
            public void loadSuccess(List<NativeData> list) {
                if (list != null && list.size() > 0 && list.get(0) != null) {
                    mNativeData = list.get(0);
                    if (mNativeData.getRenderType().equals("video")) {
                        // For a video ad, onAdLoaded fires only when the video itself reports
                        // loaded, not when the list arrives.
                        mNativeData.setVideoListener(new NativeAd.NativeAdVideoListener() {
                            @Override
                            public void onVideoLoaded() {
                                rewardVideoListener.onAdLoaded();
                            }

                            @Override
                            public void onVideoLoadFailed(String error) {
                                rewardVideoListener.onAdLoadFail(error);
                            }

                            @Override
                            public void onVideoPlayStart() {
                                if (mVideoOpenListener != null) {
                                    mVideoOpenListener.onVideoStart();
                                }
                                // Resumes the countdown from the player's current position, so
                                // after a pause it carries on instead of restarting.
                                if (countDownView != null && ijkVideoView != null) {
                                    countDownView.start(ijkVideoView.getCurrentProgress());
                                }
                            }

                            @Override
                            public void onVideoPause() {
                                // The countdown stops with the video so the two stay in step.
                                if (countDownView != null) {
                                    countDownView.stop();
                                }
                                if (mVideoOpenListener != null) {
                                    mVideoOpenListener.onVideoPause();
                                }

                            }

                            @Override
                            public void onVideoPlayError(String error) {

                            }

                            @Override
                            public void onVideoPlayFinish() {
                                // Once playback ends, screen events no longer need to pause or
                                // resume anything.
                                unregisterScreenListener();
                                // The last frame is grabbed before stop; the still image is added
                                // before the player is removed, so the container is never empty.
                                // If no frame comes back, the player stays in place.
                                Bitmap b = ijkVideoView.decodeFrame();
                                if (b != null) {
                                    ImageView lastFrameImageView = new ImageView(mContext);
                                    lastFrameImageView.setImageBitmap(b);
                                    lastFrameImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                    ijkVideoView.stop();
                                    mediaContainer.addView(lastFrameImageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                    mediaContainer.removeView(ijkVideoView);
                                }
                                if (mVideoOpenListener != null) {
                                    mVideoOpenListener.onVideoFinished();
                                }
                            }

                        });

                    } else {
                        rewardVideoListener.onAdLoadFail("PlacementId is not reward video type");
                    }
                } else {
                    rewardVideoListener.onAdLoadFail("RewardVideo return empty");

                }

            }

            @Override
            public void loadFailed(String eroor) {
                rewardVideoListener.onAdLoadFail(eroor);

            }
        });
    }

    /**
     * Builds a fresh view tree on every call and reads mNativeData without a check, so loadAd must
     * have stored an ad.
     */
    public void showAd(final RewardVideoOpenListener openListener) {
        mVideoOpenListener = openListener;
        rootView = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.vigame_native_reward_video_layout, null);
        mediaContainer = rootView.findViewById(R.id.media_container);
        nativeAdContainer = rootView.findViewById(R.id.native_ad_container);
        countDownView = rootView.findViewById(R.id.countDownView);

        imgIcon = rootView.findViewById(R.id.img_icon);
        imgLogo = rootView.findViewById(R.id.img_log);
        tvTittle = rootView.findViewById(R.id.tv_tittle);
        tvDesc = rootView.findViewById(R.id.tv_desc);
        tvBtn = rootView.findViewById(R.id.tv_btn);
        voiceSelector = rootView.findViewById(R.id.voice_selector);
        imgClose = rootView.findViewById(R.id.img_close);
        mediaContainer.addView(mNativeData.getMediaView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The player is taken as the first child of the ad's media view.
        ijkVideoView = (IJKVideoView) mNativeData.getMediaView().getChildAt(0);
        // The countdown length is the video's duration.
        countDownView.setTimeLength(ijkVideoView.getDuration());
        // The receiver is created and registered when none is registered. A second showAd call
        // while one is registered reuses it without registering it again.
        if (mScreenReceiver == null) {
            mScreenReceiver = new ScreenBroadcastReceiver();
            registerScreenListener();
        }
        // The countdown starts from 0, matching the seekTo(0) below, so both begin at the start.
        countDownView.start(0);

        // Applies the shared sound setting to both the icon and the player before any tap.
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
                // Flipping the static field also changes the starting state of later ads.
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
        countDownView.setCountDownTimerListener(new VigameCountDownView.CountDownTimerListener() {
            @Override
            public void onStartCount() {

            }

            @Override
            public void onFinishCount() {
                // When the count ends, it shows "0", then 200 ms later swaps the countdown for the
                // close button, so closing is offered only after the countdown.
                countDownView.setEndText("0");
                countDownView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        countDownView.setVisibility(View.GONE);
                        imgClose.setVisibility(View.VISIBLE);

                    }
                }, 200);
            }
        });
        ijkVideoView.seekTo(0);
        // Binding the root view routes the ad's show, click and error events to the open listener.
        mNativeData.registerView(rootView, new NativeAd.NativeAdInteractionListener() {
            @Override
            public void onShow() {
                openListener.onVideoShow();
            }

            @Override
            public void onClick() {
                openListener.onAdClicked();
            }

            @Override
            public void onError() {
                openListener.onVideoError();
            }
        });
        // The root view is handed to VigameUtils before VigameApiActivity is started.
        VigameUtils.setAdView(rootView);

        mContext.startActivity(new Intent(mContext, VigameApiActivity.class));
        // The icon comes from the URL, and the logo bitmap is used when there is no URL or loading
        // fails.
        if (mNativeData.getIconUrl() != null) {
            new PictureLoader(mContext).getPicture(mNativeData.getIconUrl(), new PictureLoader.PicLoadListener() {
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


        // A missing title or description hides its view instead of showing empty text.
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
        // Keeps only the last two characters of the button text, or the whole of a shorter one;
        // when no text is given, the label falls back to the same download label the download
        // listener restores on failure.
        tvBtn.setText(mNativeData.getButtonDesc() != null ? mNativeData.getButtonDesc().substring(Math.max(0, mNativeData.getButtonDesc().length() - 2)) : "下载");
        // The text size is given in pixels, converted from 20 dp for the device density.
        tvBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, VigameUtils.dip2px(mContext, 20));
        // Closes the activity, tells the caller, then clears state; after this mNativeData is null
        // and showAd cannot run until another loadAd.
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VigameUtils.closeAdActivity(mContext);
                openListener.onAdClose();
                destroyAd();
            }
        });
        // Keeps the button label in step with the download: progress 45 shows "45%", and finish,
        // failure and install each set their own label.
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
            public void onDownloadFailed(String failed) {
                tvBtn.setText("下载");

            }

            @Override
            public void onInstalled(String appPkg) {
                tvBtn.setText("打开");
            }
        });

    }

    /**
     * Unregisters the screen receiver, releases the native ad and drops view references.
     * voiceSelector and imgClose are left set.
     */
    private void destroyAd() {
        // Must run before ijkVideoView is cleared, since unregisterScreenListener does nothing
        // without the player.
        unregisterScreenListener();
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
        ijkVideoView = null;
        countDownView = null;
    }


    /**
     * Loading outcome; for video ads, success is reported only after the video has loaded.
     */
    public interface RewardVideoListener {
        void onAdLoaded();

        void onAdLoadFail(String error);
    }

    /**
     * onVideoShow, onAdClicked and onVideoError come from the bound view, start, pause and finish
     * from the video callbacks, and onAdClose from the close button.
     */
    public interface RewardVideoOpenListener {
        void onVideoShow();

        void onVideoStart();

        void onVideoPause();

        void onVideoError();

        void onVideoFinished();

        void onAdClicked();

        void onAdClose();
    }

	/**
	 * Inner class that works on the enclosing ad's player and countdown. Screen off pauses both;
	 * user present, not screen on, resumes them, with the countdown restarted from the player's
	 * position first. Screen on only logs.
	 */
	public class ScreenBroadcastReceiver extends BroadcastReceiver {
        /**
         * Holds the action of the last broadcast received, replaced on each call.
         */
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) { // 开屏
                Log.e(TAG, "--开屏--");
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) { // 锁屏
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


}
