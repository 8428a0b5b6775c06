/*
 * Decides which screen the app shows. A login screen appears until a session exists, and after
 * that every other screen is hosted on one navigation back stack. Login state is a remembered
 * Compose flag, first read from SessionManager, and flipping it swaps between the login branch and
 * the navigation host. Screens never move between themselves: each gets callbacks that either push
 * a route key onto the back stack or pop the top one. Keys that carry arguments are unpacked here
 * into screen parameters. Logout can be triggered from both the main and settings screens, and it
 * clears notifications and the session before returning to login.
 */
package com.example.financeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import com.example.financeapp.data.SessionManager
import com.example.financeapp.notifications.NotificationHelper
import com.example.financeapp.sync.SyncManager
import com.example.financeapp.ui.login.LoginScreen
import com.example.financeapp.ui.main.AddTransactionScreen
import com.example.financeapp.ui.main.BankExtractScreen
import com.example.financeapp.ui.main.BudgetsScreen
import com.example.financeapp.ui.main.CashFlowScreen
import com.example.financeapp.ui.main.CategoryExtractScreen
import com.example.financeapp.ui.main.GoalsScreen
import com.example.financeapp.ui.main.MainScreen
import com.example.financeapp.ui.main.PendingBillsScreen
import com.example.financeapp.ui.main.PersonExtractScreen
import com.example.financeapp.ui.main.ReportsScreen
import com.example.financeapp.ui.main.SettingsScreen
import com.example.financeapp.ui.main.SubcategoryExtractScreen
import com.example.financeapp.ui.main.TagExtractScreen
import com.example.financeapp.ui.main.TransactionListScreen
import com.example.financeapp.ui.main.TransferScreen
import com.example.financeapp.ui.manage.AccountsManageScreen
import com.example.financeapp.ui.manage.CategoriesManageScreen
import com.example.financeapp.ui.manage.CreditCardsManageScreen
import com.example.financeapp.ui.manage.MembersManageScreen
import com.example.financeapp.ui.manage.PeopleManageScreen
import com.example.financeapp.ui.manage.WorkspaceNotesScreen

/**
 * The two notification parameters are only passed through to MainScreen; nothing else here reads
 * or calls them.
 */
