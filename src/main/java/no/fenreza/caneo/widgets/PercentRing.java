/*
 * Draws a percentage as a clockwise arc starting at twelve o'clock, between two thin circles that
 * outline the ring. setPercentFull turns the percentage into the arc's sweep, and onSizeChanged
 * sizes the arc's stroke and both circles from the view's size.
 */
package no.fenreza.caneo.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import no.fenreza.caneo.R;

/** Ring widget for visualizing percentage */
public class PercentRing extends View implements PercentIndicator {
	Paint filledPaint;
	Paint borderPaint;
	RectF frame = new RectF();
	float percentAngle = 0.0f;
	float cx, cy, outerRadius, innerRadius;

	public PercentRing(Context context) {
		this(context, null);
	}
	
	public PercentRing(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = 
			context.obtainStyledAttributes(attrs, R.styleable.CaneoPercentRing);
		filledPaint = new Paint();
		int color = a.getColor(R.styleable.CaneoPercentRing_percentFillColor, 0xFFFF0000);
		filledPaint.setColor(color);
		filledPaint.setStyle(Paint.Style.STROKE);
		filledPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		borderPaint = new Paint();
		color = a.getColor(R.styleable.CaneoPercentRing_percentBorderColor, 0xFF000000);
		borderPaint.setColor(color);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(3);
		borderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		a.recycle();
	}

	public void setPercentFull(int percent) {
		// 25 gives a 90° sweep and 100 gives the full 360°.
		percentAngle = (360.0f * (float)percent) / 100.0f;
		invalidate();
	}
	
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A 160 × 100 view is laid out as a 160 square centred at (80, 80).
		w = (w > h) ? w : h; // Use largest of sides to calculate
    	cx = cy = (float)w / 2.0f;
    	outerRadius = cx-1.5f;
    	float strokeWidth = w/8.0f;
    	filledPaint.setStrokeWidth(strokeWidth);
    	frame.set(1.0f + strokeWidth / 2, 1.0f + strokeWidth / 2, 
    			  w-1.0f - strokeWidth/2, w-1.0f - strokeWidth/2);
    	// For w = 160: outer radius 78.5, stroke 20, arc radius 69 so the band spans 59 to 79, and
    	// inner radius 57.
    	innerRadius = outerRadius - strokeWidth - 1.5f;
    }

    protected void onDraw(Canvas canvas) {
		// -90° is the top; the sweep runs clockwise, and the arc is not joined to the centre.
		canvas.drawArc(frame, -90.0f, percentAngle, false, filledPaint);
		canvas.drawCircle(cx, cy, outerRadius, borderPaint);
		canvas.drawCircle(cx, cy, innerRadius, borderPaint);
    }
}
