// The phone stand-in (Robolectric is the host): starts MainActivity with one simulated WCH USB
// device attached and plays user actions on it, one a line. See the README for the actions.
package phone

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.lanrevik.tcconfig.MainActivity
import com.lanrevik.tcconfig.data.UsbRepository
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class Phone : TestRule {
    val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var device: UsbDevice
    private val usbManager get() = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            PhoneUsbManager.pendingRequest = null
            // A CH340 serial adapter (WCH, vendor 0x1a86) with no USB permission granted yet.
            device = UsbDevice.Builder(
                "/dev/bus/usb/001/002", 0x1a86, 0x7523, 0xff, 0, 0, "wch.cn", "USB Serial", "2.64",
                emptyArray(), "0001", false, false, false, false, false
            ).build(object : IUsbSerialReader.Stub() {
                // This reader ignores the package name and always returns the serial. Android's
                // own reader refuses, from Android 10 on, callers without permission for the
                // device.
                override fun getSerial(packageName: String?) = "0001"
            })
            shadowOf(usbManager).addOrUpdateUsbDevice(device, false)
            try {
                compose.apply(base, description).evaluate()
            } finally {
                // The app's process ends here: its open connection goes with it.
                UsbRepository.getInstance().disconnect()
            }
        }
    }

    /** Plays script lines; a line whose target can't be found fails with its number. */
    fun play(vararg lines: String) {
        lines.forEachIndexed { i, raw ->
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) return@forEachIndexed
            val verb = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            try {
                when (verb) {
                    "click" -> find(arg) { hasText(arg) or hasContentDescription(arg) }.performClick()
                    "type" -> {
                        val label = arg.substringBefore('=').trim()
                        find(label) { hasSetTextAction() and hasText(label) }
                            .performTextReplacement(arg.substringAfter('=', "").trim())
                    }
                    "wait" -> idle(arg.toLong())
                    "screen" -> screen().forEach(::println)
                    "shot" -> shot(File(arg))
                    "grant", "deny" -> answerPermission(verb == "grant")
                    "pick" -> pick(File(arg))
                    "unplug" -> shadowOf(usbManager).removeUsbDevice(device)
                    else -> throw IllegalArgumentException("unknown action '$verb'")
                }
                compose.waitForIdle()
            } catch (e: Throwable) {
                throw AssertionError("line ${i + 1}: $raw: ${e.message?.lineSequence()?.first()}", e)
            }
        }
    }

    /** Every text on screen, one an entry, then the latest toast and the last intent started outside the app. */
    fun screen(): List<String> {
        compose.waitForIdle()
        val texts = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { root ->
            val window = root.boundsInWindow
            fun tree(node: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(node) + node.children.asSequence().flatMap(::tree)
            tree(root)
                .filter { it.boundsInWindow.overlaps(window) }
                .flatMap { node ->
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.ifEmpty { null })
                }
        }
        val started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()
        // The latest toast stays readable here until another replaces it, unlike on a device,
        // where a toast disappears after its duration.
        return texts + "toast: ${ShadowToast.getTextOfLatestToast() ?: ""}" +
            "started: ${started?.let { "${it.action} ${it.dataString ?: it.type ?: ""}".trim() } ?: ""}"
    }

    /** Lets the app, its coroutines and the device run for [ms] milliseconds. */
    fun idle(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 20L)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS)
            compose.mainClock.advanceTimeBy(step)
            left -= step
        }
    }

    /** The first node that the matcher finds, scrolled into view; shown clickable nodes come first. */
    private fun find(target: String, matcher: () -> SemanticsMatcher): SemanticsNodeInteraction {
        val all = compose.onAllNodes(matcher())
        val nodes = all.fetchSemanticsNodes().indices.map { all[it] }
        return nodes.sortedBy { if (it.fetchSemanticsNode().config.contains(SemanticsActions.OnClick)) 0 else 1 }
            .firstOrNull { node -> runCatching { node.assertIsDisplayed() }.isSuccess }
            ?: nodes.firstOrNull { node -> runCatching { node.performScrollTo().assertIsDisplayed() }.isSuccess }
            ?: throw AssertionError("nothing on screen shows '$target'")
    }

    private fun answerPermission(granted: Boolean) {
        val (requested, pendingIntent) = PhoneUsbManager.pendingRequest ?: throw AssertionError("no USB permission request is pending")
        PhoneUsbManager.pendingRequest = null
        if (granted) usbManager.grantPermission(requested)
        val result = Intent().putExtra(UsbManager.EXTRA_DEVICE, requested).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)
        pendingIntent.send(RuntimeEnvironment.getApplication(), 0, result)
    }

    /** Answers the pending open/create-document picker with [file]. */
    private fun pick(file: File) {
        val activity = compose.activity
        val request = shadowOf(activity).nextStartedActivityForResult ?: throw AssertionError("no document picker is open")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile)))
    }

    private fun shot(file: File) {
        compose.runOnIdle {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.absoluteFile.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
