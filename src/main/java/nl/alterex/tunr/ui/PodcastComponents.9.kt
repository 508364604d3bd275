package nl.alterex.tunr.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.alterex.tunr.R

/** Television-style skip button — back = counterclockwise 15, forward = mirrored clockwise 30. */
@Composable
fun SkipIconButton(
    forward: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 56.dp,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    val description = stringResource(if (forward) R.string.skip_forward_30 else R.string.skip_back_15)
    Box(
        modifier = modifier
            .size(size)
            .tvClickable(shape = CircleShape, focusScale = 1.1f, focusRequester = focusRequester, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Rounded.Replay,
            contentDescription = null,
            tint = Color.White,
            modifier = Modifier
                .size(size * 0.62f)
                .graphicsLayer { if (forward) scaleX = -1f },
        )
        Text(
            text = if (forward) "30" else "15",
            color = Color.White,
            fontSize = (size.value * 0.19f).sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier.padding(top = size * 0.06f),
        )
    }
}

/** Segmented control; selecting a segment calls onSelect with its index. */
@Composable
fun SegmentedControl(
    labels: List<String>,
    selected: Int,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
    onSelect: (Int) -> Unit,
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(T.surface)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        labels.forEachIndexed { i, label ->
            val sel = i == selected
            Box(
                modifier = Modifier
                    .weight(1f)
                    .tvClickable(
                        shape = RoundedCornerShape(9.dp),
                        focusScale = 1.03f,
                        focusRequester = if (i == 0) requester else null,
                    ) { onSelect(i) }
                    .background(if (sel) T.accent else Color.Transparent)
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (sel) Color.White else T.secondary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}
