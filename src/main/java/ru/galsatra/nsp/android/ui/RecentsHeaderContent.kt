/*
 * The recents screen header: a title header with a settings tap, and a search field bound to the
 * caller's query state, stacked with 12 dp spacing and 18 dp horizontal padding.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RecentsHeaderContent(
    onSettingsTap: () -> Unit,
    query: MutableState<String>
) {
    Column(
        modifier = Modifier.padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        IosLikeHeader(
            title = "Недавние",
            subtitle = "",
            onSettingsTap = onSettingsTap
        )
        IosLikeSearchField(
            query = query.value,
            onQueryChange = { query.value = it },
            placeholder = "Поиск"
        )
    }
}
