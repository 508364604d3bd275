/*
 * Shared Compose pieces for the screens: a section header and top bar, chips and buttons, error
 * and empty states, loading placeholders, an equalizer animation, a live pill, browse tiles and
 * the logo. Each draws only from its parameters; the one piece with state of its own is the
 * animation inside EqualizerBars. Clicks go through tvClickable, which is handed the shape and, in
 * places, a scale and a focus requester. Several pieces are built from one another: TopBar uses
 * CircleIconButton, ErrorRetry uses PillButton, and the skeleton row and list are made from
 * Skeleton.
 */
package nl.alterex.tunr.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.alterex.tunr.Device
import nl.alterex.tunr.R

/** Bottom padding for scrolling lists, so their last items clear the mini player and bottom bar. */
val bottomContentPadding: Dp get() = if (Device.isTV()) 48.dp else 96.dp

/** A section title, with a "See all" action when [onAction] is given. */
@Composable
fun SectionHeader(title: String, onAction: (() -> Unit)? = null) {
    // The title takes weight 1f, so a long title ends in an ellipsis and the "See all" link keeps
    // its full width at the end of the row.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Dims.edge),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), style = heading(Dims.titleSize), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Without an action no link is drawn, so the title has the whole row.
        if (onAction != null) {
            // tvClickable comes before the padding, so the click area includes the 8 by 4 dp of
            // padding around the text, not only the glyphs.
            Text(
                stringResource(R.string.see_all),
                Modifier.tvClickable(RoundedCornerShape(8.dp), onClick = onAction)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = T.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** A back button with the screen's title beside it. */
@Composable
fun TopBar(title: String, onClose: () -> Unit) {
    // The start padding is Dims.edge minus 8 dp. The 40 dp button draws its 20 dp arrow 10 dp
    // inside its own bounds, so pulling the button out by 8 dp puts the arrow 2 dp in from the
    // edge inset.
    Row(
        Modifier.fillMaxWidth().padding(start = Dims.edge - 8.dp, top = 8.dp, end = Dims.edge, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The background is transparent, so only the arrow shows. At 40 dp, CircleIconButton draws
        // the arrow at half that size, 20 dp.
        CircleIconButton(
            Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.back),
            size = 40.dp, background = Color.Transparent, onClick = onClose,
        )
        Spacer(Modifier.width(8.dp))
        // The title takes the rest of the row after the button and the 8 dp spacer. A long title
        // is cut to one line with an ellipsis.
        Text(title, Modifier.weight(1f), style = heading(Dims.titleSize), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A small rounded choice; a selected chip is filled with the accent. */
@Composable
fun Chip(
    text: String,
    selected: Boolean = false,
    icon: ImageVector? = null,
    onClick: () -> Unit,
) {
    // The background and padding come after tvClickable, so the click target covers the whole
    // filled chip, padding included.
    Row(
        Modifier
            .tvClickable(CircleShape, scale = 1.05f, onClick = onClick)
            .background(if (selected) T.accent else T.surface)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon's tint follows the selection: white on a selected chip, secondary otherwise,
        // the same as the label. The 6 dp spacer exists only when there is an icon.
        if (icon != null) {
            Icon(icon, null, Modifier.size(16.dp), tint = if (selected) Color.White else T.secondary)
            Spacer(Modifier.width(6.dp))
        }
        // maxLines is 1 but no overflow is set, so a label that is too long is clipped at the
        // row's edge instead of ending in an ellipsis.
        Text(
            text, color = if (selected) Color.White else T.text, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1,
        )
    }
}

/** A pill-shaped button: accent-filled, or on a plain surface when [filled] is false. */
@Composable
fun PillButton(
    label: String,
    icon: ImageVector? = null,
    filled: Boolean = true,
    tint: Color = Color.White,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    // The optional focusRequester is passed to tvClickable, so a screen can move focus straight to
    // this button. ErrorRetry does this with its retry button.
    Row(
        Modifier
            .tvClickable(CircleShape, scale = 1.05f, focusRequester = focusRequester, onClick = onClick)
            .background(if (filled) T.accent else T.elevated)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // tint colours only the icon. The label stays white whether the button is filled or not.
        if (icon != null) {
            Icon(icon, null, Modifier.size(20.dp), tint = tint)
            Spacer(Modifier.width(6.dp))
        }
        Text(label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** A round icon button of [size], its icon half as large. */
@Composable
fun CircleIconButton(
    icon: ImageVector,
    contentDescription: String?,
    size: Dp = 48.dp,
    background: Color = T.surface,
    tint: Color = Color.White,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    // size is applied before tvClickable, so the click target is exactly size by size, and the
    // background after it fills that same area.
    Box(
        Modifier
            .size(size)
            .tvClickable(CircleShape, scale = 1.1f, focusRequester = focusRequester, onClick = onClick)
            .background(background),
        contentAlignment = Alignment.Center,
    ) {
        // Example: the default 48 dp button draws a 24 dp icon, and TopBar's 40 dp button draws a
        // 20 dp icon.
        Icon(icon, contentDescription, Modifier.size(size * 0.5f), tint = tint)
    }
}

/** A message that loading failed, with a button that calls [onRetry] when [canRetry]. */
@Composable
fun ErrorRetry(
    message: String = stringResource(R.string.error_loading),
    compact: Boolean = false,
    canRetry: Boolean = true,
    focusRequester: FocusRequester? = null,
    onRetry: () -> Unit,
) {
    // compact changes the layout: 8 dp of vertical padding, start-aligned 14 sp text and an 8 dp
    // gap. Otherwise the padding is 32 dp, the text is 15 sp and centred, and the gap is 14 dp.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Dims.edge, vertical = if (compact) 8.dp else 32.dp),
        horizontalAlignment = if (compact) Alignment.Start else Alignment.CenterHorizontally,
    ) {
        Text(
            message, color = T.secondary, fontSize = if (compact) 14.sp else 15.sp,
            textAlign = if (compact) TextAlign.Start else TextAlign.Center,
        )
        // When canRetry is false only the message is shown, and onRetry is never called from here.
        if (canRetry) {
            Spacer(Modifier.height(if (compact) 8.dp else 14.dp))
            PillButton(stringResource(R.string.retry), Icons.Rounded.Refresh, focusRequester = focusRequester, onClick = onRetry)
        }
    }
}

/** An icon, a title and a message for a list with nothing in it. */
@Composable
fun EmptyState(icon: ImageVector, title: String, message: String) {
    // 48 dp of vertical padding and centring place the icon, title and message as one block across
    // the width.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Dims.edge, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(56.dp), tint = T.secondary)
        Spacer(Modifier.height(12.dp))
        Text(title, style = heading(20.sp), textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(message, color = T.secondary, fontSize = 15.sp, textAlign = TextAlign.Center)
    }
}

/** A grey placeholder shape shown while content loads. */
@Composable
fun Skeleton(modifier: Modifier = Modifier, corner: Dp = 8.dp) {
    // The clip comes before the background, so the grey fill gets the rounded corners. The
    // caller's modifier comes first, so it sets the size.
    Box(modifier.clip(RoundedCornerShape(corner)).background(T.elevated))
}

/** Placeholders for a row of cards. */
@Composable
fun SkeletonRow() {
    // Scrolling is off because the row only stands in for content. Four placeholders at
    // Dims.cardWidth with Dims.cardRadius corners, each with a title bar at 80% of that width,
    // match the size of a StationCard.
    LazyRow(
        contentPadding = PaddingValues(horizontal = Dims.edge),
        horizontalArrangement = Arrangement.spacedBy(Dims.rowGap),
        userScrollEnabled = false,
    ) {
        items(4) {
            Column {
                Skeleton(Modifier.size(Dims.cardWidth), Dims.cardRadius)
                Spacer(Modifier.height(8.dp))
                Skeleton(Modifier.width(Dims.cardWidth * 0.8f).height(14.dp), 4.dp)
            }
        }
    }
}

/** Placeholders for [count] list rows. */
@Composable
fun SkeletonList(count: Int = 6) {
    // Each placeholder row matches the phone layout of StationRow: a 56 dp square with 10 dp
    // corners, then a 160 dp bar and a 100 dp bar for the two text lines.
    Column(Modifier.padding(horizontal = Dims.edge, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        repeat(count) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Skeleton(Modifier.size(56.dp), 10.dp)
                Spacer(Modifier.width(12.dp))
                Column {
                    Skeleton(Modifier.width(160.dp).height(14.dp), 4.dp)
                    Spacer(Modifier.height(8.dp))
                    Skeleton(Modifier.width(100.dp).height(12.dp), 4.dp)
                }
            }
        }
    }
}

/** Three bars that bounce while [isPlaying] and rest low otherwise. */
@Composable
fun EqualizerBars(isPlaying: Boolean = true, tint: Color = T.accent) {
    // One infinite transition drives all three bars. It keeps running even when isPlaying is
    // false.
    val transition = rememberInfiniteTransition(label = "equalizer")
    Row(
        Modifier.size(14.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Each bar moves between 0.25 and 1 and back over its own period (420, 560 or 340 ms), so
        // the bars fall out of step. When not playing, each bar is held at 0.25, the bottom of its
        // range.
        listOf(420, 560, 340).forEach { ms ->
            val level by transition.animateFloat(
                0.25f, 1f, infiniteRepeatable(tween(ms), RepeatMode.Reverse), label = "bar",
            )
            // weight(1f) splits the 14 dp width, after two 2 dp gaps, into three bars of about 3.3
            // dp. Their heights are fractions of the 14 dp row, aligned to the bottom.
            Box(
                Modifier.weight(1f).fillMaxHeight(if (isPlaying) level else 0.25f)
                    .clip(RoundedCornerShape(1.dp)).background(tint)
            )
        }
    }
}

/** A small "LIVE" pill. */
@Composable
fun LivePill() {
    // Kotlin's uppercase() without arguments ignores the locale. The clip comes before the
    // background, so the red pill is round.
    Text(
        stringResource(R.string.live).uppercase(),
        Modifier.clip(CircleShape).background(T.live).padding(horizontal = 8.dp, vertical = 2.dp),
        color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Black,
    )
}

/** A browse tile: a palette gradient with its title, a faded icon and, if given, the region. */
@Composable
fun BrowseTile(
    title: String,
    icon: ImageVector,
    palette: Int,
    modifier: Modifier = Modifier,
    region: String? = null,
    requester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    // The caller's modifier sets the tile's size. The Box stacks its children: first the icon,
    // then the title drawn over it, each aligned to its own corner.
    Box(
        modifier
            .tvClickable(Dims.coverShape, focusRequester = requester, onClick = onClick)
            .background(T.paletteBrush(palette)),
    ) {
        // An 80 dp icon at 22% white alpha sits in the bottom-right corner, 6 dp in from each
        // side, as a faint mark behind the text.
        Icon(
            icon, null, Modifier.size(80.dp).align(Alignment.BottomEnd).padding(end = 6.dp, bottom = 6.dp),
            tint = Color.White.copy(0.22f),
        )
        Text(
            title, Modifier.padding(14.dp).align(Alignment.TopStart),
            color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 2,
        )
        // A region adds a one-line label in the bottom-left corner. Without one, that corner stays
        // empty.
        if (region != null) {
            Text(
                region, Modifier.padding(14.dp).align(Alignment.BottomStart),
                color = Color.White, fontSize = 13.sp, maxLines = 1,
            )
        }
    }
}

/** The app's symbol with its name set at [size]. */
@Composable
fun TunrLogo(size: TextUnit, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The symbol is sized from the text size: size × 1.4, turned into dp through the current
        // density. For example, 20.sp text at font scale 1 gets a 28 dp symbol.
        Image(
            painterResource(R.drawable.tunr_symbol), null,
            Modifier.size(with(LocalDensity.current) { (size * 1.4f).toDp() }),
        )
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.app_name), style = heading(size))
    }
}
