/*
 * Settings screen for the floating button's look: three color swatches (foreground, background and
 * touched), two seek bars for size and margin, and a restore button. Every value lives in AppPrefs
 * under fixed keys. Each change is written there and followed by reloadTheme on the
 * SpriteOverlay's floating layout, so the live button picks it up. The foreground and background
 * pickers also push each wheel selection to the layout as a preview, and their cancel buttons
 * reload the saved theme to undo it. bindViews fills the swatches and seek bars from prefs, both
 * when the view is created and after a reset, which goes through ResetConfirmDialog calling back
 * into this fragment.
 */
package ralnovio.shadowsong.sb.modules.theme;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.back.goingback.backspace.R;

import ralnovio.shadowsong.sb.base.BaseDialogFragment;
import ralnovio.shadowsong.sb.base.BaseFragment;
import ralnovio.shadowsong.sb.app.AppPrefs;
import ralnovio.shadowsong.sb.modules.sprite.SpriteOverlay;

public class ThemeFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Kept as fields so the picker callbacks can repaint the swatch once a color is confirmed.
     */
    private ImageView foregroundColorView;
    private ImageView backgroundColorView;
    private ImageView touchedColorView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_theme, container, false);

        bindViews(view);

        View restore = view.findViewById(R.id.btn_restore);
        restore.setOnClickListener(this);
        return view;
    }

    /**
     * The fallbacks here match the values resetDefaults writes, so a missing key and a reset look
     * the same. Called again after a reset, it only reassigns the same views and listeners.
     */
    private void bindViews(View view) {
        SharedPreferences prefs = AppPrefs.getPrefs(getContext());

        final int DEFAULT_COLOR = 0xff6386ce;
        final int foregroundColor = prefs.getInt("foreground_color", DEFAULT_COLOR);
        final int backgroundColor = prefs.getInt("background_color", Color.TRANSPARENT);
        final int touchedColor = prefs.getInt("touched_color", 0x3fa3a3a3);
        final int buttonSize = prefs.getInt("button_size", 35); // 10 - 80
        final float buttonMargin = prefs.getFloat("button_margin", 0.5f); // 0.2 - 1

        foregroundColorView = (ImageView) view.findViewById(R.id.foreground_color_view);
        foregroundColorView.setImageDrawable(new ColorDrawable(foregroundColor));
        foregroundColorView.setOnClickListener(this);

        backgroundColorView = (ImageView) view.findViewById(R.id.background_color_view);
        backgroundColorView.setImageDrawable(new ColorDrawable(backgroundColor));
        backgroundColorView.setOnClickListener(this);

        touchedColorView = (ImageView) view.findViewById(R.id.touched_color_view);
        touchedColorView.setImageDrawable(new ColorDrawable(touchedColor));
        touchedColorView.setOnClickListener(this);

        AppCompatSeekBar seekBar = (AppCompatSeekBar) view.findViewById(R.id.seek_button_size);
        // Progress 0..70 maps to size 10..80 by an offset of 10; for example, the default 35 shows
        // as progress 25, and saveButtonSize adds the 10 back.
        seekBar.setMax(80 - 10);
        // On the first bind the listener is attached after setProgress, so nothing is written
        // back. On a later rebind the listener from the first bind is already set, and a changed
        // progress is saved again through onProgressChanged.
        seekBar.setProgress(buttonSize - 10);
        seekBar.setOnSeekBarChangeListener(this);

        seekBar = (AppCompatSeekBar) view.findViewById(R.id.seek_button_margin);
        // Progress 0..80 maps to margin 0.20..1.00. For example, the default 0.5 gives 0.5 * 100 -
        // 20 = 30, and the int cast truncates any fraction.
        seekBar.setMax(100 - 20);
        seekBar.setProgress((int) (buttonMargin * 100 - 20));
        seekBar.setOnSeekBarChangeListener(this);

    }

    @Override
    public void onClick(View v) {
        // Clicks from views other than the three swatches and the restore button fall through and
        // do nothing.
        switch (v.getId()) {
            case R.id.foreground_color_view:
                pickForegroundColor();
                break;

            case R.id.background_color_view:
                pickBackgroundColor();
                break;

            case R.id.touched_color_view:
                pickTouchColor();
                break;

            case R.id.btn_restore:
                confirmReset();
                break;
        }
    }

    private void confirmReset() {
        ResetConfirmDialog dialog = new ResetConfirmDialog();
        // The target fragment is how the dialog reaches this fragment's resetDefaults, even after
        // the fragment manager recreates it; the request code is not read anywhere in this class.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), ResetConfirmDialog.class.getName());

        // show() does not wait for the user's answer, so this reload runs on the unchanged prefs.
        // The reload that reflects a reset happens in resetDefaults.
        SpriteOverlay.getInstance(getContext()).getFloatingLayout().reloadTheme();
    }

    /**
     * Must stay public static so the system can recreate the dialog. The fragment returned by
     * getTargetFragment() must be a ThemeFragment, or the cast throws when the user confirms.
     */
    public static class ResetConfirmDialog extends BaseDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The cancel button has no listener and only dismisses the dialog, leaving prefs
            // untouched.
            return new android.support.v7.app.AlertDialog.Builder(getContext())
                    .setMessage(R.string.load_default_message)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((ThemeFragment) getTargetFragment()).resetDefaults();
                        }
                    })
                    .create();
        }
    }

    private void resetDefaults() {
        // Same defaults as the fallbacks in bindViews. The five keys are written in one editor, so
        // they land together.
        final int DEFAULT_COLOR = 0xff6386ce;
        AppPrefs.getPrefs(getContext()).edit()
                .putInt("foreground_color", DEFAULT_COLOR)
                .putInt("background_color", Color.TRANSPARENT)
                .putInt("touched_color", 0x3fa3a3a3)
                .putInt("button_size", 35)
                .putFloat("button_margin", 0.5f)
                .apply();

        // apply() updates the in-memory preferences at once, so bindViews already reads the reset
        // values. setProgress changes nothing when size and margin are already at their defaults,
        // so the button is refreshed here.
        bindViews(getView());
        // Pushes the reset values to the live floating button, which reads them back from prefs.
        SpriteOverlay.getInstance(getContext()).getFloatingLayout().reloadTheme();
    }

    private void pickTouchColor() {
        // Matches the touched-color fallback in bindViews, so the wheel opens on what the swatch
        // shows when nothing is saved.
        final int DEFAULT_COLOR = 0x3fa3a3a3;
        int oldColor = AppPrefs.getPrefs(getContext()).getInt("touched_color", DEFAULT_COLOR);

        ColorPickerDialogBuilder
                .with(getContext())
                .setTitle(getString(R.string.touch_color))
                .initialColor(oldColor)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(new OnColorSelectedListener() {
                    // Left empty, so unlike the other two pickers, the touched color has no live
                    // preview while choosing.
                    @Override
                    public void onColorSelected(int selectedColor) {
                    }
                })
                .setPositiveButton("ok", new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int color, Integer[] allColors) {
                        // Saves first, then reloads the overlay so it reads the new color, then
                        // repaints the swatch; the swatch only changes on OK.
                        AppPrefs.getPrefs(getContext()).edit()
                                .putInt("touched_color", color)
                                .apply();

                        SpriteOverlay.getInstance(getContext()).getFloatingLayout().reloadTheme();

                        touchedColorView.setImageDrawable(new ColorDrawable(color));
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing was previewed, so this reload just reapplies the saved theme.
                        SpriteOverlay.getInstance(getContext()).getFloatingLayout().reloadTheme();
                    }
                })
                .build().show();
    }

    private void pickBackgroundColor() {
        // Used as the wheel's starting color only when no background color is saved; bindViews
        // falls back to transparent in that case.
        final int DEFAULT_COLOR = 0x1f000000;
        int oldColor = AppPrefs.getPrefs(getContext()).getInt("background_color", DEFAULT_COLOR);

        ColorPickerDialogBuilder
                .with(getContext())
                .setTitle(getString(R.string.background_color))
                .initialColor(oldColor)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(new OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int selectedColor) {
                        // Previews on the live button without saving. Cancel undoes this through
                        // reloadTheme, and OK makes it permanent through prefs.
                        SpriteOverlay.getInstance(getContext()).getFloatingLayout().setButtonBackgroundColor(selectedColor);
                        Log.d("button", "onColorSelected: " + selectedColor);
                    }
                })
                .setPositiveButton("ok", new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int color, Integer[] allColors) {
                        // The value becomes persistent only here; the preview calls above never
                        // touch prefs.
                        AppPrefs.getPrefs(getContext()).edit()
                                .putInt("background_color", color)
                                .apply();

                        SpriteOverlay.getInstance(getContext()).getFloatingLayout().reloadTheme();

                        backgroundColorView.setImageDrawable(new ColorDrawable(color));
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Restores the saved background after any preview made while choosing.
                        SpriteOverlay.getInstance(getContext()).getFloatingLayout().reloadTheme();
                    }
                })
                .build().show();
    }

    private void pickForegroundColor() {
        final int DEFAULT_COLOR = 0xff6386ce;
        int oldColor = AppPrefs.getPrefs(getContext()).getInt("foreground_color", DEFAULT_COLOR);

        ColorPickerDialogBuilder
                .with(getContext())
                .setTitle(getString(R.string.foreground_color))
                .initialColor(oldColor)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(new OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int selectedColor) {
                        // Each wheel selection recolors the live buttons at once but is not saved;
                        // OK saves it, and cancel reloads the stored color.
                        SpriteOverlay.getInstance(getContext()).getFloatingLayout().setButtonsColor(selectedColor);
                        Log.d("button", "onColorSelected: " + selectedColor);
                    }
                })
                .setPositiveButton("ok", new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int color, Integer[] allColors) {
                        // Save before reloadTheme, because the reload reads the color from prefs.
                        AppPrefs.getPrefs(getContext()).edit()
                                .putInt("foreground_color", color)
                                .apply();

                        SpriteOverlay.getInstance(getContext()).getFloatingLayout().reloadTheme();

                        foregroundColorView.setImageDrawable(new ColorDrawable(color));
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Undoes any foreground preview by reloading the saved theme.
                        SpriteOverlay.getInstance(getContext()).getFloatingLayout().reloadTheme();
                    }
                })
                .build().show();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so programmatic setProgress calls save too. A drag writes prefs
        // and reloads the theme on every step.
        switch (seekBar.getId()) {
            case R.id.seek_button_size:
                saveButtonSize(progress);
                break;

            case R.id.seek_button_margin:
                saveButtonMargin(progress);
                break;
        }
    }

    private void saveButtonMargin(int progress) {
        AppPrefs.getPrefs(getContext()).edit()
                .putFloat("button_margin", (progress + 20) * 0.01f)
                .apply();

        SpriteOverlay.getInstance(getContext()).getFloatingLayout().reloadTheme();
    }

    private void saveButtonSize(int progress) {
        AppPrefs.getPrefs(getContext()).edit()
                .putInt("button_size", progress + 10)
                .apply();

        SpriteOverlay.getInstance(getContext()).getFloatingLayout().reloadTheme();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
