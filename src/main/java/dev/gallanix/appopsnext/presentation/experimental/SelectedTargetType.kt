package dev.gallanix.appopsnext.presentation.experimental

import dev.gallanix.appopsnext.apps.model.InstalledApp

class SelectedTargetType(private val items: List<InstalledApp>) : Function1<Int, Any?> {
    /**
     * Reading items[index] still throws for an index outside the list.
     */
    override fun invoke(index: Int): Any? {
        // All items share the default content type.
        items[index]
        return null
    }
}
