/*
 * Circular countdown indicator that draws a filled circle, a border arc that grows clockwise from
 * the top, and a centred label with the remaining whole seconds. start() runs a CountDownTimer
 * that ticks every 50 ms, updates progress (0 to 360 degrees) and the label, and redraws. The
 * listener gets onStartCount before the timer starts and onFinishCount once the arc is full.
 * Colours, border width, text and text size come from XML attributes, falling back to the
 * constants. The paints are built once in init(), so later field changes do not reach them, except
 * the text size that setEndText changes.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.libCore.API.R;

public class VigameCountDownView extends View {
    private static final String TAG = VigameCountDownView.class.getSimpleName();
    private static final float BORDER_WIDTH = 5;
    private static final int BORDER_COLOR = 0xFF6ADBFE;
    private static final int BACKGROUND_COLOR = 0x50555555;
    private static final String TEXT = "";
    private static final float TEXT_SIZE = 50;
    private static final int TEXT_COLOR = Color.WHITE;
    private Paint circlePaint;
    private Paint borderPaint;
    private TextPaint textPaint;
    private StaticLayout staticLayout;
    private int textColor;
    private float borderWidth;
    private float textSize;
    private int backgroundColor;
    private int borderColor;
    /**
     * Sweep angle of the border arc in degrees, from 0 up to 360.
     */
    private float progress = 0;
    CountDownTimer mCountDownTimer = null;
    /**
     * Total countdown duration in milliseconds.
     */
    private long timeLength = 5000L;
    private String text;
    private CountDownTimerListener listener;

    public VigameCountDownView(Context context) {
        this(context, null);
    }

    public VigameCountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ApiCountDownView);
        backgroundColor = ta.getColor(R.styleable.ApiCountDownView_background_color, BACKGROUND_COLOR);
        borderWidth = ta.getDimension(R.styleable.ApiCountDownView_border_width, BORDER_WIDTH);
        borderColor = ta.getColor(R.styleable.ApiCountDownView_border_color, BORDER_COLOR);
        text = ta.getString(R.styleable.ApiCountDownView_text);
        if (text == null) text = TEXT;
        textSize = ta.getDimension(R.styleable.ApiCountDownView_text_size, TEXT_SIZE);
        textColor = ta.getColor(R.styleable.ApiCountDownView_text_color, TEXT_COLOR);
        ta.recycle();
        init();
    }

    public void setTimeLength(long length) {
        this.timeLength = length;
        // Whole seconds by integer division: 5000 gives "5" and 1500 gives "1".
        this.text = String.valueOf(length / 1000);
        invalidate();
    }

    public void setEndText(String text) {
        this.text = text;
        // text must not be null here. When it equals the fixed string this compares against, the
        // text paint shrinks to 35 pixels, and the size stays that way for later labels.
        if(text.equals("\u8df3\u8fc7")){
            textPaint.setTextSize(35);
        }
        invalidate();
    }

    private void init() {
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setDither(true);
        circlePaint.setColor(backgroundColor);
        circlePaint.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setDither(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setStyle(Paint.Style.STROKE);

        // The StaticLayout is built from the text at construction and never rebuilt. Its size
        // drives wrap_content measuring and its second draw pass, so later text changes do not
        // resize the view.
        int textwidth = (int) textPaint.measureText(text);
        staticLayout = new StaticLayout(text, textPaint, textwidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Both AT_MOST and UNSPECIFIED use the layout's size and ignore the bound the spec
        // carries.
        widthSize = widthMode == MeasureSpec.EXACTLY ? widthSize : staticLayout.getWidth();
        heightSize = heightMode == MeasureSpec.EXACTLY ? heightSize : staticLayout.getHeight();

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // The halves are taken in int before widening to float: a width of 101 gives a centerX of
        // 50.0.
        int smallest = Math.min(width, height);

        float centerX = width / 2;
        float centerY = height / 2;
        float radius = smallest / 2;

        canvas.drawCircle(centerX, centerY, radius, circlePaint);

        RectF oval = null;
        // The oval is the circle's square inset by half the stroke, so the border stays inside the
        // circle. Example: 200×100 with a border of 5 gives radius 50 and an oval from (52.5, 2.5)
        // to (147.5, 97.5).
        if (width > height) {
            oval = new RectF(centerX - radius + borderWidth / 2, 0 + borderWidth / 2,
                    centerX + radius - borderWidth / 2, height - borderWidth / 2);
        } else {
            oval = new RectF(0 + borderWidth / 2, centerY - radius + borderWidth / 2,
                    width - borderWidth / 2, centerY + radius - borderWidth / 2);
        }

        // The arc starts at -90, which is 12 o'clock, and sweeps progress degrees clockwise.
        // useCenter is false, so only the rim is stroked.
        canvas.drawArc(oval, -90, progress, false, borderPaint);

        // The baseline is shifted down by half the text size minus the descent, so the glyphs sit
        // roughly centred on centerY.
        canvas.drawText(text, centerX, centerY - textPaint.descent() + textPaint.getTextSize() / 2, textPaint);

        // The origin moves to the horizontal centre and half the layout height above the vertical
        // centre before the layout draws. Nothing is drawn afterwards, so the translation is not
        // undone.
        canvas.translate(centerX, centerY - staticLayout.getHeight() / 2);
        staticLayout.draw(canvas);
    }

    /**
     * remain is the time already played, in ms, as the player's position gives it. The timer only
     * runs for timeLength - remain. For example, with timeLength 5000 and remain 2000, the arc
     * starts at 0.4 × 360 = 144°, the label shows "3", and the timer runs 3000 ms.
     */
    public void start(long remain) {
        // The listener is told before any earlier timer is cancelled or the new one starts.
        if (listener != null) listener.onStartCount();

        // Cancelling first keeps a restart from leaving two timers writing progress.
        if (mCountDownTimer != null) mCountDownTimer.cancel();
        if (remain > 0) {
            progress = remain / (float) timeLength * 360;
            text = String.valueOf((timeLength - remain) / 1000);
            // While time remains, the label avoids "0": 600 ms left gives 600/1000 = 0, but 600/50
            // = 12 > 0, so it shows "1". Only under 50 ms does "0" stay.
            if (text.equals("0") && (timeLength - remain) / 50 > 0) text = "1";
            invalidate();
        } else {
            progress = 0;
            // A negative remain is clamped to 0, so the full timeLength runs.
            remain = 0L;
        }


        mCountDownTimer = new CountDownTimer(timeLength - remain, 50l) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Progress is the elapsed share of the total: 3500 ms left of 5000 gives 1500/5000
                // × 360 = 108°.
                progress = (timeLength - millisUntilFinished) / (float) timeLength * 360;
                text = String.valueOf(millisUntilFinished / 1000);
                if (text.equals("0") && millisUntilFinished / 50 > 0) text = "1";
                invalidate();
            }

            @Override
            public void onFinish() {
                // The last tick can leave the arc short, so the finish forces a full circle. The
                // label keeps the last tick's value.
                progress = 360;
                invalidate();
                if (listener != null) listener.onFinishCount();
            }
        }.start();
    }

    public void stop() {
        // Stopping cancels without calling onFinishCount and leaves the progress and label as they
        // are.
        if (mCountDownTimer != null) mCountDownTimer.cancel();
    }

    public void setCountDownTimerListener(CountDownTimerListener l) {
        this.listener = l;
    }

    /**
     * Callbacks around one run of start(): one call on start, and one when the timer completes.
     */
    public interface CountDownTimerListener {
        void onStartCount();

        void onFinishCount();
    }
}
