/*
 * Holds fixed composable contents for the update dialogs: a loading card, two header icons and the
 * labels for their buttons. Every value is a lambda stored in an object property, so it is built
 * once and the same instance is passed on each recomposition. None of them reads parameters or
 * outside state; the only inputs are theme colors and typography. The values typed RowScope.() ->
 * Unit match the content slot of Material 3 buttons, whose children are laid out in a row.
 */
package com.example.financeapp.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.financeapp.theme.stitchOnSurface
import com.example.financeapp.theme.stitchOnSurfaceVariant
import com.example.financeapp.theme.stitchOnTertiaryFixed
import com.example.financeapp.theme.stitchPrimary
import com.example.financeapp.theme.stitchSurfaceContainerLowest

/** Shared, capture-free composable contents used by the update dialogs. */
object UpdateDialogSingletons {
  /**
   * Progress spinner stacked above a status line, centered, 16dp apart, inside 24dp padding;
   * nothing here dismisses it, so it stays until the caller stops showing it.
   */
  internal val checkingContent: @Composable () -> Unit = {
          Column(
              modifier = Modifier.padding(24.dp),
              horizontalAlignment = Alignment.CenterHorizontally,
              verticalArrangement = Arrangement.spacedBy(16.dp)
          ) {
              CircularProgressIndicator(color = stitchPrimary)

              Text(
                  text = "Verificando atualizações na VPS...",
                  color = stitchOnSurface,
                  fontWeight = FontWeight.SemiBold,
                  style = MaterialTheme.typography.titleSmall
              )
          }
  }

  /**
   * Puts the loading column into a card with 20dp rounded corners and 8dp shadow; the column
   * lambda is read only when this lambda runs, so the two never get out of step.
   */
  internal val checkingDialogContent: @Composable () -> Unit = {
          Surface(
              shape = RoundedCornerShape(20.dp),
              color = stitchSurfaceContainerLowest,
              shadowElevation = 8.dp,
              content = checkingContent,
          )
  }

  /**
   * Header icon for the verified state, 28dp and tinted with stitchOnTertiaryFixed; its null
   * contentDescription makes screen readers skip it.
   */
  internal val upToDateIcon: @Composable () -> Unit = {
          Box(contentAlignment = Alignment.Center) {
              Icon(
                  imageVector = Icons.Filled.Verified,
                  contentDescription = null,
                  tint = stitchOnTertiaryFixed,
                  modifier = Modifier.size(28.dp)
              )
          }
  }

  /**
   * Bold close label; the two later close labels are plain and muted instead, so the same word can
   * appear as either a primary or a dismiss action.
   */
  internal val upToDateCloseLabel: @Composable RowScope.() -> Unit = {
          Text(text = "Fechar", fontWeight = FontWeight.Bold)
  }

  /**
   * Update header icon, drawn 2dp larger than the verified one and in the primary color.
   */
  internal val updateAvailableIcon: @Composable () -> Unit = {
          Box(contentAlignment = Alignment.Center) {
              Icon(
                  imageVector = Icons.Filled.SystemUpdate,
                  contentDescription = null,
                  tint = stitchPrimary,
                  modifier = Modifier.size(30.dp)
              )
          }
  }

  /**
   * Download icon, an 8dp gap, then the label, placed left to right by the button's row.
   */
  internal val downloadButtonContent: @Composable RowScope.() -> Unit = {
          Icon(imageVector = Icons.Filled.Download, contentDescription = null, modifier = Modifier.size(18.dp))
          Spacer(modifier = Modifier.width(8.dp))
          Text(text = "Baixar e Atualizar Agora", fontWeight = FontWeight.Bold)
  }

  /**
   * Muted label for putting the update off.
   */
  internal val laterButtonLabel: @Composable RowScope.() -> Unit = {
          Text(text = "Mais tarde", color = stitchOnSurfaceVariant)
  }

  /**
   * Bold label for the action that grants permission and installs.
   */
  internal val allowAndInstallLabel: @Composable RowScope.() -> Unit = {
          Text(text = "Permitir e Instalar Agora", fontWeight = FontWeight.Bold)
  }

  /**
   * Bold label for opening the installer.
   */
  internal val openInstallerLabel: @Composable RowScope.() -> Unit = {
          Text(text = "Abrir Instalador", fontWeight = FontWeight.Bold)
  }

  /**
   * Same content as the close label below, kept as a separate value.
   */
  internal val installCloseLabel: @Composable RowScope.() -> Unit = {
          Text(text = "Fechar", color = stitchOnSurfaceVariant)
  }

  /**
   * Bold label for retrying.
   */
  internal val retryLabel: @Composable RowScope.() -> Unit = {
          Text(text = "Tentar Novamente", fontWeight = FontWeight.Bold)
  }

  /**
   * Muted close label for the dismiss button that sits next to the retry button.
   */
  internal val errorCloseLabel: @Composable RowScope.() -> Unit = {
          Text(text = "Fechar", color = stitchOnSurfaceVariant)
  }
}
