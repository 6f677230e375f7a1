/*
 * A focusable LinearLayout whose background is a FieldDrawable, a rounded, bordered box with a
 * fill color for each view state. Built in code it takes the drawable's defaults; inflated from
 * XML it reads the FieldDrawable attributes instead.
 */
package no.fenreza.caneo.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import no.fenreza.caneo.R;

public class ComplexField extends LinearLayout {
	public ComplexField(Context context) {
		super(context);
		
		setBackgroundDrawable(new FieldDrawable(true));
		setFocusable(true);
	}
	
	public ComplexField(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		FieldDrawable bg = new FieldDrawable(false);
		TypedArray a = 
			context.obtainStyledAttributes(attrs, R.styleable.FieldDrawable);

		// Set padding
		int intVert = a.getDimensionPixelOffset(R.styleable.FieldDrawable_intPaddingVert, 0);
		int intHor = a.getDimensionPixelOffset(R.styleable.FieldDrawable_intPaddingHor, 0);
		int extVert = a.getDimensionPixelOffset(R.styleable.FieldDrawable_extPaddingVert, 0);
		int extHor = a.getDimensionPixelOffset(R.styleable.FieldDrawable_extPaddingHor, 0);
		// Absent padding attributes give 0, not the drawable's own defaults; the view takes its
		// padding from this background drawable, inner plus outer on each side.
		bg.setPadding(intVert, intHor, extVert, extHor);
		
		// Set border
		int color = a.getColor(R.styleable.FieldDrawable_borderColor, 0xFFFFFFFF);
		float thickness = a.getDimension(R.styleable.FieldDrawable_borderThickness, 0.0f);
		// Without attributes the border is white with thickness 0 and a 10 px corner radius.
		float corners = a.getDimension(R.styleable.FieldDrawable_cornerRadius, 10.0f);
		bg.setBorder(color, thickness, corners);
		
		// Set background colors for: Normal, Selected, Focus, Press, Disabled
		int normal = a.getColor(R.styleable.FieldDrawable_normalColor, 0xFF000000);
		// Each state color falls back to the normal color when not set.
		int pressed = a.getColor(R.styleable.FieldDrawable_pressedColor, normal);
		int focus = a.getColor(R.styleable.FieldDrawable_focusColor, normal);
		int selected = a.getColor(R.styleable.FieldDrawable_selectedColor, normal);
		int disabled = a.getColor(R.styleable.FieldDrawable_disabledColor, normal);
		bg.setBackgroundColors(normal, selected, focus, pressed, disabled);

		a.recycle();

		setBackgroundDrawable(bg);
		setFocusable(true);
	}
}
