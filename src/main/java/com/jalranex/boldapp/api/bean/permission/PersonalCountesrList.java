/*
 * A named list of PersonalCounter that keeps its element type at run time.
 */
package com.jalranex.boldapp.api.bean.permission;

import java.util.ArrayList;

public class PersonalCountesrList extends ArrayList<PersonalCounter> {
}
