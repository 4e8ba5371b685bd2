/*
 * Builds the shared Compose pieces of the app shell: a large header with a settings capsule, a
 * floating capsule tab bar over a gradient, a matching top fade, per-tab empty-state cards,
 * contact avatars, two search field styles and list separators. Per-tab pieces turn an AppTab into
 * an icon, title or message through exhaustive when-expressions. The tab bar and the top fade both
 * take their color from liquidGlassEdgeBackground, so the two fades blend into the same surface.
 * ContactAvatar reads ContactAvatarBitmapCache during composition and calls
 * ContactAvatarBitmapLoader on the IO dispatcher only when the cache has no bitmap. Most colors
 * come from MaterialTheme; fixed greys are chosen by isSystemInDarkTheme.
 */
package ru.galsatra.nsp.android.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.AccessTimeFilled
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.rounded.ContactPhone
import androidx.compose.material.icons.rounded.Dialpad
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PhoneDisabled
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.StarOutline
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.galsatra.nsp.android.AppTab

/**
 * Title and optional subtitle sit on the left, and weight(1f) gives that column all the width not
 * taken by the action capsule, so a long title wraps rather than pushing the capsule off screen.
 * The capsule here holds a single settings action.
 */
@Composable
fun IosLikeHeader(
    title: String,
    subtitle: String,
    onSettingsTap: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.displaySmall,
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Bold,
            )
            // A blank subtitle, including one of only spaces, adds no Text, so spacedBy leaves no
            // 5 dp gap under the title.
            if (subtitle.isNotBlank()) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        IosHeaderActions(
            listOf(
                IosHeaderAction(
                    icon = Icons.Rounded.Settings,
                    contentDescription = "Настройки",
                    onClick = onSettingsTap,
                ),
            ),
        )
    }
}

/**
 * The clip and the border use the same 28 dp shape, so the fill and the outline follow one
 * outline. An empty list still draws a capsule with only its 8 by 5 dp padding.
 */
@Composable
fun IosHeaderActions(actions: List<IosHeaderAction>) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(28.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(
                width = 0.5.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f),
                shape = RoundedCornerShape(28.dp),
            )
            .padding(horizontal = 8.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        actions.forEach { action ->
            IosHeaderActionButton(action)
        }
    }
}

/**
 * Each button is a 30 dp circular touch target around a 22 dp icon. The clip comes before
 * clickable so the press ripple stays inside the circle.
 */
