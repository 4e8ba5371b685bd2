/*
 * Builds the recent-calls screen and the call-detail bottom sheet that opens from it. The caller's
 * calls are sorted newest first and adjacent calls are merged into groups by buildRecentGroups.
 * buildRecentRows then matches each group to an address-book contact through an index keyed by
 * phoneLookupKey, drops groups that fail the search query, and derives the title colour, summary
 * and timestamp shown in each row. RecentsScreen keeps only two pieces of local state: the search
 * query and the group whose sheet is open, where null means no sheet. Delete, call and block
 * actions go to AppViewModel, and the lists passed back in redraw the screen.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import ru.galsatra.nsp.android.AddressBookContact
import ru.galsatra.nsp.android.AppViewModel
import ru.galsatra.nsp.android.CallRecord
import ru.galsatra.nsp.android.R
import ru.galsatra.nsp.android.compactCallTimestamp
import ru.galsatra.nsp.android.core.storage.BlockedNumber
import ru.galsatra.nsp.android.formatPhoneNumberForDisplay
import ru.galsatra.nsp.android.historyCallTimestamp
import ru.galsatra.nsp.android.initialsFromDisplayName
import ru.galsatra.nsp.android.normalizedPhoneNumber
import ru.galsatra.nsp.android.parseIsoInstantMillis
import ru.galsatra.nsp.android.phoneLookupKey

/**
 * Route names for the NavHost that lives only inside the bottom sheet. The two values must differ,
 * because each names one destination of that graph.
 */
private const val CallDetailRoute = "call/detail"
private const val CallHistoryRoute = "call/history"

