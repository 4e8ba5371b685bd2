/*
 * The Favorites and Contacts tabs. Favorites lists the saved numbers: a tap calls, edit mode removes
 * them or moves them by long-press drag, "+" adds one from the address book. Contacts lists the
 * address book in letter sections with an index strip, asks for READ_CONTACTS while access is not
 * given, and a contact tap opens its numbers, each marked when it is a favorite and added with a
 * tap. Pages opened from a tab (the picker, a contact's numbers) replace the tab's list until
 * "Назад".
 */
package ru.galsatra.nsp.android.ui

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.galsatra.nsp.android.AddressBookContact
import ru.galsatra.nsp.android.AppTab
import ru.galsatra.nsp.android.AppViewModel
import ru.galsatra.nsp.android.ContactPhone
import ru.galsatra.nsp.android.ContactsAccessState
import ru.galsatra.nsp.android.FavoriteContact
import ru.galsatra.nsp.android.ResolvedContact
import ru.galsatra.nsp.android.phoneLookupKey

/**
 * Only one page is drawn at a time, chosen in this order: a contact's numbers, the picker, then
 * the favorites list. Each earlier page returns before the list is built. Its back action clears
 * its own state, so the next recomposition falls through to the list again.
 */
@Composable
internal fun FavoritesScreen(
    padding: PaddingValues,
    viewModel: AppViewModel,
    favorites: List<FavoriteContact>,
    addressBook: List<AddressBookContact>,
    onSettingsTap: () -> Unit,
) {
    // This is only the user's toggle. The mode actually in force is `editing` below, so the button
    // and the rows never show edit mode over an empty list.
    var isEditMode by remember { mutableStateOf(false) }
    var showsPicker by remember { mutableStateOf(false) }
    var infoContact by remember { mutableStateOf<AddressBookContact?>(null) }
    // These are kept as MutableState holders, not delegated properties, so that the same two
    // holders reach every row's FavoritesListItemContent and all rows share one drag in progress.
    val draggedIndex = remember { mutableStateOf<Int?>(null) }
    val dragOffsetY = remember { mutableStateOf(0f) }
    // A new check for each favorites list, so rows showing a favorite mark are drawn again.
    val isFavoriteCheck = remember(favorites) { ContactsScreenFavoriteCheck(viewModel) }
    // Edit mode needs both the toggle and at least one favorite. If the last favorite is removed
    // while editing, this turns false and the "Изменить"/"Готово" button disappears, even though
    // isEditMode itself still holds true.
    val editing = isEditMode && favorites.isNotEmpty()

    // The numbers page takes priority over the picker. viewModel::addFavorite is passed as its
    // pick action, so tapping a number adds it but keeps the page open until "Назад" clears
    // infoContact.
    infoContact?.let { contact ->
        ContactPhonesPage(padding, contact, isFavoriteCheck, viewModel::addFavorite) { infoContact = null }
        return
    }
    // When a number is picked here, it is added and the picker is closed in the same step. The
    // back action only closes the picker and adds nothing.
    if (showsPicker) {
        FavoritePickerPage(padding, addressBook, isFavoriteCheck, onBack = { showsPicker = false }) { contact, phone ->
            viewModel.addFavorite(contact, phone)
            showsPicker = false
        }
        return
    }
    // The list is built only when neither page above has returned.
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = belowTopFade(padding)) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (favorites.isNotEmpty()) {
                    // The new value is computed from `editing`, not from isEditMode, so a tap
                    // always flips the mode that is on screen. For example, tapping "Готово" sets
                    // the toggle to false.
                    TextButton(onClick = { isEditMode = !editing }) { Text(if (editing) "Готово" else "Изменить") }
                }
                Spacer(Modifier.weight(1f))
                IosHeaderActions(
                    listOf(
                        IosHeaderAction(icon = Icons.Rounded.Add, contentDescription = "Добавить", onClick = { showsPicker = true }),
                        IosHeaderAction(icon = Icons.Rounded.Settings, contentDescription = "Настройки", onClick = onSettingsTap),
                    ),
                )
            }
        }
        // FavoritesListTitle returns a value that is invoked with this item's scope as its
        // receiver. The same pattern is used for the empty state and the rows.
        item { FavoritesListTitle(AppTab.Favorites.title)(this) }
        // The empty state is an extra item. With zero favorites, the items call below adds
        // nothing, so this is the only row under the title.
        if (favorites.isEmpty()) {
            item { Box(Modifier.padding(horizontal = 20.dp)) { ListLikeEmptyStateItem(AppTab.Favorites)(this@item) } }
        }
        // Rows are keyed by favorite id, so a row keeps its identity while moveFavorite reorders
        // the list. The info tap looks up the address-book contact by contactId. If no contact has
        // that id, infoContact stays null and the tap opens nothing.
        items(
            count = favorites.size,
            key = FavoritesItemKey({ _, favorite -> favorite.id }, favorites),
            contentType = FavoritesListContentType(favorites),
        ) { index ->
            FavoritesListItemContent(
                favorites,
                viewModel::resolvedFavorite,
                viewModel::favoriteLabel,
                favorites,
                editing,
                viewModel::moveFavorite,
                { favorite -> viewModel.startOutgoingCall(favorite.phoneNumber) },
                { favorite -> infoContact = addressBook.find { it.id == favorite.contactId } },
                viewModel::removeFavorite,
                draggedIndex,
                dragOffsetY,
            )(this, index)
        }
    }
}

