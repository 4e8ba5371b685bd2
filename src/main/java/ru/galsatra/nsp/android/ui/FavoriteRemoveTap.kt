/*
 * Hands the bound favorite to the removal callback when tapped, with no edit-mode check of its
 * own.
 */
package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.FavoriteContact

internal class FavoriteRemoveTap(
    private val onRemove: (FavoriteContact) -> Unit,
    private val favorite: FavoriteContact,
) : () -> Unit {
    override fun invoke() = onRemove(favorite)
}
