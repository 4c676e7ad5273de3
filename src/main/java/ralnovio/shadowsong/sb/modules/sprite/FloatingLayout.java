/*
 * Shows a row or column of shape buttons in an overlay window that can be dragged and that snaps
 * to a side of the screen. The window is moved by editing its WindowManager.LayoutParams. Both
 * onInterceptTouchEvent and onTouchEvent send touches to handleDown, handleMove and handleRelease.
 * A drag starts once the finger moves twice the touch slop, and on release the view's side and y
 * are saved and it may animate to the nearer edge. applyTheme reads the enabled buttons and their
 * size, which onMeasure turns into the window size. A handler runs redrawTask five seconds after
 * attach and after each snap, and handleDown cancels it.
 */
package ralnovio.shadowsong.sb.modules.sprite;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import ralnovio.shadowsong.sb.app.AppPrefs;
import ralnovio.shadowsong.sb.modules.sprite.buttons.ButtonGroup;
import ralnovio.shadowsong.sb.modules.util.SpriteUtils;

public class FloatingLayout extends ViewGroup {

  /**
   * System scaled touch slop in pixels; handleMove starts a drag only after a move of twice this
   * in x or y.
   */
  float touchSlop;
  /**
   * init sets this to 25dp in pixels, and handleMove subtracts it from the window y while
   * dragging.
   */
  float dragOffsetY; // The y offset of our drag

  private WindowManager windowManager;
  private ButtonGroup buttonGroup;
  private Handler handler;
  /**
   * Touch position inside the view at ACTION_DOWN, used as an offset so the window keeps the same
   * spot under the finger; reset to -1 after a release or snap.
   */
  private float touchDownX;
  private float touchDownY;
  /**
   * Number of enabled buttons, 0 to 3, multiplied by buttonSize in onMeasure.
   */
  private int buttonCount;
  private int buttonSize;
  private boolean locked;
  /**
   * Tracks window attachment for setWindowX on API levels below 19, which lack isAttachedToWindow.
   */
  private boolean attached;

  public FloatingLayout(Context context) {
    super(context);
    init();
  }

