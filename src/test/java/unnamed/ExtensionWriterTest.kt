/*
 * Checks that extension fields are written in field-number order and only up to a given bound.
 */
package unnamed

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExtensionWriterTest {
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun writesFieldsBelowEnd() {
        val message = ExtendableMessage()
        val fields = message.extensions.fields
        fields[ExtensionField(5, WireFieldType.GROUP, false)] = WritableMessage {
            it.writeTag(1, 0)
            it.writeVarint(7)
        }
        // Inserted out of order, but the sorted map holds them as 1, 2, 5.
        fields[ExtensionField(2, WireFieldType.LENGTH_DELIMITED, true)] = listOf("ab", "c")
        fields[ExtensionField(1, WireFieldType.VARINT, false)] = 150
        val tv = TaggedValue(message)
        val low = CodedWriter()
        tv.writeUntil(3, low)
        // Field 1 is tag 0x08 followed by 150 as 0x96 0x01, and each repeated string gets its own
        // tag 0x12 and length.
        assertArrayEquals(bytes(0x08, 0x96, 0x01, 0x12, 2, 'a'.code, 'b'.code, 0x12, 1, 'c'.code), low.toByteArray())
        val high = CodedWriter()
        tv.writeUntil(10, high)
        // Continues past the fields already written and emits only field 5, between start tag 0x2b
        // and end tag 0x2c.
        assertArrayEquals(bytes(0x2b, 0x08, 0x07, 0x2c), high.toByteArray())

        val empty = CodedWriter()
        TaggedValue(ExtendableMessage()).writeUntil(100, empty)
        assertEquals(0, empty.toByteArray().size)
    }
}