/**
 * The address book to pick a favorite from, searchable by name or number; a contact with several
 * numbers opens them to choose one.
 */
@Composable
private fun FavoritePickerPage(
    padding: PaddingValues,
    addressBook: List<AddressBookContact>,
    isFavoriteCheck: (String, String) -> Boolean,
    onBack: () -> Unit,
    onPick: (AddressBookContact, ContactPhone) -> Unit,
) {
    // Both states are remembered before the early return below. The query therefore survives a
    // trip into a contact's numbers and back.
    var query by remember { mutableStateOf("") }
    val phonePickerFor = remember { mutableStateOf<AddressBookContact?>(null) }
    // A number picked on this nested page goes to the same onPick as the picker rows. In
    // FavoritesScreen, that adds the favorite and closes the whole picker, not just this page.
    phonePickerFor.value?.let { contact ->
        ContactPhonesPage(padding, contact, isFavoriteCheck, onPick) { phonePickerFor.value = null }
        return
    }
    // This filter is recomputed only when the address book or the query changes. It is skipped
    // while the numbers page has returned early, and recomputed on return.
    val filtered = remember(addressBook, query) { addressBook.filter { it.matchesQuery(query) } }
    Column(modifier = Modifier.fillMaxSize().padding(padding)) {
        BackTitleBar("Добавить в избранное", onBack)
        IosLikeSearchField(
            query = query,
            onQueryChange = { query = it },
            placeholder = "Поиск",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        // The same empty state covers both an empty address book and a query that matches no
        // contact.
        LazyColumn {
            if (filtered.isEmpty()) {
                item { Box(Modifier.padding(horizontal = 20.dp)) { ListLikeEmptyStateItem(AppTab.Contacts)(this@item) } }
            }
            // Rows are keyed by contact id. phonePickerFor is handed to every row, so a row can
            // open the numbers page above.
            items(
                count = filtered.size,
                key = FavoritePickerItemKey({ _, contact -> contact.id }, filtered),
                contentType = FavoritePickerContentType(filtered),
            ) { index ->
                FavoritePickerItem(filtered, isFavoriteCheck, onPick, filtered, phonePickerFor)(this, index)
            }
        }
    }
}

/**
 * One contact's numbers; a tap adds a number to the favorites, and numbers already there are
 * marked.
 */
@Composable
private fun ContactPhonesPage(
    padding: PaddingValues,
    contact: AddressBookContact,
    isFavoriteCheck: (String, String) -> Boolean,
    onPick: (AddressBookContact, ContactPhone) -> Unit,
    onBack: () -> Unit,
) {
    // The contact's numbers are shown as the contact holds them; neither order nor content is
    // changed here.
    val phones = contact.phoneNumbers
    Column(modifier = Modifier.fillMaxSize().padding(padding)) {
        BackTitleBar(contact.displayName, onBack)
        LazyColumn {
            item {
                Box(Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
                    // This is the large avatar at the top of the page. The rows below use 44, as
                    // ContactRow does.
                    ContactAvatar(contact.initials, 86, contact.photoUri, contact.photoVersion)
                }
            }
            // Number rows are keyed by the normalized number. isFavoriteCheck receives the contact
            // and the number to decide the mark on each row.
            items(
                count = phones.size,
                key = FavoritePhonePickerKey(phones) { _, phone -> phone.normalizedNumber },
                contentType = FavoritePhonePickerContentType(phones),
            ) { index ->
                FavoritePhoneRow(phones, isFavoriteCheck, contact, onPick)(this, index)
            }
        }
    }
}

@Composable
internal fun ContactsScreen(
    padding: PaddingValues,
    viewModel: AppViewModel,
    addressBook: List<AddressBookContact>,
    accessState: ContactsAccessState,
    favorites: List<FavoriteContact>,
    onSettingsTap: () -> Unit,
) {
    // While a contact is selected, its numbers page replaces the whole directory, the same way as
    // in FavoritesScreen.
    var selectedContact by remember { mutableStateOf<AddressBookContact?>(null) }
    // The provider only tells granted from not granted; a refused request is known here.
    var wasRefused by remember { mutableStateOf(false) }
    // The result is only recorded here. refreshContactsAccess asks the view model to read access
    // again, and the new accessState reaches this screen as a parameter on a later recomposition.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        wasRefused = !granted
        viewModel.refreshContactsAccess()
    }
    // The check is rebuilt for each favorites list, so contact pages opened from this tab mark
    // newly added numbers.
    val isFavoriteCheck = remember(favorites) { ContactsScreenFavoriteCheck(viewModel) }
    // The directory is rebuilt only when the address book changes. The titles derived from it
    // follow, because they are keyed on the items list.
    val items = remember(addressBook) { contactDirectoryItems(addressBook) }
    // These are the section letters in list order, for example ["А", "Б", "#"]. The index strip
    // and the scroll-to-section lookup both use this list.
    val titles = remember(items) { items.mapNotNull { it.headerTitle } }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Adding a favorite here leaves the page open. Only its back action returns to the directory.
    selectedContact?.let { contact ->
        ContactPhonesPage(padding, contact, isFavoriteCheck, viewModel::addFavorite) { selectedContact = null }
        return
    }
    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(modifier = Modifier.fillMaxSize(), state = listState, contentPadding = belowTopFade(padding)) {
            item { Box(Modifier.padding(horizontal = 20.dp).padding(bottom = 12.dp)) { ListLikeHeaderItem(AppTab.Contacts, onSettingsTap)(this@item) } }
            // The access prompt replaces only the empty state. The directory rows below are added
            // in both branches, so they follow whatever addressBook holds.
            if (accessState != ContactsAccessState.Authorized) {
                item {
                    // Each tap launches the system READ_CONTACTS request. Its result lands in the
                    // launcher callback above.
                    ContactsAccessRequest(wasRefused) { permissionLauncher.launch(Manifest.permission.READ_CONTACTS) }
                }
            } else if (items.isEmpty()) {
                item { Box(Modifier.padding(horizontal = 20.dp)) { ListLikeEmptyStateItem(AppTab.Contacts)(this@item) } }
            }
            // Header rows are keyed "section:" plus the title and contact rows by contact id. The
            // prefix keeps a section key from ever equalling a bare id.
            items(
                count = items.size,
                key = ContactsDirectoryKey(items) { _, item -> item.headerTitle?.let { "section:$it" } ?: item.contact?.id.orEmpty() },
                contentType = ContactsDirectoryContentType(items),
            ) { index ->
                ContactsDirectoryItemContent(items, items) { selectedContact = it }(this, index)
            }
        }
        // Without any sections there is no strip, since contactSectionTitleAtOffset would have no
        // title to return.
        if (titles.isNotEmpty()) {
            ContactSectionIndex(
                titles = titles,
                modifier = Modifier.align(Alignment.CenterEnd).padding(padding),
            ) { title ->
                // The header item above the sections comes first in the list.
                scope.launch { scrollToContactItem(listState, 1 + items.indexOfFirst { it.headerTitle == title }) }
            }
        }
    }
}

