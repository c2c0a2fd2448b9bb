/*
 * Maps a lazy-list index to a content type, returning null for every in-range index.
 */
package dev.gallanix.appopsnext.presentation.app_detail

internal class AppOpItemContentType(
    private val items: List<AppOpDisplayItem>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
