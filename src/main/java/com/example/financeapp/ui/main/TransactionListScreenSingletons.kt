/*
 * Holds one shared instance of each fixed piece of transaction-list UI: icons, labels,
 * placeholders, dialog titles and button bodies. None of them reads any state, so the screen can
 * pass the same lambda on every recomposition. The receiver type decides where each piece fits:
 * plain lambdas fill slots such as icons, titles and placeholders, and `RowScope` lambdas fill
 * button content. The `LazyItemScope` lambdas can only run inside a lazy list item. Colors come
 * from the shared `stitch*` theme values, except in the edit and delete menu entries, which use
 * literal colors.
 */
package com.example.financeapp.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.financeapp.theme.stitchError
import com.example.financeapp.theme.stitchOnErrorContainer
import com.example.financeapp.theme.stitchOnPrimaryContainer
import com.example.financeapp.theme.stitchOnSurface
import com.example.financeapp.theme.stitchOnSurfaceVariant
import com.example.financeapp.theme.stitchOutline
import com.example.financeapp.theme.stitchPrimary
import com.example.financeapp.theme.stitchSurfaceContainerLowest
import com.example.financeapp.theme.stitchTertiary

// Shared, state-free composable lambdas used by the transaction list screen.
internal object TransactionListScreenSingletons {

