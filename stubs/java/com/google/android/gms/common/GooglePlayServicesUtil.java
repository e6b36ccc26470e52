/*
 * STAND-IN for Google Play services' availability check. This stand-in plays the part of Play
 * services, so it answers that they are available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