/**
 * Takes all data as parameters and keeps only the query and the selected group as local state.
 * Each derived value is wrapped in remember with explicit keys, so it is recomputed only when one
 * of its inputs changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun RecentsScreen(
    padding: PaddingValues,
    viewModel: AppViewModel,
    recentCalls: List<CallRecord>,
    addressBook: List<AddressBookContact>,
    blockedNumbers: List<BlockedNumber>,
    onSettingsTap: () -> Unit
) {
    // Held with plain remember, so the query lasts only while this composable stays in
    // composition.
    var query by remember { mutableStateOf("") }
    // A non-null value shows the sheet below. It holds the group object as it was when tapped,
    // while the sheet's call list is rebuilt from the current recentCalls on every recomposition.
    val selectedGroupState = remember { mutableStateOf<RecentCallGroup?>(null) }
    var selectedGroup by selectedGroupState
    val layoutDirection = LocalLayoutDirection.current
    // Rebuilt only when the address book list changes, not on every keystroke in the search field.
    val contactIndex = remember(addressBook) { buildRecentContactIndex(addressBook) }
    // Grouping depends only on the calls, and rows also depend on the query and contact index.
    // Typing in the search field therefore refilters the rows without regrouping or re-sorting the
    // calls.
    val groups = remember(recentCalls) { buildRecentGroups(recentCalls) }
    val rows = remember(groups, query, contactIndex) { buildRecentRows(groups, query, contactIndex) }

    // Combines the caller's insets with 8dp of extra space at the top and bottom. Start and end
    // padding are resolved against the layout direction because PaddingValues stores them as start
    // and end, not left and right.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(
            start = padding.calculateStartPadding(layoutDirection),
            top = padding.calculateTopPadding() + 8.dp,
            end = padding.calculateEndPadding(layoutDirection),
            bottom = padding.calculateBottomPadding() + 8.dp
        )
    ) {
        // The title, settings button and search field form the first lazy item, so they scroll
        // away together with the rows.
        item {
            Column {
                Column(modifier = Modifier.padding(horizontal = 16.dp).padding(top = 10.dp, bottom = 8.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            stringResource(R.string.screen_recents),
                            fontSize = 34.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = (-0.7).sp
                        )
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .background(MaterialTheme.colorScheme.surfaceVariant, CircleShape)
                                .clickable(onClick = onSettingsTap),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Rounded.Settings,
                                contentDescription = stringResource(R.string.recents_settings_content_description),
                                modifier = Modifier.size(22.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Every keystroke replaces query, which is a remember key of rows, so the list
                    // refilters as the user types.
                    NspSearchField(
                        value = query,
                        onValueChange = { query = it },
                        placeholder = stringResource(R.string.recents_search_hint),
                        leading = {
                            Icon(
                                Icons.Rounded.Search,
                                null,
                                modifier = Modifier.size(17.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        },
                        height = 38.dp,
                        modifier = Modifier.fillMaxWidth(),
                        maxLines = 1,
                        singleLine = true
                    )
                    Spacer(Modifier.height(16.dp))
                }
                NspHairline(modifier = Modifier.fillMaxWidth())
            }
        }
        // The same empty message appears when there are no calls at all and when the query filters
        // out every group.
        if (rows.isEmpty()) {
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 92.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        stringResource(R.string.recents_empty_title),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 17.sp
                    )
                    Text(
                        stringResource(R.string.recents_empty_body),
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        lineHeight = 20.sp
                    )
                }
            }
        } else {
            // Rows are keyed by group id, so a row keeps its swipe state when others are removed.
            // LazyColumn requires these keys to be unique within the list.
            itemsIndexed(rows, key = { _, row -> row.group.id }) { index, row ->
                SwipeToDeleteRecentCall(onDelete = DeleteRecentCallsAction(row, viewModel, selectedGroupState)) {
                    RecentCallRow(
                        presentation = row,
                        contactPresentation = row.contact,
                        showsDivider = index < rows.lastIndex,
                        onCall = DialAction(row, viewModel),
                        onOpenDetail = { selectedGroup = row.group }
                    )
                }
            }
        }
    }

    // The sheet is composed only while a group is selected. The selection is cleared when the
    // sheet is dismissed.
    selectedGroup?.let { group ->
        val groupCalls = recentCalls
            .sortedByDescending { it.createdAt.parseIsoInstantMillis() ?: 0L }
            .filter { it.recentLookupKey == group.lookupKey }
        // Resolves the contact with the same function the list rows use, so the sheet's name and
        // avatar match the tapped row.
        val detailContact = remember(group.latestCall, contactIndex) {
            contactPresentationForCall(group.latestCall, contactIndex)
        }
        // The block button is shown only when dialableNumber is non-null, so blockedMatch matters
        // only for groups that have a number.
        val dialableNumber = group.dialableNumber ?: ""
        // Normalises the number and converts it to a lookup key, then finds the blocked entry with
        // the same key. Only the first match is kept, and its id is what an unblock removes.
        val blockedMatch = remember(blockedNumbers, dialableNumber) {
            val lookupKey = phoneLookupKey(normalizedPhoneNumber(dialableNumber))
            blockedNumbers.firstOrNull { it.normalizedKey == lookupKey }
        }
        // Dismissing sets selectedGroup to null, which removes the sheet and its NavController
        // from composition. The next sheet therefore always opens on the detail page.
        ModalBottomSheet(onDismissRequest = { selectedGroup = null }) {
            CallDetailSheetRoute(
                group = group,
                groupCalls = groupCalls,
                contactPresentation = detailContact,
                isBlocked = blockedMatch != null,
                onToggleBlocked = {
                    if (blockedMatch != null) {
                        viewModel.removeBlockedNumber(blockedMatch.id)
                    } else {
                        group.dialableNumber?.let(viewModel::addBlockedNumber)
                    }
                }
            )
        }
    }
}

/**
 * Wraps a row so that only an end-to-start swipe deletes it. Swiping in the other direction is
 * disabled outright.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SwipeToDeleteRecentCall(
    onDelete: () -> Unit,
    content: @Composable () -> Unit
) {
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = {
            if (it == SwipeToDismissBoxValue.EndToStart) {
                onDelete()
                true
            } else {
                false
            }
        },
        positionalThreshold = { totalDistance -> totalDistance * 0.40f }
    )

    SwipeToDismissBox(
        state = dismissState,
        modifier = Modifier.fillMaxWidth(),
        enableDismissFromStartToEnd = false,
        enableDismissFromEndToStart = true,
        backgroundContent = {
            Box(
                modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.error),
                contentAlignment = Alignment.CenterEnd
            ) {
                Icon(
                    Icons.Rounded.Delete,
                    contentDescription = null,
                    modifier = Modifier.padding(end = 24.dp),
                    tint = MaterialTheme.colorScheme.onError
                )
            }
        },
        content = {
            Box(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background)) {
                content()
            }
        }
    )
}

/**
 * Draws one grouped recent-call line. Tapping the row places a call, and the info button opens the
 * detail sheet through onOpenDetail.
 */
