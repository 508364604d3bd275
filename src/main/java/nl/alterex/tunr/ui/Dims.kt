package nl.alterex.tunr.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.alterex.tunr.Device

/**
 * Layout dimensions that adapt to the screen class: phone or TV.
 */
object Dims {
    /**
     * A getter, so every dimension reads the device class fresh on each access.
     */
    val tv get() = Device.isTV()

    // Horizontal edge padding / corner rounding
    val edge get() = if (tv) 40.dp else 16.dp
    val cardRadius get() = if (tv) 20.dp else 14.dp
    /**
     * The same on phone and TV, so it is a plain value rather than a getter.
     */
    val buttonRadius = 12.dp
    // Covers and tiles share the card rounding
    val coverShape get() = RoundedCornerShape(cardRadius)

    // Media-card width and the gap between items in a row
    val cardWidth get() = if (tv) 132.dp else 128.dp
    val rowGap get() = if (tv) 18.dp else 12.dp

    // Vertical rhythm between stacked sections/blocks
    val sectionGap get() = if (tv) 28.dp else 24.dp
    // Between a section header and its row
    val gap = 10.dp

    // Text sizes
    val titleSize get() = if (tv) 22.sp else 20.sp
    val bodySize = 15.sp
    val smallSize = 13.sp
}
