/*
 * Carries the list of requestable permission types and a result code. The posting service sets the
 * list only on its code 0 event, so every error event leaves it null.
 */
package com.jalranex.android.boldapp.usecase.permission.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;
import com.jalranex.boldapp.api.bean.permission.AvailablePermission;

import java.util.List;

/**
 * Result of LoadAvailablePermissionsIntentService: the permission types the user may request.
 */
public class LoadAvailablePermissionsEvent extends IntentServiceEvent {

    public List<AvailablePermission> availablePermissions;

    public int code;

    public LoadAvailablePermissionsEvent(int resultCode) {
        this.code = resultCode;
    }

}
