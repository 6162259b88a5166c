/*
 * Pairs a result code, given at construction, with a message list that is filled in afterwards.
 */
package com.jalranex.android.boldapp.usecase.message.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;
import com.jalranex.boldapp.api.bean.message.MessageList;

public class LoadMessageEvent extends IntentServiceEvent {

    public MessageList messageList;
    public int code;

    public LoadMessageEvent(int code) {
        this.code = code;
    }
}
