// Stand-in for Google Play services' GoogleApiAvailability (Play services is a program on the
// device and its libraries need androidx.fragment's chain of AARs): the stand-ins of this folder
// are always there, so the services count as available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Always SUCCESS; the real check can report missing or outdated services.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
