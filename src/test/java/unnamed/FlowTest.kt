/*
 * Checks flow decorators built as TaggedValue: values from a block coming before the source, error
 * handling, stateful actions and mapping.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

@RunWith(RobolectricTestRunner::class)
class FlowTest {
    /**
     * Starts the block with no dispatcher. The flows here never suspend, so result is set before
     * startCoroutine returns, and getOrThrow rethrows any failure.
     */
    private fun run(block: suspend () -> Unit) {
        var result: Result<Unit>? = null
        block.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
        result!!.getOrThrow()
    }

    private fun flowOf(vararg values: Any?) = DataFlow { sink -> values.forEach { sink.emit(it) } }

    private fun collect(flow: DataFlow): List<Any?> {
        val out = ArrayList<Any?>()
        run { flow.collect { out.add(it) } }
        return out
    }

    @Test
    fun blockValuesComeBeforeSource() {
        var leaked: FlowSink? = null
        val block: suspend FlowSink.() -> Unit = {
            leaked = this
            emit(1)
            emit(2)
        }
        assertEquals(listOf(1, 2, 3), collect(TaggedValue(5, block, flowOf(3))))
        // The sink handed to the block refuses emits once collection is over.
        assertThrows(IllegalStateException::class.java) { run { leaked!!.emit(4) } }
    }

    @Test
    fun catchingHandsErrorToHandler() {
        val errors = ArrayList<Throwable>()
        val handler = FlowErrorHandler { _, error -> errors.add(error) }
        val failing: suspend FlowSink.() -> Unit = {
            emit(1)
            throw IOException("broken")
        }
        // The value emitted before the failure still arrives, and the error goes to the handler
        // instead of the collector.
        assertEquals(listOf(1), collect(TaggedValue(6, TaggedValue(5, failing, flowOf()), handler)))
        assertEquals("broken", errors.single().message)
        errors.clear()
        val quiet: suspend FlowSink.() -> Unit = {}
        assertEquals(listOf(1, 2), collect(TaggedValue(6, TaggedValue(5, quiet, flowOf(1, 2)), handler)))
        // A block that completes normally never calls the handler.
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun actionKeepsStateAcrossValues() {
        // State starts as null, which is read as 0, so the sums run 1, then 1 + 2 = 3, then 3 + 3
        // = 6.
        val total = SinkAction { state, downstream, value ->
            state.value = (state.value as Int? ?: 0) + value as Int
            downstream.emit(state.value)
        }
        assertEquals(listOf(1, 3, 6), collect(TaggedValue(7, flowOf(1, 2, 3), total)))
    }

    @Test
    fun defaultKindMapsValues() {
        val double: suspend (Any?) -> Any? = { (it as Int) * 2 }
        // Kind 0 with a suspend function doubles each value.
        assertEquals(listOf(2, 4), collect(TaggedValue(0, flowOf(1, 2), double)))
    }
}
