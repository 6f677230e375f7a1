// Stand-in for the Google Maps SDK initializer; the stand-in map needs no setup.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {
    public static void initialize(Context context) {}
}
