package no.fenreza.android.formgen.units;

import android.content.Context;

import no.fenreza.android.R;
import no.fenreza.android.formgen.DataUnit;
import no.fenreza.android.formgen.DataUnitRegistry;

/** Manages a collection of DataUnit objects and has a factory to produce 
 * pre-defined units. Custom units can be stored with setUnit. 
 */
public class DataUnitManager {
	
	private static Context context;
	/**
	 * The array is indexed by unit id and slot 0 is never used, so a length of 40 covers ids 1 to
	 * 39.
	 */
	private static DataUnit[] units;
	
	/** A simple registry to manage an array of unit objects. Each unit is kept in memory
	 *  the first time it is accessed. */
	public static DataUnitRegistry registry = new DataUnitRegistry() {
		@Override
		public DataUnit getDataUnit(int unit) {
			return getUnit(unit);
		}
	};
	
	/**
	 * This must run before getUnit or setUnit. Until then units is null and the factory has no
	 * Context for its labels. Calling it again discards all cached and custom units.
	 */
	public static void init(Context c) {
		context = c;
		units = new DataUnit[40];
	}
	
	/** The DataUnit instance for the given unit constant. 
	 * @param unit Unit id, from 1 to 39. 
	 * @return DataUnit the corresponding unit object, or null if the id is out of range. */
	public static DataUnit getUnit(int unit) {
		// A unit is created on first access and cached, so later calls return the same instance.
		if(unit<1 || unit>=40) return null;
		if(units[unit]==null)
			units[unit] = unitFactory(unit);
		return units[unit];
	}
	
	/** Store a custom DataUnit object at index for fast retrieval later. */
	public static void setUnit(int unit, DataUnit unitObj) {
		// Out-of-range ids are ignored. A stored object replaces any unit already cached for that
		// id.
		if(unit<=0 || unit>=40) return;
		units[unit] = unitObj;
	}
	