@Composable
private fun IosHeaderActionButton(action: IosHeaderAction) {
    Box(
        modifier = Modifier
            .size(30.dp)
            .clip(CircleShape)
            .clickable(onClick = action.onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = action.icon,
            contentDescription = action.contentDescription,
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * Icon, title and message all come from the private AppTab mappings below, so each tab gets its
 * own empty text without branching here.
 */
@Composable
fun EmptyStateCard(tab: AppTab) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = tab.emptyIcon(),
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = tab.emptyTitle(),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = tab.emptyMessage(),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * The outer box is 110 dp plus bottomInset tall. A gradient fills it behind a capsule row of pills
 * anchored to its bottom, so content scrolled underneath fades into the edge color before reaching
 * the bar.
 */
@Composable
fun LiquidGlassTabBar(
    tabs: List<AppTab>,
    selectedTab: AppTab,
    onSelectTab: (AppTab) -> Unit,
    bottomInset: Dp = 0.dp,
    modifier: Modifier = Modifier,
) {
    val edge = liquidGlassEdgeBackground(selectedTab)
    // The glass fill is a near-opaque dark grey or white depending on the system theme,
    // independent of the Material color scheme.
    val glass = if (isSystemInDarkTheme()) Color(0xFF1C1C1E).copy(alpha = 0.92f) else Color.White.copy(alpha = 0.92f)
    val pillBackground = MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)
    val primary = MaterialTheme.colorScheme.primary
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(110.dp + bottomInset),
        contentAlignment = Alignment.TopStart,
    ) {
        // matchParentSize sizes the gradient to the outer box without taking part in its
        // measurement. The stops run from transparent at the top to the edge color at 0.92 alpha
        // at the bottom.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color.Transparent,
                        0.45f to edge.copy(alpha = 0.35f),
                        1f to edge.copy(alpha = 0.92f),
                    ),
                ),
        )

        // Modifier order matters: the outer padding insets the capsule, the shadow is drawn with
        // clip = false so it spreads outside, then clip keeps the fill and border inside the
        // circle shape. The bottom padding is half the inset plus 8 dp; for example, a 24 dp inset
        // leaves 20 dp below the capsule.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = bottomInset * 0.5f + 8.dp)
                .fillMaxWidth()
                .shadow(elevation = 12.dp, shape = CircleShape, clip = false)
                .clip(CircleShape)
                .background(glass)
                .border(width = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f), shape = CircleShape)
                .padding(horizontal = 6.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each pill gets weight(1f), so all tabs have equal widths. The selected pill is found
            // by equality, so a selectedTab not in the list highlights none.
            tabs.forEach { tab ->
                TabPill(
                    tab = tab,
                    selected = tab == selectedTab,
                    selectedBackground = pillBackground,
                    selectedContent = primary,
                    unselectedContent = onSurfaceVariant,
                    onClick = { onSelectTab(tab) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/** A tab's list padding: the shell's, with 8 dp more at the top, as Recents gives its own under the top fade. */
@Composable
internal fun belowTopFade(padding: PaddingValues): PaddingValues {
    // Start and end are resolved against the current layout direction, so in right-to-left layouts
    // the side paddings keep their sides.
    val layoutDirection = LocalLayoutDirection.current
    return PaddingValues(
        start = padding.calculateStartPadding(layoutDirection),
        top = padding.calculateTopPadding() + 8.dp,
        end = padding.calculateEndPadding(layoutDirection),
        bottom = padding.calculateBottomPadding(),
    )
}

/**
 * The strip is 30 dp plus extraHeight tall. It starts fully opaque in the edge color, stays at 0.9
 * alpha to 46 percent of its height and at 0.28 alpha at 74 percent, and reaches transparent at
 * the bottom.
 */
@Composable
fun LiquidGlassTopFade(
    tab: AppTab,
    extraHeight: Dp = 0.dp,
    modifier: Modifier = Modifier,
) {
    val edge = liquidGlassEdgeBackground(tab)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(30.dp + extraHeight)
            .background(
                Brush.verticalGradient(
                    0f to edge.copy(alpha = 1.0f),
                    0.46f to edge.copy(alpha = 0.9f),
                    0.74f to edge.copy(alpha = 0.28f),
                    1f to Color.Transparent,
                ),
            ),
    )
}

/**
 * Keypad uses the surface color and every other tab uses the background color, so both fades match
 * the screen behind them.
 */
@Composable
private fun liquidGlassEdgeBackground(tab: AppTab): Color = if (tab == AppTab.Keypad) {
    MaterialTheme.colorScheme.surface
} else {
    MaterialTheme.colorScheme.background
}

/**
 * RoundedCornerShape(50) rounds by 50 percent, giving a stadium shape. The outer 2 dp padding
 * spaces neighbouring pills, and the inner padding sits inside the clickable area so the whole
 * highlight reacts to taps.
 */
@Composable
private fun TabPill(
    tab: AppTab,
    selected: Boolean,
    selectedBackground: Color,
    selectedContent: Color,
    unselectedContent: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Selection changes only the tint, the pill fill and the label weight; the layout stays the
    // same, so the bar does not shift when the tab changes.
    val content = if (selected) selectedContent else unselectedContent
    val background = if (selected) selectedBackground else Color.Transparent

    Column(
        modifier = modifier
            .padding(horizontal = 2.dp)
            .clip(RoundedCornerShape(50))
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = tab.tabIcon(),
            contentDescription = tab.title,
            modifier = Modifier.size(24.dp),
            tint = content,
        )
        // maxLines = 1 keeps every pill the same height even when a title does not fit the
        // equal-width slot.
        Text(
            text = tab.title,
            style = MaterialTheme.typography.labelSmall,
            color = content,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * The when has no else, so adding an AppTab value stops compilation until it gets an icon here and
 * in the three mappings below.
 */
fun AppTab.tabIcon(): ImageVector = when (this) {
    AppTab.Favorites -> Icons.Filled.Star
    AppTab.Calls -> Icons.Filled.AccessTimeFilled
    AppTab.Contacts -> Icons.Filled.AccountCircle
    AppTab.Keypad -> Icons.Rounded.Dialpad
    AppTab.Messages -> Icons.AutoMirrored.Filled.Message
}

private fun AppTab.emptyIcon(): ImageVector = when (this) {
    AppTab.Favorites -> Icons.Rounded.StarOutline
    AppTab.Calls -> Icons.Rounded.PhoneDisabled
    AppTab.Contacts -> Icons.Rounded.ContactPhone
    AppTab.Keypad -> Icons.Rounded.Dialpad
    AppTab.Messages -> Icons.AutoMirrored.Filled.Message
}

private fun AppTab.emptyTitle(): String = when (this) {
    AppTab.Favorites -> "Нет избранных"
    AppTab.Calls -> "Нет звонков"
    AppTab.Contacts -> "Контакты пока не загружены"
    AppTab.Keypad -> "Введите номер"
    AppTab.Messages -> "Нет сообщений"
}

private fun AppTab.emptyMessage(): String = when (this) {
    AppTab.Favorites -> "Здесь появятся контакты для быстрого набора после подключения адресной книги."
    AppTab.Calls -> "История NSP-вызовов будет синхронизирована после подключения timeline API."
    AppTab.Contacts -> "Следующий шаг: подключить Android ContactsProvider и сопоставление с backend."
    AppTab.Keypad -> "Набор уже визуально соответствует iOS, подключение реального call flow будет следующим шагом."
    AppTab.Messages -> "SMS-треды появятся после локального кэша и синхронизации pending events."
}

/**
 * The size is in dp as an Int. targetPx converts it to pixels, rounded and at least 1; for
 * example, 86 dp at density 3 gives 258 px. The cache is read on every recomposition with the same
 * uri, size and version that key the producer.
 */
@Composable
fun ContactAvatar(
    initials: String,
    size: Int = 86,
    photoUri: String? = null,
    photoVersion: String? = null,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val targetPx = with(density) { size.dp.roundToPx() }.coerceAtLeast(1)
    val cachedBitmap = ContactAvatarBitmapCache.get(photoUri, targetPx, photoVersion)
    // produceState restarts its producer whenever photoUri, targetPx or photoVersion changes,
    // cancelling any load still running for the old key.
    val avatar by produceState<Bitmap?>(
        initialValue = cachedBitmap,
        photoUri,
        targetPx,
        photoVersion,
    ) {
        // A blank uri is treated like null: the avatar is cleared and no load starts.
        val uri = photoUri?.takeIf { it.isNotBlank() }
        if (uri == null) {
            value = null
            return@produceState
        }
        // The state outlives a key change, so value starts again from this key's cached bitmap,
        // and a cache hit skips the disk load.
        value = cachedBitmap
        if (value != null) return@produceState
        // The load runs on the IO dispatcher. Its result, possibly null, becomes the shown bitmap,
        // and a null result leaves the initials or icon in place.
        value = withContext(Dispatchers.IO) {
            ContactAvatarBitmapLoader(context, uri, targetPx, photoVersion)()
        }
    }

    // The fixed greys give the placeholder circle a light or dark gradient from secondary to
    // primary, drawn under the photo, initials or icon.
    val dark = isSystemInDarkTheme()
    val primary = if (dark) {
        Color(0xFF8E8E93).copy(alpha = 0.92f)
    } else {
        Color(0xFFAEAEB2).copy(alpha = 0.92f)
    }
    val secondary = if (dark) {
        Color(0xFF636366).copy(alpha = 0.98f)
    } else {
        Color(0xFFD1D1D6).copy(alpha = 0.98f)
    }

    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(secondary, primary)))
            .border(1.dp, Color.White.copy(alpha = 0.08f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // A photo takes precedence over initials, and initials over the generic person icon.
        if (avatar != null) {
            Image(
                bitmap = requireNotNull(avatar).asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else if (initials.isNotBlank()) {
            // Text scales with the avatar: size 86 gives 32.68 sp, and the fallback icon below
            // takes half the size, 43 dp.
            Text(
                text = initials,
                color = Color.White,
                fontSize = (size * 0.38f).sp,
                fontWeight = FontWeight.SemiBold,
            )
        } else {
            Icon(
                imageVector = Icons.Rounded.Person,
                contentDescription = null,
                modifier = Modifier.size((size * 0.5f).dp),
                tint = Color.White,
            )
        }
    }
}

/**
 * A Material3 TextField with transparent indicator lines and one fill color in every state, so
 * only the filled capsule shows. The fill is a fixed dark grey or white depending on the system
 * theme.
 */
@Composable
fun IosLikeSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    val fill = if (isSystemInDarkTheme()) Color(0xFF2C2C2E) else Color.White
    TextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.fillMaxWidth(),
        placeholder = { Text(text = placeholder) },
        singleLine = true,
        shape = RoundedCornerShape(50),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = fill,
            unfocusedContainerColor = fill,
            disabledContainerColor = fill,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
        ),
    )
}

/**
 * A compact capsule search field of the given height: the leading icon, then the text, with the
 * placeholder shown while the value is empty.
 */
@Composable
fun NspSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    leading: @Composable () -> Unit,
    height: Dp,
    modifier: Modifier = Modifier,
    maxLines: Int = 1,
    singleLine: Boolean = true,
) {
    val textStyle = MaterialTheme.typography.bodyLarge
    // The whole capsule is drawn by decorationBox, and its height is fixed by the caller's height
    // through the modifier, not by the text.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.height(height),
        textStyle = textStyle.copy(color = MaterialTheme.colorScheme.onSurface),
        singleLine = singleLine,
        maxLines = maxLines,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(50))
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                leading()
                // weight(1f) gives the text all width left after the leading slot and the 6 dp
                // gap.
                Box(modifier = Modifier.weight(1f)) {
                    // The placeholder is drawn in the same Box before innerTextField, with the
                    // same text style, so it sits where the typed text will begin. It disappears
                    // as soon as the value is not empty.
                    if (value.isEmpty()) {
                        Text(text = placeholder, style = textStyle, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                    }
                    innerTextField()
                }
            }
        },
    )
}

/**
 * A thin separator line under a header or between blocks.
 */
@Composable
fun NspHairline(modifier: Modifier = Modifier) {
    // Only the height is set here, so the caller's modifier must supply the width, for example
    // fillMaxWidth.
    Box(modifier = modifier.height(0.5.dp).background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f)))
}

/**
 * Returns the receiver unchanged when showsDivider is false. Otherwise it draws a line behind the
 * content along the row's bottom edge, from start to the right edge, inside the row's own bounds,
 * so it adds no height.
 */
internal fun Modifier.iosListRowDivider(
    showsDivider: Boolean,
    color: Color,
    start: Dp = 72.dp,
    thickness: Dp = 0.5.dp,
): Modifier {
    if (!showsDivider) return this
    return this.drawBehind {
        val startPx = start.toPx()
        val thicknessPx = thickness.toPx()
        drawRect(
            color = color,
            topLeft = Offset(startPx, size.height - thicknessPx),
            size = Size(max(size.width - startPx, 0f), thicknessPx),
        )
    }
}