  /**
   * Set by handleMove once the slop is passed; onInterceptTouchEvent returns it, so the gesture
   * moves from the children to this view.
   */
  boolean dragging;

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    attached = true;
    // redrawTask invalidates after 5 s; onDetachedFromWindow removes it again.
    handler.postDelayed(redrawTask, 5000);
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    attached = false;
    handler.removeCallbacks(redrawTask);
  }

  /**
   * Places each child at the top-left corner at its measured size; buttonGroup is measured in
   * onMeasure to fill this view exactly.
   */
  @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    for (int index = 0; index < getChildCount(); index++) {
      final View child = getChildAt(index);
      int width = child.getMeasuredWidth();
      int height = child.getMeasuredHeight();
      child.layout(0, 0, width, height);
    }
  }

  private void init() {
    touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    dragOffsetY = SpriteUtils.dpToPx(getContext(), 25);
    setLayerType(View.LAYER_TYPE_HARDWARE, null);
    windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    handler = new Handler();

    // buttonGroup must exist before applyTheme, which sets its orientation and visibility.
    buttonGroup = new ButtonGroup(getContext());
    buttonGroup.setOrientation(LinearLayout.VERTICAL);
    addView(buttonGroup);
    applyTheme();
  }

  private void applyTheme() {
    SharedPreferences prefs = AppPrefs.getPrefs(getContext());
    // Bitmask of shown buttons: 1 triangle, 2 circle, 4 square; the default 7 shows all three. For
    // example, 5 gives triangle and square and a buttonCount of 2.
    int buttonVisibility = prefs.getInt("button_style", 7);

    int triangleFlag = (buttonVisibility & 1) != 0 ? 1 : 0;
    int circleFlag = (buttonVisibility & 2) != 0 ? 1 : 0;
    int squareFlag = (buttonVisibility & 4) != 0 ? 1 : 0;

    int orientation = prefs.getInt("button_orientation", LinearLayout.VERTICAL);
    //if buttonVertical, set buttonGroup orientation to LinearLayout.VERTICAL, else LinearLayout.HORIZONTAL
    buttonGroup.setOrientation(orientation == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    buttonCount = triangleFlag + circleFlag + squareFlag;
    buttonSize = SpriteUtils.dpToPx(getContext(), prefs.getInt("button_size", 35));
    buttonGroup.setButtonVisibility(triangleFlag, circleFlag, squareFlag);
    Log.d("button", "themeButtonView: " + triangleFlag + " " + circleFlag + " " + squareFlag + " " + buttonSize);
    // Lets onMeasure resize the window for the new count and size.
    requestLayout();
  }

  private Runnable redrawTask = new Runnable() {
    @Override public void run() {
      invalidate();
    }
  };

  public void reloadTheme() {
    applyTheme();
  }

  public void setButtonsColor(int color) {
    buttonGroup.setButtonsColor(color);
  }

  public void setButtonBackgroundColor(int color) {
    buttonGroup.setBackgroundColor(color);
  }

  /**
   * The side is encoded in the sign: the left edge stores y as is and the right edge stores -y.
   * A y above the screen top or at it is stored as 1, so that its sign still tells the side.
   */
  private void savePosition(int y, boolean leftEdge) {
    y = Math.max(y, 1);
    if (!leftEdge) {
      y = -y;
    }
    SharedPreferences prefs = AppPrefs.getPrefs(getContext());
    prefs.edit().putInt("default_position", y).apply();
  }

  /**
   * Picks the side by comparing the view's center x with half the display width. For example, with
   * a 1080 px display, width 100 and x 400, 50 + 400 = 450 < 540, so the view goes left. It then
   * saves y and animates x over 300 ms.
   */
  public void snapToEdge() {
    float startX = ((WindowManager.LayoutParams) getLayoutParams()).x;
    float finalY = ((WindowManager.LayoutParams) getLayoutParams()).y;
    ValueAnimator snapAnimator;
    float centerLine = windowManager.getDefaultDisplay().getWidth() / 2;
    if (getWidth() / 2 + startX < centerLine) { // Left edge
      snapAnimator = ValueAnimator.ofFloat(startX, 0);
      savePosition((int) finalY, true);
    } else { // Right edge
      snapAnimator = ValueAnimator.ofFloat(startX, windowManager.getDefaultDisplay().getWidth());
      savePosition((int) finalY, false);
    }
    // Clears the touch offsets as handleRelease does.
    touchDownX = -1;
    touchDownY = -1;
    snapAnimator.setDuration(300);

    snapAnimator.setInterpolator(new DecelerateInterpolator());

    snapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
        float animatedX = (float) valueAnimator.getAnimatedValue();
        setWindowX(animatedX);
      }
    });
    snapAnimator.start();
    // Restarts the 5 s redraw timer from the end of the snap.
    handler.removeCallbacks(redrawTask);
    handler.postDelayed(redrawTask, 5000);
  }

  private void handleRelease(MotionEvent event) {
    // The view's center x at release: raw finger x minus the touch offset gives the window x, plus
    // half the width. It must be computed before touchDownX is cleared.
    float centerPointX = event.getRawX() - touchDownX + getWidth() / 2;
    touchDownX = -1;
    touchDownY = -1;
    // When locked, the offsets are still cleared, but nothing is saved or animated.
    if (locked) {
      return;
    }

    SharedPreferences prefs = AppPrefs.getPrefs(getContext());
    boolean attachedToEdge = prefs.getBoolean("attached_to_edge", true);
    float centerLine = windowManager.getDefaultDisplay().getWidth() / 2;
    ValueAnimator snapAnimator;

    float winX = ((WindowManager.LayoutParams) getLayoutParams()).x;
    float winY = ((WindowManager.LayoutParams) getLayoutParams()).y;
    if (centerPointX < centerLine) { // Left edge
      snapAnimator = ValueAnimator.ofFloat(winX, 0);
      savePosition((int) winY, true);
    } else { // Right edge
      snapAnimator = ValueAnimator.ofFloat(winX, windowManager.getDefaultDisplay().getWidth());
      savePosition((int) winY, false);
    }
    // Side and y are saved in either case; with attached_to_edge off, the window stays where it
    // was dropped.
    if (!attachedToEdge) return;
    snapAnimator.setDuration(300);

    snapAnimator.setInterpolator(new DecelerateInterpolator());

    snapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
        float animatedX = (float) valueAnimator.getAnimatedValue();
        setWindowX(animatedX);
      }
    });
    snapAnimator.start();
    handler.removeCallbacks(redrawTask);
    handler.postDelayed(redrawTask, 5000);
  }

  /**
   * Ignores the parent specs. For a vertical layout, width is buttonSize and height is buttonSize
   * × buttonCount; for example, 105 px and 3 buttons give 105×315. With no buttons enabled, one
   * side is 0.
   */
  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int orientation = AppPrefs.getPrefs(getContext()).getInt("button_orientation", LinearLayout.VERTICAL);
    final int width = orientation == LinearLayout.VERTICAL ? buttonSize : buttonSize * buttonCount;
    final int height = orientation == LinearLayout.VERTICAL ? buttonSize * buttonCount : buttonSize;
    setMeasuredDimension(width, height);
    // OR-ing EXACTLY with the pixel size builds an exact spec, since the size fits in the spec's
    // low bits.
    buttonGroup.measure(MeasureSpec.EXACTLY | width, MeasureSpec.EXACTLY | height);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // ACTION_DOWN reads lock_position afresh for each gesture; moves are dropped while locked, and
    // ACTION_UP is the last case.
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        handleDown(event);
        if(AppPrefs.getPrefs(this.getContext()).getBoolean("lock_position", false))
          locked = true;
        else
          locked = false;
        break;
      }
      case MotionEvent.ACTION_MOVE: {
        if(locked) return false;
        handleMove(event);
        break;
      }
      case MotionEvent.ACTION_UP: {
        handleRelease(event);
      }
    }
    return dragging;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Consumes every event unless the position is locked.
    if(locked) return false;

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        handleDown(event);
        break;
      }
      case MotionEvent.ACTION_MOVE: {
        if(locked) return false;
        handleMove(event);
        break;
      }
      case MotionEvent.ACTION_UP: {
        handleRelease(event);
        break;
      }
    }
    return true;
  }

  /**
   * Called on each animation frame, so it pushes the layout only while the view is in a window;
   * the animation can outlive the window.
   */
  private void setWindowX(float animatedX) {
    WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
    layoutParams.x = (int) (animatedX);
    if (Build.VERSION.SDK_INT >= 19) {
      if (isAttachedToWindow()) {
        windowManager.updateViewLayout(this, layoutParams);
      }
    } else {
      if (attached) {
        windowManager.updateViewLayout(this, layoutParams);
      }
    }
  }

  private void handleMove(MotionEvent event) {
    // Uses view-local coordinates against the down offsets to detect a drag, and raw coordinates
    // to place the window.
    int xDiff = (int) Math.abs(event.getX() - touchDownX);
    int yDiff = (int) Math.abs(event.getY() - touchDownY);
    // Detect drag
    if (!dragging && (xDiff >= touchSlop * 2 || yDiff >= touchSlop * 2)) {
      // Cancel long presses on the sprite button
      cancelLongPress();
      // Start dragging
      dragging = true;
    }

    if (dragging) {
      WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
      // Make the icon follow your finger
      layoutParams.x = (int) (event.getRawX() - touchDownX);
      layoutParams.y = (int) (event.getRawY() - touchDownY - dragOffsetY);
      windowManager.updateViewLayout(this, layoutParams);
    }
  }

  /**
   * Starts each gesture as a non-drag and stops the pending redraw until the next snap.
   */
  private void handleDown(MotionEvent event) {
    dragging = false;
    touchDownX = event.getX();
    touchDownY = event.getY();
    handler.removeCallbacks(redrawTask);
    invalidate();
  }

}