@Composable
fun MainNavigation(
    openNotificationsTrigger: Boolean = false,
    onNotificationsOpened: () -> Unit = {}
) {
    val context = LocalContext.current
    // The session is read once, when this state is first remembered, and later changes in
    // SessionManager do not update it; only the login and logout callbacks below reassign the
    // flag. If reading the session throws, the flag starts as false, so the user lands on the
    // login screen instead of the app failing at startup.
    var isLoggedIn by remember { 
        mutableStateOf(try { SessionManager.getInstance().isLoggedIn() } catch (e: Exception) { false }) 
    }

    if (!isLoggedIn) {
        // Setting the flag triggers a recomposition that takes the else branch, and only then is a
        // sync started with the context captured from this composition.
        LoginScreen(
            onLoginSuccess = { 
                isLoggedIn = true
                // Sync right after a successful login
                SyncManager.syncNow(context)
            }
        )
    } else {
        // Main is the only starting entry, so the first screen after login is always MainScreen.
        val backStack = rememberNavBackStack(
            Main
        )

        // The screen shown is the last key on the stack. Every back action, whether from the
        // system or from a screen's own onBack, pops that key, and removeLastOrNull returns null
        // instead of throwing when the stack is empty.
        NavDisplay(
            backStack = backStack,
            onBack = { backStack.removeLastOrNull() },
            entryProvider = entryProvider(fallback = MainNavigationUnknownScreen) {
                // onNavigate pushes whatever route key MainScreen hands over, so every key it can
                // produce needs a matching entry in this provider.
                entry<Main>(clazzContentKey = MainContentKey) {
                    MainScreen(
                        onNavigate = { route -> backStack.add(route) },
                        onLogout = {
                            // Clear notifications and session on logout
                            try {
                                // Notifications are cleared before the session. Both calls sit in
                                // one try, so if the first throws the second is skipped, but
                                // either way the error is swallowed and the flag below still sends
                                // the user back to login.
                                NotificationHelper.clearAllNotifications(context)
                                SessionManager.getInstance().clearSession()
                            } catch (_: Exception) {}
                            isLoggedIn = false
                        },
                        openNotificationsTrigger = openNotificationsTrigger,
                        onNotificationsOpened = onNotificationsOpened
                    )
                }
                entry<AddTransaction>(clazzContentKey = AddTransactionContentKey) {
                    AddTransactionScreen(onBack = { backStack.removeLastOrNull() })
                }
                entry<TransactionList>(clazzContentKey = TransactionListContentKey) {
                    // onAdd stacks AddTransaction above the list, so pressing back on the add
                    // screen pops back to this list.
                    TransactionListScreen(
                        onBack = { backStack.removeLastOrNull() },
                        onAdd = { backStack.add(AddTransaction) }
                    )
                }
                entry<Transfer>(clazzContentKey = TransferContentKey) {
                    TransferScreen(onBack = { backStack.removeLastOrNull() })
                }
                entry<AccountsManage>(clazzContentKey = AccountsManageContentKey) {
                    AccountsManageScreen(onBack = { backStack.removeLastOrNull() })
                }
                entry<PeopleManage>(clazzContentKey = PeopleManageContentKey) {
                    PeopleManageScreen(onBack = { backStack.removeLastOrNull() })
                }
                entry<CategoriesManage>(clazzContentKey = CategoriesManageContentKey) {
                    CategoriesManageScreen(onBack = { backStack.removeLastOrNull() })
                }
                entry<CreditCardsManage>(clazzContentKey = CreditCardsManageContentKey) {
                    CreditCardsManageScreen(onBack = { backStack.removeLastOrNull() })
                }
                entry<Reports>(clazzContentKey = ReportsContentKey) {
                    // Each report callback pushes a key that carries its filter values. For
                    // example, onBank(7, month) pushes BankExtract(7, month), and the matching
                    // entry below reads accountId 7 and that month back out of the key.
                    ReportsScreen(
                        onBack = { backStack.removeLastOrNull() },
                        onTransactions = { backStack.add(TransactionList) },
                        onBank = { accountId, month -> backStack.add(BankExtract(accountId, month)) },
                        onCategories = { month -> backStack.add(CategoryExtract(month)) },
                        onSubcategories = { month, categoryId ->
                            backStack.add(SubcategoryExtract(month, categoryId))
                        },
                        onTags = { month -> backStack.add(TagExtract(month)) },
                        onPeople = { month, personId -> backStack.add(PersonExtract(month, personId)) }
                    )
                }
                // The key lambda receives the BankExtract instance that was pushed, so the
                // screen's arguments come straight from the stack entry.
                entry<BankExtract>(clazzContentKey = BankExtractContentKey) { key ->
                    BankExtractScreen(
                        accountId = key.accountId,
                        month = key.month,
                        onBack = { backStack.removeLastOrNull() }
                    )
                }
                entry<CategoryExtract>(clazzContentKey = CategoryExtractContentKey) { key ->
                    CategoryExtractScreen(
                        month = key.month,
                        onBack = { backStack.removeLastOrNull() }
                    )
                }
                // Both the month and the categoryId of the pushed key are forwarded, so this
                // screen is filtered by the pair that the Reports screen chose.
                entry<SubcategoryExtract>(clazzContentKey = SubcategoryExtractContentKey) { key ->
                    SubcategoryExtractScreen(
                        month = key.month,
                        categoryId = key.categoryId,
                        onBack = { backStack.removeLastOrNull() }
                    )
                }
                entry<TagExtract>(clazzContentKey = TagExtractContentKey) { key ->
                    TagExtractScreen(
                        month = key.month,
                        onBack = { backStack.removeLastOrNull() }
                    )
                }
                // Both the key's month and its personId are handed to PersonExtractScreen, so the
                // extract shows the person chosen on the Reports screen (every person when null).
                entry<PersonExtract>(clazzContentKey = PersonExtractContentKey) { key ->
                    PersonExtractScreen(
                        month = key.month,
                        personId = key.personId,
                        onBack = { backStack.removeLastOrNull() }
                    )
                }
                entry<Budgets>(clazzContentKey = BudgetsContentKey) {
                    BudgetsScreen(onBack = { backStack.removeLastOrNull() })
                }
                entry<Goals>(clazzContentKey = GoalsContentKey) {
                    GoalsScreen(onBack = { backStack.removeLastOrNull() })
                }
                entry<PendingBills>(clazzContentKey = PendingBillsContentKey) {
                    PendingBillsScreen(onBack = { backStack.removeLastOrNull() })
                }
                // The screens from Budgets onward are reached only through the Settings callbacks
                // below, since no other entry in this file pushes their keys.
                entry<MembersManage>(clazzContentKey = MembersManageContentKey) {
                    MembersManageScreen(
                        onBack = { backStack.removeLastOrNull() }
                    )
                }
                entry<WorkspaceNotes>(clazzContentKey = WorkspaceNotesContentKey) {
                    WorkspaceNotesScreen(
                        onBack = { backStack.removeLastOrNull() }
                    )
                }
                entry<CashFlow>(clazzContentKey = CashFlowContentKey) {
                    CashFlowScreen(
                        onBack = { backStack.removeLastOrNull() }
                    )
                }
                entry<Settings>(clazzContentKey = SettingsContentKey) {
                    // Settings is the hub that pushes the management and planning screens onto the
                    // stack. Its logout repeats the Main entry's sequence, so a change to one
                    // logout path needs the same change in the other.
                    SettingsScreen(
                        onBack = { backStack.removeLastOrNull() },
                        onLogout = {
                            try {
                                NotificationHelper.clearAllNotifications(context)
                                SessionManager.getInstance().clearSession()
                            } catch (_: Exception) {}
                            isLoggedIn = false
                        },
                        onAccounts = { backStack.add(AccountsManage) },
                        onPeople = { backStack.add(PeopleManage) },
                        onCategories = { backStack.add(CategoriesManage) },
                        onCreditCards = { backStack.add(CreditCardsManage) },
                        onReports = { backStack.add(Reports) },
                        onBudgets = { backStack.add(Budgets) },
                        onGoals = { backStack.add(Goals) },
                        onPendingBills = { backStack.add(PendingBills) },
                        onMembers = { backStack.add(MembersManage) },
                        onWorkspaceNotes = { backStack.add(WorkspaceNotes) },
                        onCashFlow = { backStack.add(CashFlow) }
                    )
                }
            }
        )
    }
}
