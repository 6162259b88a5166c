// Stand-in for the GCM network manager (Google's services can't run here): only the task result codes are used.
package com.google.android.gms.gcm;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
}
