/*
 * Maps a byte of state flags onto four status categories.
 */
package no.fenreza.lib.util;

public class ServiceStatus {
	
	public static int STATUS_CAT_OFF = 0;
	public static int STATUS_CAT_ERROR = 1;
	public static int STATUS_CAT_PARTIALLY_FUNCTIONAL = 2;
	public static int STATUS_CAT_FULLY_FUNCTIONAL = 3;

	/**
	 * Flag 2 clear gives off, and flag 1 clear gives partial. With 2 and 1 set, flag 4 gives
	 * fully, flag 8 gives error, and otherwise partial. So 7 is fully and 11 is error.
	 */
	public static int statusCatFromFlags(byte stateFlags) {
		return
			(stateFlags & 2) == 0 ?
			STATUS_CAT_OFF : (stateFlags & 1) == 0 ?
			STATUS_CAT_PARTIALLY_FUNCTIONAL : (stateFlags & 4) == 0 ?
			((stateFlags & 8) == 0 ? STATUS_CAT_PARTIALLY_FUNCTIONAL : STATUS_CAT_ERROR) :
			STATUS_CAT_FULLY_FUNCTIONAL;
	}
}
