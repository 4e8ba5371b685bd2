package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.FavoriteContact

class FavoritesListContentType(private val items: List<*>) : (Int) -> Any {
  public override operator fun invoke(index: Int): Any {
    // The cast result is unused; it throws ClassCastException if the list holds anything but a
    // FavoriteContact.
    items[index] as FavoriteContact
    // Every favorites row shares the same content type.
    return "favorite_row"
  }
}
