package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import ru.galsatra.nsp.android.FavoriteContact
import ru.galsatra.nsp.android.ResolvedContact

class FavoritesListItemContent(private val items: List<FavoriteContact>, private val resolve: (FavoriteContact) -> ResolvedContact, private val labelFor: (FavoriteContact) -> String, private val favorites: List<FavoriteContact>, private val isEditMode: Boolean, private val onMove: (Int, Int) -> Unit, private val onCallTap: (FavoriteContact) -> Unit, private val onInfoTap: (FavoriteContact) -> Unit, private val onRemove: (FavoriteContact) -> Unit, private val draggedIndexState: MutableState<Int?>, private val dragOffsetYState: MutableState<Float>) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    val contact = items[i]
    val draggedIndex: Int? = draggedIndexState.value
    // Only the row whose index matches draggedIndexState is drawn as dragging; null means no drag
    // is active.
    val isDragging = draggedIndex != null && draggedIndex == i
    val resolvedContact = resolve(contact)
    val phoneLabel = labelFor(contact)
    // The divider follows every row except the last of favorites; this assumes items and favorites
    // have the same indices.
    val hasDivider = i < favorites.lastIndex
    // pointerInput is keyed on contact.id and isEditMode, so the drag handler lives through the
    // moves of one drag; it reads the row's index and the list as they are now, so each drag starts
    // from the row's current index and clamps to the current list.
    val index = rememberUpdatedState(i)
    val currentFavorites = rememberUpdatedState(favorites)
    FavoriteRow(contact = contact, resolvedContact = resolvedContact, phoneLabel = phoneLabel, showDividerAfter = hasDivider, isEditMode = isEditMode, isDragging = isDragging, onCallTap = FavoriteCallTap(isEditMode, onCallTap, contact), onInfoTap = FavoriteInfoTap(onInfoTap, contact), onRemove = FavoriteRemoveTap(onRemove, contact), modifier = Modifier.graphicsLayer(FavoritesListItemLayer(isDragging, dragOffsetYState)).pointerInput(contact.id, isEditMode) { detectFavoritesDrag(isEditMode, index, draggedIndexState, dragOffsetYState, currentFavorites, onMove) })
  }
}
