/*
 * Picks an icon and a pair of colors for a finance category from its name, its subcategory name
 * and two flags. getCategoryVisual strips accents and case from both names, then asks
 * matchSemanticVisual to compare each against ordered groups of Portuguese keyword stems: first
 * the subcategory, then the category, then both joined. When nothing matches, it uses a fixed
 * revenue visual or an entry chosen by hash from FallbackPool. getCategoryIcon runs the same steps
 * and keeps only the icon. Nothing is mutated, so calls can come in any order from any thread.
 */
package com.example.financeapp.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.CreditScore
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.Work
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import java.text.Normalizer

/**
 * Holds no mutable state. Every result depends only on the arguments, so equal inputs always give
 * equal visuals.
 */
object CategoryIconHelper {

    // Visuals for names without a semantic match, picked by the name's hash
    private val FallbackPool = listOf(
        CategoryVisual(Icons.Filled.LocalOffer, Color(0xFFF3E8FF), Color(0xFF7C3AED)),
        CategoryVisual(Icons.Filled.AccountBalanceWallet, Color(0xFFE0F2FE), Color(0xFF0284C7)),
        CategoryVisual(Icons.Filled.WorkspacePremium, Color(0xFFFEF3C7), Color(0xFFD97706)),
        CategoryVisual(Icons.Filled.AutoAwesome, Color(0xFFFCE7F3), Color(0xFFDB2777)),
        CategoryVisual(Icons.Filled.Bookmark, Color(0xFFE0E7FF), Color(0xFF4F46E5)),
        CategoryVisual(Icons.Filled.Savings, Color(0xFFECFDF5), Color(0xFF059669)),
        CategoryVisual(Icons.Filled.EventNote, Color(0xFFF0FDFA), Color(0xFF0D9488)),
        CategoryVisual(Icons.Filled.Stars, Color(0xFFFFF7ED), Color(0xFFEA580C)),
        CategoryVisual(Icons.Filled.ReceiptLong, Color(0xFFF1F5F9), Color(0xFF475569)),
        CategoryVisual(Icons.Filled.Verified, Color(0xFFECFCCB), Color(0xFF65A30D)),
    )

