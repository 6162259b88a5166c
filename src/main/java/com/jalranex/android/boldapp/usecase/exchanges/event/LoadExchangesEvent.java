package com.jalranex.android.boldapp.usecase.exchanges.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;
import com.jalranex.boldapp.api.bean.exchange.ExchangeList;

/**
 * Result of LoadExchangesIntentService: one page of the user's exchanges.
 */
public class LoadExchangesEvent extends IntentServiceEvent {

    public ExchangeList exchangeList;

    /**
     * 0 on success; any other value is an error code set by the posting service.
     */
    public int code;

    public LoadExchangesEvent(int resultCode) {
        this.code = resultCode;
    }

}