    /**
     * The description is set because this icon stands alone, so it is the only text a screen
     * reader gets for the new-transaction action.
     */
    internal val newTransactionIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = "Nova Transação"
        )
    }

    /**
     * The size is fixed at 22.dp, and `nextMonthIcon` uses the same size and tint so the two month
     * arrows match.
     */
    internal val previousMonthIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ChevronLeft,
            contentDescription = "Mês anterior",
            modifier = Modifier.`size`(22.dp),
            tint = stitchOnSurfaceVariant
        )
    }

    internal val nextMonthIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = "Próximo mês",
            modifier = Modifier.`size`(22.dp),
            tint = stitchOnSurfaceVariant
        )
    }

    /**
     * The outline color and 13.sp size make this hint look lighter than typed search text.
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Buscar lançamentos, empresas, tags...",
            color = stitchOutline,
            fontSize = 13.sp
        )
    }

    internal val filtersIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Tune,
            contentDescription = "Filtros",
            modifier = Modifier.`size`(18.dp),
            tint = stitchOnSurfaceVariant
        )
    }

    /**
     * The fixed 200.dp height keeps the list from collapsing to the spinner's own size while data
     * loads. The spinner is centered in that area.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = stitchPrimary)
        }
    }

    /**
     * The inbox icon has no description because the text below it carries the message. The 8.dp
     * spacer separates the icon from the text.
     */
    internal val emptyStateContent: @Composable () -> Unit = {
        Box(
            modifier = Modifier.padding(32.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    imageVector = Icons.Filled.Inbox,
                    contentDescription = null,
                    modifier = Modifier.`size`(40.dp),
                    tint = stitchOutline
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Nenhuma movimentação encontrada.",
                    color = stitchOnSurfaceVariant,
                    fontSize = 13.sp
                )
            }
        }
    }

    /**
     * `emptyStateContent` is read only when this item is composed. The rounded `Surface` therefore
     * always wraps the same shared instance and never builds a new body.
     */
    internal val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = stitchSurfaceContainerLowest,
            content = emptyStateContent
        )
    }

    /**
     * It has no color or size of its own, so the text takes its color and style from whatever
     * button hosts it.
     */
    internal val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Tentar novamente")
    }

    /**
     * The title color is set here, unlike the bank account, contact and category dialog titles,
     * which keep the dialog's default color.
     */
    internal val deleteDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Excluir Lançamento",
            color = stitchOnSurface,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The color is explicit, so this button's text stays in the muted variant color whatever color
     * the host button supplies.
     */
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar", color = stitchOnSurfaceVariant)
    }

    /**
     * The check icon has no tint and the text has no color, so both follow the content color of
     * the host button. The 4.dp spacer keeps the compact 11.sp label tight against the icon.
     */
    internal val settleButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
            modifier = Modifier.`size`(14.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = "Liquidar", fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * This icon stands alone as a menu trigger, so it is given a description, unlike the icons
     * inside the menu entries.
     */
    internal val moreOptionsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = "Mais opções",
            modifier = Modifier.`size`(18.dp),
            tint = stitchOnSurfaceVariant
        )
    }

    /**
     * This text and `editMenuIcon` share the same literal color, so change both together to keep
     * the entry uniform.
     */
    internal val editMenuText: @Composable () -> Unit = {
        Text(
            text = "Editar",
            color = Color(0xFF1D4ED8),
            fontWeight = FontWeight.SemiBold
        )
    }

    internal val editMenuIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = null,
            modifier = Modifier.`size`(18.dp),
            tint = Color(0xFF1D4ED8)
        )
    }

    /**
     * This text and `deleteMenuIcon` share one literal color, which differs from the edit entry's
     * color, so the two actions look different.
     */
    internal val deleteMenuText: @Composable () -> Unit = {
        Text(
            text = "Excluir",
            color = Color(0xFFDC2626),
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * It has no description because it sits next to the delete label, which already names the
     * action.
     */
    internal val deleteMenuIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = null,
            modifier = Modifier.`size`(18.dp),
            tint = Color(0xFFDC2626)
        )
    }

    /**
     * The placeholder gives sample descriptions and has no styling, so it follows the text field's
     * own placeholder style.
     */
    internal val descriptionPlaceholder: @Composable () -> Unit = {
        Text(text = "Ex: Supermercado, Salário, Internet...")
    }

    /**
     * The padding and 6.dp spacing form a pill-shaped status label. The icon and text both use
     * `stitchOnErrorContainer`, so they are meant to sit on a matching container color supplied by
     * the caller.
     */
    internal val pendingStatusContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Icon(
                imageVector = Icons.Filled.Schedule,
                contentDescription = null,
                modifier = Modifier.`size`(16.dp),
                tint = stitchOnErrorContainer
            )
            Text(
                text = "Pendente",
                color = stitchOnErrorContainer,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * The `Box` centers the 18.dp icon inside whatever size the caller gives this slot.
     */
    internal val attachmentIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Filled.AttachFile,
                contentDescription = null,
                modifier = Modifier.`size`(18.dp),
                tint = stitchTertiary
            )
        }
    }

    /**
     * There is no size modifier, so the icon uses the Material default size. It keeps a
     * description because it is the only label of the remove action.
     */
    internal val removeAttachmentIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Remover anexo",
            tint = stitchError
        )
    }

    /**
     * The icon and text both use `stitchPrimary`, which sets the camera option apart from the
     * muted gallery option below.
     */
    internal val takePhotoButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.PhotoCamera,
            contentDescription = null,
            modifier = Modifier.`size`(16.dp),
            tint = stitchPrimary
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Tirar Foto",
            color = stitchPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * This has the same layout as the camera button content, but uses the variant color, so the
     * gallery option looks secondary.
     */
    internal val galleryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Image,
            contentDescription = null,
            modifier = Modifier.`size`(16.dp),
            tint = stitchOnSurfaceVariant
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Galeria",
            color = stitchOnSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * The icon has no tint and follows the button's content color, while the text is fixed to
     * `stitchOnPrimaryContainer`. Check both colors together when changing the button's colors.
     */
    internal val saveChangesButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Save,
            contentDescription = null,
            modifier = Modifier.`size`(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Salvar Alterações",
            color = stitchOnPrimaryContainer,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The bold weight is the only styling, so color and size come from the dialog's title
     * defaults.
     */
    internal val bankAccountDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Selecionar Conta Bancária",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * It emits nothing, so whatever slot receives it stays blank.
     */
    internal val bankAccountDialogEmptyContent: @Composable () -> Unit = {}

    /**
     * This is identical to the contact and category close labels, but each dialog keeps its own
     * instance so it can be changed on its own.
     */
    internal val bankAccountDialogCloseButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Fechar")
    }

    internal val contactDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Selecionar Pessoa / Contato",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The placeholder has no styling, so it follows the host field's placeholder style.
     */
    internal val contactSearchPlaceholder: @Composable () -> Unit = {
        Text(text = "Buscar pessoa...")
    }

    /**
     * Like the bank account version, it emits nothing.
     */
    internal val contactDialogEmptyContent: @Composable () -> Unit = {}

    internal val contactDialogCloseButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Fechar")
    }

    /**
     * The bold weight is the only styling, as in the other picker dialog titles.
     */
    internal val categoryDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Todas as Categorias",
            fontWeight = FontWeight.Bold
        )
    }

    internal val categorySearchPlaceholder: @Composable () -> Unit = {
        Text(text = "Buscar categoria...")
    }

    /**
     * It emits nothing, matching the other picker dialogs' empty slots.
     */
    internal val categoryDialogEmptyContent: @Composable () -> Unit = {}

    internal val categoryDialogCloseButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Fechar")
    }
}
