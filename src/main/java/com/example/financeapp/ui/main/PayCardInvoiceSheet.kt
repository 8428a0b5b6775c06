/*
 * State steps of the pay-invoice sheet (CreditCardsManageScreen): the competence month picker and
 * the switch to another month, which fetches that month's invoice amount and closed state.
 */
package com.example.financeapp.ui.main

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlin.math.roundToLong

internal fun payCardInvoiceSheetShowCompetencePicker(showCompetencePicker: MutableState<Boolean>, show: Boolean) {
    showCompetencePicker.value = show
}

/** Cents as the amount field shows them: 123456 -> "1234,56". */
internal fun centsToText(cents: Long): String = "%d,%02d".format(cents / 100, cents % 100)

internal fun payCardInvoiceSheetSwitchMonth(
    onFetchMonthData: (String, (Double, Boolean) -> Unit) -> Unit,
    selectedCompetence: MutableState<String>,
    isLoadingMonthData: MutableState<Boolean>,
    formAmountCents: MutableLongState,
    formAmountText: MutableState<String>,
    isClosedState: MutableState<Boolean>,
    closeInvoiceAfterPayment: MutableState<Boolean>,
    comp: String,
) {
    selectedCompetence.value = comp
    isLoadingMonthData.value = true
    onFetchMonthData(comp) { amount, isClosed ->
        formAmountCents.longValue = (amount * 100).roundToLong()
        formAmountText.value = centsToText(formAmountCents.longValue)
        isClosedState.value = isClosed
        // An invoice that is already closed has nothing left to close.
        closeInvoiceAfterPayment.value = !isClosed
        isLoadingMonthData.value = false
    }
}
