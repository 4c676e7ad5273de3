/*
 * Draws a centered square outline; a click asks SpriteOverlay to open recents when
 * checkAccessibility returns true.
 */
package ralnovio.shadowsong.sb.modules.sprite.buttons;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import ralnovio.shadowsong.sb.modules.sprite.SpriteOverlay;

public class SquareButton extends BaseButton {
  public SquareButton(Context context) {
    super(context);
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    configurePaint();
    drawSquare(canvas);
  }

  private void drawSquare(Canvas canvas) {
    // The side is size × margin, capped at size − strokeWidth so the stroke, centered on the edge,
    // stays inside the view. For example, size 100 and margin 0.5 give a rectangle from 25 to 75;
    // margin 1.2 with stroke 2 gives a side of 98, spanning 1 to 99.
    int squareSize = (int) (size * margin);
    if (squareSize > size - strokeWidth) {
      squareSize = size - strokeWidth;
    }
    int center = size / 2;

    int halfSquare = squareSize / 2;
    float ltX = center - halfSquare;
    float ltY = center - halfSquare;
    float rbX = center + halfSquare;
    float rbY = center + halfSquare;
    canvas.drawRect(ltX, ltY, rbX, rbY, paint);
  }

  @Override public void onClick(View view) {
    super.onClick(view);
    SpriteOverlay overlay = SpriteOverlay.getInstance(view.getContext());
    if (overlay.checkAccessibility()) {
      overlay.performRecents();
    }
  }

}
