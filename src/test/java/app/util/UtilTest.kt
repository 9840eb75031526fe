/*
 * Checks Stopwatch's one-start rule and its choice of unit, TaggedString's formatting, and the
 * exact set of characters that WhitespaceMatcher.WHITESPACE accepts.
 */
package app.util

import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Test

class UtilTest {
    @Test
    fun stopwatchTimesOnceAndPicksItsUnit() {
        val watch = Stopwatch()
        assertEquals(0L, watch.elapsed())
        assertEquals("0.000 ns", watch.toString())
        watch.start()
        assertTrue(watch.elapsed() >= 0)
        assertEquals("This stopwatch is already running.", assertThrows(IllegalStateException::class.java) { watch.start() }.message)
        // Moving startNanos back fakes the elapsed time. The largest unit with at least one whole
        // unit is chosen, so 90 seconds shows as 1.500 min rather than in seconds.
        watch.startNanos = System.nanoTime() - TimeUnit.HOURS.toNanos(2)
        assertEquals("2.000 h", watch.toString())
        watch.startNanos = System.nanoTime() - TimeUnit.SECONDS.toNanos(90)
        assertEquals("1.500 min", watch.toString())
    }

    @Test
    fun taggedStringAndWhitespace() {
        // Kind 1 wraps the text in angle brackets and shows null as <null>, while kind 0 rejects
        // null.
        assertEquals("<null>", TaggedString(null, 1).toString())
        assertEquals("<a>", TaggedString("a", 1).toString())
        assertThrows(NullPointerException::class.java) { TaggedString(null, 0) }

        // Every char from 0 to 0xFFFF is tested, so the expected string is the whole set in code
        // order.
        val matched = (0..0xFFFF).map { it.toChar() }.filter { WhitespaceMatcher.WHITESPACE.matches(it) }.joinToString("")
        val expected = "\t\n\u000B\u000C\r \u0085\u00A0\u1680" + ('\u2000'..'\u200A').joinToString("") + "\u2028\u2029\u202F\u205F\u3000"
        assertEquals(expected, matched)
    }
}
