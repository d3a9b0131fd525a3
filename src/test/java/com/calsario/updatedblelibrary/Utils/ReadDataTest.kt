/*
 * Robolectric tests that feed bytes one at a time into ReadData and record what its listener
 * reports, sorted by kind. They cover NMEA sentences, $$$$…#### protocol frames, binary packets,
 * text answer lines and the static wait for an answer. The parser state the tests reset lives in
 * static UartDataCapture members, so resetParsers runs before each test to keep one test's
 * leftovers out of the next.
 */
package com.calsario.updatedblelibrary.Utils

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReadDataTest {
    private val nmea = mutableListOf<String>()
    private val protocol = mutableListOf<String>()
    private val responses = mutableListOf<ByteArray>()
    private val readData = ReadData(object : SerialListener {
        override fun onSerialNmeaRead(nmea: String) {
            this@ReadDataTest.nmea += nmea
        }

        override fun onSerialResponseRead(response: ByteArray) {
            // Stores a copy, so each entry keeps the bytes as they were at callback time.
            responses += response.copyOf()
        }

        override fun onSerialProtocolRead(protocol: String) {
            this@ReadDataTest.protocol += protocol
        }
    })

    @Before
    fun resetParsers() {
        UartDataCapture().ubloxPacketUbloxPacket_reset()
        UartDataCapture.comnavErrorDataBuffer.fill(0)
        UartDataCapture.comnavErrorbyteCount = 0
    }

    private fun feed(bytes: ByteArray) = bytes.forEach(readData::HAL_UART_RxCpltCallback)

    /**
     * Parses space-separated hex pairs, e.g. "B5 62" gives two bytes; toInt followed by toByte
     * wraps values above 0x7F into negative Bytes.
     */
    private fun hex(text: String) = text.split(" ").map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun nmeaSentencesArriveWhole() {
        feed("\$GPGGA,123519,4807.038,N*47\r\n\$GNRMC,225446,A*70\r\n".toByteArray())
        // Each sentence arrives with its \r kept and its \n dropped.
        assertEquals(listOf("\$GPGGA,123519,4807.038,N*47\r", "\$GNRMC,225446,A*70\r"), nmea)

        nmea.clear()
        // Binary bytes inside a sentence still give exactly one sentence.
        feed("\$GPTXT,".toByteArray() + hex("B5 62 01 35 FF 00") + "\r\n".toByteArray())
        assertEquals(1, nmea.size)
    }

    @Test
    fun protocolFramesKeepHeaderAndFooter() {
        // A frame that never reaches #### before the next run of $ is dropped; each reported frame
        // runs from $$$$ through #### inclusive.
        feed("\$\$\$\$cut\$ off\$\$\$\$\$x\$\$\$\$STATUS,1####\$\$\$\$BAT,80####".toByteArray())
        assertEquals(listOf("\$\$\$\$STATUS,1####", "\$\$\$\$BAT,80####"), protocol)
    }

    @Test
    fun ubloxPacketsArriveWholeAndDroppedClassesAreSkipped() {
        val first = hex("B5 62 05 01 02 00 06 8A 98 C1")
        val second = hex("B5 62 05 00 02 00 06 8A 97 BC")
        feed(first + second)
        assertEquals(2, responses.size)
        // Only the first first.size bytes are compared, so a longer delivered array still passes.
        assertArrayEquals(first, responses[0].copyOf(first.size))
        assertArrayEquals(second, responses[1].copyOf(second.size))

        responses.clear()
        // The packet with a 16-byte payload must not be reported; only the packet after it is.
        feed(hex("B5 62 02 15 10 00") + ByteArray(16) + hex("27 47") + first)
        assertEquals(1, responses.size)
        assertArrayEquals(first, responses[0].copyOf(first.size))
    }

    @Test
    fun comnavLinesArriveWithoutLineEnd() {
        // The four known lines come back without \r\n, and the unknown line reports nothing.
        feed("Command accepted\r\nError: invalid\r\n#PSRDOPA,COM1\r\n#REFSTATIONA,COM1\r\nunknown\r\n".toByteArray())
        assertEquals(listOf("Command accepted", "Error: invalid", "#PSRDOPA,COM1", "#REFSTATIONA,COM1"),
            responses.map { String(it) })
    }

    @Test
    fun waitForComnavAnswerEndsEarlyOrAtTimeout() {
        val answering = Thread { Thread.sleep(50); feed("Command accepted\r\n".toByteArray()) }
        var start = System.currentTimeMillis()
        answering.start()
        // Returns once the answer fed 50 ms later arrives, well before the 10 s limit.
        ReadData.SendCommandCheckResponseUntilTimeout(10_000)
        assertTrue(System.currentTimeMillis() - start < 5_000)
        answering.join()

        start = System.currentTimeMillis()
        // With no answer, it waits out at least the full 100 ms.
        ReadData.SendCommandCheckResponseUntilTimeout(100)
        assertTrue(System.currentTimeMillis() - start >= 100)
    }
}
