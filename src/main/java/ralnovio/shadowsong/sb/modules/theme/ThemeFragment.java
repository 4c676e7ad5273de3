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

import com.a.a.c_2;
import com.a.a.d;
import com.a.a.a.a_2;
import com.a.a.a.b_2;
import com.back.goingback.backspace.R;

import ralnovio.shadowsong.sb.base.BaseDialogFragment;
import ralnovio.shadowsong.sb.base.BaseFragment;
import ralnovio.shadowsong.sb.app.AppPrefs;
import ralnovio.shadowsong.sb.modules.sprite.SpriteOverlay;

/**
 * Settings screen for the floating button's colors, size and margin. Every change goes straight to
 * AppPrefs, and the button is then refreshed so it shows the change.
 */
public class ThemeFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private ImageView foregroundColorView;
    private ImageView backgroundColorView;
    private ImageView touchedColorView;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_theme, container, false);

        bindViews(view);

        // This id must match the reset case in onClick, or tapping restore does nothing.
        View restore = view.findViewById(libpro.newss.v7.appcompat.R.dimen.abc_disabled_alpha_material_dark);
        restore.setOnClickListener(this);
        return view;
    }

    /**
     * Runs both when the view is created and after a reset. It reads the preferences again and
     * sets the listeners again. The defaults here must match resetDefaults.
     */
    private void bindViews(View view) {
        SharedPreferences prefs = AppPrefs.getPrefs(o());

        // The same default is used in resetDefaults and pickForegroundColor. Change all three
        // together.
        final int TODO_DEFAULT_COLOR = 0xff6386ce;
        final int foregroundColor = prefs.getInt("foreground_color", TODO_DEFAULT_COLOR);
        final int backgroundColor = prefs.getInt("background_color", Color.TRANSPARENT);
        final int touchedColor = prefs.getInt("touched_color", 0x3fa3a3a3);
        final int buttonSize = prefs.getInt("button_size", 35); // 10 - 80
        final float buttonMargin = prefs.getFloat("button_margin", 0.5f); // 0.2 - 1

        foregroundColorView = (ImageView) view.findViewById(R.id.foreground_color_view);
        foregroundColorView.setImageDrawable(new ColorDrawable(foregroundColor));
        foregroundColorView.setOnClickListener(this);

        backgroundColorView = (ImageView) view.findViewById(libpro.newss.v7.appcompat.R.dimen.abc_text_size_display_3_material);
        backgroundColorView.setImageDrawable(new ColorDrawable(backgroundColor));
        backgroundColorView.setOnClickListener(this);

        touchedColorView = (ImageView) view.findViewById(libpro.newss.v7.appcompat.R.dimen.abc_text_size_display_4_material);
        touchedColorView.setImageDrawable(new ColorDrawable(touchedColor));
        touchedColorView.setOnClickListener(this);

        AppCompatSeekBar seekBar = (AppCompatSeekBar) view.findViewById(R.id.seek_button_size);
        // Progress 0..70 maps to size 10..80, so the default 35 becomes progress 25. setProgress
        // can fire onProgressChanged, which saves the value back. A stored size outside 10..80 is
        // clamped by the seek bar and saved in its clamped form, so 5 becomes 10.
        seekBar.setMax(80 - 10);
        seekBar.setProgress((int) (buttonSize - 10));
        seekBar.setOnSeekBarChangeListener(this);

        seekBar = (AppCompatSeekBar) view.findViewById(R.id.seek_button_margin);
        // Progress 0..80 maps to a margin of 0.20..1.00 in steps of 0.01, so the default 0.5
        // becomes progress 30.
        seekBar.setMax(100 - 20);
        seekBar.setProgress((int) (buttonMargin * 100 - 20));
        seekBar.setOnSeekBarChangeListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.foreground_color_view:
                pickForegroundColor();
                break;

            case libpro.newss.v7.appcompat.R.dimen.abc_text_size_display_3_material:
                pickBackgroundColor();
                break;

            case libpro.newss.v7.appcompat.R.dimen.abc_text_size_display_4_material:
                pickTouchColor();
                break;

            case libpro.newss.v7.appcompat.R.dimen.abc_disabled_alpha_material_dark:
                confirmReset();
                break;
        }
    }

    private void confirmReset() {
        ResetConfirmDialog dialog = new ResetConfirmDialog();
        dialog.a(this, 0);
        dialog.a(s(), ResetConfirmDialog.class.getName());

        SpriteOverlay.getInstance(o()).getButton().refresh();
    }

    /**
     * Must stay public static so the system can recreate the dialog. The fragment returned by m()
     * must be a ThemeFragment, or the cast throws when the user confirms.
     */
    public static class ResetConfirmDialog extends BaseDialogFragment {
        @Override
        public Dialog c(Bundle savedInstanceState) {
            return new android.support.v7.app.b_2.a_2(o())
                    .a(R.string.load_default_message)
                    .b(R.string.cancel, null)
                    .a(libpro.newss.v7.appcompat.R.id.top, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((ThemeFragment) m()).resetDefaults();
                        }
                    })
                    .b();
        }
    }

    /**
     * Writes the same five defaults that bindViews falls back to.
     */
    private void resetDefaults() {
        final int TODO_DEFAULT_COLOR = 0xff6386ce;
        AppPrefs.getPrefs(o()).edit()
                .putInt("foreground_color", TODO_DEFAULT_COLOR)
                .putInt("background_color", Color.TRANSPARENT)
                .putInt("touched_color", 0x3fa3a3a3)
                .putInt("button_size", 35)
                .putFloat("button_margin", 0.5f)
                .apply();

        // apply() updates the in-memory preferences at once, so bindViews already reads the reset
        // values. Through setProgress it can also save them again and refresh the button.
        bindViews(F());
    }

    /**
     * The live selection listener is empty, so the touch color has no preview and changes only
     * after ok.
     */
    private void pickTouchColor() {
        final int TODO_DEFAULT_COLOR = 0x3fa3a3a3;
        int oldColor = AppPrefs.getPrefs(o()).getInt("touched_color", TODO_DEFAULT_COLOR);

        b_2
                .a(o())
                .a(a(R.string.touch_color))
                .a(oldColor)
                .a(c_2.a_2.FLOWER)
                .b(12)
                .a(new d() {
                    @Override
                    public void a(int selectedColor) {
                    }
                })
                .a("ok", new a_2() {
                    @Override
                    public void a(DialogInterface dialog, int color, Integer[] allColors) {
                        AppPrefs.getPrefs(o()).edit()
                                .putInt("touched_color", color)
                                .apply();

                        // Refresh first so the button shows the saved color, then update the
                        // swatch on this screen.
                        SpriteOverlay.getInstance(o()).getButton().refresh();

                        touchedColorView.setImageDrawable(new ColorDrawable(color));
                    }
                })
                .a("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel saves nothing and only refreshes the button from what is stored.
                        SpriteOverlay.getInstance(o()).getButton().refresh();
                    }
                })
                .a().show();
    }

    private void pickBackgroundColor() {
        final int TODO_DEFAULT_COLOR = 0x1f000000;
        int oldColor = AppPrefs.getPrefs(o()).getInt("background_color", TODO_DEFAULT_COLOR);

        b_2
                .a(o())
                .a(a(R.string.background_color))
                .a(oldColor)
                .a(c_2.a_2.FLOWER)
                .b(12)
                .a(new d() {
                    @Override
                    public void a(int selectedColor) {
                        // Live preview: each selection is pushed to the button but not saved. Only
                        // ok writes background_color.
                        SpriteOverlay.getInstance(o()).getButton().setButtonBackgroundColor(selectedColor);
                        Log.d("button", "onColorSelected: " + selectedColor);
                    }
                })
                .a("ok", new a_2() {
                    @Override
                    public void a(DialogInterface dialog, int color, Integer[] allColors) {
                        AppPrefs.getPrefs(o()).edit()
                                .putInt("background_color", color)
                                .apply();

                        SpriteOverlay.getInstance(o()).getButton().refresh();

                        backgroundColorView.setImageDrawable(new ColorDrawable(color));
                    }
                })
                .a("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only refreshes, so the button returns to the stored color and
                        // drops the unsaved preview.
                        SpriteOverlay.getInstance(o()).getButton().refresh();
                    }
                })
                .a().show();
    }

    private void pickForegroundColor() {
        final int TODO_DEFAULT_COLOR = 0xff6386ce;
        int oldColor = AppPrefs.getPrefs(o()).getInt("foreground_color", TODO_DEFAULT_COLOR);

        b_2
                .a(o())
                .a(a(R.string.foreground_color))
                .a(oldColor)
                .a(c_2.a_2.FLOWER)
                .b(12)
                .a(new d() {
                    @Override
                    public void a(int selectedColor) {
                        // Live preview as for the background color. Only ok writes
                        // foreground_color.
                        SpriteOverlay.getInstance(o()).getButton().setButtonForegroundColor(selectedColor);
                        Log.d("button", "onColorSelected: " + selectedColor);
                    }
                })
                .a("ok", new a_2() {
                    @Override
                    public void a(DialogInterface dialog, int color, Integer[] allColors) {
                        AppPrefs.getPrefs(o()).edit()
                                .putInt("foreground_color", color)
                                .apply();

                        SpriteOverlay.getInstance(o()).getButton().refresh();

                        foregroundColorView.setImageDrawable(new ColorDrawable(color));
                    }
                })
                .a("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SpriteOverlay.getInstance(o()).getButton().refresh();
                    }
                })
                .a().show();
    }

    /**
     * fromUser is ignored, so changes made by setProgress in bindViews are also saved and refresh
     * the button.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.seek_button_size:
                saveButtonSize(progress);
                break;

            case R.id.seek_button_margin:
                saveButtonMargin(progress);
                break;
        }
    }

    /**
     * Progress 0..80 becomes a margin of 0.20..1.00, so progress 30 gives 0.5.
     */
    private void saveButtonMargin(int progress) {
        AppPrefs.getPrefs(o()).edit()
                .putFloat("button_margin", (progress + 20) * 0.01f)
                .apply();

        SpriteOverlay.getInstance(o()).getButton().refresh();
    }

    /**
     * Progress 0..70 becomes a size of 10..80, so progress 25 gives 35.
     */
    private void saveButtonSize(int progress) {
        AppPrefs.getPrefs(o()).edit()
                .putInt("button_size", progress + 10)
                .apply();

        SpriteOverlay.getInstance(o()).getButton().refresh();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