    // Lowercases, trims and strips diacritics so keywords can be matched without accents
    private fun normalize(text: String?): String {
        // Null, empty and whitespace-only names all become "". Both matchSemanticVisual and the
        // seed choice in getCategoryVisual treat "" as "no name".
        if (text.isNullOrBlank()) return ""
        // NFD splits an accented letter into its base letter plus a combining mark, and the regex
        // then drops the marks. For example, "  Alimentação " becomes "alimentacao", which matches
        // the stem "aliment". Inner spaces are kept, so multi-word keywords such as "conta de luz"
        // still match.
        return Normalizer.normalize(text.lowercase().trim(), Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
    }

    /**
     * A keyword matches anywhere in the text, including inside a longer word. Because of this, the
     * order of the checks in matchSemanticVisual decides which group wins when several keywords
     * occur.
     */
    private fun String.containsAny(vararg keywords: String): Boolean {
        return keywords.any { this.contains(it) }
    }

    // Splits normalized text into words; compiled once, as badges are drawn for every list row
    private val NonWordChars = Regex("[^a-z0-9]+")

    /** Short keywords that also occur inside longer words ("tim" in "investimento") match only whole words. */
    private fun String.containsWord(vararg words: String): Boolean {
        return split(NonWordChars).any { it in words }
    }

    /**
     * Returns the visual for a category row. isTransfer overrides everything else. A semantic
     * match on the names comes next, and a name-derived fallback comes last. This function never
     * returns null.
     */
    fun getCategoryVisual(
        categoryName: String?,
        subcategoryName: String? = null,
        isRevenue: Boolean = false,
        isTransfer: Boolean = false,
    ): CategoryVisual {
        // This check runs before the names are read, so a transfer keeps the swap icon even if its
        // category is named "Mercado".
        if (isTransfer) {
            return CategoryVisual(Icons.Filled.SwapHoriz, Color(0xFFE0E7FF), Color(0xFF4338CA))
        }

        val sub = normalize(subcategoryName)
        val cat = normalize(categoryName)
        // The joined form catches multi-word keywords that span both names. For example, sub
        // "Conta de" and cat "Luz" give "conta de luz", which only the combined text contains.
        val combined = if (sub.isNotEmpty()) "$sub $cat" else cat

        // The subcategory is tried first so the more specific name wins. For example, sub
        // "Farmácia" with cat "Saúde" yields Medication, while "saude" alone would yield
        // MedicalServices.
        matchSemanticVisual(sub, isRevenue)?.let { return it }
        matchSemanticVisual(cat, isRevenue)?.let { return it }
        matchSemanticVisual(combined, isRevenue)?.let { return it }

        // The seed is the subcategory, else the category, else a fixed word chosen by isRevenue.
        // As a result, all expenses with no names share one fallback entry.
        val seed = sub.ifEmpty { cat.ifEmpty { if (isRevenue) "receita" else "despesa" } }
        // A revenue with no names at all gets the Payments visual rather than a hash-picked one,
        // so the "receita" seed is not used for it.
        if (isRevenue && cat.isEmpty() && sub.isEmpty()) {
            return CategoryVisual(Icons.Filled.Payments, Color(0xFFECFDF5), Color(0xFF059669))
        }

        // String.hashCode depends only on the characters, so a given name maps to the same pool
        // entry on every call and every run. The absolute remainder by the pool size of ten selects
        // an entry from 0 to 9, also for a hash of Int.MIN_VALUE, whose absolute value is negative.
        val index = kotlin.math.abs(seed.hashCode() % FallbackPool.size)
        return FallbackPool[index]
    }

    /**
     * A shortcut for callers that need only the vector. It follows exactly the same rules and
     * priorities as getCategoryVisual.
     */
    fun getCategoryIcon(
        categoryName: String?,
        subcategoryName: String? = null,
        isRevenue: Boolean = false,
        isTransfer: Boolean = false,
    ): ImageVector {
        return getCategoryVisual(categoryName, subcategoryName, isRevenue, isTransfer).icon
    }

    /**
     * Tests the groups from top to bottom and returns the first hit. It returns null for an empty
     * string or when no keyword occurs. isRevenue only matters for the final catch-all group; the
     * income groups further down match whatever the flag is.
     */
    private fun matchSemanticVisual(norm: String, isRevenue: Boolean): CategoryVisual? {
        if (norm.isEmpty()) return null

        // A name mentioning a transfer gets the same visual as the isTransfer flag, even when the
        // flag is false.
        if (norm.containsAny("transferenc")) {
            return CategoryVisual(Icons.Filled.SwapHoriz, Color(0xFFE0E7FF), Color(0xFF4338CA))
        }

        // Groceries are checked before the broader food group. For example, "mercado" gets
        // ShoppingCart, not Restaurant.
        if (norm.containsAny(
                "supermercad", "mercad", "feira", "hortifrut", "acougue",
                "atacadao", "dispensa", "mantimento",
            )
        ) {
            return CategoryVisual(Icons.Filled.ShoppingCart, Color(0xFFFEF3C7), Color(0xFFD97706))
        }

        // This group runs ahead of the meal group, so "lanche e alimentacao" gets LocalCafe even
        // though it also contains "aliment".
        if (norm.containsAny(
                "cafe", "padaria", "confeitaria", "lanche", "sorvete",
                "acai", "doceria",
            )
        ) {
            return CategoryVisual(Icons.Filled.LocalCafe, Color(0xFFFFF7ED), Color(0xFFC2410C))
        }

        if (norm.containsAny(
                "aliment", "restaur", "ifood", "delivery", "refeic",
                "almoc", "jantar", "pizza", "hamburg", "churrasc",
                "comida", "gastron",
            )
        ) {
            return CategoryVisual(Icons.Filled.Restaurant, Color(0xFFFFEDD5), Color(0xFFEA580C))
        }

        // Fuel is checked before the vehicle group. For example, "combustivel do carro" gets
        // LocalGasStation, not DirectionsCar.
        if (norm.containsAny("combust", "gasolin", "etanol", "diesel", "abastec") || norm.containsWord("posto")) {
            return CategoryVisual(Icons.Filled.LocalGasStation, Color(0xFFFEF2F2), Color(0xFFDC2626))
        }

        if (norm.containsAny(
                "transp", "uber", "99", "taxi", "carro", "veicul", "moto",
                "onibus", "metro", "pedagio", "estacion", "mecan", "oficina",
                "ipva", "pneu", "mobilidad",
            )
        ) {
            return CategoryVisual(Icons.Filled.DirectionsCar, Color(0xFFE0F2FE), Color(0xFF0284C7))
        }

        if (norm.containsAny(
                "viag", "voo", "passag", "aere", "hotel", "hosped",
                "airbnb", "turism", "excurs",
            )
        ) {
            return CategoryVisual(Icons.Filled.Flight, Color(0xFFE0F2FE), Color(0xFF0369A1))
        }

        // "luz" alone is matched exactly, as it is too short to search inside other words
        if (norm.containsAny(
                "energia", "eletric", "conta de luz", "celesc", "cemig",
                "cpfl", "enel", "light", "neoenergia",
            ) || norm == "luz"
        ) {
            return CategoryVisual(Icons.Filled.Bolt, Color(0xFFFEF9C3), Color(0xFFCA8A04))
        }

        // "gas" also occurs inside "gasolina", but the fuel group has already returned for those
        // names before this check runs.
        if (norm.containsAny(
                "agua", "saneament", "sabesp", "copasa", "sanepar",
                "casan", "botijao", "gas",
            )
        ) {
            return CategoryVisual(Icons.Filled.WaterDrop, Color(0xFFE0F2FE), Color(0xFF0284C7))
        }

        if (norm.containsAny(
                "internet", "telefon", "celular", "wifi", "wi-fi",
                "fibra", "vivo", "claro", "banda larga", "tv a cabo",
            ) || norm.containsWord("tim")
        ) {
            return CategoryVisual(Icons.Filled.Wifi, Color(0xFFE0E7FF), Color(0xFF4F46E5))
        }

        if (norm.containsAny(
                "morad", "casa", "alugue", "condomin", "iptu", "reforma",
                "construc", "moveis", "decorac", "eletrodom", "utilidad",
                "residenc",
            ) || norm.containsWord("lar")
        ) {
            return CategoryVisual(Icons.Filled.Home, Color(0xFFEDE9FE), Color(0xFF7C3AED))
        }

        // "prime" and "google" are bare brand stems, so any name containing them lands here unless
        // an earlier group matched.
        if (norm.containsAny(
                "assinat", "stream", "netflix", "spotify", "prime",
                "disney", "youtube", "icloud", "google", "software",
                "aplicativ", "tecnolog", "eletron", "informatic", "computad", "notebook",
            )
        ) {
            return CategoryVisual(Icons.Filled.Devices, Color(0xFFE0E7FF), Color(0xFF4338CA))
        }

        if (norm.containsAny(
                "academ", "esport", "fitness", "treino", "crossfit",
                "pilates", "natac", "futebol", "suplement", "corrida",
            )
        ) {
            return CategoryVisual(Icons.Filled.FitnessCenter, Color(0xFFDCFCE7), Color(0xFF15803D))
        }

        // Pharmacy is tested before general health because "medicam" contains "medic". This way
        // "medicamentos" gets Medication instead of MedicalServices.
        if (norm.containsAny("farmac", "remedi", "medicam", "drogari", "droga")) {
            return CategoryVisual(Icons.Filled.Medication, Color(0xFFFCE7F3), Color(0xFFBE185D))
        }

        if (norm.containsAny("saud", "medic", "consult", "exame", "hospit",
                "clinica", "dentist", "odonto", "psicol", "terap", "fisioter",
                "unimed", "laborat", "otica",)
        ) {
            return CategoryVisual(Icons.Filled.MedicalServices, Color(0xFFFCE7F3), Color(0xFFDB2777))
        }

        if (norm.containsAny(
                "educac", "escol", "faculdad", "universid", "curso", "livro",
                "mensalidad", "estud", "idiom", "ingles", "pos-grad", "apostil",
                "papelaria", "treinament",
            )
        ) {
            return CategoryVisual(Icons.Filled.School, Color(0xFFFEF9C3), Color(0xFFA16207))
        }

        // Ticketed events are tested before the general leisure group. For example, "show de rock"
        // gets ConfirmationNumber rather than SportsEsports.
        if (norm.containsAny(
                "cinema", "teatro", "show", "ingresso", "evento",
                "concert", "festival", "balada", "festa",
            )
        ) {
            return CategoryVisual(Icons.Filled.ConfirmationNumber, Color(0xFFF3E8FF), Color(0xFF9333EA))
        }

        if (norm.containsAny(
                "lazer", "divers", "jogo", "game", "steam",
                "playstation", "xbox", "nintendo", "hobby",
                "passeio", "parque", "cervej",
                "happy hour", "entretenim",
            ) || norm.containsWord("bar")
        ) {
            return CategoryVisual(Icons.Filled.SportsEsports, Color(0xFFF3E8FF), Color(0xFF7E22CE))
        }

        if (norm.containsAny(
                "vestuar", "roupa", "calcad", "sapat", "tenis",
                "moda", "acessor", "bolsa", "relogio", "joia",
                "enxoval", "camisa",
            )
        ) {
            return CategoryVisual(Icons.Filled.Checkroom, Color(0xFFFDF2F8), Color(0xFFBE185D))
        }

        if (norm.containsAny(
                "compra", "shopping", "loja", "amazon",
                "mercado livre", "shopee", "shein", "magalu", "varejo",
            )
        ) {
            return CategoryVisual(Icons.Filled.ShoppingBag, Color(0xFFF3E8FF), Color(0xFF7C3AED))
        }

        if (norm.containsAny(
                "belez", "cabel", "barbear", "salao", "estetic",
                "cosmet", "perfum", "maquiag", "manicur", "cuidados pesso",
                "higiene", "spa",
            )
        ) {
            return CategoryVisual(Icons.Filled.ContentCut, Color(0xFFFCE7F3), Color(0xFFDB2777))
        }

        if (norm.containsAny(
                "pet", "veterin", "racao", "cachorr", "gato", "banho e tosa",
                "animai",
            )
        ) {
            return CategoryVisual(Icons.Filled.Pets, Color(0xFFFEF3C7), Color(0xFFB45309))
        }

        if (norm.containsAny(
                "famil", "filh", "crianc", "bebe", "creche", "baba",
                "brinqued", "fralda", "matern",
            )
        ) {
            return CategoryVisual(Icons.Filled.ChildCare, Color(0xFFFFE4E6), Color(0xFFE11D48))
        }

        if (norm.containsAny(
                "present", "doac", "dizim", "ofert", "caridad",
                "aniversar", "casament", "lembranc",
            )
        ) {
            return CategoryVisual(Icons.Filled.CardGiftcard, Color(0xFFFFE4E6), Color(0xFFF43F5E))
        }

        if (norm.containsAny(
                "servic", "manutenc", "limpez", "diarist", "faxin",
                "lavander", "consert", "reparo", "assistenc", "tecnic", "jardim",
            )
        ) {
            return CategoryVisual(Icons.Filled.Build, Color(0xFFF1F5F9), Color(0xFF475569))
        }

        // "das" and "mei" occur inside many other words ("vendas"), so they match only as whole words.
        if (norm.containsAny(
                "impost", "taxa", "tarif", "multa", "tribut", "darf",
                "simples nacional", "inss", "irpf",
                "contabil", "contador", "cartori", "licenciam", "detran",
            ) || norm.containsWord("das", "mei")
        ) {
            return CategoryVisual(Icons.Filled.AccountBalance, Color(0xFFF1F5F9), Color(0xFF334155))
        }

        if (norm.containsAny("segur", "protecao", "previdenc", "apolice", "sinistro")) {
            return CategoryVisual(Icons.Filled.Shield, Color(0xFFE0F2FE), Color(0xFF0369A1))
        }

        // The leading space in " renegoc" means it matches only where a space comes right before
        // it, so never at the very start of the normalized text. The same holds for " plr" further
        // down.
        if (norm.containsAny(
                "emprest", "financiam", "divida", "consorc", "juros",
                "parcelam", "quitac", "acordo", " renegoc",
            )
        ) {
            return CategoryVisual(Icons.Filled.CreditScore, Color(0xFFFEF2F2), Color(0xFFB91C1C))
        }

        if (norm.containsAny(
                "cartao", "fatura", "anuidade", "nubank", "inter",
                "itau", "bradesco", "santander", "c6",
            )
        ) {
            return CategoryVisual(Icons.Filled.CreditCard, Color(0xFFEFF6FF), Color(0xFF1D4ED8))
        }

        if (norm.containsAny(
                "invest", "rendim", "dividend", "poupanc", "cdb",
                "tesouro", "acoes", "fii", "fundo", "cripto", "bitcoin",
                "reserva", "cofrinh", "aplicac", "corretor",
            )
        ) {
            return CategoryVisual(Icons.AutoMirrored.Filled.TrendingUp, Color(0xFFECFDF5), Color(0xFF047857))
        }

        // Income stems are matched without looking at isRevenue. An expense named "salario"
        // therefore gets Payments too, unless an earlier group matched first.
        if (norm.containsAny(
                "salar", "pro-labor", "prolabor", "remuner", "adiantam",
                "13", "decimo", "ferias", "holerite", "pagamento",
                "venciment", "bolsa-auxil", "aposentad", "pensao", "benefic",
            )
        ) {
            return CategoryVisual(Icons.Filled.Payments, Color(0xFFECFDF5), Color(0xFF059669))
        }

        // "loja" and "mensalidad" also appear in earlier groups, so names containing them return
        // there before reaching this check.
        if (norm.containsAny(
                "venda", "comiss", "client", "honorar", "faturam",
                "comerc", "loja", "recebiment", "mensalidad", "contrato", "consultor",
            )
        ) {
            return CategoryVisual(Icons.Filled.PointOfSale, Color(0xFFECFDF5), Color(0xFF0D9488))
        }

        if (norm.containsAny(
                "freela", "extra", "bonus", "premi", "cashback",
                "reembols", "estorn", "restituic", "lucro",
                "participac", " plr", "sorteio",
            )
        ) {
            return CategoryVisual(Icons.Filled.WorkspacePremium, Color(0xFFFEF3C7), Color(0xFFD97706))
        }

        if (norm.containsAny(
                "trabalh", "escritor", "profission", "empres", "negoci",
                "equipam", "ferrament", "forneced", "insumo", "marketing",
                "publicidad", "anuncio",
            )
        ) {
            return CategoryVisual(Icons.Filled.Work, Color(0xFFE0E7FF), Color(0xFF3730A3))
        }

        // This catch-all group sits last so that any specific keyword takes precedence. Only here
        // does isRevenue pick between Savings and ReceiptLong. For example, "outros" gives Savings
        // for a revenue and ReceiptLong otherwise.
        if (norm.containsAny("outro", "divers", "geral", "variad", "eventua", "imprevist")) {
            return if (isRevenue)
                CategoryVisual(Icons.Filled.Savings, Color(0xFFECFDF5), Color(0xFF059669))
            else
                CategoryVisual(Icons.Filled.ReceiptLong, Color(0xFFF1F5F9), Color(0xFF475569))
        }

        // Null tells getCategoryVisual to try its next text, and after the last one to move on to
        // the revenue default or the hash fallback.
        return null
    }
}
