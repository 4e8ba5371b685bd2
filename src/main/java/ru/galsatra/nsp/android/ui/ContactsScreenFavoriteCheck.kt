package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.AppViewModel

private class ContactsScreenFavoriteCheck(
    private val viewModel: AppViewModel
) : (String, String) -> Boolean {

    /**
     * Membership is keyed by both number and name, so the same number under another name is a
     * different entry.
     */
    override fun invoke(phoneNumber: String, displayName: String): Boolean =
        viewModel.isFavorite(phoneNumber, displayName)
}
