// The phone stand-in's start: runs MainActivity under Robolectric and plays the script file
// given as the first argument (mvn -q test-compile exec:java -Dexec.args=SCRIPT).
package phone

import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Screen size, NATIVE graphics and the USB shadow come from robolectric.properties. */
@RunWith(RobolectricTestRunner::class)
class PhoneSession {
    @get:Rule
    val phone = Phone()

    @Test
    fun play() {
        phone.play(*File(System.getProperty("phone.script")).readLines().toTypedArray())
    }
}

fun main(args: Array<String>) {
    val script = args.firstOrNull() ?: run {
        System.err.println("usage: mvn -q test-compile exec:java -Dexec.args=SCRIPT")
        exitProcess(2)
    }
    System.setProperty("phone.script", script)
    val result = JUnitCore().run(PhoneSession::class.java)
    result.failures.forEach { System.err.println(it.message) }
    // Robolectric leaves a non-daemon thread running, so the process is ended here.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
