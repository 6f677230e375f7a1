/*
 * Small dialog that shows one weather text with an icon. setObject takes a WeatherMessage holding
 * the text and a drawable resource id, and the OK button removes the view.
 */
package no.fenreza.poseidon.calendar;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.poseidon.R;

public class WeatherView extends ViewController implements View.OnClickListener {

	public WeatherView(ModuleController mc, String id) {
		super(mc, id);
	}

	
	@Override
	public void onShown(View viewObj, String paramString) {
		findViewById(R.id.ok).setOnClickListener(this);
	}
	
	@Override
	public void setObject(Object o) {
		// The object must be a WeatherMessage; any other type fails this cast.
		WeatherMessage wm = (WeatherMessage) o;
		
		TextView tv = (TextView) findViewById(R.id.text);
		tv.setText(wm.str);
		
		ImageView iv = (ImageView) findViewById(R.id.icon);
		iv.setImageResource(wm.iconRes);
		
	}
	
	public void onClick(View v) {
		remove();
	}
	
	/**
	 * Plain holder for the text and the drawable resource id that setObject shows.
	 */
	public static class WeatherMessage {
		String str;
		int iconRes;
		
		public WeatherMessage(String str, int iconRes) {
			this.str = str;
			this.iconRes = iconRes;
		}
	}
}
