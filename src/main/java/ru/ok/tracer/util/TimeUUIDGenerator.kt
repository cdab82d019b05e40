/*
 * Builds version 1 UUIDs from a 60-bit count of 100-nanosecond units since START_EPOCH, a 14-bit
 * clock sequence picked once per process and a 48-bit node fixed per generator, either random or
 * taken from the MD5 of a name. The last timestamp and the clock sequence live in the companion,
 * so all generators in the process share them and each call gets a larger timestamp than the one
 * before.
 */
package ru.ok.tracer.util

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random

/**
 * Генератор идентификаторов UUID версии 1 (TimeUUID) с фиксированным node.
 */
class TimeUUIDGenerator private constructor(val node: Long) {
    // node    : 48 bit, const
    // clockSeq: 14 bit,
    // time    : 60 bit, отсчитывает кол-во 100-наносекундных отрезков после  1582-10-15 00:00:00.000

    fun nextUUID(): UUID = composeUUID(currentTimestamp(), clockSequence, node)

    companion object {
        private const val START_EPOCH = -12219292800000L // 1582-10-15 00:00:00.000

        private val atomicTimestamp = AtomicLong()

        val clockSequence = Random.nextInt() and 0x3FFF

        private fun currentTimestamp(): Long {
            while (true) {
                // Milliseconds times 10000 gives 100-nanosecond units; two calls in the same
                // millisecond get T and T+1 through the branch below.
                val systemTimestamp = (System.currentTimeMillis() - START_EPOCH) * 10000
                val prevTimestamp = atomicTimestamp.get()
                val currentTimestamp = if (systemTimestamp > prevTimestamp) systemTimestamp else prevTimestamp + 1
                // Another thread may have stored a timestamp since the get; a failed swap retries
                // with a fresh reading.
                if (atomicTimestamp.compareAndSet(prevTimestamp, currentTimestamp)) {
                    return currentTimestamp
                }
            }
        }

        fun withRandomNode() = TimeUUIDGenerator(Random.nextLong() and 0xffffffffffffL)

        @JvmStatic
        fun withNamedNode(node: String) =
            TimeUUIDGenerator(node.toByteArray(StandardCharsets.UTF_8).md5().getLongAt(0) and 0xffffffffffffL)

        fun composeUUID(timestamp: Long, clockSequence: Int, node: Long): UUID {
            var msb = 0L
            // Low 32 bits become the top half of msb, bits 32–47 move to bits 16–31 and bits 48–59
            // to bits 0–11, leaving bits 12–15 for the version.
            msb = msb or ((timestamp and 0xFFFFFFFFL) shl 32)
            msb = msb or ((timestamp and 0xFFFF00000000L) shr 16)
            msb = msb or ((timestamp and 0xFFF000000000000L) shr 48)
            msb = msb or 0x1000L // version 1

            var lsb = 0L
            // Sets bit 63 while the 14-bit clock sequence stops at bit 61, so bit 62 stays zero
            // and the variant bits read 10.
            lsb = lsb or Long.MIN_VALUE // variant 2 (IETF)
            lsb = lsb or ((clockSequence.toLong() and 0x3FFFL) shl 48)
            lsb = lsb or (node and 0xFFFFFFFFFFFFL)

            return UUID(msb, lsb)
        }
    }
}

private fun ByteArray.md5(): ByteArray {
    return MessageDigest.getInstance("MD5").digest(this)
}

private fun ByteArray.getLongAt(index: Int): Long {
    var result: Long = 0
    for (i in index until (index + 8)) {
        // Reads eight bytes big-endian; masking with 255 keeps negative bytes from sign-extending
        // over earlier bits.
        result = (result shl 8) or (this[i].toLong() and 255)
    }
    return result
}
