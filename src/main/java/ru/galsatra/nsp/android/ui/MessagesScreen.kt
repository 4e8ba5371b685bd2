/*
 * The Messages tab: the SMS threads, one per number and the newest first, each deleted by a swipe;
 * an open thread with its messages (newest at the bottom) and a field to answer; a new message to a
 * contact's number or a typed one. A message's menu deletes it and offers a call to each number in
 * its text.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.galsatra.nsp.android.AddressBookContact
import ru.galsatra.nsp.android.AppTab
import ru.galsatra.nsp.android.AppViewModel
import ru.galsatra.nsp.android.ContactPhone
import ru.galsatra.nsp.android.NspRuntimeEvents
import ru.galsatra.nsp.android.SMSRecord
import ru.galsatra.nsp.android.formatPhoneNumberForDisplay
import ru.galsatra.nsp.android.initialsFromDisplayName
import ru.galsatra.nsp.android.messageThreadKey
import ru.galsatra.nsp.android.sanitizedDialString

/**
 * The messages exchanged with one number (key is SMSRecord.threadKey), newest first; title is the
 * contact's name, else the number.
 */
data class MessageThread(
    val key: String,
    val primaryNumber: String,
    val title: String,
    val messages: List<SMSRecord>,
)

/**
 * The call dialog sits above whichever page is shown. Below it, the first matching branch of the
 * `when` decides the page: an open thread, the new-message page, or the thread list.
 */
@Composable
internal fun MessagesScreen(
    padding: PaddingValues,
    viewModel: AppViewModel,
    messages: List<SMSRecord>,
    addressBook: List<AddressBookContact>,
    onSettingsTap: () -> Unit,
) {
    /**
     * activeThread is passed as a holder to every thread row, so a row can open its thread by
     * setting it.
     */
    val activeThread = remember { mutableStateOf<MessageThread?>(null) }
    var composesNew by remember { mutableStateOf(false) }
    /**
     * A non-null value shows the call dialog. Message rows set it through the holder passed to
     * them.
     */
    val pendingCallNumber = remember { mutableStateOf<String?>(null) }
    // Names come from the address book, so the threads are built again when it changes.
    val threads = remember(messages, addressBook) {
        // groupBy keeps the sorted order. Threads appear in the order of their first sorted
        // record, each thread's records keep that order, and records.first() supplies the thread's
        // primary number.
        messages.sortedWith(SmsRecordSortMillisDescending())
            .groupBy { it.threadKey }
            .map { (key, records) -> messageThread(viewModel, key, records.first().remoteNumber, records) }
    }

    /**
     * Confirm clears the number before placing the call, so the dialog closes either way.
     */
    pendingCallNumber.value?.let { number ->
        AlertDialog(
            onDismissRequest = { pendingCallNumber.value = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingCallNumber.value = null
                    viewModel.startOutgoingCall(number)
                }) { Text("Позвонить") }
            },
            dismissButton = { TextButton(onClick = { pendingCallNumber.value = null }) { Text("Отмена") } },
            title = { Text(viewModel.lookupContactNameForNumber(number) ?: number.formatPhoneNumberForDisplay()) },
        )
    }
    /**
     * Only the key of the opened thread is used below. Its messages come fresh from `threads` on
     * each recomposition.
     */
    val open = activeThread.value
    when {
        // The open thread follows the messages as they change; once all are deleted it stays open
        // empty.
        open != null -> MessageThreadPage(
            padding = padding,
            viewModel = viewModel,
            thread = threads.firstOrNull { it.key == open.key } ?: open.copy(messages = emptyList()),
            pendingCallNumber = pendingCallNumber,
        ) { activeThread.value = null }
        // The typed or chosen number is turned into a thread key. If a thread with that key
        // already exists, it opens with its messages; otherwise an empty thread with that number
        // opens. The open-thread branch then wins on the next recomposition.
        composesNew -> NewMessagePage(padding, addressBook, onBack = { composesNew = false }) { number ->
            val thread = messageThread(viewModel, number.messageThreadKey(), number, emptyList())
            activeThread.value = threads.firstOrNull { it.key == thread.key } ?: thread
            composesNew = false
        }
        else -> LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = belowTopFade(padding)) {
            item {
                Column(Modifier.padding(horizontal = 20.dp)) {
                    ListLikeHeaderItem(AppTab.Messages, onSettingsTap)(this@item)
                    // This button opens NewMessagePage through the `when` above.
                    TextButton(onClick = { composesNew = true }) { Text("Новое сообщение") }
                }
            }
            // With no threads, the empty state is the only item under the header.
            if (threads.isEmpty()) {
                item { Box(Modifier.padding(horizontal = 20.dp)) { ListLikeEmptyStateItem(AppTab.Messages)(this@item) } }
            }
            // Thread rows are keyed by thread key, so a row keeps its identity as new messages
            // move its thread to a different position.
            items(
                count = threads.size,
                key = ThreadIndexedKey({ _, thread -> thread.key }, threads),
                contentType = ThreadIndexedContentType(threads),
            ) { index ->
                ThreadIndexedItem(threads, viewModel, activeThread)(this, index)
            }
        }
    }
}

