/*
 * Replacement for the colour picker library, which no registry here serves: a small wheel of
 * `density` colour choices set around a circle. The initial colour is picked at first; a touch
 * picks the nearest choice and tells the listener.
 */
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    /**
     * The library's enum also has CIRCLE.
     */
    public enum WHEEL_TYPE { FLOWER }

    private final int[] choices;
    private final OnColorSelectedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selectedColor;

    /**
     * The library's view has no such constructor; it takes the usual Context and AttributeSet
     * forms and is set up through setters such as setDensity, setInitialColor and
     * addOnColorSelectedListener.
     */
    public ColorPickerView(Context context, int density, int initialColor, OnColorSelectedListener listener) {
        super(context);
        this.listener = listener;
        selectedColor = initialColor;
        choices = new int[density];
        for (int i = 0; i < density; i++) {
            choices[i] = Color.HSVToColor(new float[] { 360f * i / density, 1f, 1f });
        }
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, size);
    }

    private float choiceX(int i) {
        return getWidth() / 2f + getWidth() * 0.35f * (float) Math.cos(2 * Math.PI * i / choices.length);
    }

    private float choiceY(int i) {
        return getHeight() / 2f + getHeight() * 0.35f * (float) Math.sin(2 * Math.PI * i / choices.length);
    }

    @Override protected void onDraw(Canvas canvas) {
        float radius = getWidth() * 0.08f;
        for (int i = 0; i < choices.length; i++) {
            paint.setColor(choices[i]);
            canvas.drawCircle(choiceX(i), choiceY(i), radius, paint);
        }
        // The picked colour fills the middle.
        paint.setColor(selectedColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * 2, paint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int nearest = 0;
            for (int i = 1; i < choices.length; i++) {
                if (Math.hypot(event.getX() - choiceX(i), event.getY() - choiceY(i))
                        < Math.hypot(event.getX() - choiceX(nearest), event.getY() - choiceY(nearest))) {
                    nearest = i;
                }
            }
            selectedColor = choices[nearest];
            invalidate();
            if (listener != null) {
                listener.onColorSelected(selectedColor);
            }
        }
        return true;
    }
}
