/*
 * Builds and shows a dialog for choosing a colour from a vertical hue strip and a
 * saturation-brightness square, starting from a given colour. The current choice lives in the
 * shared hsv array. Touches on either view rewrite part of it, move the matching cursor and
 * repaint the new-colour swatch, while the old-colour swatch keeps the starting value. Cursor
 * positions depend on measured sizes, so they are placed from a global layout listener once the
 * window is laid out. Accept reports the colour held in hsv; the cancel button, back or an outside
 * touch reports onCancel instead.
 */
package com.veltazo.wheellauncher.theme;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.veltazo.wheellauncher.R;

public class ColorPickerDialog {

  private View hueView;
  private ColorSquare satBriView;
  private View oldColorView;
  private View newColorView;
  private ImageView cursor;
  private ImageView target;
  private ViewGroup container;

  private Dialog dialog;
  private View root;
  private LayoutInflater inflater;

  /**
   * Window size seen at the last layout callback; the cursors and the dialog width are recomputed
   * only when it changes.
   */
  private int lastWidth;
  private int lastHeight;

  private ColorPickerListener listener;

  public interface ColorPickerListener {
    void onColorPicked(int color);

    void onCancel();
  }

  public void setListener(ColorPickerListener listener) {
    this.listener = listener;
  }

  /**
   * Hue in degrees from 0 up to but not including 360, then saturation and brightness from 0 to 1,
   * in the layout used by Color.colorToHSV and HSVToColor.
   */
  final float[] hsv = new float[3];

  private int getColor() {
    return Color.HSVToColor(hsv);
  }

  private float getHue() {
    return hsv[0];
  }

  private float getSaturation() {
    return hsv[1];
  }

  private float getBrightness() {
    return hsv[2];
  }

  private void adjustDialogWidth(Window window) {
    int w = window.getDecorView().getWidth();
    int h = window.getDecorView().getHeight();
    if (lastWidth != w || lastHeight != h) {
      WindowManager.LayoutParams params = window.getAttributes();
      // In landscape the dialog width is cut to the window's height. In portrait the width is left
      // as it is.
      if (w > h) {
        params.width = h;
      }
      window.setAttributes(params);
    }
    lastWidth = w;
    lastHeight = h;
  }

  private void setHue(float hue) {
    hsv[0] = hue;
  }

  private void setSaturation(float sat) {
    hsv[1] = sat;
  }

  private void setBrightness(float bri) {
    hsv[2] = bri;
  }

  protected void updateHueCursor() {
    // Hue maps from the bottom up: on a 360-pixel strip, hue 90 gives y2 = 270. Hue 0 would land
    // on the bottom edge, so it is moved to the top, which is where the touch handler produces 0.
    float y2 = hueView.getMeasuredHeight() - (getHue() * hueView.getMeasuredHeight() / 360.f);
    if (y2 == hueView.getMeasuredHeight()) {
      y2 = 0.f;
    }

    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cursor.getLayoutParams();
    // Margins are measured inside the container's padding, so that padding is subtracted. Half the
    // cursor's size is also subtracted so the cursor is centred on the point.
    layoutParams.leftMargin = (int) (hueView.getLeft() - Math.floor(cursor.getMeasuredWidth() / 2) - container.getPaddingLeft());
    layoutParams.topMargin = (int) (hueView.getTop() + y2 - Math.floor(cursor.getMeasuredHeight() / 2) - container.getPaddingTop());

    cursor.setLayoutParams(layoutParams);

  }

  protected void updateSatBriCursor() {
    // Saturation grows from left to right and brightness falls from top to bottom. For example,
    // saturation 0.25 on a 200-pixel-wide square puts the target at x = 50.
    float x = getSaturation() * satBriView.getMeasuredWidth();
    float y = (1 - getBrightness()) * satBriView.getMeasuredHeight();

    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) target.getLayoutParams();
    layoutParams.leftMargin = (int) (satBriView.getLeft() + x - Math.floor(target.getMeasuredWidth() / 2) - container.getPaddingLeft());
    layoutParams.topMargin = (int) (satBriView.getTop() + y - Math.floor(target.getMeasuredHeight() / 2) - container.getPaddingTop());