/**
 * The contact's name is used if there is one. If not, the formatted number is used, and only a
 * blank formatted number falls back to "Неизвестный отправитель".
 */
private fun messageThread(viewModel: AppViewModel, key: String, number: String, records: List<SMSRecord>) =
    MessageThread(
        key = key,
        primaryNumber = number,
        title = viewModel.lookupContactNameForNumber(number) ?: number.formatPhoneNumberForDisplay().ifBlank { "Неизвестный отправитель" },
        messages = records,
    )

/**
 * While open, the thread is the active one, so its incoming SMS are not notified.
 */
@Composable
private fun MessageThreadPage(
    padding: PaddingValues,
    viewModel: AppViewModel,
    thread: MessageThread,
    pendingCallNumber: MutableState<String?>,
    onBack: () -> Unit,
) {
    // The effect is keyed on the thread key. Switching threads or leaving the page disposes it
    // through the returned ActiveThreadDisposable, and then the new key is set.
    DisposableEffect(thread.key) {
        NspRuntimeEvents.setActiveMessageThread(thread.key)
        ActiveThreadDisposable(thread.key)
    }
    // The thread's records are reversed so that the list reads top to bottom in the opposite order
    // from the one the thread holds.
    val orderedMessages = remember(thread.messages) { thread.messages.reversed() }
    val messageListState = rememberLazyListState()
    // This is -1 for an empty thread; scrollMessagesToBottom returns early in that case.
    val bottomMessageIndex = orderedMessages.lastIndex
    // Each new message scrolls the list down to it.
    LaunchedEffect(orderedMessages.size) {
        scrollOnFrameFirst(orderedMessages, messageListState, bottomMessageIndex)
        scrollOnFrameSecond(orderedMessages, messageListState, bottomMessageIndex)
    }
    // The draft is keyed on the thread, so opening another thread starts with an empty field.
    var draft by remember(thread.key) { mutableStateOf("") }
    Column(modifier = Modifier.fillMaxSize().padding(padding)) {
        BackTitleBar(thread.title, onBack)
        // The weight lets the messages take all the height above the input row.
        LazyColumn(
            modifier = Modifier.weight(1f),
            state = messageListState,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Messages are keyed by record id. Every row gets the same content type from
            // MessageThreadDetailNullContentType.
            items(
                count = orderedMessages.size,
                key = MessageThreadDetailKey({ it.id }, orderedMessages),
                contentType = MessageThreadDetailContentType(MessageThreadDetailNullContentType, orderedMessages),
            ) { index ->
                MessageThreadDetailItem(orderedMessages, viewModel::lookupContactNameForNumber, DeleteSmsReference(viewModel), pendingCallNumber)(this, index)
            }
        }
        // The input row stays below the list at the bottom of the page.
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            TextField(
                value = draft,
                onValueChange = { draft = it },
                modifier = Modifier.weight(1f),
                placeholder = MessageFieldPlaceholder,
                shape = RoundedCornerShape(20.dp),
                colors = TextFieldDefaults.colors(focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent),
            )
            // An empty text is not sent.
            IconButton(
                onClick = {
                    viewModel.sendSMS(thread.primaryNumber, draft)
                    draft = ""
                },
                enabled = draft.isNotBlank(),
            ) {
                // The icon takes its colour from the theme's primary colour.
                Icon(Icons.AutoMirrored.Rounded.Send, contentDescription = "Отправить", tint = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

internal suspend fun scrollMessagesToBottom(
    orderedMessages: List<SMSRecord>,
    messageListState: LazyListState,
    bottomMessageIndex: Int,
) {
    // An empty thread has nothing to scroll to.
    if (orderedMessages.isEmpty()) return
    // This jumps to the item without animation. orderedMessages holds the newest record last, so
    // that last index is the bottom bubble.
    messageListState.scrollToItem(bottomMessageIndex)
}

/**
 * The recipient of a new message: a contact's number, chosen among several when it has more, or a
 * typed number.
 */
@Composable
private fun NewMessagePage(
    padding: PaddingValues,
    addressBook: List<AddressBookContact>,
    onBack: () -> Unit,
    onRecipient: (String) -> Unit,
) {
    // The query and the picked contact are remembered for as long as this page stays composed.
    var query by remember { mutableStateOf("") }
    val phonePickerFor = remember { mutableStateOf<AddressBookContact?>(null) }
    // Only the number reaches onRecipient; the chosen contact is dropped.
    val onPick: (AddressBookContact, ContactPhone) -> Unit = { _, phone -> onRecipient(phone.phoneNumber) }
    val current = phonePickerFor.value
    // The same matching as in the favorites picker applies: a blank query lists every contact.
    val contacts = remember(addressBook, query) { addressBook.filter { it.matchesQuery(query) } }
    Column(modifier = Modifier.fillMaxSize().padding(padding)) {
        if (current != null) {
            // This back action closes only the numbers list and returns to the search, keeping the
            // query.
            BackTitleBar(current.displayName) { setPhonePickerFor(phonePickerFor, null) }
            LazyColumn {
                items(
                    count = current.phoneNumbers.size,
                    key = ItemKeyFunction({ it.normalizedNumber }, current.phoneNumbers),
                    contentType = ItemContentTypeFunction(NullContentType, current.phoneNumbers),
                ) { index ->
                    PhonePickerItem(current.phoneNumbers, onPick, current)(this, index)
                }
            }
            // return@Column ends only the Column's content, so the search and the contact list are
            // not drawn below the numbers.
            return@Column
        }
        BackTitleBar("Новое сообщение", onBack)
        Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IosLikeSearchField(query = query, onQueryChange = { query = it }, placeholder = "Имя или номер", modifier = Modifier.weight(1f))
            // The button is enabled only when the sanitized query contains at least one digit. The
            // sanitized string, not the raw query, becomes the recipient.
            TextButton(onClick = { onRecipient(query.sanitizedDialString()) }, enabled = query.sanitizedDialString().any(Char::isDigit)) {
                Text("Написать")
            }
        }
        LazyColumn {
            // Contact rows are keyed by id. phonePickerFor is handed to each row, so a contact
            // with several numbers can open the list above.
            items(
                count = contacts.size,
                key = ItemKeyFunction({ it.id }, contacts),
                contentType = ContactPickerContentType(contacts),
            ) { index ->
                ContactPickerItem(contacts, onPick, phonePickerFor)(this, index)
            }
        }
    }
}

/**
 * This sets the holder that switches NewMessagePage between the search and one contact's numbers.
 */
internal fun setPhonePickerFor(phonePickerFor: MutableState<AddressBookContact?>, contact: AddressBookContact?) {
    phonePickerFor.value = contact
}

/**
 * Setting the holder to a number shows the call dialog in MessagesScreen.
 */
internal fun setPendingCallNumber(pendingCallNumber: MutableState<String?>, number: String) {
    pendingCallNumber.value = number
}

/**
 * The whole row is the tap target. A blank label shows "Номер" instead of an empty line.
 */
@Composable
internal fun PhonePickerRow(phone: ContactPhone, onClick: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(
            text = phone.displayLabel.ifBlank { "Номер" },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(text = phone.phoneNumber.formatPhoneNumberForDisplay(), style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * A thread is deleted by the same swipe as a recent call: only from the end.
 */
@Composable
internal fun SwipeToDeleteThread(onDeleteThread: () -> Unit, content: @Composable () -> Unit) =
    SwipeToDeleteRecentCall(onDelete = onDeleteThread, content = content)

/**
 * messages.first() requires at least one record. Threads built by grouping always have one; the
 * empty thread made for a new recipient is only shown in MessageThreadPage, not here.
 */
@Composable
internal fun MessageThreadRow(thread: MessageThread, showDivider: Boolean, onOpen: () -> Unit) {
    val latest = thread.messages.first()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .iosListRowDivider(showDivider, MaterialTheme.colorScheme.outlineVariant)
            .clickable(onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar takes its initials from the title, so a thread without a contact name shows
        // initials from the number or the fallback text.
        ContactAvatar(initialsFromDisplayName(thread.title), 44)
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = thread.title,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The time shown is that of messages.first(), the record also used for the preview
                // below.
                Text(text = latest.listTimestamp, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text(
                text = latest.messagePreview,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// A run of at least six digits, spaces, brackets and dashes, as phone numbers are written.
private val PhoneNumberInText = Regex("""\+?\d[\d ()-]{4,}\d""")

/**
 * A message, sent ones on the right; a tap shows its actions under it: a call to each number
 * written in it, and delete.
 */
@Composable
internal fun MessageBubble(
    message: SMSRecord,
    nameForNumber: (String) -> String?,
    onCallPhone: (String) -> Unit,
    onDeleteMessage: () -> Unit,
) {
    // Only the exact direction "outgoing" is drawn as sent; any other value is drawn as received.
    val outgoing = message.direction == "outgoing"
    var showsMenu by remember { mutableStateOf(false) }
    // The numbers are found again only when the body changes. Repeated numbers collapse once
    // sanitized. For example, "12345 67890" matches as one run because spaces are allowed inside
    // it, while "12-34" is too short to match.
    val numbers = remember(message.body) {
        PhoneNumberInText.findAll(message.body).map { it.value.sanitizedDialString() }.distinct().toList()
    }
    // The bubble, its menu and its time line all align to the end for sent messages and to the
    // start for received ones.
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = if (outgoing) Alignment.End else Alignment.Start) {
        Text(
            text = message.messagePreview,
            modifier = Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(if (outgoing) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant)
                .clickable { showsMenu = !showsMenu }
                .padding(horizontal = 14.dp, vertical = 9.dp),
            color = if (outgoing) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
        )
        // Each menu action closes the menu before it runs. A message with no numbers in it offers
        // only "Удалить".
        if (showsMenu) {
            numbers.forEach { number ->
                TextButton(onClick = {
                    showsMenu = false
                    onCallPhone(number)
                }) { Text("Позвонить: ${nameForNumber(number) ?: number.formatPhoneNumberForDisplay()}") }
            }
            TextButton(onClick = {
                showsMenu = false
                onDeleteMessage()
            }) { Text("Удалить", color = MaterialTheme.colorScheme.error) }
        }
        // A sent message adds its status after the time; a received one shows only the time.
        Text(
            text = if (outgoing) "${message.listTimestamp} · ${message.statusLabel}" else message.listTimestamp,
            modifier = Modifier.padding(horizontal = 6.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
