/*
 * Small helpers: error logging, message text, exception throwers, a key-value holder and a
 * process-wide registry.
 */
package unnamed

import android.util.Log

import java.util.concurrent.CopyOnWriteArrayList

object ErrorReporter {
    /**
     * Errors are logged under this tag at error level.
     */
    private const val TAG = "TaggedValue"

    @JvmStatic
    fun report(message: String) {
        Log.e(TAG, message)
    }
}

object Messages {
    @JvmStatic
    fun format(id: Int, prefix: String): String {
        // Plain concatenation with the prefix first: format(9, "id ") gives "id 9".
        return prefix + id
    }
}

object Thrower {
    @JvmStatic
    fun fail() {
        throw IllegalStateException()
    }

    @JvmStatic
    fun noMatchingBranch() {
        throw NoWhenBranchMatchedException()
    }
}

object Conditions {
    @JvmStatic
    fun checkState(expression: Boolean) {
        if (!expression) {
            throw IllegalStateException()
        }
    }
}

data class KeyValueData(val values: Map<*, *>) {
    companion object {
        /**
         * One shared empty instance; data-class equality also makes any empty KeyValueData equal
         * to it.
         */
        @JvmField
        val EMPTY = KeyValueData(emptyMap<Any?, Any?>())
    }
}

class FieldInfo(val name: String?, val options: Map<*, *>)

interface RegistryEntry

object EntryRegistry {
    /**
     * Copy-on-write, so a reader iterating the list sees the entries that were present when its
     * iteration began.
     */
    private val entries = CopyOnWriteArrayList<Any>()

    @JvmStatic
    fun register(entry: Any) {
        entries.add(entry)
    }

    @JvmStatic
    fun all(): List<Any> {
        // Returns the live list rather than a copy, so later registrations show up in it.
        return entries
    }
}

fun interface ValueTransform {
    fun apply(data: Any?): Any?
}

class TransformHolder(val transform: Any?)

interface ReferenceOwner
