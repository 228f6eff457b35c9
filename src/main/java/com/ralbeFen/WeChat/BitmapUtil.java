package com.ralbeFen.WeChat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

public class BitmapUtil {
    // A PNG takes little more than 4 bytes a pixel, so this many pixels stay under WeChat's limit.
    private static final int MAX_PIXELS = (WXMediaMessage.THUMB_LENGTH_LIMIT - 4096) / 4;

    /**
     * Returns a new bitmap, scaled down to MAX_PIXELS when the given one is larger.
     */
    public static Bitmap bmpCompress(Bitmap bmp) {
        // The square root scales both sides by the same factor, so the area shrinks to at most
        // MAX_PIXELS. At four times MAX_PIXELS the scale is 0.5. The min keeps a bitmap from ever
        // being enlarged.
        double scale = Math.min(1, Math.sqrt((double) MAX_PIXELS / (bmp.getWidth() * bmp.getHeight())));
        // Truncation keeps the area at or under the limit. The max keeps a very thin bitmap at
        // least 1 pixel wide.
        int width = Math.max(1, (int) (bmp.getWidth() * scale));
        int height = Math.max(1, (int) (bmp.getHeight() * scale));
        // Always a new bitmap, even at scale 1; the given one is left untouched.
        Bitmap thumb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(thumb).drawBitmap(bmp, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return thumb;
    }
}
