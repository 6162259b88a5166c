/*
 * Carries a loaded ContractsList with its status code; on failure the inherited exception field
 * can hold the cause.
 */
package com.jalranex.android.boldapp.usecase.contracts.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;
import com.jalranex.boldapp.api.bean.contracts.ContractsList;

public class LoadContractsEvent extends IntentServiceEvent {

    public ContractsList contractsList;
    public int code;

    public LoadContractsEvent(int code) {
        this.code = code;
    }
}
