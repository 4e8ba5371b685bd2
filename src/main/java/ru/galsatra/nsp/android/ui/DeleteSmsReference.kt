package ru.galsatra.nsp.android.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.galsatra.nsp.android.AppViewModel

// Bound reference to AppViewModel::deleteSMS.
private class DeleteSmsReference(viewModel: AppViewModel) :
    FunctionReferenceImpl((1), (viewModel), AppViewModel::class.java, "deleteSMS", "deleteSMS(Ljava/lang/String;)V", (0)),
    (String) -> Unit {
    /**
     * Receiver is the AppViewModel passed at construction; the cast holds for every instance.
     */
    public override operator fun invoke(number: String) {
        (this.receiver as AppViewModel).deleteSMS(number)
    }
}
