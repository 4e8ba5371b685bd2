/*
 * Runs the call callback for the bound favorite on tap, but does nothing while the list is in edit
 * mode.
 */
package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.FavoriteContact

internal class FavoriteCallTap(
    private val isEditMode: Boolean,
    private val onCallTap: (FavoriteContact) -> Unit,
    private val favorite: FavoriteContact,
) : () -> Unit {
    override fun invoke() {
        if (!isEditMode) onCallTap(favorite)
    }
}