@Composable
internal fun RecentCallRow(
    presentation: RecentCallRowPresentation,
    contactPresentation: RecentContactPresentation,
    showsDivider: Boolean,
    onCall: () -> Unit,
    onOpenDetail: () -> Unit
) {
    // Groups whose latest call was missed get a title in the theme's error colour.
    val titleColor = when (presentation.titleColorKind) {
        RecentCallTitleColorKind.Missed -> MaterialTheme.colorScheme.error
        RecentCallTitleColorKind.Normal -> MaterialTheme.colorScheme.onBackground
    }
    val dividerColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .recentRowDivider(showsDivider = showsDivider, color = dividerColor)
            .clickable(enabled = presentation.group.dialableNumber != null, onClick = onCall)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 44 here, together with 16dp of row padding and 12dp of text indent, sets the
            // 72dp divider inset used in drawRecentRowDivider.
            RecentContactAvatar(contactPresentation, 44)

            // weight(1f) gives the name and summary all the space the timestamp and info button
            // leave free, and their text is cut with an ellipsis.
            Column(modifier = Modifier.padding(start = 12.dp).weight(1f), verticalArrangement = Arrangement.spacedBy(0.dp)) {
                Text(
                    contactPresentation.displayName,
                    color = titleColor,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    presentation.summary,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Text(
                presentation.timestamp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium
            )
            IconButton(onClick = onOpenDetail, modifier = Modifier.size(40.dp)) {
                Icon(
                    Icons.Rounded.Info,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}

/**
 * Returns the receiver unchanged when no divider is wanted, so no draw modifier is added at all.
 */
private fun Modifier.recentRowDivider(showsDivider: Boolean, color: Color): Modifier =
    if (!showsDivider) this else drawBehind {
        drawRecentRowDivider(color)
    }

// Hairline along the bottom edge, indented past the avatar column.
private fun DrawScope.drawRecentRowDivider(color: Color) {
    // The divider is inset by 72dp, which is 16dp of padding plus the 44dp avatar plus the 12dp
    // gap, so it starts in line with the name text.
    val startX = 72.dp.toPx()
    val thickness = 1.dp.toPx()
    // Drawn inside the bottom edge at height minus thickness. The width is clamped at zero for
    // rows narrower than 72dp.
    drawRect(
        color = color,
        topLeft = Offset(startX, size.height - thickness),
        size = Size((size.width - startX).coerceAtLeast(0f), thickness)
    )
}

/**
 * Gives the sheet its own NavController, with detail as the start page and history pushed on top
 * of it. Forward moves slide left, pops slide right, and every slide takes 220 ms.
 */
@Composable
private fun CallDetailSheetRoute(
    group: RecentCallGroup,
    groupCalls: List<CallRecord>,
    contactPresentation: RecentContactPresentation,
    isBlocked: Boolean,
    onToggleBlocked: () -> Unit
) {
    val navController = rememberNavController()
    NavHost(
        navController = navController,
        startDestination = CallDetailRoute,
        modifier = Modifier.fillMaxWidth().fillMaxHeight(0.92f),
        enterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, animationSpec = tween(220)) },
        exitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, animationSpec = tween(220)) },
        popEnterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, animationSpec = tween(220)) },
        popExitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, animationSpec = tween(220)) }
    ) {
        composable(CallDetailRoute) {
            CallDetailSheet(
                group = group,
                groupCalls = groupCalls,
                contactPresentation = contactPresentation,
                isBlocked = isBlocked,
                onOpenHistory = { navController.navigate(CallHistoryRoute) },
                onToggleBlocked = onToggleBlocked
            )
        }
        composable(CallHistoryRoute) {
            CallHistoryDetailScreen(
                groupCalls = groupCalls,
                contactPresentation = contactPresentation,
                onBack = { navController.popBackStack() }
            )
        }
    }
}

/**
 * Shows the large avatar and name, then a block holding the name and formatted number. After that
 * come the history preview when there are calls, and the block or unblock button when the group
 * has a dialable number.
 */
