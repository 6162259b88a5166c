/*
 * A named list of Contract that keeps its element type at run time.
 */
package com.jalranex.boldapp.api.bean.contracts;

import java.util.ArrayList;

public class ContractsList extends ArrayList<Contract> {
}
