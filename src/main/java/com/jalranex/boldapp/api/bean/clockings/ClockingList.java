/*
 * A named list of Clocking whose superclass keeps the element type visible at run time.
 */
package com.jalranex.boldapp.api.bean.clockings;

import java.util.ArrayList;

public class ClockingList extends ArrayList<Clocking> {
}
