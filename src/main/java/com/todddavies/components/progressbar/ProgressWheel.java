package com.todddavies.components.progressbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cyrifen.R;
import com.cyrifen.objects.Countdown;

/**
 * A circular progress view: a faint rim, the bar's arc over it (0 to 360 degrees, from the top,
 * clockwise), the number in the middle and the label under it. Line widths and text sizes follow
 * the view's size; the bar colour (app:barColor) and the text colour (android:textColor) come from
 * the XML attributes or the setters.
 */
public class ProgressWheel extends View {

    public enum TYPE { DAY, HOUR }

    public TYPE type;
    public String label = "";

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;
    private int barColor;
    private final int textColor;
    private String text = "";

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
        barColor = a.getColor(R.styleable.ProgressWheel_barColor, Color.WHITE);
        textColor = a.getColor(R.styleable.ProgressWheel_android_textColor, Color.WHITE);
        a.recycle();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setBarColor(int barColor) {
        this.barColor = barColor;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    /** Shows the countdown's text for this wheel's type, which must be set before. */
    public void setCountdown(Countdown countdown) {
        setText(countdown.getText(type));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = (size - stroke) / 2;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(barColor);
        paint.setAlpha(60);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(barColor);
        canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), -90, progress, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size / 4);
        canvas.drawText(text, cx, cy + size / 16, paint);
        paint.setTextSize(size / 10);
        canvas.drawText(label, cx, cy + size / 4, paint);
    }
}
