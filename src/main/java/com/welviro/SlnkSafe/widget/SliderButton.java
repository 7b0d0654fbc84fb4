/*
 * Seek bar used as a slide-to-confirm control. Touches must begin on the thumb, and progress runs
 * from 0 to 100. On release, the thumb is reset to 0, and the listener fires only if progress had
 * reached 100. The label is drawn after the bar, centred in the space to the right of the thumb's
 * start and scaled down to fit.
 */
package com.welviro.SlnkSafe.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Slide to confirm: the thumb must be dragged from the start to the far end. Reaching the end fires
 * the listener; letting go earlier springs the thumb back. The text is drawn over the track, beside
 * the thumb.
 */
public class SliderButton extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface OnSlideCompleteListener {
        void onSlideComplete(SliderButton slider);
    }

    private OnSlideCompleteListener listener;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    private final float textSize;

    public SliderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
        setOnSeekBarChangeListener(this);
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 18 sp converted to pixels for this display. This is the base size, which onDraw may
        // shrink.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
    }

    public void setOnSlideCompleteListener(OnSlideCompleteListener listener) {
        this.listener = listener;
    }

    public void setText(CharSequence text) {
        this.text = text;
        // The label is drawn rather than held in a child view, so it is also set as the content
        // description for accessibility.
        setContentDescription(text);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A slide has to start on the thumb; a touch elsewhere on the track does not jump to it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getThumb() != null) {
            Rect thumb = getThumb().getBounds();
            // Maps the touch into the thumb drawable's coordinates, which start at the left
            // padding minus the thumb offset.
            float x = event.getX() - getPaddingLeft() + getThumbOffset();
            if (x < thumb.left || x > thumb.right) {
                // Returning false on ACTION_DOWN refuses the whole gesture, so the later move
                // events never reach the bar.
                return false;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centred in the part of the track right of the thumb's start position, with a margin of
        // half the thumb offset on each side, and shrunk to fit it.
        float margin = getThumbOffset() / 2f;
        float thumbWidth = getThumb() != null ? getThumb().getIntrinsicWidth() : 0;
        // For example, with padding 10, offset 20 and thumb 80: margin is 10, and left = 10 - 20 +
        // 80 + 10 = 80.
        float left = getPaddingLeft() - getThumbOffset() + thumbWidth + margin;
        float right = getWidth() - getPaddingRight() - margin;
        textPaint.setTextSize(textSize);
        float width = textPaint.measureText(text, 0, text.length());
        if (width > right - left) {
            // Scales the size by the space-to-width ratio. For example, 300 px of text in 240 px
            // gives 0.8 times the 18 sp size.
            textPaint.setTextSize(textSize * (right - left) / width);
        }
        // ascent is negative, so this places the text's vertical middle at the view's middle.
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, 0, text.length(), (left + right) / 2f, y, textPaint);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Read before the reset, because setProgress(0) is what springs the thumb back.
        boolean complete = getProgress() >= getMax();
        setProgress(0);
        if (complete && listener != null) {
            listener.onSlideComplete(this);
        }
    }
}