    target.setLayoutParams(layoutParams);
  }

  public void show(Context context, int color) {
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    root = inflater.inflate(R.layout.dialog_picker, null);
    // Seeds hsv from the starting colour; all later code reads the colour through the getters.
    Color.colorToHSV(color, hsv);

    hueView = root.findViewById(R.id.ambilwarna_viewHue);
    satBriView = (ColorSquare) root.findViewById(R.id.ambilwarna_viewSatBri);
    cursor = (ImageView) root.findViewById(R.id.ambilwarna_cursor);
    oldColorView = root.findViewById(R.id.ambilwarna_warnaLama);
    newColorView = root.findViewById(R.id.ambilwarna_warnaBaru);
    target = (ImageView) root.findViewById(R.id.ambilwarna_target);
    container = (ViewGroup) root.findViewById(R.id.ambilwarna_viewContainer);

    satBriView.setHue(getHue());
    oldColorView.setBackgroundColor(color);
    newColorView.setBackgroundColor(color);

    final View.OnTouchListener hueTouchListener = new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE ||
            event.getAction() == MotionEvent.ACTION_DOWN ||
            event.getAction() == MotionEvent.ACTION_UP) {

          float y = event.getY();
          if (y < 0.f) {
            y = 0.f;
          }

          // A touch past the bottom is held just above it, so the hue there stays slightly above 0
          // instead of wrapping round to the top.
          if (y > hueView.getMeasuredHeight()) {
            y = hueView.getMeasuredHeight() - 0.001f;
          }
          // Hue falls from 360 at the top to near 0 at the bottom. On a 300-pixel strip, y = 75
          // gives 270, and the 360 produced at y = 0 is folded to 0.
          float hue = 360.f - 360.f / hueView.getMeasuredHeight() * y;
          if (hue == 360.f) {
            hue = 0.f;
          }
          setHue(hue);

          // update view
          satBriView.setHue(getHue());
          updateHueCursor();
          newColorView.setBackgroundColor(getColor());

          return true;
        }
        return false;
      }
    };

    hueView.setOnTouchListener(hueTouchListener);

    final View.OnTouchListener satBriTouchListener = new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE ||
            event.getAction() == MotionEvent.ACTION_DOWN ||
            event.getAction() == MotionEvent.ACTION_UP) {
          float x = event.getX();
          float y = event.getY();

          if (x < 0.f) {
            x = 0.f;
          }
          if (x > satBriView.getMeasuredWidth()) {
            x = satBriView.getMeasuredWidth();
          }
          if (y < 0.f) {
            y = 0.f;
          }
          if (y > satBriView.getMeasuredHeight()) {
            y = satBriView.getMeasuredHeight();
          }

          // Both values are fractions of the clamped touch point: x = 50 on a 200-pixel square
          // gives saturation 0.25, and y = 0 gives full brightness.
          setSaturation(1.f / satBriView.getMeasuredWidth() * x);
          setBrightness(1.f - (1.f / satBriView.getMeasuredHeight() * y));

          // update view
          updateSatBriCursor();
          newColorView.setBackgroundColor(getColor());

          return true;
        }
        return false;
      }
    };

    satBriView.setOnTouchListener(satBriTouchListener);

    dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(root);
    // The transparent background keeps the default window background from showing behind the
    // inflated layout.
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    final Button accept = (Button) root.findViewById(R.id.accept);
    accept.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The listener must be set before show, since accept and cancel both call it.
        listener.onColorPicked(getColor());
        dialog.dismiss();
      }
    });

    final Button cancel = (Button) root.findViewById(R.id.cancel);
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onCancel();
        dialog.dismiss();
      }
    });

    // Runs when the dialog is cancelled with back or a touch outside; accept and the cancel
    // button dismiss it instead, so each close reports once.
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        listener.onCancel();
      }
    });


    final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    final Window window = dialog.getWindow();
    params.copyFrom(window.getAttributes());
    // The dialog first asks for the whole screen; adjustDialogWidth later narrows it in landscape.
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    params.height = WindowManager.LayoutParams.MATCH_PARENT;
    window.setAttributes(params);
    // Keeps the soft keyboard hidden while the dialog is shown.
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


    // Measured sizes are 0 until layout, so the cursors are placed here and again whenever the
    // window's size changes. Placing them asks for another layout pass, which returns at once.
    root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        if (window.getDecorView().getWidth() == lastWidth && window.getDecorView().getHeight() == lastHeight) return;
        updateHueCursor();
        updateSatBriCursor();

        adjustDialogWidth(window);
      }
    });

    dialog.show();
  }
}
