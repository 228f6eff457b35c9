/*
 * Loads one native ad for a placement and presents it inside a FrameLayout owned by this object.
 * For the "miniVideo" render type it waits for the video and shows the media view, falling back to
 * the icon image if the video fails. Other types load the icon image straight away. In every
 * success path the root view goes to the listener first, then is registered with the ad data so
 * show, click and error events reach the same listener. When the root view leaves its window, the
 * ad is destroyed and the fields are nulled.
 */
package com.fenvirix.appunion.sdk.nativemsg.icon;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenvirix.android.common.logging.Log;
import com.fenvirix.appunion.sdk.PictureLoader;
import com.fenvirix.appunion.sdk.VigameUtils;
import com.fenvirix.appunion.sdk.nativemsg.NativeAd;
import com.fenvirix.appunion.sdk.nativemsg.NativeData;

import java.util.List;
import java.util.Map;

public class IconAd {

    private String mPlacementId;
    private Context mContext;
    private NativeData nativeData;
    /**
     * The container handed to callers. Its hashCode string is the key used by setAdListener.
     */
    private FrameLayout rootView;

    private IconAd() {
    }

    public IconAd(Context context, String placementId) {
        this.mContext = context;
        this.mPlacementId = placementId;
        // Subclassing ties the ad's lifetime to the view: detaching it from the window triggers
        // destroyAd.
        rootView = new FrameLayout(mContext) {
            @Override
            protected void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                Log.i("VigameNative", "Icon onDetachedFromWindow");
                destroyAd();
            }
        };
    }


    public void loadAd(final IconListener iconLoadListener) {
        // Requests a single item, and only the first element of the result is used.
        new NativeAd(mContext, mPlacementId).loadAd(1, new NativeAd.NativeAdLoadListener() {
            @Override
            public void loadSuccess(List<NativeData> nativeDataList) {
                // A null or empty list, or a null first element, is reported as a load failure
                // with a fixed message.
                if (null != nativeDataList && nativeDataList.size() > 0 && nativeDataList.get(0) != null) {
                    nativeData = nativeDataList.get(0);
                    // getRenderType() must not be null, since equals is called on it.
                    if (nativeData.getRenderType().equals("miniVideo")) {
                        nativeData.setVideoListener(new NativeAd.NativeAdVideoListener() {
                            @Override
                            public void onVideoLoaded() {
                                Log.i("VigameNativeAd", "icon video load success");
                                // A view can have only one parent, so the media view is detached
                                // from any previous one before it is added.
                                ViewGroup parent = (ViewGroup) nativeData.getMediaView().getParent();
                                if (parent != null && parent instanceof ViewGroup) {
                                    parent.removeView(nativeData.getMediaView());
                                }
                                rootView.addView(nativeData.getMediaView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                // The listener receives the root view before registerView runs, so
                                // it can attach the view first.
                                iconLoadListener.onAdLoaded(rootView);
                                registerView(iconLoadListener);
                            }

                            @Override
                            public void onVideoLoadFailed(String eMessage) {
                                // If the video fails, the static icon is tried instead. The video
                                // error text is passed on only when there is no icon URL.
                                if (nativeData.getIconUrl() != null) {
                                    PictureLoader pictureLoader = new PictureLoader(mContext);
                                    pictureLoader.getPicture(nativeData.getIconUrl(), new PictureLoader.PicLoadListener() {
                                        @Override
                                        public void onLoaded(Bitmap bitmap) {
                                            onEventImage(bitmap, iconLoadListener);
                                        }

                                        @Override
                                        public void onFail() {
                                            iconLoadListener.onAdLoadFail("Icon download failed");
                                        }
                                    });
                                } else {
                                    iconLoadListener.onAdLoadFail(eMessage);
                                }

                            }

                            @Override
                            public void onVideoPlayStart() {

                            }

                            @Override
                            public void onVideoPlayFinish() {

                            }

                            @Override
                            public void onVideoPause() {

                            }

                            @Override
                            public void onVideoPlayError(String msg) {

                            }
                        });
                    } else {
                        // Non-video ads need an icon URL. Without one, the load fails without any
                        // download.
                        if (nativeData.getIconUrl() != null) {
                            PictureLoader pictureLoader = new PictureLoader(mContext);
                            pictureLoader.getPicture(nativeData.getIconUrl(), new PictureLoader.PicLoadListener() {
                                @Override
                                public void onLoaded(Bitmap bitmap) {
                                    onEventImage(bitmap, iconLoadListener);
                                }

                                @Override
                                public void onFail() {
                                    iconLoadListener.onAdLoadFail("Icon download failed");
                                }
                            });
                        } else {
                            iconLoadListener.onAdLoadFail("Icon url is null");
                        }
                    }
                } else {
                    iconLoadListener.onAdLoadFail("Interstitial return empty");
                }
            }

            @Override
            public void loadFailed(String eMessage) {
                // The request's failure message is forwarded unchanged.
                iconLoadListener.onAdLoadFail(eMessage);
            }
        });
    }


    private void destroyAd() {
        if (nativeData != null) {
            // The ad data is released before the references are dropped.
            nativeData.destroyAd();
        }
        mPlacementId = null;
        nativeData = null;
        // After this, rootView is null, so setAdListener can no longer be called on this instance.
        rootView = null;
    }


    private void onEventImage(Bitmap bitmap, IconListener iconLoadListener) {
        ImageView iconView = new ImageView(mContext);
        // FIT_XY stretches the bitmap to the root's bounds without keeping its aspect ratio.
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        iconView.setImageBitmap(bitmap);
        rootView.addView(iconView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        iconLoadListener.onAdLoaded(rootView);
        registerView(iconLoadListener);
    }

    private void registerView(final IconListener iconLoadListener) {
        // Show, click and error events on the root view are forwarded one to one to the icon
        // listener.
        nativeData.registerView(rootView, new NativeAd.NativeAdInteractionListener() {
            @Override
            public void onShow() {
                iconLoadListener.onAdShow();
            }

            @Override
            public void onClick() {
                iconLoadListener.onAdClicked();
            }

            @Override
            public void onError() {
                iconLoadListener.onAdError();
            }
        });
    }


    public void setAdListener(AdListener adListener) {
        // The listener goes into a shared map keyed by the root view's hash, so it must be set
        // while rootView is still non-null.
        VigameUtils.mAdListenerMap.put(String.valueOf(rootView.hashCode()), adListener);
    }


    /**
     * Load results and interaction events for one icon. onAdLoaded receives the root FrameLayout.
     */
    public interface IconListener {
        public void onAdLoaded(View view);

        public void onAdLoadFail(String msg);

        public void onAdShow();

        public void onAdClicked();

        public void onAdError();
    }

    public interface AdListener {

        boolean isAdReady();

        void openAd(String eventId);

        void openMsgAd(String placementId, FrameLayout drawLayout);

        void onEvent(String eventId, Map<String, String> map);

        void closeAd(String eventId);

        void onDrawClose();
    }
}
