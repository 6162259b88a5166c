/*
 * A named list of Permission that keeps its element type at run time.
 */
package com.jalranex.boldapp.api.bean.permission;

import java.util.ArrayList;

public class PermissionsList extends ArrayList<Permission> {
}
