/*
 * Exercises the codec helpers: the WebSocket frame builder together with its queue and writer
 * thread, a sink that collects UTF-8 text, and the per-thread encoder, counter and date format.
 */
package app.codec

import java.io.ByteArrayOutputStream
import java.nio.CharBuffer
import java.nio.channels.Channels
import java.nio.charset.CharacterCodingException
import java.nio.charset.CharsetEncoder
import java.text.DateFormat
import java.text.ParseException
import java.util.Date
import org.junit.Assert.*
import org.junit.Test

class CodecTest {
    @Test
    fun framesAreMaskedQueuedAndWrittenByTheWriterThread() {
        val writer = WebSocketWriter(WebSocket(), 1)
        // Payload sizes for the 7-bit, 16-bit and 64-bit length forms.
        for ((size, extra) in listOf(5 to 0, 200 to 2, 70000 to 8)) {
            val payload = ByteArray(size) { it.toByte() }
            val frame = writer.buildFrame(1, payload)
            // Two header bytes, a four-byte mask key and any extended length come before the
            // payload, so a 200-byte payload makes a 208-byte frame.
            assertEquals(size + 6 + extra, frame.remaining())
            when (extra) {
                // The mask bit 0x80 is set in the length byte, as a client frame requires; a
                // length of 5 gives 0x85.
                0 -> assertEquals((size or 0x80).toByte(), frame.get(1))
                2 -> assertEquals(size, frame.getShort(2).toInt() and 0xFFFF)
                else -> assertEquals(size.toLong(), frame.getLong(2))
            }
            val mask = 2 + extra
            // Undoing the mask XORs each payload byte with the key byte at its index modulo 4,
            // which must give back the original payload.
            assertArrayEquals(payload, ByteArray(size) { (frame.get(mask + 4 + it).toInt() xor frame.get(mask + it % 4).toInt()).toByte() })
        }

        writer.enqueue(1, "hi".toByteArray())
        // Once the writer is closed, data frames are refused, one close frame (opcode 8) is still
        // accepted, and a second close frame is refused.
        writer.closed = true
        assertEquals("Shouldn't be sending", assertThrows(WebSocketException::class.java) { writer.enqueue(1, byteArrayOf()) }.message)
        writer.enqueue(8, byteArrayOf())
        assertThrows(WebSocketException::class.java) { writer.enqueue(8, byteArrayOf()) }

        val out = ByteArrayOutputStream()
        writer.channel = Channels.newChannel(out)
        writer.writer.start()
        // The two queued frames total 14 bytes, 8 for "hi" and 6 for the empty close frame, so the
        // loop waits up to five seconds for both.
        for (i in 1..500) if (out.size() < 14) Thread.sleep(10)
        // Byte 0 and byte 8 then start the two frames: FIN with the text opcode, and FIN with the
        // close opcode.
        writer.writer.interrupt()
        // The data frame, then the close frame.
        assertEquals(listOf(0x81.toByte(), 0x88.toByte()), out.toByteArray().let { listOf(it[0], it[8]) })

    }

    @Test
    fun utf8SinkAndThreadLocalCodecs() {
        val sink = Utf8Sink()
        sink.buffer = StringBuilder()
        assertTrue(sink.accept("h\u00e9".toByteArray()))
        // A lone 0xC3 begins a two-byte character that nothing completes, so accept reports false
        // and the byte never reaches the text.
        assertFalse(sink.accept(byteArrayOf(0xC3.toByte())))
        assertTrue(sink.accept("!".toByteArray()))
        assertEquals("h\u00e9!", sink.toResult().text)

        // Kind 1 gives an encoder that throws on an unpaired surrogate instead of replacing it,
        // kind 2 starts at zero, and kind 3 formats in GMT and rejects day 32 instead of rolling
        // it over.
        val encoder = ThreadLocalCodec(1).get() as CharsetEncoder
        assertThrows(CharacterCodingException::class.java) { encoder.encode(CharBuffer.wrap("\uD800")) }
        assertEquals(0L, ThreadLocalCodec(2).get())
        val dates = ThreadLocalCodec(3).get() as DateFormat
        assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", dates.format(Date(0)))
        assertThrows(ParseException::class.java) { dates.parse("Fri, 32 Jan 1970 00:00:00 GMT") }
    }
}
