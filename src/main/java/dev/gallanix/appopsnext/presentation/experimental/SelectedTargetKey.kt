/*
 * Turns a lazy-list index into a key from the index and the app there.
 */
package dev.gallanix.appopsnext.presentation.experimental

import dev.gallanix.appopsnext.apps.model.InstalledApp

class SelectedTargetKey(
    private val key: (Int, InstalledApp) -> Any, private val items: List<InstalledApp>
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(index, items[index])
}