	/**
	 * Ids are grouped by category, and the second SimpleUnit argument is the id of that category's
	 * base unit. The first id of each group and the one after it produce the same unit. Scale is
	 * how many of this unit make one base unit: for km, 1500 m * 0.001 = 1.5.
	 */
	private static DataUnit unitFactory(int unit) {
		DataUnit dataUnit = null;
		switch (unit) {
		case 1: // Base unit: meter
		case 2:
			String label = context.getString(R.string.fglib_unit_meter);
			dataUnit = new SimpleUnit(unit, 1, label, 1.0);
			break;
		case 3:
			label = context.getString(R.string.fglib_unit_kmeter);
			dataUnit = new SimpleUnit(unit, 1, label, 0.001);
			break;
		case 4:
			label = context.getString(R.string.fglib_unit_mile);
			dataUnit = new SimpleUnit(unit, 1, label, 0.0006213712);
			break;
		case 5:
			label = context.getString(R.string.fglib_unit_naut);
			dataUnit = new SimpleUnit(unit, 1, label, 0.0005399568);
			break;
		case 6:
			label = context.getString(R.string.fglib_unit_foot);
			dataUnit = new SimpleUnit(unit, 1, label, 3.280839895);
			break;
		case 7:
			label = context.getString(R.string.fglib_unit_inch);
			dataUnit = new SimpleUnit(unit, 1, label, 39.37007874);
			break;
		case 8:
			label = context.getString(R.string.fglib_unit_mmeter);
			dataUnit = new SimpleUnit(unit, 1, label, 1000);
			break;
			
		case 9: // Base unit: meter per second
		case 10:
			label = context.getString(R.string.fglib_unit_ms);
			dataUnit = new SimpleUnit(unit, 9, label, 1.0);
			break;
		case 11:
			label = context.getString(R.string.fglib_unit_kmh);
			dataUnit = new SimpleUnit(unit, 9, label, 3.6);
			break;
		case 12:
			label = context.getString(R.string.fglib_unit_mph);
			dataUnit = new SimpleUnit(unit, 9, label, 2.236936);
			break;
		case 13:
			label = context.getString(R.string.fglib_unit_knot);
			dataUnit = new SimpleUnit(unit, 9, label, 1.943844);
			break;
		
		case 14: // Base unit: second
		case 15:
			label = context.getString(R.string.fglib_unit_sec);
			dataUnit = new SimpleUnit(unit, 14, label, 1);
			break;
		case 16:
			label = context.getString(R.string.fglib_unit_msec);
			dataUnit = new SimpleUnit(unit, 14, label, 1000);
			break;
		case 17:
			label = context.getString(R.string.fglib_unit_min);
			dataUnit = new SimpleUnit(unit, 14, label, 0.016666666667);
			break;
		case 18:
			label = context.getString(R.string.fglib_unit_hour);
			dataUnit = new SimpleUnit(unit, 14, label, 0.00027777777778);
			break;
		case 19:
			label = context.getString(R.string.fglib_unit_day);
			dataUnit = new SimpleUnit(unit, 14, label, 1.1574074074e-5);
			break;
		case 20:
			label = context.getString(R.string.fglib_unit_month);
			dataUnit = new SimpleUnit(unit, 14, label, 3.8051750381e-7);
			break;
		case 21:
			label = context.getString(R.string.fglib_unit_year);
			dataUnit = new SimpleUnit(unit, 14, label, 3.1709791984e-8);
			break;
			
		case 22: // Base unit: degree
		case 23:
			// These labels are literal symbols rather than string resources.
			dataUnit = new SimpleUnit(unit, 22, 
					"°", 1.0);
			break;
		case 24: // Radian
			dataUnit = new SimpleUnit(unit, 22, 
					null, 0.01745329252);
			break;
		case 25: // Degrees, minutes, seconds
			dataUnit = new DegreeUnit(unit, 22);
			break;
		case 26: // (NS) Degrees, minutes, seconds
			label = context.getString(R.string.fglib_unit_north);
			String l2 = context.getString(R.string.fglib_unit_south);
			dataUnit = new DegreeUnit(unit, 22, label, l2);
			break;
		case 27: // (EW) Degrees, minutes, seconds
			label = context.getString(R.string.fglib_unit_east);
			l2 = context.getString(R.string.fglib_unit_west);
			dataUnit = new DegreeUnit(unit, 22, label, l2);
			break;
		
		case 28: // Base unit
		case 29:
			dataUnit = new SimpleUnit(unit, 28, 
					null, 1.0);
			break;
		case 30: // Percentage
			dataUnit = new SimpleUnit(unit, 28, 
					"%", 100);
			break;
		
		case 31: // Base unit: degrees Celsius
		case 32:
			dataUnit = new SimpleUnit(unit, 31, 
					"°C", 1.0);
			break;
		// From base this is C * 1.0 + 273.15, so 20 °C gives 293.15 K.
		case 33: // Kelvin
			dataUnit = new SimpleUnit(unit, 31, 
					"K", 1.0, 273.15);
			break;
		// From base this is C * 1.8 + 32, so 100 °C gives 212 °F. convertToBase inverts it: (212 -
		// 32) / 1.8 = 100.
		case 34: // Fahrenheit
			dataUnit = new SimpleUnit(unit, 31, 
					"°F", 1.8, 32.0);
			break;
		
		case 35: // Base unit
		case 36:
			dataUnit = new SimpleUnit(unit, 35, 
					null, 1.0);
			break;
			
		// FlagsByteUnit and DateTimeUnit set their own id and category, whatever id was requested.
		case 37: // Bit flags
			dataUnit = new FlagsByteUnit();
			break;
			
		// Ids 38 and 39 each get their own DateTimeUnit instance.
		case 38: // Date and time
		case 39:
			dataUnit = new DateTimeUnit();
			break;
		}
		
		return dataUnit;
	}
}
