/*
 * Draws one notification card for a lazy list, given an index into items. The item's type string
 * picks an icon and two colors, and its read state picks the card and border colors. Tapping the
 * card calls onNotificationClick. The "Mark read" action shows only for unread items and calls
 * onMarkRead. The "Delete" action always shows and calls onDelete through a
 * NotificationDeleteAction. The caller owns the list and the callbacks; this class only reads them
 * and never changes an item itself.
 */
package com.example.financeapp.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.financeapp.network.NotificationItem
import com.example.financeapp.theme.stitchOnSurface
import com.example.financeapp.theme.stitchOnSurfaceVariant
import com.example.financeapp.theme.stitchOutline
import com.example.financeapp.theme.stitchOutlineVariant
import com.example.financeapp.theme.stitchPrimary
import com.example.financeapp.theme.stitchSurfaceContainerLow
import com.example.financeapp.theme.stitchSurfaceContainerLowest

/**
 * Holds the list and the three callbacks so that a list builder can pass one instance as the item
 * content and call it once per visible index.
 */
class NotificationsItemContent(
    private val items: List<NotificationItem>,
    private val onNotificationClick: (NotificationItem) -> Unit,
    private val onMarkRead: (NotificationItem) -> Unit,
    private val onDelete: (NotificationItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The index must lie within items; an index out of range makes the list lookup throw before
     * anything is drawn.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        scope.apply {
                // The type match is exact and case-sensitive. Any value other than "danger",
                // "warning" or "success", such as "info" or "Danger", falls to the else branch,
                // which uses the Info icon and stitchPrimary colors. In each Triple, the second
                // color (iconTint) fills the circle behind the icon, and the third (textCol) tints
                // the icon itself.
                val item = items[index]

                        // --- Icon and colors by notification type ---
                        val (iconVector, iconTint, textCol) = when (item.type) {
                    "danger" -> Triple(
                        Icons.Filled.Warning,
                        Color(0xFFFFF5F5),
                        Color(0xFFE03131)
                    )
                    "warning" -> Triple(
                        Icons.Filled.CalendarToday,
                        Color(0xFFFFF9DB),
                        Color(0xFFF08C00)
                    )
                    "success" -> Triple(
                        Icons.Filled.CheckCircle,
                        Color(0xFFE6FCF5),
                        Color(0xFF0CA678)
                    )
                    else -> Triple(
                        Icons.Filled.Info,
                        stitchPrimary.copy(alpha = 0.1f),
                        stitchPrimary
                    )
                }
                        // The whole card is clickable. An unread item gets
                        // stitchSurfaceContainerLow with a stitchPrimary border at 0.25 alpha. A
                        // read item gets stitchSurfaceContainerLowest with a faint
                        // stitchOutlineVariant border at 0.15 alpha, so unread cards stand out.
                        Surface(
                    modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onNotificationClick(item) },
                    shape = RoundedCornerShape(12.dp),
                    color = if (!item.is_read) stitchSurfaceContainerLow else stitchSurfaceContainerLowest,
                    border = BorderStroke(
                        1.dp,
                        if (!item.is_read) stitchPrimary.copy(alpha = 0.25f)
                        else stitchOutlineVariant.copy(alpha = 0.15f)
                    )
                ) {

                            // Top alignment keeps the 40dp icon circle level with the title when
                            // the body wraps onto several lines.
                            Row(
                            modifier = Modifier.padding(16.dp),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {

                                    // Icon
                                    Box(
                                modifier = Modifier
                                        .size(40.dp)
                                        .clip(CircleShape)
                                        .background(iconTint),
                                contentAlignment = Alignment.Center
                            ) {

                                        // With contentDescription set to null, screen readers give
                                        // no label for this icon. The notification type is shown
                                        // only by the icon shape and its colors. The 18dp icon
                                        // sits centered in the 40dp circle.
                                        Icon(
                                    imageVector = iconVector,
                                    contentDescription = null,
                                    tint = textCol,
                                    modifier = Modifier.size(18.dp)
                                )
                                    }
                                    // Text content
                                    Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {

                                        // The surrounding Column has weight 1f, so the text takes
                                        // whatever width is left after the 40dp icon and the 12dp
                                        // gap.
                                        Text(
                                    text = item.title,
                                    style = MaterialTheme.typography.labelMedium.copy(
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 14.sp
                                    ),
                                    color = stitchOnSurface
                                )
                                        // The body is shown in full, with no line limit, so long
                                        // text makes the card taller.
                                        Text(
                                    text = item.message,
                                    style = MaterialTheme.typography.bodySmall.copy(lineHeight = 18.sp),
                                    color = stitchOnSurfaceVariant
                                )
                                        // created_at is shown exactly as stored, with no parsing
                                        // or formatting.
                                        Text(
                                    text = item.created_at,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = stitchOutline
                                )
                                        // Action row
                                        Row(
                                    modifier = Modifier.padding(top = 8.dp),
                                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                                ) {

                                            // The button depends only on is_read in the current
                                            // items. After onMarkRead runs, it stays visible until
                                            // the caller supplies a list in which this item has
                                            // is_read set to true.
                                            if (!item.is_read) {
                                        // This clickable is nested inside the card's clickable.
                                        // Compose gives the tap to the innermost clickable, so
                                        // tapping "Mark read" calls onMarkRead without also
                                        // calling onNotificationClick. The clip comes before
                                        // clickable so the ripple is bounded by the pill shape.
                                        Text(
                                            text = "Mark read",
                                            style = MaterialTheme.typography.labelMedium,
                                            color = stitchPrimary,
                                            modifier = Modifier
                                                        .clip(CircleShape)
                                                        .clickable { onMarkRead(item) }
                                                        .padding(
                                                    horizontal = 8.dp,
                                                    vertical = 4.dp
                                                )
                                        )
                                    }
                                            // Delete shows whatever the read state, and like "Mark
                                            // read" it takes the tap away from the card. A new
                                            // NotificationDeleteAction bound to this item is built
                                            // on each recomposition, and tapping it calls onDelete
                                            // with the item.
                                            Text(
                                        text = "Delete",
                                        style = MaterialTheme.typography.labelMedium,
                                        color = stitchOnSurfaceVariant,
                                        modifier = Modifier
                                                    .clip(CircleShape)
                                                    .clickable(onClick = NotificationDeleteAction(onDelete, item))
                                                    .padding(horizontal = 8.dp, vertical = 4.dp)
                                    )
                                        }
                                    }
                                }
                    }
        }
    }
}
