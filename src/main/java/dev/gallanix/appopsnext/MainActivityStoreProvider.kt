/*
 * Returns the activity's ViewModelStore as a no-argument function value, so ViewModels held there
 * are tied to that activity.
 */
package dev.gallanix.appopsnext

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.internal.Lambda

class MainActivityStoreProvider(
    private val activity: ComponentActivity,
) : Lambda<ViewModelStore>(0), Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = this.activity.viewModelStore
}
