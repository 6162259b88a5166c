/*
 * A named list of Exchange that keeps its element type at run time.
 */
package com.jalranex.boldapp.api.bean.exchange;

import java.util.ArrayList;

public class ExchangeList extends ArrayList<Exchange> {
}
