// Stand-in for the transmitter itself (the device is not rebuilt): a plain simulated RTD
// transmitter behind the WCH stand-in. It takes CRLF command lines and answers from its own
// thread a few ms later, keeping its settings, PIN lock and calibration tables.
package simulator

import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.sin

/**
 * Simulates a line-based RTD transmitter: receive queues each chunk on one daemon worker thread 5
 * ms later, where bytes are buffered until a newline, each trimmed non-empty line is answered, and
 * every reply line goes to the sink set by connect with CRLF appended, or is dropped while
 * disconnected. Parsing, settings, PIN, lock and tables are touched only on that thread, while the
 * sink is volatile since connect and disconnect may come from other threads. SET works only after
 * UNLOCK with the current PIN; STATUS reports DAC and TRIM table sizes only as of their last SAVE.
 */
class SimulatedTransmitter {
    private val worker = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "transmitter").apply { isDaemon = true } }
    private val started = System.nanoTime()
    private val input = StringBuilder()
    @Volatile private var output: ((ByteArray) -> Unit)? = null

    private var sensorType = "PT100"
    private var wireMode = "3"
    private var rangeMin = "0.0"
    private var rangeMax = "850.0"
    private var overPct = "10"
    private var pin = "1234"
    private var unlocked = false
    private var calMode = false
    private val dacTable = sortedMapOf<Int, Pair<String, Long>>()
    private val trimTable = sortedMapOf<Int, Pair<String, Double>>()
    /** How many points each table held when it was last saved to flash. */
    private var dacSaved = 0
    private var trimSaved = 0

    fun connect(sink: (ByteArray) -> Unit) {
        output = sink
    }

    fun disconnect() {
        output = null
    }

    fun receive(bytes: ByteArray) {
        worker.schedule({
            input.append(String(bytes, Charsets.UTF_8))
            var end = input.indexOf("\n")
            while (end >= 0) {
                val line = input.substring(0, end).trim()
                input.delete(0, end + 1)
                if (line.isNotEmpty()) answer(line).forEach { output?.invoke("$it\r\n".toByteArray(Charsets.UTF_8)) }
                end = input.indexOf("\n")
            }
        }, REPLY_DELAY_MS, TimeUnit.MILLISECONDS)
    }

    /** The temperature the sensor reads now: a slow swing around 25 °C. */
    private fun temperature() = 25.0 + 0.5 * sin((System.nanoTime() - started) / 1e9 / 10.0)

    /** Callendar-Van Dusen resistance of a platinum RTD; R0 comes from the type, e.g. PT1000. */
    private fun ohms(t: Double): Double {
        val r0 = sensorType.removePrefix("PT").toDouble()
        val c = if (t < 0) -4.183e-12 * (t - 100) * t * t * t else 0.0
        return r0 * (1 + 3.9083e-3 * t - 5.775e-7 * t * t + c)
    }

    private fun answer(line: String): List<String> {
        val words = line.split(Regex("\\s+"))
        val args = words.drop(1)
        return when (words[0].uppercase(Locale.US)) {
            "WAI" -> listOf("TX-RTD420 transmitter v1.3")
            "UID" -> listOf("UID: 5A3C19E2")
            "RAW" -> temperature().let { listOf("TEMP=%.2f OHMS=%.2f".format(Locale.US, it, ohms(it))) }
            "STATUS" -> listOf(
                "RTD_TYPE=$sensorType", "WIRE_MODE=$wireMode", "RANGE_MIN=$rangeMin", "RANGE_MAX=$rangeMax",
                "OVER_PCT=$overPct", "FAULTS=0", "ADC_CAL=0", "DAC_CAL=$dacSaved", "TRIM=$trimSaved",
                "CALMODE=${if (calMode) 1 else 0}", "OK",
            )
            "SET" -> listOf(if (!unlocked) "ERR LOCKED" else if (set(args)) "OK" else "ERR VALUE")
            "UNLOCK" -> {
                unlocked = args.singleOrNull() == pin
                listOf(if (unlocked) "OK UNLOCKED" else "ERR PIN")
            }
            "LOCK" -> {
                unlocked = false
                listOf("OK LOCKED")
            }
            "PIN" -> if (args.size == 2 && args[0] == pin && args[1].matches(Regex("\\d{4,8}"))) {
                pin = args[1]
                listOf("OK PIN")
            } else listOf("ERR PIN")
            "CALMODE" -> when (args.singleOrNull()?.uppercase(Locale.US)) {
                "ON" -> { calMode = true; listOf("OK CALMODE=1") }
                "OFF" -> { calMode = false; listOf("OK CALMODE=0") }
                else -> listOf("ERR VALUE")
            }
            "DAC" -> dac(args)
            "TRIM" -> trim(args)
            else -> listOf("ERR UNKNOWN COMMAND")
        }
    }

    private fun set(args: List<String>): Boolean {
        val value = args.getOrNull(1) ?: return false
        when (args[0].uppercase(Locale.US)) {
            "TYPE" -> if (value.uppercase(Locale.US) in SENSOR_TYPES) sensorType = value.uppercase(Locale.US) else return false
            "WIRE" -> if (value in listOf("2", "3", "4")) wireMode = value else return false
            "RANGE" -> {
                val min = value.toDoubleOrNull()
                val max = args.getOrNull(2)?.toDoubleOrNull()
                if (min == null || max == null || min >= max) return false
                rangeMin = value
                rangeMax = args[2]
            }
            "OVER" -> if ((value.toDoubleOrNull() ?: -1.0) in 0.0..50.0) overPct = value else return false
            else -> return false
        }
        return true
    }

    private fun dac(args: List<String>): List<String> = when (args.firstOrNull()?.uppercase(Locale.US)) {
        "RAW" -> listOf(if (args.getOrNull(1)?.toLongOrNull() in 0..DAC_MAX) "OK" else "ERR VALUE")
        "POINT" -> {
            val index = args.getOrNull(1)?.toIntOrNull()
            val ma = args.getOrNull(2)?.takeIf { it.toDoubleOrNull() != null }
            val count = args.getOrNull(3)?.toLongOrNull()
            if (index in 1..9 && ma != null && count != null && count in 0..DAC_MAX) {
                dacTable[index!!] = ma to count
                listOf("OK IDX=$index")
            } else listOf("ERR VALUE")
        }
        "TABLE" -> dacTable.map { (i, p) -> "IDX=$i CNT=${p.second} MA=${p.first}" } + "OK"
        "SAVE" -> if (dacTable.size >= 2) { dacSaved = dacTable.size; listOf("OK SAVED") } else listOf("ERR POINTS")
        "ABORT" -> { dacTable.clear(); listOf("OK") }
        else -> listOf("ERR UNKNOWN COMMAND")
    }

    private fun trim(args: List<String>): List<String> = when (args.firstOrNull()?.uppercase(Locale.US)) {
        "POINT" -> {
            val index = args.getOrNull(1)?.toIntOrNull()
            val ref = args.getOrNull(2)?.takeIf { it.toDoubleOrNull() != null }
            if (index in 1..5 && ref != null) {
                trimTable[index!!] = ref to temperature()
                listOf("OK PT=$index")
            } else listOf("ERR VALUE")
        }
        "TABLE" -> trimTable.map { (i, p) -> "PT=$i REF=${p.first} MEAS=%.2f".format(Locale.US, p.second) } + "OK"
        "SAVE" -> if (trimTable.isNotEmpty()) { trimSaved = trimTable.size; listOf("OK SAVED") } else listOf("ERR POINTS")
        "CLEAR" -> { trimTable.clear(); listOf("OK") }
        else -> listOf("ERR UNKNOWN COMMAND")
    }

    private companion object {
        const val REPLY_DELAY_MS = 5L
        const val DAC_MAX = 0xFFFFFFL
        val SENSOR_TYPES = listOf("PT100", "PT200", "PT500", "PT1000")
    }
}
