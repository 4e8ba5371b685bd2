package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.AppViewModel

internal class ContactsScreenFavoriteCheck(
    private val viewModel: AppViewModel
) : (String, String) -> Boolean {

    /**
     * Membership is keyed by both contact and number, so the same number under another contact is
     * a different entry.
     */
    override fun invoke(contactId: String, normalizedNumber: String): Boolean =
        viewModel.isFavorite(contactId, normalizedNumber)
}