/**
 * The same request action is used before and after a refusal. Only the title and the button
 * content change with wasRefused.
 */
@Composable
private fun ContactsAccessRequest(wasRefused: Boolean, onRequest: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = if (wasRefused) "Доступ к контактам не предоставлен" else "Нужен доступ к контактам",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Text(
            text = "Адресная книга устройства нужна для имён, избранного и выбора получателя SMS.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // ContactsRetryButtonContent is shown after a refusal and ContactsAllowButtonContent
        // before one.
        Button(onClick = onRequest, content = if (wasRefused) ContactsRetryButtonContent else ContactsAllowButtonContent)
    }
}

/**
 * A row of the contacts list: a section header, or a contact with the title of its section.
 */
internal data class ContactDirectoryItem(
    val headerTitle: String?,
    val contact: AddressBookContact?,
    val sectionTitle: String,
)

// Sections by the first letter of the name in the address book's order; names that start with
// anything but a letter go to "#" at the end.
private fun contactDirectoryItems(addressBook: List<AddressBookContact>): List<ContactDirectoryItem> =
    addressBook
        .groupBy { contact -> contact.displayName.firstOrNull()?.takeIf(Char::isLetter)?.uppercase() ?: "#" }
        .entries
        .sortedBy { it.key == "#" }
        .flatMap { (title, contacts) ->
            listOf(ContactDirectoryItem(title, null, title)) + contacts.map { ContactDirectoryItem(null, it, title) }
        }

