// Stand-in for Google Play services' ConnectionResult (Play services is a program on the device
// and its libraries need androidx.fragment's chain of AARs): the one result code the app checks.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
