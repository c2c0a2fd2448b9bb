/*
 * Adapts a key function that takes index and item into a key lookup by index alone, over a fixed
 * list.
 */
package dev.gallanix.appopsnext.presentation.app_detail

internal class AppOpItemKey(
    private val key: (Int, AppOpDisplayItem) -> Any,
    private val items: List<AppOpDisplayItem>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        // An index outside the list throws here, before the key function is called.
        val item = items[index]
        return key(index, item)
    }
}
