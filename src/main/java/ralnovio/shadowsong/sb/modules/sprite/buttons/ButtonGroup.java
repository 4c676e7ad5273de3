/*
 * LinearLayout holding the triangle, circle and square buttons in that order. Each has
 * MATCH_PARENT and weight 1, so they split the length along the orientation equally. Buttons
 * hidden with GONE take no space, so the shown ones share it. Color and background changes are
 * passed down to all three buttons.
 */
package ralnovio.shadowsong.sb.modules.sprite.buttons;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;

import ralnovio.shadowsong.sb.app.AppPrefs;

public class ButtonGroup extends LinearLayout {

  private TriangleButton triangleButton;
  private CircleButton circleButton;
  private SquareButton squareButton;

  public ButtonGroup(Context context) {
    super(context);
    setupChildren();
  }

  /**
   * Builds a new params object for each child instead of sharing one.
   */
  private static LayoutParams createParams() {
    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    params.weight = 1;
    return params;
  }

  private void setupChildren() {
    triangleButton = new TriangleButton(getContext());
    circleButton = new CircleButton(getContext());
    squareButton = new SquareButton(getContext());
    addView(triangleButton, createParams());
    addView(circleButton, createParams());
    addView(squareButton, createParams());
    setBackgroundColor(AppPrefs.getPrefs(getContext()).getInt("background_color", 0));
  }

  public void refreshBackground() {
    SharedPreferences prefs = AppPrefs.getPrefs(getContext());
    int background = prefs.getInt("background_color", 0);
    setBackgroundColor(background);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

  }

  /**
   * A button is shown only for the value 1, and any other value hides it. All three buttons reload
   * their preferences, hidden ones included.
   */
  public void setButtonVisibility(int triangle, int circle, int square) {
    triangleButton.setVisibility(triangle == 1 ? View.VISIBLE : View.GONE);
    circleButton.setVisibility(circle == 1 ? View.VISIBLE : View.GONE);
    squareButton.setVisibility(square == 1 ? View.VISIBLE : View.GONE);
    triangleButton.refreshPrefs();
    circleButton.refreshPrefs();
    squareButton.refreshPrefs();
    refreshBackground();
  }

  public void setButtonsColor(int color) {
    triangleButton.setColor(color);
    circleButton.setColor(color);
    squareButton.setColor(color);
  }

}
