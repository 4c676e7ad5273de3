/*
 * Draws a round button from the base class's size, margin, stroke width and paint. On click, it
 * asks the shared sprite overlay to go home, but only when the overlay reports that accessibility
 * is available.
 */
package ralnovio.shadowsong.sb.modules.sprite.buttons;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import ralnovio.shadowsong.sb.modules.sprite.SpriteOverlay;

public class CircleButton extends BaseButton {
  public CircleButton(Context context) {
    super(context);
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    configurePaint();
    drawCircle(canvas);
  }

  private void drawCircle(Canvas canvas) {
    // Diameter is size times margin, capped at size minus stroke, as for the square.
    int circleSize = (int) (size * margin);
    if (circleSize > size - strokeWidth) {
      circleSize = size - strokeWidth;
    }
    int center = size / 2;
    // The diameter is halved with integer division. Size 40 with margin 0.5 gives diameter 20, so
    // the radius is 10 and the centre is (20, 20); an odd diameter such as 37 gives radius 18.
    canvas.drawCircle(center, center, circleSize / 2, paint);
  }

  @Override public void onClick(View view) {
    super.onClick(view);
    SpriteOverlay overlay = SpriteOverlay.getInstance(view.getContext());
    if (overlay.checkAccessibility()) {
      overlay.performHome();
    }
  }

}
