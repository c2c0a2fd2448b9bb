package dev.gallanix.appopsnext.presentation.history

// Default content type for list items: no item declares a content type.
internal object ItemsContentTypeDefault : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same shared content type.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