/**
 * The section title at a height of the index strip, whose titles share its height evenly; null
 * without titles.
 */
internal fun contactSectionTitleAtOffset(titles: List<String>, offsetY: Float, height: Int): String? {
    // An empty list or a zero or negative height has no title to map to. The height check also
    // keeps the division below from producing infinity or NaN.
    if (titles.isEmpty() || height <= 0) return null
    // The offset is scaled to a slot and clamped to the list. For example, with 4 titles and
    // height 200: an offset of 130 gives 130/200*4 = 2.6, so index 2; an offset of -10 gives -0.2,
    // which truncates to 0; an offset of 250 gives 5, clamped to 3.
    return titles[(offsetY / height * titles.size).toInt().coerceIn(0, titles.lastIndex)]
}

/**
 * The haptic feedback is read here, in composition, because a CompositionLocal cannot be read
 * inside the pointerInput block.
 */
@Composable
private fun ContactSectionIndex(titles: List<String>, modifier: Modifier, onTitleTap: (String) -> Unit) {
    val hapticFeedback = LocalHapticFeedback.current
    Column(
        modifier = modifier
            .padding(end = 4.dp)
            .pointerInput(titles) {
                // The pointerInput is keyed on titles, so gesture handling restarts with the new
                // list whenever the sections change. Each press and drag then gets its own
                // selectContactSectionOnPress pass.
                awaitEachGesture { selectContactSectionOnPress(titles, hapticFeedback, onTitleTap) }
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The titles are stacked top to bottom in the same order as the list they index.
        titles.forEach { title ->
            Text(
                text = title,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * This header is filled with surfaceVariant across the full width, which sets it apart from the
 * contact rows.
 */
@Composable
internal fun ContactSectionHeader(title: String) {
    Text(
        text = title,
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 16.dp, vertical = 4.dp),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * A directory row never shows a second line or a check.
 */
@Composable
internal fun ContactDirectoryRow(contact: AddressBookContact, showDivider: Boolean, onClick: () -> Unit) =
    ContactRow(contact, secondaryText = null, marked = false, showDivider = showDivider, onClick = onClick)

/**
 * The arguments are passed positionally in ContactRow's order. In that order showDivider comes
 * before onClick, unlike in this function's own parameters.
 */
@Composable
internal fun FavoritePickerRow(
    contact: AddressBookContact,
    secondaryText: String,
    alreadyFavorite: Boolean,
    onClick: () -> Unit,
    showDivider: Boolean,
) = ContactRow(contact, secondaryText, alreadyFavorite, showDivider, onClick)

/**
 * The phone hint becomes the second line, and the row is never marked.
 */
@Composable
internal fun MessageContactPickerRow(
    contact: AddressBookContact,
    phoneHint: String,
    showDivider: Boolean,
    onClick: () -> Unit,
) = ContactRow(contact, phoneHint, marked = false, showDivider = showDivider, onClick = onClick)

/**
 * A contact with its avatar and name, the line under it when given, and a check when marked.
 */
@Composable
private fun ContactRow(
    contact: AddressBookContact,
    secondaryText: String?,
    marked: Boolean,
    showDivider: Boolean,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the padded area is part of the tap target as well.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .iosListRowDivider(showDivider, MaterialTheme.colorScheme.outlineVariant)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ContactAvatar(contact.initials, 44, contact.photoUri, contact.photoVersion)
        // The weight gives the name all the width left after the avatar and the check. A long name
        // is cut to one line with an ellipsis instead of pushing the check away.
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Text(
                text = contact.displayName,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With a null second line, the name is the only text in the column.
            if (secondaryText != null) {
                Text(
                    text = secondaryText,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Without a mark nothing is drawn at the end of the row. In that case the weighted column
        // reaches the row's end padding.
        if (marked) {
            Icon(
                imageVector = Icons.Rounded.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.secondary,
            )
        }
    }
}

// "1 номер", "3 номера", "5 номеров".
internal fun phoneCountLabel(count: Int): String {
    // The 11..14 test runs first so that teens take the plural form. So 11 gives "номеров" even
    // though 11 % 10 == 1. Other examples: 21 gives "номер", 22 gives "номера", 112 gives
    // "номеров", and 0 gives "номеров".
    val word = when {
        count % 100 in 11..14 -> "номеров"
        count % 10 == 1 -> "номер"
        count % 10 in 2..4 -> "номера"
        else -> "номеров"
    }
    return "$count $word"
}

// A blank query matches every contact; otherwise the name or, for a query with digits, a number.
internal fun AddressBookContact.matchesQuery(query: String): Boolean {
    // The query is trimmed, so a query of only spaces counts as blank and matches every contact.
    val text = query.trim()
    // phoneLookupKey is applied to both the query and each stored number, so the two are compared
    // in the same form.
    val digits = phoneLookupKey(text)
    // The number test runs only when the query's key is not empty. Otherwise an empty key would be
    // contained in every number and match every contact.
    return text.isEmpty() ||
        displayName.contains(text, ignoreCase = true) ||
        (digits.isNotEmpty() && phoneNumbers.any { phoneLookupKey(it.phoneNumber).contains(digits) })
}

/**
 * Callers supply the placement through modifier; the title itself sets only style and colour.
 */
@Composable
internal fun FavoritesLargeTitle(title: String, modifier: Modifier) {
    Text(
        text = title,
        modifier = modifier,
        style = MaterialTheme.typography.displaySmall,
        color = MaterialTheme.colorScheme.onBackground,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * A favorite: its contact's avatar and name with the number's label under it (phoneLabel). A tap
 * calls outside edit mode; in edit mode a remove button leads the row and a handle shows it can be
 * dragged. The row is 68dp high, the height FavoritesListDrag moves by.
 */
@Composable
internal fun FavoriteRow(
    contact: FavoriteContact,
    resolvedContact: ResolvedContact,
    phoneLabel: String,
    showDividerAfter: Boolean,
    isEditMode: Boolean,
    isDragging: Boolean,
    onCallTap: () -> Unit,
    onInfoTap: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier,
) {
    // While dragged, the row takes the surface colour and drops its divider, so it stands out from
    // the rows it passes.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(if (isDragging) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.background)
            .iosListRowDivider(showDividerAfter && !isDragging, MaterialTheme.colorScheme.outlineVariant)
            .clickable(onClick = onCallTap)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The remove button comes before the avatar, so edit mode shifts the avatar and name to
        // the right.
        if (isEditMode) {
            IconButton(onClick = onRemove, modifier = Modifier.size(44.dp), content = FavoriteRemoveIcon)
        }
        // The avatar and name come from resolvedContact, not from the stored favorite.
        ContactAvatar(resolvedContact.initials, 44, resolvedContact.photoUri, resolvedContact.photoVersion)
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Text(
                text = resolvedContact.displayName,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = phoneLabel,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // In edit mode the drag handle takes the info button's place, so the info page cannot be
        // opened while editing.
        if (isEditMode) {
            Icon(
                imageVector = Icons.Rounded.DragHandle,
                contentDescription = "Переместить",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            IconButton(onClick = onInfoTap, modifier = Modifier.size(44.dp), content = FavoriteInfoIcon)
        }
    }
}

/**
 * The bar of a page opened from a tab: "Назад" (as is the system back), the page's title centred.
 */
@Composable
internal fun BackTitleBar(title: String, onBack: () -> Unit) {
    // The BackHandler stays registered while this bar is composed. Pages open one at a time, so
    // the system back runs the open page's onBack.
    BackHandler(onBack = onBack)
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The visible back button runs the same onBack as the system back.
        TextButton(onClick = onBack, content = BackButtonContent)
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // An invisible twin of the back button keeps the title near the centre.
        TextButton(onClick = onBack, enabled = false, content = BackButtonBalanceContent)
    }
}
