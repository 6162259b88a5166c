/*
 * Selects whether ContractAdapter opens the preview to view or to sign.
 */
package com.jalranex.android.boldapp.usecase.contracts.adapter

enum class PreviewMode {VIEW_ONLY, SIGN}
