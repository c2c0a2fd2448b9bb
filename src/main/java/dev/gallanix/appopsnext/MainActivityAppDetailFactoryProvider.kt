/*
 * Supplies the activity's default ViewModelProvider.Factory as a no-argument function value. The
 * getter runs on each invoke, not when this object is constructed.
 */
package dev.gallanix.appopsnext

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import kotlin.jvm.internal.Lambda

class MainActivityAppDetailFactoryProvider(
    private val activity: ComponentActivity,
) : Lambda<ViewModelProvider.Factory>(0), Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory = this.activity.defaultViewModelProviderFactory
}
