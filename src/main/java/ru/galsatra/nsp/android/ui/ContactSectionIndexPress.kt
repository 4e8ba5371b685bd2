/*
 * Turns a press and drag over a section index into section selections. The first down picks a
 * title from its vertical position, and each later event picks again while a pointer stays
 * pressed, until no pointer is pressed. selectedTitle is shared, so haptics and onTitleTap fire
 * only when the title changes.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.selectContactSectionOnPress(
    titles: List<String>,
    hapticFeedback: HapticFeedback,
    onTitleTap: (String) -> Unit
) {
    var selectedTitle: String? = null

    fun selectTitle(offsetY: Float) {
        // A null title at this offset leaves the current selection as it is.
        val title = contactSectionTitleAtOffset(titles, offsetY, size.height) ?: return
        if (title == selectedTitle) return
        selectedTitle = title
        hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        onTitleTap(title)
    }

    // requireUnconsumed = false handles the press even if another handler already consumed the
    // down.
    val down = awaitFirstDown(requireUnconsumed = false)
    selectTitle(down.position.y)
    down.consume()

    // Follow the pressed pointer until every pointer is released
    while (true) {
        val event = awaitPointerEvent()
        // Falls back to the first change when the original pointer id is absent from this event.
        val tracked = event.changes.firstOrNull { it.id == down.id }
            ?: event.changes.firstOrNull()
        if (tracked?.pressed == true) {
            selectTitle(tracked.position.y)
            tracked.consume()
        }
        if (event.changes.none { it.pressed }) break
    }
}
