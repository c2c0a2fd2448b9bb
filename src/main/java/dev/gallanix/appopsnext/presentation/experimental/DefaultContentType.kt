package dev.gallanix.appopsnext.presentation.experimental

import kotlin.jvm.internal.Lambda

/** Content type function that gives every item a null content type. */
object DefaultContentType : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
