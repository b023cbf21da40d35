/*
 * Provides building blocks for collecting values through suspend sinks. DataFlow.collect pushes
 * each value into a FlowSink. SafeSink guards a collector against late emits and emits from a
 * foreign context, ForwardingSink hands every value and one shared CollectState to a SinkAction,
 * and MappingSink emits a transformed value. collectCatching turns a failed collection into a
 * returned Throwable for a FlowErrorHandler to handle.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

fun interface FlowSink {
    suspend fun emit(value: Any?)
}

fun interface DataFlow {
    suspend fun collect(collector: FlowSink)
}

typealias SourceFlow = DataFlow

typealias ChainedFlow = DataFlow

/** Passes values on to the collector, only from the coroutine context it was made in and until released. */
class SafeSink(private val collector: FlowSink, private val context: CoroutineContext) : FlowSink {
    private var released = false

    override suspend fun emit(value: Any?) {
        // Once releaseIntercepted has run, every emit throws IllegalStateException.
        check(!released) { "emit after the sink was released" }
        // Compares the whole coroutine context, so an emit from the same coroutine under a changed
        // context element also throws.
        check(coroutineContext == context) { "emit from another coroutine context" }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}

object FlowCatching {
    // Returns what collecting threw, or null when it completed.
    @JvmStatic
    suspend fun collectCatching(upstream: DataFlow, collector: FlowSink): Throwable? {
        try {
            upstream.collect(collector)
        } catch (e: Throwable) {
            return e
        }
        return null
    }
}

fun interface FlowErrorHandler {
    suspend fun handle(collector: FlowSink, error: Throwable)
}

class CollectState {
    var value: Any? = null
}

fun interface SinkAction {
    suspend fun apply(state: CollectState, downstream: FlowSink, value: Any?)
}

class ForwardingSink(private val state: CollectState, private val downstream: FlowSink, private val action: SinkAction) :
    FlowSink {
    override suspend fun emit(value: Any?) {
        // The same state object reaches every call, which lets an action keep a running value
        // across emits.
        action.apply(state, downstream, value)
    }
}

/** Emits the transform's result for each value; the transform is a suspend (value) -> result function. */
class MappingSink(val kind: Int, private val downstream: FlowSink, transform: Function2<Any?, Any?, Any?>) : FlowSink {
    @Suppress("UNCHECKED_CAST")
    private val transform = transform as suspend (Any?) -> Any?

    override suspend fun emit(value: Any?) {
        // One value in, one value out, in order; emit suspends until downstream has taken the
        // result.
        downstream.emit(transform(value))
    }
}
