/*
 * Holds a process-wide initialized flag, which markInitialized sets, and a set whose entries are
 * held by weak keys.
 */
package app.state

import java.util.Collections
import java.util.WeakHashMap

object LifecycleTracker  {

    private var initialized = false
    private val listeners: MutableSet<Any> =
        Collections.newSetFromMap(WeakHashMap())

    fun markInitialized(){
        initialized = true
    }
}
