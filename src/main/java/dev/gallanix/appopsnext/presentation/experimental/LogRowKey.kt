package dev.gallanix.appopsnext.presentation.experimental

import kotlin.jvm.internal.PropertyReference1Impl

/** Property reference to [LogRow.key]. */
internal object LogRowKey : PropertyReference1Impl(
    LogRow::class.java,
    "key",
    "getKey()Ljava/lang/String;",
    0,
) {
    /**
     * Throws ClassCastException when the receiver is not a LogRow.
     */
    override fun get(receiver: Any?): Any? = (receiver as LogRow).key
}
