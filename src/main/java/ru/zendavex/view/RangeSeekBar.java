/*
 * A two-thumb range slider that stores both selections as fractions from 0 to 1 of the absolute
 * range. Values are converted to and from the caller's number type only at the edges. Touch picks
 * the nearer thumb on down, then moves only that thumb, clamped so min never passes max. The
 * listener is called only when a converted value actually changes.
 */
package ru.zendavex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * A slider with two thumbs selecting a range between an absolute minimum and maximum; the
 * selected minimum never passes the selected maximum.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    /** Colour of the selected part of the line. */
    public int tintColor = Color.BLUE;

    /**
     * Kept only so toValue can return selections in the same boxed type as the bounds.
     */
    private final T absoluteMinValue;
    private final double absMin;
    private final double absMax;
    private final Drawable thumbNormal;
    private final Drawable thumbPressed;
    private final int thumbSize;
    private final float lineHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // selected values as fractions 0..1 of the absolute range
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    /**
     * Which thumb is held: TRUE for min, FALSE for max, null while neither is held.
     */
    private Boolean pressedMinThumb;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context, int thumbNormalResId, int thumbPressedResId) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        absMin = absoluteMinValue.doubleValue();
        absMax = absoluteMaxValue.doubleValue();
        thumbNormal = ContextCompat.getDrawable(context, thumbNormalResId);
        thumbPressed = ContextCompat.getDrawable(context, thumbPressedResId);
        float density = getResources().getDisplayMetrics().density;
        int intrinsic = thumbNormal.getIntrinsicHeight();
        thumbSize = intrinsic > 0 ? intrinsic : (int) (24 * density);
        lineHeight = 3 * density;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private T getSelectedMinValue() {
        return toValue(normalizedMin);
    }

    private T getSelectedMaxValue() {
        return toValue(normalizedMax);
    }

    public void setSelectedMinValue(T value) {
        // Clamped at the current max. With bounds 18 and 80 and max at 49, setting min to 60
        // leaves min at 49, so widen max before raising min.
        normalizedMin = Math.min(normalize(value.doubleValue()), normalizedMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        normalizedMax = Math.max(normalize(value.doubleValue()), normalizedMin);
        invalidate();
    }

    private double normalize(double value) {
        if (absMax == absMin) {
            return 0d;
        }
        // For example, with bounds 18 and 80, the value 49 gives 31/62 = 0.5. Values outside the
        // bounds clamp to 0 or 1. Equal bounds return 0 instead of dividing by zero.
        return Math.max(0d, Math.min(1d, (value - absMin) / (absMax - absMin)));
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        // Integer and Long bounds round to the nearest whole value, so 0.5 on 18 to 80 gives 49.
        // Float is narrowed, and any other type becomes Double.
        double v = absMin + normalized * (absMax - absMin);
        Number n;
        if (absoluteMinValue instanceof Integer) {
            n = (int) Math.round(v);
        } else if (absoluteMinValue instanceof Long) {
            n = Math.round(v);
        } else if (absoluteMinValue instanceof Float) {
            n = (float) v;
        } else {
            n = v;
        }
        return (T) n;
    }

    private float toScreenX(double normalized) {
        // Thumb centres are inset by half a thumb at each end. With a width of 400 and a thumb of
        // 40, fractions 0 to 1 map to x 20 to 380.
        return (float) (thumbSize / 2f + normalized * (getWidth() - thumbSize));
    }

    private double toNormalized(float screenX) {
        int width = getWidth() - thumbSize;
        // Before layout, or when narrower than a thumb, every touch maps to 0.
        return width <= 0 ? 0d : Math.max(0d, Math.min(1d, (screenX - thumbSize / 2f) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When the width is unspecified the bar asks for eight thumbs' width. The height is one
        // thumb, capped by the parent's limit.
        int width = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                ? MeasureSpec.getSize(widthMeasureSpec) : thumbSize * 8;
        int height = Math.max(thumbSize, getSuggestedMinimumHeight());
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        float left = thumbSize / 2f;
        float right = getWidth() - thumbSize / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(left, cy - lineHeight / 2, right, cy + lineHeight / 2, paint);
        paint.setColor(tintColor);
        canvas.drawRect(toScreenX(normalizedMin), cy - lineHeight / 2, toScreenX(normalizedMax), cy + lineHeight / 2, paint);
        drawThumb(canvas, toScreenX(normalizedMin), Boolean.TRUE.equals(pressedMinThumb));
        // A thumb draws pressed only while held, so neither does once the touch ends.
        drawThumb(canvas, toScreenX(normalizedMax), Boolean.FALSE.equals(pressedMinThumb));
    }

    private void drawThumb(Canvas canvas, float x, boolean pressed) {
        Drawable thumb = pressed ? thumbPressed : thumbNormal;
        int left = Math.round(x - thumbSize / 2f);
        int top = (getHeight() - thumbSize) / 2;
        thumb.setBounds(left, top, left + thumbSize, top + thumbSize);
        thumb.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // the nearer thumb is taken; when both sit together, the one that can still move
                float toMin = Math.abs(event.getX() - toScreenX(normalizedMin));
                float toMax = Math.abs(event.getX() - toScreenX(normalizedMax));
                // For example, with both thumbs at 1.0 the distances tie and min is taken. With
                // both at 0.3, max is taken.
                pressedMinThumb = toMin < toMax || (toMin == toMax && normalizedMin >= 1d);
                if (getParent() != null) {
                    // Stops an enclosing scroller from taking the gesture once a thumb is held.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackTouch(event);
                pressedMinThumb = null;
                setPressed(false);
                invalidate();
                break;
        }
        return true;
    }

    private void trackTouch(MotionEvent event) {
        if (pressedMinThumb == null) {
            return;
        }
        // Old values are captured in T after conversion. With Integer bounds, a small move that
        // still rounds to 49 does not notify the listener.
        T oldMin = getSelectedMinValue();
        T oldMax = getSelectedMaxValue();
        double value = toNormalized(event.getX());
        if (pressedMinThumb) {
            // The moved thumb is clamped at the other one, which is how min stays at or below max.
            normalizedMin = Math.min(value, normalizedMax);
        } else {
            normalizedMax = Math.max(value, normalizedMin);
        }
        invalidate();
        T min = getSelectedMinValue();
        T max = getSelectedMaxValue();
        if (listener != null && (!min.equals(oldMin) || !max.equals(oldMax))) {
            listener.onRangeSeekBarValuesChanged(this, min, max);
        }
    }
}
