package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.AppViewModel

// Bound to AppViewModel.deleteSMS, which deletes one message by its id.
internal class DeleteSmsReference(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.deleteSMS(id)
    }
}
