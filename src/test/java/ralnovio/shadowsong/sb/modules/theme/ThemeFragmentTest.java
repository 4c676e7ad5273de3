/*
 * Robolectric tests open SpriteActivity on its theme tab, change the sprite's colours, size and
 * margin, and check the stored preferences, the swatches and the sprite as drawn. pick opens a
 * swatch's dialog, finds the ColorPickerView inside it and taps the wheel at an angle. That view
 * places choice i at angle 2πi/density with hue 360i/density, so a tap at angle θ selects the
 * choice whose hue, read in radians, is nearest θ: angle 0 gives hue 0, pure red 0xFFFF0000, and
 * 2π/3 a hue near 120, which is not red. drawSprite and shows then look for exact pixel colours.
 */
package ralnovio.shadowsong.sb.modules.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.back.goingback.backspace.R;
import com.flask.colorpicker.ColorPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ralnovio.shadowsong.sb.AppTestBase;
import ralnovio.shadowsong.sb.modules.main.SpriteActivity;

/**
 * Native graphics mode makes drawing into a Bitmap produce real pixels, which shows and getPixel
 * read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeFragmentTest extends AppTestBase {
    private static final int RED = 0xFFFF0000;
    /**
     * The foreground value that restore writes, as checked below.
     */
    private static final int DEFAULT_FOREGROUND = 0xff6386ce;
    private SpriteActivity activity;

    private void open() {
        activity = Robolectric.buildActivity(SpriteActivity.class).setup().get();
        idle(500);
        activity.findViewById(R.id.radio_theme).performClick();
        idle(0);
    }

    /**
     * Depth-first search; the loop condition tests instanceof ViewGroup first, so leaves skip the
     * loop, and null means no picker anywhere below.
     */
    private static ColorPickerView findPicker(View view) {
        if (view instanceof ColorPickerView) {
            return (ColorPickerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ColorPickerView found = findPicker(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the picker from a swatch and touches the choice at the given angle of the wheel. */
    private AlertDialog pick(int swatchId, double angle) {
        activity.findViewById(swatchId).performClick();
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ColorPickerView picker = findPicker(dialog.getWindow().getDecorView());
        // Same 0.35 radius as the picker's choiceX and choiceY, so the tap falls on the choice at
        // this angle when one sits there; for a 400 px wide picker and angle 0, x = 400 × 0.85 =
        // 340 and y is the vertical middle.
        float x = picker.getWidth() * (0.5f + 0.35f * (float) Math.cos(angle));
        float y = picker.getHeight() * (0.5f + 0.35f * (float) Math.sin(angle));
        // Both DOWN and UP are sent; the picker selects and calls its listener only on UP.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        return dialog;
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(0);
    }

    /**
     * Exact ARGB match over every pixel, so blended anti-aliased edges never count but a filled
     * area does; it stops at the first match.
     */
    private static boolean shows(Bitmap bitmap, int color) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    private int swatch(int id) {
        // The swatch ImageView must hold a ColorDrawable, or the cast throws ClassCastException.
        return ((ColorDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getColor();
    }

    private int spriteBackground() {
        // Reads the ColorDrawable background of the sprite's first child, which these tests take
        // as the sprite's background colour.
        return ((ColorDrawable) sprite().getChildAt(0).getBackground()).getColor();
    }

    // A foreground pick previews live on the sprite; OK stores it and updates the swatch;
    // cancel puts the stored look back.
    @Test
    public void foregroundColourPreviewOkAndCancel() {
        open();
        AlertDialog dialog = pick(R.id.foreground_color_view, 0);
        assertTrue(shows(drawSprite(), RED));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(RED, prefs().getInt("foreground_color", 0));
        assertEquals(RED, swatch(R.id.foreground_color_view));
        assertTrue(shows(drawSprite(), RED));

        // 2π/3 picks a hue near 120, so the preview holds no red pixel until cancel brings back
        // the stored red.
        dialog = pick(R.id.foreground_color_view, Math.PI * 2 / 3);
        assertFalse(shows(drawSprite(), RED));
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shows(drawSprite(), RED));
        assertEquals(RED, prefs().getInt("foreground_color", 0));
    }

    // Background and touched colours; the background previews, cancel restores it.
    @Test
    public void backgroundAndTouchedColours() {
        open();
        AlertDialog dialog = pick(R.id.background_color_view, 0);
        assertEquals(RED, spriteBackground());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Cancel brings back 0, the background stored before the pick.
        assertEquals(0, spriteBackground());
        press(pick(R.id.background_color_view, 0), DialogInterface.BUTTON_POSITIVE);
        assertEquals(RED, prefs().getInt("background_color", 0));
        assertEquals(RED, swatch(R.id.background_color_view));
        assertEquals(RED, spriteBackground());

        press(pick(R.id.touched_color_view, 0), DialogInterface.BUTTON_POSITIVE);
        assertEquals(RED, prefs().getInt("touched_color", 0));
        assertEquals(RED, swatch(R.id.touched_color_view));
    }

    // The size and margin bars store their values and redraw the sprite.
    @Test
    public void sizeAndMarginBars() {
        open();
        ((SeekBar) activity.findViewById(R.id.seek_button_size)).setProgress(40);
        ((SeekBar) activity.findViewById(R.id.seek_button_margin)).setProgress(60);
        // The size bar stores progress + 10: 40 gives 50, and restore's 35 shows as 25. The margin
        // bar stores progress / 100 + 0.2: 60 gives 0.8, and 0.5 shows as 30.
        assertEquals(50, prefs().getInt("button_size", 0));
        assertEquals(0.8f, prefs().getFloat("button_margin", 0), 0.001f);
        Bitmap bitmap = drawSprite();
        // The sprite bitmap is as wide as the stored button size.
        assertEquals(50, bitmap.getWidth());
        // The square, third of 50 px buttons, is 40 px wide: its left side is at x = 5.
        assertEquals(DEFAULT_FOREGROUND, bitmap.getPixel(5, 125));
    }

    // Restore asks first; OK writes the five defaults, shows them and redraws the sprite,
    // also when only the colours had changed.
    @Test
    public void restoreDefaults() {
        // Written before open so the fragment loads all three colours as red.
        prefs().edit().putInt("foreground_color", RED).putInt("background_color", RED).putInt("touched_color", RED).apply();
        open();
        assertEquals(RED, spriteBackground());
        activity.findViewById(R.id.btn_restore).performClick();
        idle(0);
        // Restore asks through the support-library AlertDialog, not the framework one the colour
        // dialogs use, so the cast names it in full.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing is written until OK; opening the dialog leaves the red in place.
        assertEquals(RED, prefs().getInt("foreground_color", 0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(DEFAULT_FOREGROUND, prefs().getInt("foreground_color", 0));
        // The default -1 makes the check fail if the key is missing instead of holding 0.
        assertEquals(0, prefs().getInt("background_color", -1));
        assertEquals(0x3fa3a3a3, prefs().getInt("touched_color", 0));
        assertEquals(35, prefs().getInt("button_size", 0));
        assertEquals(0.5f, prefs().getFloat("button_margin", 0), 0.001f);
        assertEquals(DEFAULT_FOREGROUND, swatch(R.id.foreground_color_view));
        assertEquals(0, swatch(R.id.background_color_view));
        assertEquals(0x3fa3a3a3, swatch(R.id.touched_color_view));
        // 25 and 30 are the bar positions for 35 and 0.5 under the mappings shown in
        // sizeAndMarginBars.
        assertEquals(25, ((SeekBar) activity.findViewById(R.id.seek_button_size)).getProgress());
        assertEquals(30, ((SeekBar) activity.findViewById(R.id.seek_button_margin)).getProgress());
        assertEquals(0, spriteBackground());
        assertTrue(shows(drawSprite(), DEFAULT_FOREGROUND));
        // No red pixel is left, so the sprite was redrawn from the defaults and not only the
        // preferences rewritten.
        assertFalse(shows(drawSprite(), RED));
    }
}
