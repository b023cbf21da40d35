/*
 * Checks CountingCache's client counting, release and eviction, and the key and stats checks of a
 * wrapper around it.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CacheTest {
    @Test
    fun releaseThroughCountingCache() {
        val tracker = KeyTracker()
        var limit = 5
        // The limit is read through the lambda, so changing the local later matters only when the
        // cache reads it again.
        val cache = CountingCache({ limit }, tracker)
        var released = 0
        val key = object : CacheKey {}
        val first = cache.cache(key, SharedRef("v", ValueReleaser { released++ }))!!
        val second = cache.get(key)!!
        assertEquals("v", second.value)
        first.close()
        assertTrue(cache.exclusiveEntries.isEmpty())
        second.close()
        second.close()
        // The second close of the same reference is ignored. With no clients left, the entry
        // becomes exclusive and its key is tracked, while the cached value stays unreleased.
        assertEquals(listOf<Any?>(key), cache.exclusiveEntries.keys.toList())
        assertEquals(listOf<Any?>(key), tracker.keys.toList())
        assertEquals(0, released)
        val held = cache.get(key)!!
        assertTrue(cache.exclusiveEntries.isEmpty())
        limit = 0
        // Closing the last client after the limit drops to 0 is expected to evict the entry and
        // release its value once.
        held.close()
        assertEquals(1, released)
        assertEquals(listOf<Any?>(key), tracker.keys.toList())
        assertNull(cache.get(key))

        val spent = CacheEntry(key, SharedRef("w", ValueReleaser {}), null)
        // Releasing through an entry that has no clients is expected to throw.
        assertThrows(IllegalStateException::class.java) { TaggedValue(cache, spent).release("w") }

        var oldReleased = 0
        val old = cache.cache(key, SharedRef("old", ValueReleaser { oldReleased++ }))!!
        // Replacing the key orphans the old entry while its client is still open, so its value is
        // not released yet.
        cache.cache(key, SharedRef("new", ValueReleaser {}))
        assertEquals(0, oldReleased)
        old.close()
        assertEquals(1, oldReleased)
        // The orphan's last close releases it and does not make it exclusive.
        assertTrue(cache.exclusiveEntries.isEmpty())
    }

    @Test
    fun wrapperChecksKeysAndStats() {
        val wrapper = TaggedValue(0, CountingCache({ 10 }), CacheTracker(0, "stats"))
        val key = object : CacheKey {}
        assertEquals(1, wrapper.cache(key, SharedRef(1, ValueReleaser {}))!!.value)
        assertEquals(1, wrapper.get(key)!!.value)
        assertTrue(wrapper.contains { it === key })
        assertEquals(1, wrapper.removeAll { it === key })
        assertNull(wrapper.get(key))
        assertFalse(wrapper.contains { true })
        // Keys must be CacheKey instances, even when the reference is null.
        assertThrows(ClassCastException::class.java) { wrapper.get("plain") }
        assertThrows(ClassCastException::class.java) { wrapper.cache("plain", null) }
        val unset = TaggedValue(1, CountingCache({ 10 }), CacheTracker(1, null))
        // A tracker with null stats is expected to fail on get.
        assertThrows(IllegalStateException::class.java) { unset.get(key) }
    }
}
