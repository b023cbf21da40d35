/*
 * Caches shared references by key and counts the client references handed out for each.
 * CountingCache keeps every live entry in entries, and exclusiveEntries holds entries with no
 * clients; newClient and orphan take entries out of it, and its insertion order drives
 * oldest-first eviction. Clients are new SharedRef objects over the same value, each closing only
 * once. An entry replaced or removed while clients exist becomes an orphan, and its own reference
 * is closed only when referenceToClose finds no clients left. Map changes happen under the cache's
 * monitor, and references are closed after the monitor is released.
 */
package unnamed

import java.io.Closeable

interface RefCache {
    fun get(key: Any?): SharedRef?

    fun cache(key: Any?, ref: SharedRef?): SharedRef?

    fun removeAll(filter: KeyFilter): Int

    fun contains(matcher: KeyMatcher): Boolean
}

fun interface ValueReleaser {
    fun release(value: Any?)
}

fun interface KeyFilter {
    fun test(key: Any?): Boolean
}

typealias KeyMatcher = KeyFilter

interface CacheKey

class CacheTracker(val kind: Int, val stats: Any?)

class KeyTracker {
    val keys = LinkedHashSet<Any?>()
}

class EntryObserver(val target: Any)

/** A reference to a value; the first close hands the value to its releaser, later ones do nothing. */
class SharedRef(val value: Any?, private val releaser: ValueReleaser) : Closeable {
    /**
     * Guarded by the instance monitor, so when two threads close at once only one of them releases
     * the value.
     */
    private var closed = false

    override fun close() {
        synchronized(this) {
            if (closed) {
                return
            }
            closed = true
        }
        // Runs outside the synchronized block, so the releaser's work never holds this reference's
        // monitor.
        releaser.release(value)
    }

    companion object {
        @JvmStatic
        fun closeQuietly(ref: SharedRef?) {
            // A null reference is skipped.
            ref?.close()
        }
    }
}

class CacheEntry(val key: Any?, val ref: SharedRef, val observer: EntryObserver?) {
    /**
     * Number of client references handed out and not yet given back; newClient raises it.
     */
    var clientCount = 0
    /**
     * Set once the entry has left entries through replacement or removal.
     */
    var isOrphan = false
}

/**
 * Keeps one reference per key and hands out counted client references. An entry with no clients is
 * exclusive and may be evicted, oldest first, while the cache holds more entries than its limit.
 */
class CountingCache(private val maxEntries: () -> Int, private val tracker: KeyTracker? = null) : RefCache {
    private val entries = LinkedHashMap<Any?, CacheEntry>()
    val exclusiveEntries = LinkedHashMap<Any?, CacheEntry>()
    /**
     * Read once here; later changes behind maxEntries take effect only after updateParams.
     */
    private var limit = maxEntries()

    override fun get(key: Any?): SharedRef? {
        synchronized(this) {
            // A missing key returns null without touching any count.
            val entry = entries[key] ?: return null
            return newClient(entry)
        }
    }

    override fun cache(key: Any?, ref: SharedRef?): SharedRef? {
        // A null reference is not stored, and any existing entry for the key stays in place.
        if (ref == null) {
            return null
        }
        // The observer is only made when a tracker was given.
        val entry = CacheEntry(key, ref, tracker?.let { EntryObserver(it) })
        val toClose: SharedRef?
        val client = synchronized(this) {
            // The old entry, if any, is orphaned first; its own reference comes back only when it
            // has no clients, so an old entry still in use keeps its reference open until its last
            // client closes.
            toClose = entries[key]?.let { orphan(it) }
            entries[key] = entry
            newClient(entry)
        }
        // Closed after leaving the monitor, so the releaser runs without the cache's lock held.
        SharedRef.closeQuietly(toClose)
        return client
    }

    override fun removeAll(filter: KeyFilter): Int {
        val toClose = synchronized(this) {
            // Matches are copied into a list first, because orphan removes from entries, which
            // this filter would otherwise still be iterating.
            val removed = entries.values.filter { filter.test(it.key) }
            removed.map { orphan(it) }
        }
        toClose.forEach { SharedRef.closeQuietly(it) }
        // Counts every removed entry, including those whose reference stays open for their
        // clients; closeQuietly skips the nulls those produce.
        return toClose.size
    }

    override fun contains(matcher: KeyMatcher): Boolean {
        synchronized(this) {
            return entries.keys.any { matcher.test(it) }
        }
    }

    // The cache's own reference, once an orphan has no clients left.
    fun referenceToClose(entry: CacheEntry): SharedRef? {
        // Example: an orphan with clientCount 2 yields null, and once both clients are gone it
        // yields the entry's ref.
        return if (entry.isOrphan && entry.clientCount == 0) entry.ref else null
    }

    fun updateParams() {
        synchronized(this) {
            // Picks up a new maximum; nothing is evicted until evictIfNeeded runs.
            limit = maxEntries()
        }
    }

    fun evictIfNeeded() {
        val evicted = ArrayList<SharedRef>()
        synchronized(this) {
            val iterator = exclusiveEntries.values.iterator()
            // Only client-free entries are candidates, oldest first: with limit 0 and one
            // exclusive entry, entries.size 1 exceeds 0 and that entry goes. The loop also stops
            // when no exclusive entries are left, even if entries is still over the limit.
            while (entries.size > limit && iterator.hasNext()) {
                val entry = iterator.next()
                iterator.remove()
                entries.remove(entry.key)
                evicted.add(entry.ref)
            }
        }
        // Evicted references are closed outside the lock, which releases each value once.
        evicted.forEach { it.close() }
    }

    /**
     * Each client is a separate SharedRef over the same value, and its releaser is built from this
     * cache and the entry.
     */
    private fun newClient(entry: CacheEntry): SharedRef {
        // An entry with a client is no longer exclusive, so eviction cannot take it away from that
        // client.
        exclusiveEntries.remove(entry.key)
        entry.clientCount++
        return SharedRef(entry.ref.value, TaggedValue(this, entry))
    }

    private fun orphan(entry: CacheEntry): SharedRef? {
        // Removes the entry from both maps, so neither get nor eviction can reach it again.
        entries.remove(entry.key)
        exclusiveEntries.remove(entry.key)
        entry.isOrphan = true
        return referenceToClose(entry)
    }
}
