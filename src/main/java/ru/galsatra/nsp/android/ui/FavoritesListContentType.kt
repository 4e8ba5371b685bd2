package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.FavoriteContact

class FavoritesListContentType(private val items: List<FavoriteContact>) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    items[index]
    // Every favorites row shares the same content type.
    return "favorite_row"
  }
}
