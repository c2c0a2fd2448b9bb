package dev.gallanix.appopsnext.presentation.templates

// Items carry no content type; the lookup only checks the index.
internal class TemplateEditorItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Indexing still throws for an out-of-range index. Every item gets a null content type.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
