package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import ru.galsatra.nsp.android.AddressBookContact

private class ContactsDirectoryItemContent(
    private val items: List<ContactDirectoryItem>,
    private val itemsInlined: List<ContactDirectoryItem>,
    private val onContactTap: (AddressBookContact) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(
        `$this$itemsIndexed`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        sourceInformation(`$composer`, "C188@8866L26:LazyDsl.kt#428nma")
        var `$dirty` = `$changed`
        // Bit pairs record whether the scope and index changed, so the body can be skipped when
        // both are unchanged.
        if (`$changed` and 6 == 0) `$dirty` = `$dirty` or (if (`$composer`.changed(`$this$itemsIndexed`)) 4 else 2)
        if (`$changed` and 48 == 0) `$dirty` = `$dirty` or (if (`$composer`.changed(index)) 32 else 16)
        // Skips the whole item only when no tracked input changed and the composer permits
        // skipping.
        if (`$dirty` and 147 == 146 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-1091073711, `$dirty`, -1,
                "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
        }
        val item = items.get(index)
        `$composer`.startReplaceGroup(-1533227435)
        sourceInformation(`$composer`, "C:FavoritesScreen.kt#4xmau7")
        val headerTitle = item.headerTitle
        val contact = item.contact
        // An item with neither header nor contact renders nothing but still opens a group to keep
        // group structure stable.
        if (headerTitle != null) {
            `$composer`.startReplaceGroup(-465097173)
            sourceInformation(`$composer`, "366@14795L36")
            ContactSectionHeader(headerTitle, `$composer`, 0)
            `$composer`.endReplaceGroup()
        } else if (contact != null) {
            `$composer`.startReplaceGroup(-465094454)
            sourceInformation(`$composer`, "371@15146L25,367@14871L323")
            // True when the next item is another contact of the same section
            val hasNextInSection: Boolean
            // The row after the last item, or before a header, reports false, so a row's divider
            // can end at its section.
            if (itemsInlined.getOrNull(index + 1)?.sectionTitle == item.sectionTitle &&
                itemsInlined.getOrNull(index + 1)?.contact != null) {
                hasNextInSection = true
            } else {
                hasNextInSection = false
            }
            `$composer`.startReplaceGroup(-465085952)
            sourceInformation(`$composer`, "CC(remember):FavoritesScreen.kt#9igjgp")
            val onContactClick: () -> Unit
            // The click lambda is rebuilt only when the callback or contact changes, otherwise the
            // remembered one is reused.
            val invalid = `$composer`.changed(onContactTap) or `$composer`.changedInstance(contact)
            val rememberedValue = `$composer`.rememberedValue()
            if (invalid || rememberedValue == Composer.Empty) {
                val value = { onContactTap(contact) }
                `$composer`.updateRememberedValue(value)
                onContactClick = value
            } else {
                @Suppress("UNCHECKED_CAST")
                onContactClick = rememberedValue as () -> Unit
            }
            `$composer`.endReplaceGroup()
            ContactDirectoryRow(contact, hasNextInSection, onContactClick, `$composer`, 0)
            `$composer`.endReplaceGroup()
        } else {
            `$composer`.startReplaceGroup(-1532697925)
            `$composer`.endReplaceGroup()
        }
        `$composer`.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
