/*
 * Draws a rounded rectangle with a border, inset from its bounds by the outer padding and filled
 * with one of five colors chosen from the view state. onBoundsChange computes the frame,
 * onStateChange picks the color index, and draw paints the fill and then the border. getPadding
 * reports inner plus outer padding, so the hosting view places its content inside the border.
 */
package no.fenreza.caneo.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class FieldDrawable extends Drawable {
	int intPaddingVert =   10;	// Padding between border and text
	int intPaddingHor =    10;
	int extPaddingVert =   12;	// Padding between bounds and border
	int extPaddingHor =    20;
	float cornerRadius = 10.0f;	// Border corner radius
	/**
	 * Indexed by state: 0 normal, 1 selected, 2 focused, 3 pressed, 4 disabled; setBackgroundColor
	 * takes the same indices.
	 */
	int[] backgroundColors = { 0xFF000000, 0xFF606060, 0xFFFF9523, 0xFFFFCF35, 0xFF909090 };
	RectF frame = new RectF();	// Boundaries
	Paint backgroundPaint;		// Painter for the background
	Paint borderPaint;			// Painter for the border
	/**
	 * Index into backgroundColors; -1 means no state has been applied yet, so draw computes one
	 * first.
	 */
	int currentState = -1;		// Background color used
	
	/** @param withDefaults Load border and corner radius with default values */
	public FieldDrawable(boolean withDefaults) {
		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL);

		// Without defaults borderPaint stays unset until setBorder runs.
		if (withDefaults) {
			setBorder(0xFFFFFFFF, 3.0f, 10.0f);
		}
	}
	
	public void setPadding(int intVert, int intHor, int extVert, int extHor) {
		intPaddingVert = intVert;
		intPaddingHor = intHor;
		extPaddingVert = extVert;
		extPaddingHor = extHor;
	}

	public void setBorder(int color, float thickness, float cornerRadius) {
		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(thickness);
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(color);
		this.cornerRadius = cornerRadius;
	}

	public void setBackgroundColors(int normal, int selected, int focus, int pressed, int disabled) {
		backgroundColors[0] = normal;
		backgroundColors[1] = selected;
		backgroundColors[2] = focus;
		backgroundColors[3] = pressed;
		backgroundColors[4] = disabled;
	}

	public void setBackgroundColor(int index, int color) {
		backgroundColors[index] = color;
	}
	
	public float getCornerRadius() {
		return cornerRadius;
	}
	
	/**
	 * With the default paddings this is 2 × (10 + 12) = 44 high, and the width below is 2 × (10 +
	 * 20) = 60.
	 */
	public int getIntrinsicHeight() {
		return intPaddingVert * 2 + extPaddingVert * 2;
	}
	
	public int getIntrinsicWidth() {
		return intPaddingHor * 2 + extPaddingHor * 2;
	}

	public int getMinimumHeight() {
		return intPaddingVert * 2 + extPaddingVert * 2;
	}
	
	public int getMinimumWidth() {
		return intPaddingHor * 2 + extPaddingHor * 2;
	}
	
	public boolean getPadding(Rect padding) {
		int paddingHor = intPaddingHor + extPaddingHor;
		int paddingVert = intPaddingVert + extPaddingVert;
		
		// Same padding on opposite sides; the defaults give 30 horizontally and 22 vertically.
		padding.set(paddingHor, paddingVert, paddingHor, paddingVert);
		return true;
	}

	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// Only the outer padding insets the frame: bounds 0 to 200 wide with the default 20 give a
		// frame from 20 to 180.
		frame.left = bounds.left + extPaddingHor;
		frame.right = bounds.right - extPaddingHor;
		frame.top = bounds.top + extPaddingVert;
		frame.bottom = bounds.bottom - extPaddingVert;
	}

	public boolean isStateful() {
		return true;
	}
	
	protected boolean onStateChange(int[] state) {
		// Find out the state to use
		int newState = 0;
		boolean isEnabled = false;
		
		if (state != null) {
			for (int i = 0; i < state.length; i++) {
				int tempState = -1;
				switch (state[i]) {
				case android.R.attr.state_selected:
					tempState = 1;
					break;
				case android.R.attr.state_focused:
					tempState = 2;
					break;
				case android.R.attr.state_pressed:
					tempState = 3;
					break;
				case android.R.attr.state_enabled:
					isEnabled = true;
					break;
				default:
					break;
				}
				if (tempState > newState)
					newState = tempState;
			}
			if (!isEnabled)
				newState = 4;
		}
		// Redraws and reports a change only when the index moves.
		if (newState != currentState) {
			currentState = newState;
			invalidateSelf();
			return true;
		}
		return false;
	}

	public void draw(Canvas canvas) {
		if (currentState < 0)
			onStateChange(getState());
		backgroundPaint.setColor(backgroundColors[currentState]);
		// Fill first, then the border on the same outline so it stays on top.
		canvas.drawRoundRect(frame, cornerRadius, cornerRadius, backgroundPaint);
		canvas.drawRoundRect(frame, cornerRadius, cornerRadius, borderPaint);
	}

	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	public void setAlpha(int alpha) {
		
	}

	public void setColorFilter(ColorFilter cf) {
		// Only the fill is filtered; the border keeps its color.
		backgroundPaint.setColorFilter(cf);
		invalidateSelf();
	}
}
