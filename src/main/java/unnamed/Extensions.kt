/*
 * Serializes protobuf extension fields in wire format. CodedWriter appends tags, varints,
 * little-endian fixed values and length-prefixed bytes to an in-memory buffer. ExtensionFieldSet
 * keeps an ExtendableMessage's fields sorted by field number, and writeElement turns one value
 * into the body that matches its WireFieldType. writeElement writes no tag, so a caller writes the
 * tag first and, for a repeated field, writes a tag before every element.
 */
package unnamed

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.TreeMap

/** Writes protobuf wire format into a byte buffer. */
class CodedWriter {
    private val out = ByteArrayOutputStream()

    fun toByteArray(): ByteArray {
        return out.toByteArray()
    }

    fun writeTag(number: Int, wireType: Int) {
        // The field number sits above the three wire-type bits: field 1 as VARINT is 0x08, field 2
        // as LENGTH_DELIMITED is 0x12, and field 5 as GROUP is 0x2b.
        writeVarint((number shl 3 or wireType).toLong())
    }

    fun writeVarint(value: Long) {
        var rest = value
        // Seven bits go in each byte, lowest first, with the high bit set on every byte but the
        // last: 150 becomes 0x96 0x01. ushr shifts in zeros, so a negative value ends after ten
        // bytes.
        while (rest and 0x7fL.inv() != 0L) {
            out.write((rest and 0x7f or 0x80).toInt())
            rest = rest ushr 7
        }
        out.write(rest.toInt())
    }

    fun writeFixed64(value: Long) {
        for (i in 0 until 8) {
            // Least significant byte first.
            out.write((value ushr (8 * i)).toInt() and 0xff)
        }
    }

    fun writeFixed32(value: Int) {
        for (i in 0 until 4) {
            out.write((value ushr (8 * i)) and 0xff)
        }
    }

    fun writeLengthDelimited(bytes: ByteArray) {
        writeVarint(bytes.size.toLong())
        out.write(bytes)
    }
}

/**
 * Each constant carries the protobuf wire-type number used in the low three bits of a tag.
 */
enum class WireFieldType(val wireType: Int) {
    VARINT(0),
    FIXED64(1),
    LENGTH_DELIMITED(2),
    GROUP(3),
    FIXED32(5)
}

class ExtensionField(val number: Int, val fieldType: WireFieldType, val isRepeated: Boolean)

fun interface WritableMessage {
    fun writeTo(writer: CodedWriter)
}

class SortedEntrySet(entries: MutableSet<MutableMap.MutableEntry<ExtensionField, Any?>>) :
    MutableSet<MutableMap.MutableEntry<ExtensionField, Any?>> by entries

class ExtensionFieldSet {
    // Kept in field-number order; a repeated field's value is a List.
    val fields: MutableMap<ExtensionField, Any?> = object : TreeMap<ExtensionField, Any?>(compareBy { it.number }) {
        // Hands out a SortedEntrySet that forwards every call to the TreeMap's own entry set, so
        // iteration stays in field-number order.
        override val entries: MutableSet<MutableMap.MutableEntry<ExtensionField, Any?>>
            get() = SortedEntrySet(super.entries)
    }

    companion object {
        @JvmStatic
        fun writeElement(writer: CodedWriter, type: WireFieldType, value: Any?) {
            when (type) {
                // A value of the wrong type makes the cast in its branch throw.
                WireFieldType.VARINT -> writer.writeVarint((value as Number).toLong())
                // A Double is written as its raw IEEE 754 bits, and any other Number as its long
                // value.
                WireFieldType.FIXED64 -> writer.writeFixed64(if (value is Double) value.toRawBits() else (value as Number).toLong())
                WireFieldType.FIXED32 -> writer.writeFixed32(if (value is Float) value.toRawBits() else (value as Number).toInt())
                // A string's length prefix is its UTF-8 byte count, not its character count.
                WireFieldType.LENGTH_DELIMITED -> writer.writeLengthDelimited(
                    if (value is String) value.toByteArray(StandardCharsets.UTF_8) else value as ByteArray
                )
                // A group's body is whatever the message writes; its start and end tags come from
                // the caller.
                WireFieldType.GROUP -> (value as WritableMessage).writeTo(writer)
            }
        }
    }
}

open class ExtendableMessage {
    val extensions = ExtensionFieldSet()
}
