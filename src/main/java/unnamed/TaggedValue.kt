/*
 * Bundles unrelated helpers behind one holder whose integer kind decides what its two untyped
 * slots, payload and extra, hold. Constructors pick the kind and fill the slots, and every method
 * then casts the slots to the types it expects, so a method called on an instance built for a
 * different kind fails with a cast error. The helpers cover counting text wraps, reading an arch
 * id and name list from a stream, filtering keyed state, writing extension fields in field order,
 * releasing counted cache references, building a linear gradient shader, dispatching flow
 * collection and forwarding fragment lifecycle events to a parent manager. The only shared mutable
 * state is the two slots, and some methods advance or replace them as they run.
 */
package unnamed

import android.animation.Animator
import android.animation.AnimatorSet
import android.graphics.LinearGradient
import android.graphics.Shader
import android.net.Uri
import android.os.Bundle
import android.util.SparseIntArray
import android.view.View
import android.view.animation.Animation

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.coroutines.coroutineContext

/**
 * The kind is fixed at construction, but payload and extra are var: writeUntil, applyState,
 * snapshot, reset and putAnnotation all replace slot contents in place.
 */
class TaggedValue(val kind: Int, var payload: Any?, var extra: Any?) : PlaylistParserFactory, LoadableParser, DataFlow,
    RefCache, ClassDataSource, ValueReleaser, ShaderFactory, ValueTransform {
    companion object {
        @JvmStatic
        fun countWraps(numTexts: Int, width: Int): Int {
            var wraps = 0
            var currentWidth = 0
            for (i in 0 until numTexts) {
                currentWidth += 1
                if (currentWidth == width) {
                    wraps++
                    currentWidth = 0
                } else if (currentWidth > width) {
                    wraps++
                    currentWidth = 1
                }
            }
            // After the loop currentWidth lies in 0..width-1 for positive widths, so currentWidth
            // + 1 never exceeds width there; with width 0 and no texts this still returns 1.
            if (currentWidth + 1 > width) {
                wraps++
            }
            return wraps
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readFromStream(input: InputStream): TaggedValue? {
            val dataIn = DataInputStream(input)
            val id = dataIn.readByte()
            val abiName: String
            // Ids 1 to 4 map to ABI names; any other id is reported and yields null before the
            // count or names are read.
            when (id.toInt()) {
                1 -> abiName = "arm64-v8a"
                2 -> abiName = "armeabi-v7a"
                3 -> abiName = "x86_64"
                4 -> abiName = "x86"
                else -> {
                    ErrorReporter.report(Messages.format(id.toInt(), "Unrecognized arch id: "))
                    return null
                }
            }
            // Masking with 0xffff widens the signed short to 0..65535, so a stored 0xFFFF gives
            // 65535 instead of -1.
            val namesLength = dataIn.readShort().toInt() and 0xffff
            val names = ArrayList<String>()
            for (i in 0 until namesLength) {
                val nameLength = dataIn.readShort().toInt() and 0xffff
                val nameBytes = ByteArray(nameLength)
                // readFully blocks until all nameLength bytes arrive or the stream ends, so a
                // short name can't be read partially.
                dataIn.readFully(nameBytes)
                names.add(String(nameBytes, StandardCharsets.UTF_8))
            }
            // Goes through the kind 28 constructor, which wraps the list in a read-only view.
            return TaggedValue(abiName, names)
        }

        @JvmStatic
        fun applyState(tv: TaggedValue, state: KeyValueData) {
            // Iterates a copy of the payload map, so changes to payload while the loop runs can't
            // disturb the iteration.
            for (entry in HashMap(tv.payload as HashMap<*, *>).entries) {
                if (entry.key == null) {
                    val keys = entry.value as List<*>
                    val current = tv.extra as KeyValueData
                    // Only the keys listed in the entry are compared, so the new state may differ
                    // from the current one in any other key without raising here.
                    if (filterKeys(state, keys) != filterKeys(current, keys)) {
                        throw NullPointerException()
                    }
                } else {
                    Thrower.fail()
                    return
                }
            }
            // extra is replaced only after every entry has been checked; an early exit leaves the
            // previous state in place.
            tv.extra = state
        }

        @JvmStatic
        fun filterKeys(state: KeyValueData, keys: List<*>): KeyValueData {
            val stateMap = state.values
            val res = HashMap(stateMap)
            // A HashSet makes each membership test constant time instead of a scan over the list.
            val names = HashSet(keys)
            // Loops over the original map's keys while removing from the copy, so no
            // ConcurrentModificationException can arise.
            for (name in stateMap.keys) {
                if (!names.contains(name)) {
                    res.remove(name)
                }
            }
            return KeyValueData(res)
        }
    }

    /**
     * Builds a read-only copy of the payload map on the first call and returns that same copy
     * afterwards, so later changes to payload never show in the snapshot.
     */
    fun snapshot(): Map<*, *> {
        // Holding the instance lock means concurrent first calls build a single copy and all see
        // it.
        synchronized(this) {
            if (extra == null) {
                extra = Collections.unmodifiableMap(HashMap(payload as HashMap<*, *>))
            }
            return extra as Map<*, *>
        }
    }

    fun buildOptions(): FieldInfo {
        // A null payload gives an empty map; otherwise the options get a read-only copy that later
        // changes to payload don't reach.
        return FieldInfo(extra as String?, if (payload == null) Collections.EMPTY_MAP else Collections.unmodifiableMap(
            HashMap(payload as HashMap<*, *>)
        ))
    }

    fun reset() {
        payload = null
        extra = null
    }

    /**
     * Needs a payload of type SparseIntArray, as the kind 15 constructor sets; extra is left
     * untouched.
     */
    fun clear() {
        (payload as SparseIntArray).clear()
    }

    /**
     * Creates the map on first use and keys each annotation by its annotation class, so adding a
     * second annotation of the same type replaces the first.
     */
    fun putAnnotation(anno: Annotation) {
        if (payload == null) {
            payload = HashMap<Any, Any>()
        }
        val map = payload as HashMap<Any, Any>
        map.put(anno.annotationClass.java, anno)
    }

    // Writes the pending extension fields in order until reaching the field number end.
    fun writeUntil(end: Int, writer: CodedWriter) {
        // payload holds the iterator over the message's extension entries and extra holds the next
        // entry still to write, as the ExtendableMessage constructor leaves them.
        val iterator = payload as Iterator<*>
        while (true) {
            val entry = extra as Map.Entry<*, *>?
            if (entry == null || (entry.key as ExtensionField).number >= end) {
                return
            }
            val key = entry.key as ExtensionField
            val value = entry.value
            val type = key.fieldType
            val number = key.number
            // A repeated field writes every list element under its own tag with the same field
            // number.
            if (key.isRepeated) {
                for (element in value as List<*>) {
                    if (type == WireFieldType.GROUP) {
                        val message = element as WritableMessage
                        // GROUP's wire type (3) and wire type 4 are the start-group and end-group
                        // markers around the group's fields.
                        writer.writeTag(number, WireFieldType.GROUP.wireType)
                        message.writeTo(writer)
                        writer.writeTag(number, 4)
                        continue
                    }
                    // Non-group elements get one tag with the type's wire type, then
                    // ExtensionFieldSet.writeElement encodes the value.
                    writer.writeTag(number, type.wireType)
                    ExtensionFieldSet.writeElement(writer, type, element)
                }
            } else if (type == WireFieldType.GROUP) {
                val message = value as WritableMessage
                writer.writeTag(number, WireFieldType.GROUP.wireType)
                message.writeTo(writer)
                writer.writeTag(number, 4)
            } else {
                writer.writeTag(number, type.wireType)
                ExtensionFieldSet.writeElement(writer, type, value)
            }
            // Advancing only after writing keeps extra pointing at the first unwritten entry; null
            // marks that the iterator is exhausted.
            if (iterator.hasNext()) {
                extra = iterator.next() as Map.Entry<*, *>
            } else {
                extra = null
            }
        }
    }

    /**
     * For kind 23 the name goes to payload, where toString returns it, and extra starts as an
     * empty list; for any other kind payload is null and the name sits in extra.
     */
    constructor(name: String, kind: Int) : this(kind, if (kind == 23) name else null, if (kind == 23) ArrayList<Any>(0) else name) {
        if (kind == 23) {
            // every registered entry has to be present and of the entry type
            for (entry in EntryRegistry.all()) {
                entry as RegistryEntry
            }
        }
    }

    /**
     * The Boolean argument is not stored; both slots start null.
     */
    constructor(kind: Int, y: Boolean) : this(kind, null, null) {
    }

    /**
     * Kind 11: the manager whose parent receives lifecycle events, plus a copy-on-write callback
     * list that the notify methods iterate.
     */
    constructor(manager: PageFragmentManager) : this(11, manager, CopyOnWriteArrayList<Any>()) {
    }

    /**
     * Kind 20: the set compares members by reference identity, so two equal but distinct objects
     * are both kept.
     */
    constructor(owner: ReferenceOwner) : this(
        20,
        owner,
        Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
    ) {
    }

    /**
     * Kind 28: extra is a read-only view over the given list, so it reflects any later change made
     * through the original list.
     */
    constructor(abiName: String, names: ArrayList<*>) : this(28, abiName, Collections.unmodifiableList(names)) {
    }

    /**
     * Kind 10 holds either a view animation in payload or an animator in extra; the other slot
     * stays null.
     */
    constructor(animation: Animation) : this(10, animation, null) {
    }

    /**
     * The animator is wrapped in a fresh AnimatorSet, which plays it when the set starts.
     */
    constructor(animator: Animator) : this(10, null, AnimatorSet().also { it.play(animator) }) {
    }

    /**
     * Kind 14: both arrays are sized by the color count, so stops needs at least that many entries
     * or indexing throws; extra stops are dropped. Example: 3 colors with 4 stops keep the first 3
     * stops.
     */
    constructor(fillColors: ArrayList<Int>, stops: ArrayList<Float>) : this(
        14,
        IntArray(fillColors.size) { fillColors[it] },
        FloatArray(fillColors.size) { stops[it] }
    ) {
    }

    /**
     * Two colors are placed at the ends, positions 0 and 1.
     */
    constructor(startColor: Int, endColor: Int) : this(14, intArrayOf(startColor, endColor), floatArrayOf(0f, 1f)) {
    }

    /**
     * The center color sits exactly halfway, at 0.5.
     */
    constructor(startColor: Int, centerColor: Int, endColor: Int) : this(14, intArrayOf(startColor, centerColor, endColor), floatArrayOf(0f, 0.5f, 1f)) {
    }

    /**
     * Kind 27 pairs an entry in payload with its owning cache in extra, the layout release
     * expects.
     */
    constructor(cache: CountingCache, entry: CacheEntry) : this(27, entry, cache) {
    }

    /**
     * Kind 13: payload keeps the iterator and extra is primed with the first entry, so writeUntil
     * can test it before writing.
     */
    constructor(message: ExtendableMessage) : this(13, null, null) {
        val iterator = (message.extensions.fields.entries as SortedEntrySet).iterator()
        payload = iterator
        // With no extension entries extra stays null and any writeUntil call returns at once.
        if (iterator.hasNext()) {
            extra = iterator.next()
        }
    }

    /**
     * Every branch replaces the map the primary constructor put in payload, so each instance gets
     * its own fresh container.
     */
    constructor(kind: Int) : this(kind, HashMap<Any, Any>(), null) {
        when (kind) {
            // Kind 15 gets two independent sparse int arrays; clear empties only the one in
            // payload.
            15 -> {
                payload = SparseIntArray()
                extra = SparseIntArray()
            }
            // Kinds 16 and 26 keep extra null, so snapshot will build its read-only copy on the
            // first call.
            16, 26 -> {
                payload = HashMap<Any, Any>()
            }

            else -> {
                // Other kinds start from empty state, which applyState later compares against and
                // replaces.
                payload = HashMap<Any, Any>()
                extra = KeyValueData.EMPTY
            }
        }
    }

    // Drops one client reference; an entry left without clients becomes exclusive and its key is reported.
    override fun release(value: Any?) {
        val cache = extra as CountingCache
        val entry = payload as CacheEntry
        var becameExclusive = false
        // The decrement, the exclusivity check and choosing the reference to close all happen
        // under the cache's monitor; the JVM lock is reentrant, so the nested blocks don't
        // deadlock.
        val toClose = synchronized(cache) {
            synchronized(cache) {
                // The count must be positive before it drops, so a release never takes the count
                // below zero unnoticed.
                val count = entry.clientCount
                Conditions.checkState(count > 0)
                entry.clientCount--
            }
            synchronized(cache) {
                // Orphaned entries never enter the exclusive map, even when their client count
                // reaches zero.
                if (!entry.isOrphan && entry.clientCount == 0) {
                    cache.exclusiveEntries.put(entry.key, entry)
                    becameExclusive = true
                }
            }
            cache.referenceToClose(entry)
        }
        // Closing happens after the cache lock is released, so close work never runs while the
        // monitor is held.
        SharedRef.closeQuietly(toClose)

        // The observer is told only about entries that just became exclusive; its key set is
        // guarded by the listener's own lock, not the cache's.
        if (becameExclusive) {
            val observer = entry.observer
            if (observer != null) {
                val key = entry.key as CacheKey?
                val listener = observer.target as KeyTracker
                synchronized(listener) {
                    listener.keys.add(key)
                }
            }
        }

        // Parameters are refreshed and eviction is checked after every release, whether or not the
        // entry became exclusive.
        cache.updateParams()
        cache.evictIfNeeded()
    }

    override fun toString(): String {
        return when (kind) {
            // Kind 23 stores its name in payload, so toString returns that name; all other kinds
            // fall back to the default identity string.
            23 -> {
                payload as String
            }

            else -> {
                super.toString()
            }
        }
    }

    /**
     * Lookup is delegated to the cache in payload and the result is returned unchanged; on both
     * hit and miss the tracker's stats must be non-null, or checkNotNull throws
     * IllegalStateException.
     */
    override fun get(key: Any?): SharedRef? {
        val result = (payload as RefCache).get(key)
        val tracker = extra as CacheTracker
        if (result == null) {
            when (tracker.kind) {
                0 -> {
                    key as CacheKey?
                    checkNotNull(tracker.stats)
                }
                else -> {
                    key as CacheKey?
                    checkNotNull(tracker.stats)
                }
            }
        } else {
            when (tracker.kind) {
                0 -> {
                    key as CacheKey?
                    checkNotNull(tracker.stats)
                }
                else -> {
                    key as CacheKey?
                    checkNotNull(tracker.stats)
                }
            }
        }
        return result
    }

    override fun findClassData(ref: ClassRef): ClassMetadata? {
        val finder = payload as ClassFileFinder
        val reader = extra as ClassDataReader
        reader.settings().version
        // The search always uses the default metadata version, and a missing class file gives null
        // without calling the reader.
        val found = ClassFiles.find(finder, ref, MetadataVersion.DEFAULT)
        if (found == null) {
            return null
        } else {
            ClassIds.idOf(found.klass) == ref
            return reader.read(found)
        }
    }

    /**
     * The new parser is kind 3 and carries the same key list, so its parse narrows every result
     * with copyWith.
     */
    override fun createParser(): LoadableParser {
        return TaggedValue(3, (payload as PlaylistParserFactory).createParser(), extra as List<*>?)
    }

    override fun createParserFor(mainPlaylist: MainPlaylist, mediaPlaylist: MediaPlaylist): LoadableParser {
        return TaggedValue(3, (payload as PlaylistParserFactory).createParserFor(mainPlaylist, mediaPlaylist), extra as List<*>?)
    }

    @Throws(ParseFailure::class)
    override fun parse(uri: Uri, input: LoadableInput): Any? {
        // A null or empty key list returns the delegate's result as is; with keys present a null
        // result makes the !! throw NullPointerException.
        val result = (payload as LoadableParser).parse(uri, input) as StreamFilterable?
        val keys = extra as List<*>?
        if (keys != null && !keys.isEmpty()) return result!!.copyWith(keys) as StreamFilterable?
        return result
    }

    /**
     * Removal and matching go straight to the wrapped cache in payload; the tracker is not
     * consulted.
     */
    override fun removeAll(filter: KeyFilter): Int {
        return (payload as RefCache).removeAll(filter)
    }

    /**
     * The tracker's stats must be non-null before the store, otherwise checkNotNull throws and
     * nothing is cached.
     */
    override fun cache(key: Any?, ref: SharedRef?): SharedRef? {
        val tracker = extra as CacheTracker
        when (tracker.kind) {
            0 -> {
                key as CacheKey?
                checkNotNull(tracker.stats)
            }
            else -> {
                key as CacheKey?
                checkNotNull(tracker.stats)
            }
        }
        return (payload as RefCache).cache(key, ref)
    }

    override fun contains(matcher: KeyMatcher): Boolean {
        return (payload as RefCache).contains(matcher)
    }

    /**
     * Applies the transform held by the TransformHolder in payload, passing its result straight
     * back.
     */
    override fun apply(data: Any?): Any? {
        return ((payload as TransformHolder).transform as ValueTransform).apply(data)
    }

    override fun createShader(
        width: Float,
        height: Float
    ): Shader? {
        // Angle 0 points up and grows clockwise; an angle spec gives it directly, while a corner
        // spec computes it from the box's aspect ratio.
        val data = payload as GradientSpec?
        val angle = when (data) {
            is AngleGradient -> {
                data.angle
            }

            is CornerGradient -> {
                val w = width.toDouble()
                val h = height.toDouble()
                // For a square box atan(1) is 45 degrees, so top-right gives 45, bottom-right 135,
                // bottom-left 225 and top-left 315.
                when (data.corner) {
                    GradientCorner.TOP_RIGHT ->
                        (90.0 - Math.toDegrees(Math.atan(w / h)))

                    GradientCorner.BOTTOM_RIGHT ->
                        (Math.toDegrees(Math.atan(w / h)) + 90.0)

                    GradientCorner.TOP_LEFT ->
                        (Math.toDegrees(Math.atan(w / h)) + 270.0)

                    GradientCorner.BOTTOM_LEFT ->
                        (Math.toDegrees(Math.atan(h / w)) + 180.0)
                }
            }

            else -> {
                // Any other spec type, or a null payload, yields no shader.
                Thrower.noMatchingBranch()
                return null
            }
        }

        // Kotlin's % keeps the sign of the dividend, so -90 gives -90 and the fix-up turns it into
        // 270; 450 becomes 90.
        var angleDegree = angle % 360.0
        if (angleDegree < 0) {
            angleDegree += 360.0
        }

        // The four exact right angles map straight to box edges: 0 runs bottom to top, 90 left to
        // right, 180 top to bottom and 270 right to left. Near-right angles such as 90.0001 take
        // the general path.
        val (startPoint, endPoint) = when {
            angleDegree == 0.0 ->
                floatArrayOf(0f, height) to
                        floatArrayOf(0f, 0f)

            angleDegree == 90.0 ->
                floatArrayOf(0f, 0f) to
                        floatArrayOf(width, 0f)

            angleDegree == 180.0 ->
                floatArrayOf(0f, 0f) to
                        floatArrayOf(0f, height)

            angleDegree == 270.0 ->
                floatArrayOf(width, 0f) to
                        floatArrayOf(0f, 0f)

            else -> {
                // slope is the gradient line through the center in y-up coordinates; the ends lie
                // where perpendicular lines through opposite corners cross it.
                val slope = Math.tan(Math.toRadians(90.0 - angleDegree)).toFloat()
                val perpendicular = -1f / slope

                val halfHeight = height / 2f
                val halfWidth = width / 2f
                // Corner of the quadrant the angle points into, relative to the center of the box
                val halfCoordinates: FloatArray = when {
                    angleDegree < 90 ->
                        floatArrayOf(halfWidth, halfHeight)

                    angleDegree < 180 ->
                        floatArrayOf(halfWidth, -halfHeight)

                    angleDegree < 270 ->
                        floatArrayOf(-halfWidth, -halfHeight)

                    else ->
                        floatArrayOf(-halfWidth, halfHeight)
                }
                // Intercept of the perpendicular line through the chosen corner, taken relative to
                // the center.
                val yIntercept = -perpendicular * halfCoordinates[0] + halfCoordinates[1]

                // Intersects that perpendicular with the gradient line. Example: 100x100 at 45
                // degrees gives slope 1, perpendicular -1, intercept 100, so xComponent 50 and
                // yComponent 50.
                val xComponent = yIntercept / (slope - perpendicular)
                val yComponent = perpendicular * xComponent + yIntercept
                // Converts back to screen coordinates, where y grows downward; the example's end
                // is (100, 0) at the top-right corner.
                val offsetX = halfWidth + xComponent
                val offsetY = halfHeight - yComponent

                // The start mirrors the end through the center, giving (0, 100) in the example.
                val start = floatArrayOf(halfWidth - xComponent, halfHeight + yComponent)
                val end = floatArrayOf(offsetX, offsetY)
                Pair(start, end)
            }
        }

        val x0 = startPoint[0]
        val y0 = startPoint[1]
        val x1 = endPoint[0]
        val y1 = endPoint[1]

        // Euclidean distance between the ends, about 141.4 for the 100x100 example, which
        // ColorStops.resolve uses to place the stops held in extra.
        val gradientLength = Math.sqrt(((y1 - y0) * (y1 - y0) + (x1 - x0) * (x1 - x0)).toDouble()).toFloat()
        val colorStops = ColorStops.resolve(extra as ArrayList<*>, gradientLength)

        val colors = IntArray(colorStops.size)
        val positions = FloatArray(colorStops.size)
        // Both arrays keep one slot per resolved stop, so a stop lacking a color or position
        // leaves color 0 and position 0 at its index.
        for ((i, colorStop) in colorStops.withIndex()) {
            val color = colorStop.color
            val position = colorStop.position
            if (color == null || position == null) {
                continue
            }
            colors[i] = color
            positions[i] = position
        }

        // CLAMP extends the first and last colors beyond the two ends of the gradient line.
        return LinearGradient(x0, y0, x1, y1, colors, positions, Shader.TileMode.CLAMP)
    }

    override suspend fun collect(collector: FlowSink) {
        // Kinds 5, 6 and 7 have their own paths; every other kind maps values through the function
        // held in extra.
        when (kind) {
            5 -> {
                // The payload block emits through a sink bound to the current coroutine context,
                // which is released in finally even when the block throws; extra's flow is then
                // collected into the original collector, so its values follow the block's and are
                // skipped if the block throws.
                val safeSink = SafeSink(collector, coroutineContext)
                try {
                    (payload as suspend FlowSink.() -> Unit).invoke(safeSink)
                } finally {
                    safeSink.releaseIntercepted()
                }
                (extra as SourceFlow).collect(collector)
            }
            6 -> {
                // Collection of the inner value runs with errors captured; only a non-null error
                // reaches the handler, together with the same collector.
                val error = FlowCatching.collectCatching(payload as TaggedValue, collector)
                if (error != null) {
                    (extra as FlowErrorHandler).handle(collector, error)
                }
            }
            // A fresh CollectState is built on every collection, so separate collections share no
            // state.
            7 -> {
                (payload as ChainedFlow).collect(ForwardingSink(CollectState(), collector, extra as SinkAction))
            }
            else -> {
                (payload as DataFlow).collect(MappingSink(3, collector, extra as Function2<Any?, Any?, Any?>))
            }
        }
    }

    // Each notification goes to the parent manager's dispatcher first, then to the registered callbacks.
    fun notifyActivityCreated(fragment: PageFragment, forwarded: Boolean) {
        // Without a parent manager nothing is forwarded; with one, its lifecycle dispatcher gets
        // the event and the flag is always passed up as true, whatever value came in.
        val parent = (payload as PageFragmentManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.notifyActivityCreated(fragment, true)
        }
        // Iterating a CopyOnWriteArrayList reads a snapshot, so callbacks added or removed during
        // dispatch never cause a ConcurrentModificationException.
        val iterator = (extra as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Thrower.fail()
        }
    }

    /**
     * Follows the same parent-then-callbacks order as every notify method here, for the attach
     * event.
     */
    fun notifyAttached(fragment: PageFragment, forwarded: Boolean) {
        val parent = (payload as PageFragmentManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.notifyAttached(fragment, true)
        }
        val iterator = (extra as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Thrower.fail()
        }
    }

    /**
     * Forwards the create event to the parent dispatcher before consulting the local callback
     * list.
     */
    fun notifyCreated(fragment: PageFragment, forwarded: Boolean) {
        val parent = (payload as PageFragmentManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.notifyCreated(fragment, true)
        }
        val iterator = (extra as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Thrower.fail()
        }
    }

    /**
     * Destroy events are forwarded upward before the local callbacks, in the same order as the
     * creation events.
     */
    fun notifyDestroyed(fragment: PageFragment, forwarded: Boolean) {
        val parent = (payload as PageFragmentManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.notifyDestroyed(fragment, true)
        }
        val iterator = (extra as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Thrower.fail()
        }
    }

    /**
     * Detach events take the same route: parent dispatcher first, flag forced to true.
     */
    fun notifyDetached(fragment: PageFragment, forwarded: Boolean) {
        val parent = (payload as PageFragmentManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.notifyDetached(fragment, true)
        }
        val iterator = (extra as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Thrower.fail()
        }
    }

    /**
     * Pause is forwarded to the parent dispatcher with the flag set to true, then the callback
     * list is read.
     */
    fun notifyPaused(fragment: PageFragment, forwarded: Boolean) {
        val parent = (payload as PageFragmentManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.notifyPaused(fragment, true)
        }
        val iterator = (extra as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Thrower.fail()
        }
    }

    /**
     * The pre-attach event goes upward unchanged except for the flag, which is set to true.
     */
    fun notifyPreAttached(fragment: PageFragment, forwarded: Boolean) {
        val parent = (payload as PageFragmentManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.notifyPreAttached(fragment, true)
        }
        val iterator = (extra as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Thrower.fail()
        }
    }

    /**
     * Pre-create follows the same forwarding path as create.
     */
    fun notifyPreCreated(fragment: PageFragment, forwarded: Boolean) {
        val parent = (payload as PageFragmentManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.notifyPreCreated(fragment, true)
        }
        val iterator = (extra as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Thrower.fail()
        }
    }

    /**
     * Resume is forwarded to the parent dispatcher before the local list is read.
     */
    fun notifyResumed(fragment: PageFragment, forwarded: Boolean) {
        val parent = (payload as PageFragmentManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.notifyResumed(fragment, true)
        }
        val iterator = (extra as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Thrower.fail()
        }
    }

    /**
     * The bundle is handed to the parent dispatcher unchanged and may be null.
     */
    fun notifySaveInstanceState(fragment: PageFragment, bundle: Bundle?, forwarded: Boolean) {
        val parent = (payload as PageFragmentManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.notifySaveInstanceState(fragment, bundle, true)
        }
        val iterator = (extra as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Thrower.fail()
        }
    }

    /**
     * Start events go upward with the flag set to true, then the callback list is read.
     */
    fun notifyStarted(fragment: PageFragment, forwarded: Boolean) {
        val parent = (payload as PageFragmentManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.notifyStarted(fragment, true)
        }
        val iterator = (extra as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Thrower.fail()
        }
    }

    /**
     * Stop events follow the same parent-first order as start.
     */
    fun notifyStopped(fragment: PageFragment, forwarded: Boolean) {
        val parent = (payload as PageFragmentManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.notifyStopped(fragment, true)
        }
        val iterator = (extra as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Thrower.fail()
        }
    }

    /**
     * The created view goes to the parent dispatcher along with the fragment.
     */
    fun notifyViewCreated(fragment: PageFragment, view: View, forwarded: Boolean) {
        val parent = (payload as PageFragmentManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.notifyViewCreated(fragment, view, true)
        }
        val iterator = (extra as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Thrower.fail()
        }
    }

    /**
     * The view-destroyed event needs no view argument and goes upward with the flag set to true.
     */
    fun notifyViewDestroyed(fragment: PageFragment, forwarded: Boolean) {
        val parent = (payload as PageFragmentManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.notifyViewDestroyed(fragment, true)
        }
        val iterator = (extra as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Thrower.fail()
        }
    }

}
