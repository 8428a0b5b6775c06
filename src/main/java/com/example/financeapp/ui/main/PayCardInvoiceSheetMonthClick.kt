/*
 * Handles a tap on a month in the invoice payment sheet. It first calls
 * payCardInvoiceSheetShowCompetencePicker with showCompetencePicker and false. It then passes the
 * chosen comp, onFetchMonthData and all the form and loading states to
 * payCardInvoiceSheetSwitchMonth.
 */
package com.example.financeapp.ui.main

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class PayCardInvoiceSheetMonthClick(
    private val comp: String,
    private val showCompetencePicker: MutableState<Boolean>,
    private val onFetchMonthData: (String, (Double, Boolean) -> Unit) -> Unit,
    private val selectedCompetence: MutableState<String>,
    private val isLoadingMonthData: MutableState<Boolean>,
    private val formAmountCents: MutableLongState,
    private val formAmountText: MutableState<String>,
    private val isClosedState: MutableState<Boolean>,
    private val closeInvoiceAfterPayment: MutableState<Boolean>,
) : () -> Unit {
    /**
     * comp is fixed when the instance is built, so each instance always switches to the same
     * month.
     */
    override fun invoke() {
        payCardInvoiceSheetShowCompetencePicker(showCompetencePicker, false)
        payCardInvoiceSheetSwitchMonth(
            onFetchMonthData = onFetchMonthData,
            selectedCompetence = selectedCompetence,
            isLoadingMonthData = isLoadingMonthData,
            formAmountCents = formAmountCents,
            formAmountText = formAmountText,
            isClosedState = isClosedState,
            closeInvoiceAfterPayment = closeInvoiceAfterPayment,
            comp = comp,
        )
    }
}
