/*
 * Draws a left-pointing triangle outline and rebuilds its Path only when the view size or the
 * triangle height changes. A click opens the rate screen when SpriteUtils says so and records
 * that; otherwise it runs global back if checkAccessibility returns true.
 */
package ralnovio.shadowsong.sb.modules.sprite.buttons;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Path;
import android.view.View;

import ralnovio.shadowsong.sb.modules.rate.RateActivity;
import ralnovio.shadowsong.sb.modules.sprite.SpriteOverlay;
import ralnovio.shadowsong.sb.modules.util.SpriteUtils;
import ralnovio.shadowsong.sb.app.AppPrefs;

/**
 * Button that draws a stroked triangle and either opens the rate screen or runs global back.
 */
public class TriangleButton extends BaseButton {
  /**
   * lastSize and lastArrowHeight hold the values the current path was built with.
   */
  private int arrowHeight;
  private int lastArrowHeight;
  private int lastSize;

  public TriangleButton(Context context) {
    super(context);
  }

  @Override protected void loadPrefs() {
    super.loadPrefs();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // drawArrow calls updateArrowPath again, finds nothing changed and keeps the path.
    updateArrowPath();
    drawArrow(canvas);
  }

  private void drawArrow(Canvas canvas) {
    updateArrowPath();
    configurePaint();

    canvas.drawPath(path, paint);
  }

  private void updateArrowPath() {
    if (path == null) {
      path = new Path();
    }
    // Capped like the square so the stroke stays inside the view.
    arrowHeight = (int) (size * margin);
    if (arrowHeight > size - strokeWidth) {
      arrowHeight = size - strokeWidth;
    }
    if (size != lastSize || lastArrowHeight != arrowHeight) {
      lastSize = size;
      lastArrowHeight = arrowHeight;

      final int halfWidth = size / 2;

      path.reset();
      // The vertical edge has length arrowHeight, and its horizontal extent is arrowHeight × cos
      // 30°, which makes the triangle equilateral. For example, size 100 and margin 0.5 give
      // height 50, width 43 and leftStart 28, with points (28,50), (71,25) and (71,75).
      double cosThirty = Math.cos(Math.PI / 6);
      final int arrowWidth = (int) (arrowHeight * cosThirty);
      int leftStart = (size - arrowWidth) / 2;

      path.moveTo(leftStart, halfWidth);
      path.lineTo(leftStart + arrowWidth, halfWidth - arrowHeight / 2);
      path.lineTo(leftStart + arrowWidth, halfWidth + arrowHeight / 2);
      path.lineTo(leftStart, halfWidth);
    }
  }

  @Override public void onClick(View view) {
    super.onClick(view);
    if (SpriteUtils.shouldShowRateDialog(getContext())) {
      // Sets click_rate before the rate screen opens.
      AppPrefs.getPrefs(getContext()).edit().putBoolean("click_rate", true).apply();
      Intent intent = new Intent(getContext(), RateActivity.class);
      // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK clears
      // that task first.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
      getContext().startActivity(intent);
    } else {
      SpriteOverlay overlay = SpriteOverlay.getInstance(view.getContext());
      if (overlay.checkAccessibility()) {
        overlay.performBack();
      }
    }
  }

}
