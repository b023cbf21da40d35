/*
 * Checks that every lifecycle notification sent to a child manager's dispatcher also consults the
 * top manager's dispatcher.
 */
package unnamed

import android.view.View
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class FragmentDispatchTest {
    @Test
    fun everyNotificationReachesParentDispatcher() {
        val host = FragmentHost(RuntimeEnvironment.getApplication())
        val top = PageFragmentManager(null, host)
        // The child's parent fragment belongs to the top manager, so the top manager is one level
        // up.
        val child = PageFragmentManager(PageFragment(top), host)
        val fragment = PageFragment(child)
        val view = View(host.context)
        val d = child.lifecycleDispatcher
        val calls = listOf<() -> Unit>(
            { d.notifyActivityCreated(fragment, false) }, { d.notifyAttached(fragment, false) },
            { d.notifyCreated(fragment, false) }, { d.notifyDestroyed(fragment, false) },
            { d.notifyDetached(fragment, false) }, { d.notifyPaused(fragment, false) },
            { d.notifyPreAttached(fragment, false) }, { d.notifyPreCreated(fragment, false) },
            { d.notifyResumed(fragment, false) }, { d.notifySaveInstanceState(fragment, null, false) },
            { d.notifyStarted(fragment, false) }, { d.notifyStopped(fragment, false) },
            { d.notifyViewCreated(fragment, view, false) }, { d.notifyViewDestroyed(fragment, false) }
        )
        // With nothing registered at the top, every call completes.
        calls.forEach { it() }
        // The top dispatcher's extra list holds its registered callbacks.
        @Suppress("UNCHECKED_CAST")
        val callbacks = top.lifecycleDispatcher.extra as CopyOnWriteArrayList<Any?>
        callbacks.add(Any())
        // A registered entry of the wrong type makes every notification throw
        // IllegalStateException, which shows that each one reaches the top list.
        calls.forEach { assertThrows(IllegalStateException::class.java, it) }
        callbacks[0] = null
        // A null entry makes every notification throw NullPointerException instead.
        calls.forEach { assertThrows(NullPointerException::class.java, it) }
    }
}
