// Stand-in for the ad network's native ad request: it answers, on the main thread, the ads that
// the host stocked for the placement with stock(), and fails for a placement it has no stock for.
package com.fenvirix.appunion.sdk.nativemsg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeAd {
    private static final Map<String, List<NativeData>> STOCK = new HashMap<String, List<NativeData>>();
    private String mPlacementId;

    public NativeAd(Context context, String placementId) {
        mPlacementId = placementId;
    }

    /**
     * Adds ads to the placement's stock; with none, the placement is known but has no fill.
     */
    public static void stock(String placementId, NativeData... ads) {
        if (!STOCK.containsKey(placementId)) {
            STOCK.put(placementId, new ArrayList<NativeData>());
        }
        for (NativeData ad : ads) {
            STOCK.get(placementId).add(ad);
        }
    }

    /**
     * Each stocked ad is answered once, up to count of them.
     */
    public void loadAd(final int count, final NativeAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<NativeData> stock = STOCK.get(mPlacementId);
                if (stock == null) {
                    listener.loadFailed("No ad for placement " + mPlacementId);
                    return;
                }
                List<NativeData> ads = new ArrayList<NativeData>(stock.subList(0, Math.min(count, stock.size())));
                stock.removeAll(ads);
                listener.loadSuccess(ads);
            }
        });
    }

    public interface NativeAdLoadListener {
        void loadSuccess(List<NativeData> list);

        void loadFailed(String error);
    }

    public interface NativeAdVideoListener {
        void onVideoLoaded();

        void onVideoLoadFailed(String error);

        void onVideoPlayStart();

        void onVideoPlayFinish();

        void onVideoPause();

        void onVideoPlayError(String error);
    }

    public interface NativeAdInteractionListener {
        void onShow();

        void onClick();

        void onError();
    }

    public interface NativeAdDownloadListener {
        void onDownloadStart();

        void onDownloading(int progress);

        void onDownloadFinish();

        void onDownloadFailed(String failedMsg);

        void onInstalled(String packageName);
    }
}
