// Stand-in for Play services' OnFailureListener (Google's services can't run here).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
