/*
 * A named list of Message that keeps its element type at run time.
 */
package com.jalranex.boldapp.api.bean.message;

import java.util.ArrayList;

public class MessageList extends ArrayList<Message> {
}
