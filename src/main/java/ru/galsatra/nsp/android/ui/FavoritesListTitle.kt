/*
 * Shows the favorites list's large title as a full-width lazy list item, with 18dp side padding,
 * 30dp above and 18dp below.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FavoritesListTitle(
    private val title: String,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // The LazyItemScope parameter is not used, so the title gets no item-scope modifiers such
        // as item animation.
        FavoritesLargeTitle(
            title = title,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp).padding(top = 30.dp, bottom = 18.dp),
        )
    }
}
