// Stand-in for Google Maps v1's MapActivity: a plain Activity that hosts a (stand-in) MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    /** Whether the activity shows route information (for the map service's terms); nothing reads it here. */
    protected abstract boolean isRouteDisplayed();
}
