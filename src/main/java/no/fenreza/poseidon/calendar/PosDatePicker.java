/*
 * Replaces the date picker's weekday header with a single row of seven icons ordered Monday to
 * Sunday. Each icon's height is derived from the screen width.
 */
package no.fenreza.poseidon.calendar;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableRow;

import no.fenreza.caneo.calendar.views.DatePicker;

/** Override of the underlying DatePicker class where the days of the week 
 *  are shown as icons, starting on Monday.
 */
public class PosDatePicker extends DatePicker {

	Context context;
	
	public PosDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void createDayLabels() {
		TableRow row = new TableRow(getContext());
		
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);        
        int width = size.x;

		for (int i=0; i<7; i++) {
			// i 0..5 maps to days 1..6 (Monday to Saturday), and i = 6 wraps to 0 (Sunday),
			// because DAY_ICONS has Sunday at index 0.
			int day = i+1;
			if (day>6)
				day = 0;
			ImageView iv = new ImageView(context);
			iv.setImageResource(PosDateTimeText.DAY_ICONS[day]);
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// The height is one eighth of the screen width, so a 1080 px wide screen gives 135.
			// Weight 1 with width 0 shares the row equally among the columns.
			iv.setLayoutParams(new TableRow.LayoutParams(0,width/8, 1));
			row.addView(iv);
			this.setColumnShrinkable(i,true);
			this.setColumnStretchable(i,true);
		}
		addView(row);
	}

}
