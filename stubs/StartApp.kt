/*
 * Start runner (stubs/, not part of the app nor of the test run): Robolectric stands in for the
 * Android device. It starts the backend stand-in on 127.0.0.1, points the app at it with the
 * financeapp.baseUrl setting, launches MainActivity, prints the visible texts and writes
 * target/start-screen.png. With -Dstart.email and -Dstart.password it logs in first and shows the
 * screen that follows.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.financeapp.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0) val backend = object : ExternalResource() {
        override fun before() {
            val server = FinanceStubServer().start()
            System.setProperty("financeapp.baseUrl", server.baseUrl)
            println("Backend stand-in: ${server.baseUrl}")
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        val email = System.getProperty("start.email")
        val password = System.getProperty("start.password")
        if (email != null && password != null) {
            rule.onAllNodesWithText("E-mail")[0].performTextInput(email)
            rule.onAllNodesWithText("Senha")[0].performTextInput(password)
            rule.onAllNodesWithText("Entrar")[1].performClick()
            rule.waitUntil(15_000) { rule.onAllNodesWithText("Entrar").fetchSemanticsNodes().size < 2 }
            Thread.sleep(1500)
            rule.waitForIdle()
        }
        println("Visible texts:")
        printTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val root = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val png = File("target/start-screen.png")
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${png.absolutePath}")
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.isNotEmpty()) println("  [" + it.text + "]") }
        node.children.forEach { printTexts(it) }
    }
}
