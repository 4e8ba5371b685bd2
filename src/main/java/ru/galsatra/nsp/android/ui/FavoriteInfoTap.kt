/*
 * Passes the bound favorite to the info callback on every tap, whether or not edit mode is on.
 */
package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.FavoriteContact

internal class FavoriteInfoTap(
    private val onInfoTap: (FavoriteContact) -> Unit,
    private val favorite: FavoriteContact,
) : () -> Unit {
    override fun invoke() = onInfoTap(favorite)
}
