/*
 * Checks assorted TaggedValue behaviors: counting, reading architecture records from a stream,
 * applying key-value state, caching annotation snapshots, building field options, clearing,
 * registry-backed names and held transforms.
 */
package unnamed

import android.util.SparseIntArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * Serves, together with Other, as a distinct annotation type in the snapshot test.
 */
annotation class Tag(val name: String)

annotation class Other

@RunWith(RobolectricTestRunner::class)
class TaggedValueTest {
    @Test
    fun countWraps() {
        // Expects 2 for (5, 2) and (4, 2), and 0 when the first value is 0.
        assertEquals(2, TaggedValue.countWraps(5, 2))
        assertEquals(2, TaggedValue.countWraps(4, 2))
        assertEquals(0, TaggedValue.countWraps(0, 3))
    }

    @Test
    fun readFromStream() {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).apply {
            // Each record is an id byte and a big-endian short count, followed by that many
            // strings, each written as a short length plus ASCII bytes.
            for (id in intArrayOf(1, 3)) {
                writeByte(id)
                writeShort(2)
                writeShort(1)
                writeBytes("a")
                writeShort(2)
                writeBytes("bc")
            }
            // An unknown id, followed by two more bytes.
            writeByte(9)
            writeShort(7)
        }
        val input = ByteArrayInputStream(bytes.toByteArray())
        val first = TaggedValue.readFromStream(input)!!
        // Id 1 is expected to give kind 28, payload arm64-v8a, and the two strings as extra.
        assertEquals(28, first.kind)
        assertEquals("arm64-v8a", first.payload)
        assertEquals(listOf("a", "bc"), first.extra)
        assertEquals("x86_64", TaggedValue.readFromStream(input)!!.payload)
        // The unknown id yields null and is logged, and the two bytes after it stay unread.
        assertNull(TaggedValue.readFromStream(input))
        assertEquals(2, input.available())
        assertEquals("Unrecognized arch id: 9", ShadowLog.getLogsForTag("TaggedValue").single().msg)
    }

    @Test
    fun applyStateComparesListedKeys() {
        val tv = TaggedValue(0)
        @Suppress("UNCHECKED_CAST")
        (tv.payload as HashMap<Any?, Any?>)[null] = listOf("k")
        val agreeing = KeyValueData(mapOf("x" to 1))
        // The null key lists k, and data without k is accepted as the new extra.
        TaggedValue.applyState(tv, agreeing)
        assertSame(agreeing, tv.extra)
        // Data carrying k is expected to throw and to leave the previous extra in place.
        assertThrows(NullPointerException::class.java) { TaggedValue.applyState(tv, KeyValueData(mapOf("k" to 2))) }
        assertSame(agreeing, tv.extra)
        // filterKeys keeps only the listed keys.
        assertEquals(KeyValueData(mapOf("k" to 2)), TaggedValue.filterKeys(KeyValueData(mapOf("k" to 2, "x" to 1)), listOf("k")))

        val keyed = TaggedValue(0)
        @Suppress("UNCHECKED_CAST")
        (keyed.payload as HashMap<Any?, Any?>)["a"] = listOf("k")
        // A non-null key in the payload map is expected to fail, leaving extra at
        // KeyValueData.EMPTY.
        assertThrows(IllegalStateException::class.java) { TaggedValue.applyState(keyed, agreeing) }
        assertSame(KeyValueData.EMPTY, keyed.extra)
    }

    @Test
    fun annotationSnapshotIsCachedUntilReset() {
        val tv = TaggedValue(16)
        tv.putAnnotation(Tag("a"))
        // A second annotation of the same type replaces the first.
        tv.putAnnotation(Tag("b"))
        val snapshot = tv.snapshot()
        assertEquals(mapOf(Tag::class.java to Tag("b")), snapshot)
        tv.putAnnotation(Other())
        // The snapshot is cached, so later additions are not seen until reset.
        assertSame(snapshot, tv.snapshot())
        tv.reset()
        tv.putAnnotation(Other())
        // After reset, only the annotations added since then appear.
        assertEquals(setOf(Other::class.java), tv.snapshot().keys)
    }

    @Test
    fun buildOptions() {
        val options = TaggedValue(0, hashMapOf("a" to 1), "name").buildOptions()
        assertEquals("name", options.name)
        assertEquals(mapOf("a" to 1), options.options)
        // A null map yields empty options.
        assertEquals(emptyMap<Any, Any>(), TaggedValue(0, null, null).buildOptions().options)
    }

    @Test
    fun clearEmptiesOnlyPayload() {
        val tv = TaggedValue(15)
        (tv.payload as SparseIntArray).put(1, 2)
        (tv.extra as SparseIntArray).put(3, 4)
        // Only the payload array is emptied; extra keeps its entries.
        tv.clear()
        assertEquals(0, (tv.payload as SparseIntArray).size())
        assertEquals(4, (tv.extra as SparseIntArray).get(3))
    }

    @Test
    fun namedEntryChecksRegistry() {
        EntryRegistry.register(object : RegistryEntry {})
        val named = TaggedValue("n", 23)
        assertEquals("n", named.toString())
        // With only RegistryEntry objects registered, kind 23 gives an empty list as extra, while
        // kind 5 keeps the name itself.
        assertEquals(emptyList<Any>(), named.extra)
        assertEquals("m", TaggedValue("m", 5).extra)
        EntryRegistry.register(Any())
        // Once a plain object is in the registry, kind 23 fails when casting it.
        assertThrows(ClassCastException::class.java) { TaggedValue("x", 23) }
    }

    @Test
    fun applyRunsHeldTransform() {
        // apply passes its argument to the held transform, so 1 becomes 2.
        assertEquals(2, TaggedValue(0, TransformHolder(ValueTransform { (it as Int) + 1 }), null).apply(1))
    }
}
