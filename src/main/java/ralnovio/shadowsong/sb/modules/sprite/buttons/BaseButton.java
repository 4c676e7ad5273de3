/*
 * Base view for the stroked shape buttons. It reads the shape color, the margin and the pressed
 * color from preferences, and it sets a background that changes on press. Each button is its own
 * click listener. It measures as a square whose side is the width it is given. Subclasses call
 * configurePaint before drawing and size their shape from size, margin and strokeWidth. Their
 * onClick calls super first so the optional vibration runs.
 */
package ralnovio.shadowsong.sb.modules.sprite.buttons;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import ralnovio.shadowsong.sb.app.AppPrefs;
import ralnovio.shadowsong.sb.modules.util.SpriteUtils;

public abstract class BaseButton extends View implements View.OnClickListener {

  protected int size;
  protected Paint paint;
  /**
   * Fraction of size that the shape spans, 0.5 by default.
   */
  protected float margin;
  protected int strokeWidth;
  protected Path path;
  private int color;

  public BaseButton(Context context) {
    super(context);
    loadPrefs();
  }

  protected void loadPrefs() {
    SharedPreferences prefs = AppPrefs.getPrefs(getContext());
    color = prefs.getInt("foreground_color", 0xFF6386CE);
    margin = prefs.getFloat("button_margin", 0.5f);
    int touchColor = prefs.getInt("touched_color", 0x3FA3A3A3);
    setBackground(makeStateBackground(touchColor));
    setLayerType(View.LAYER_TYPE_HARDWARE, null);
    paint = new Paint();
    paint.setAntiAlias(true);
    strokeWidth = SpriteUtils.dpToPx(getContext(), 2);
    paint.setStrokeWidth(strokeWidth);
    setOnClickListener(this);
  }

  /**
   * StateListDrawable uses the first matching entry, so the pressed state comes first and the
   * empty set, which matches any state, comes last.
   */
  private StateListDrawable makeStateBackground(int touchColor) {
    StateListDrawable background = new StateListDrawable();
    background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(touchColor));
    background.addState(new int[] { }, new ColorDrawable(Color.TRANSPARENT));
    return background;
  }

  /**
   * reset clears all paint state, so every setting a draw needs is set again here, using the
   * current color field, which setColor changes.
   */
  protected void configurePaint() {
    paint.reset();
    paint.setAntiAlias(true);
    paint.setColor(color);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(strokeWidth);
  }

  /**
   * Rereads colors and margin but keeps the stroke width set in loadPrefs.
   */
  public void refreshPrefs() {
    SharedPreferences prefs = AppPrefs.getPrefs(this.getContext());
    color = prefs.getInt("foreground_color", 0xFF6386CE);
    paint.setColor(color);
    int touchColor = prefs.getInt("touched_color", 0x3FA3A3A3);
    setBackground(makeStateBackground(touchColor));
    margin = prefs.getFloat("button_margin", 0.5f);
    invalidate();
  }

  public void setColor(int color) {
    this.color = color;
    invalidate();
  }

  /**
   * The height spec is ignored; the side is the width spec size, which in ButtonGroup comes from
   * the weighted share.
   */
  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    size = MeasureSpec.getSize(widthMeasureSpec);
    setMeasuredDimension(size, size);
  }

  @Override public void onClick(View v) {
    if (AppPrefs.getPrefs(v.getContext()).getBoolean("vibrate_enable", true)) {
      SpriteUtils.vibrate(v.getContext());
    }
  }
}
