// Stand-in for Google Play services' GoogleApiAvailability: this machine has no Play services,
// and the map stand-in needs none, so it reports them available (0 = SUCCESS).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    public String getErrorString(int errorCode) {
        return errorCode == 0 ? "SUCCESS" : "UNKNOWN_ERROR_CODE(" + errorCode + ")";
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /**
     * Always null here, while Play services builds a dialog for a resolvable error code.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
