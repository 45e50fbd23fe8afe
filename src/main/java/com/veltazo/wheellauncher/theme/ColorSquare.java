/*
 * Draws the saturation-brightness square for one hue. A white-to-black vertical gradient is
 * multiplied by a horizontal gradient running from white to the pure hue, so each point shows the
 * colour the picker reads from that position. setHue replaces the hue and requests a redraw.
 */
package com.veltazo.wheellauncher.theme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class ColorSquare extends View {
	/**
	 * Saturation and value stay at 1, so HSVToColor yields the fully saturated, full-brightness
	 * colour of the hue.
	 */
	final float[] hsv = new float[] { 1f, 1f, 1f };

	public ColorSquare(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ColorSquare(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	Paint paint;

	Shader shader;

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (paint == null) {
			paint = new Paint();
			// The brightness gradient does not depend on hue, so it is built once, on the first
			// draw, from the height measured at that time.
			shader = new LinearGradient(0f, 0f, 0f, this.getMeasuredHeight(), 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);

		}

		int rgb = Color.HSVToColor(hsv);
		Shader hueShader = new LinearGradient(0f, 0f, this.getMeasuredWidth(), 0, 0xFFFFFFFF, rgb, Shader.TileMode.CLAMP);
		ComposeShader combinedShader = new ComposeShader(shader, hueShader, PorterDuff.Mode.MULTIPLY);

		paint.setShader(combinedShader);
		canvas.drawRect(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight(), paint);
	}

	public void setHue(float h) {
		hsv[0] = h;
		invalidate();
	}
}
