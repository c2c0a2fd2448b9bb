/*
 * Produces the CreationExtras used when a ViewModel is created, taking them from an optional
 * producer first and otherwise from the activity.
 */
package dev.gallanix.appopsnext

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.jvm.internal.Lambda

class MainActivityExtrasProvider(
    private val extrasProducer: Function0<CreationExtras?>?,
    private val activity: ComponentActivity,
) : Lambda<CreationExtras>(0), Function0<CreationExtras> {
    /**
     * Falls back to the activity's default extras both when no producer was given and when the
     * producer returns null.
     */
    override fun invoke(): CreationExtras {
        return this.extrasProducer?.invoke() ?: this.activity.defaultViewModelCreationExtras
    }
}
