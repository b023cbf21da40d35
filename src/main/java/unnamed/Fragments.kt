/*
 * Links fragment managers into a tree: each manager knows its parent fragment, which is null at
 * the top, and each fragment returns its own manager.
 */
package unnamed

import android.content.Context

class FragmentHost(val context: Context)

class PageFragmentManager(val parent: PageFragment?, val host: FragmentHost) {
    val lifecycleDispatcher = TaggedValue(this)
}

class PageFragment(private val manager: PageFragmentManager) {
    fun parentManager(): PageFragmentManager {
        return manager
    }
}