@Composable
private fun CallDetailSheet(
    group: RecentCallGroup,
    groupCalls: List<CallRecord>,
    contactPresentation: RecentContactPresentation,
    isBlocked: Boolean,
    onOpenHistory: () -> Unit,
    onToggleBlocked: () -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxWidth().fillMaxSize().padding(horizontal = 18.dp).padding(bottom = 24.dp),
        contentPadding = PaddingValues(top = 18.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                RecentContactAvatar(contactPresentation, 88)
                Text(
                    text = contactPresentation.displayName,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        item {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(28.dp),
                color = callDetailBlockColor(),
                tonalElevation = 0.dp
            ) {
                Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = contactPresentation.displayName,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Shows the latest call's number even when the title above is a contact name,
                    // so both are visible together.
                    Text(
                        text = group.latestCall.displayNumber.formatPhoneNumberForDisplay(),
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
        // groupCalls is sorted newest first, so first() is the most recent call with this lookup
        // key.
        if (groupCalls.isNotEmpty()) {
            item { CallHistoryPreviewCard(groupCalls.first(), onOpenHistory) }
        }
        // Groups without a number get no divider and no block button, so onToggleBlocked cannot be
        // reached for them.
        if (group.dialableNumber != null) {
            item {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f))
                )
            }
            item {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(28.dp),
                    color = callDetailBlockColor(),
                    tonalElevation = 0.dp
                ) {
                    TextButton(onClick = onToggleBlocked, modifier = Modifier.fillMaxWidth().padding(6.dp)) {
                        // The label switches between unblock and block according to isBlocked.
                        Text(
                            text = if (isBlocked) "Разблокировать абонента" else "Заблокировать абонента",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows a header that opens the full history and a single call below it. Only the header row is
 * clickable, not the whole card.
 */
@Composable
private fun CallHistoryPreviewCard(previewCall: CallRecord, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        shape = RoundedCornerShape(28.dp),
        color = callDetailBlockColor(),
        tonalElevation = 0.dp
    ) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(
                modifier = Modifier.clickable(onClick = onClick),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "История вызовов",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge
                )
                Icon(
                    imageVector = Icons.Rounded.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(34.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // fillMaxWidth comes before size, so the width is already fixed to the full row and
            // size only sets the 1dp height, which draws a full-width hairline.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f))
                    .size(width = 1.dp, height = 1.dp)
            )
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(text = previewCall.historyTitle, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                    Text(text = previewCall.historySubtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Text(
                    text = historyCallTimestamp(previewCall.createdAt),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.End
                )
            }
        }
    }
}

/**
 * Shows the full call history for the group. A back button sits on the left, the name and a
 * caption are centred, and an empty spacer balances the layout.
 */
@Composable
private fun CallHistoryDetailScreen(
    groupCalls: List<CallRecord>,
    contactPresentation: RecentContactPresentation,
    onBack: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .size(56.dp)
                    .background(callDetailBlockColor(), CircleShape)
            ) {
                Icon(
                    imageVector = Icons.Rounded.ChevronLeft,
                    contentDescription = null,
                    modifier = Modifier.size(34.dp)
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = contactPresentation.displayName,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = "История вызовов",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Matches the 56dp back button so the title column stays centred in the row.
            Spacer(Modifier.size(56.dp))
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 14.dp)
        ) {
            item { CallHistoryDetailBlock(groupCalls) }
        }
    }
}

/**
 * The rows of one group's call history, in the order given.
 */
@Composable
internal fun CallHistoryDetailContent(groupCalls: List<CallRecord>) {
    Column {
        // All calls are composed in one Surface inside a single lazy item, so the
        // whole history is laid out at once rather than lazily.
        groupCalls.forEach { record -> CallHistoryRow(record) }
    }
}

@Composable
private fun CallHistoryRow(record: CallRecord) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(text = record.historyTitle, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            Text(text = record.historySubtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Text(
            text = historyCallTimestamp(record.createdAt),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.End
        )
    }
}

/**
 * Uses surfaceVariant in dark theme and surface in light theme as the fill of the rounded blocks
 * in the sheet.
 */
@Composable
internal fun callDetailBlockColor(): Color =
    if (isSystemInDarkTheme()) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface

/**
 * Trims and lowercases the query once, and for example "  Ann " becomes "ann". A blank query keeps
 * every group. Each group gets its contact resolved, groups that fail matchesSearch are dropped by
 * mapNotNull, and the rest become row models.
 */
private fun buildRecentRows(
    groups: List<RecentCallGroup>,
    query: String,
    contactIndex: Map<String, RecentContactPresentation>
): List<RecentCallRowPresentation> {
    val normalizedQuery = query.trim().lowercase()
    return groups.mapNotNull { group ->
        val contactPresentation = contactPresentationForCall(group.latestCall, contactIndex)
        if (normalizedQuery.isNotBlank() && !group.matchesSearch(contactPresentation, normalizedQuery)) {
            return@mapNotNull null
        }
        RecentCallRowPresentation(
            group,
            contactPresentation,
            if (group.latestCall.isMissed) RecentCallTitleColorKind.Missed else RecentCallTitleColorKind.Normal,
            group.latestCall.groupedSummary(group.count),
            compactCallTimestamp(group.latestCall.createdAt)
        )
    }
}

/**
 * Indexes each contact under the lookup key of both the raw and the normalised form of every phone
 * number. Blank keys are skipped. Because putIfAbsent keeps the first entry, a number shared by
 * two contacts resolves to whichever comes earlier in addressBook.
 */
private fun buildRecentContactIndex(addressBook: List<AddressBookContact>): Map<String, RecentContactPresentation> {
    // An empty address book yields an empty map, so every call falls back to its own name or
    // number.
    if (addressBook.isEmpty()) return emptyMap()
    val index = LinkedHashMap<String, RecentContactPresentation>()
    addressBook.forEach { contact ->
        val presentation = RecentContactPresentation(
            displayName = contact.displayName,
            photoUri = contact.photoUri
        )
        contact.phoneNumbers.forEach { phone ->
            listOf(phone.phoneNumber, phone.normalizedNumber).forEach { candidate ->
                val key = phoneLookupKey(candidate)
                if (key.isNotBlank()) {
                    index.putIfAbsent(key, presentation)
                }
            }
        }
    }
    return index
}

/**
 * Looks up the contact by the lookup key of the call's display number. A blank key skips the
 * lookup, and a miss falls back to the call's own data.
 */
private fun contactPresentationForCall(
    call: CallRecord,
    contactIndex: Map<String, RecentContactPresentation>
): RecentContactPresentation {
    val key = phoneLookupKey(call.displayNumber)
    val presentation = if (key.isBlank()) null else contactIndex[key]
    return presentation ?: fallbackContactPresentation(call)
}

/**
 * The name is the trimmed remote display name. If that is blank, the formatted number is used, and
 * if that is also blank, a fixed unknown-number label is used. photoUri is null, so the avatar
 * shows initials.
 */
private fun fallbackContactPresentation(call: CallRecord): RecentContactPresentation {
    val phone = call.displayNumber.formatPhoneNumberForDisplay().ifBlank { "Неизвестный номер" }
    val name = call.remoteDisplayName.trim().ifBlank { phone }
    return RecentContactPresentation(displayName = name, photoUri = null)
}

/**
 * Joins the fields with spaces, lowercases the result and tests for the already-lowercased query
 * as a substring. A query can therefore match across a field boundary. Only the latest call's
 * fields are searched, not the older calls in the group.
 */
private fun RecentCallGroup.matchesSearch(
    contact: RecentContactPresentation,
    normalizedQuery: String
): Boolean =
    listOf(
        contact.displayName,
        latestCall.displayNumber,
        latestCall.remoteDisplayName,
        latestCall.displayNumber.formatPhoneNumberForDisplay(),
        latestCall.direction,
        latestCall.state,
        latestCall.historyTitle,
        latestCall.historySubtitle
    ).joinToString(" ")
        .lowercase()
        .contains(normalizedQuery)

/**
 * Initials come from the display name, and the photo is passed along when the contact has one.
 */
@Composable
private fun RecentContactAvatar(presentation: RecentContactPresentation, size: Int) {
    ContactAvatar(
        initialsFromDisplayName(presentation.displayName),
        size,
        presentation.photoUri
    )
}

// Consecutive calls (newest first) with the same lookup and disposition keys collapse into one group.
private fun buildRecentGroups(recentCalls: List<CallRecord>): List<RecentCallGroup> {
    // Groups are built up here during the single pass and then copied into RecentCallGroup values.
    data class MutableRecentCallGroup(
        val lookupKey: String,
        val dispositionKey: String,
        val calls: MutableList<CallRecord>
    )
    val groups = mutableListOf<MutableRecentCallGroup>()
    recentCalls
        .sortedByDescending { it.createdAt.parseIsoInstantMillis() ?: 0L }
        .forEach { call ->
            val last = groups.lastOrNull()
            if (last != null &&
                last.lookupKey == call.recentLookupKey &&
                last.dispositionKey == call.recentGroupDispositionKey
            ) {
                last.calls += call
            } else {
                groups += MutableRecentCallGroup(
                    lookupKey = call.recentLookupKey,
                    dispositionKey = call.recentGroupDispositionKey,
                    calls = mutableListOf(call)
                )
            }
        }
    // Copies each mutable list, so the returned groups do not share lists with the builder.
    return groups.map { group ->
        RecentCallGroup(
            group.lookupKey,
            group.dispositionKey,
            group.calls.toList()
        )
    }
}
