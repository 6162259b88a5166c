/*
 * Pairs a result code with one permissions page. The service fills the page only when the call
 * succeeds, so events with a nonzero code carry null.
 */
package com.jalranex.android.boldapp.usecase.permission.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;
import com.jalranex.boldapp.api.bean.permission.PermissionsList;

/**
 * Result of LoadPermissionsIntentService: one page of the user's permissions.
 */
public class LoadPermissionsEvent extends IntentServiceEvent {

    public PermissionsList permissionsList;

    public int code;

    public LoadPermissionsEvent(int resultCode) {
        this.code = resultCode;
    }

}
