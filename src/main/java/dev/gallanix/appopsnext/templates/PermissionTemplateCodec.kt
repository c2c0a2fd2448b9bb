package dev.gallanix.appopsnext.templates

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpScope
import dev.gallanix.appopsnext.templates.model.PermissionTemplate
import dev.gallanix.appopsnext.templates.model.PermissionTemplateRule
import java.util.Base64

/**
 * Text form of a template list: the header line, then one tab-separated line per template
 * (`T1`, id, name, then operation, mode and scope for each rule in order). Free text fields are
 * Base64-encoded, so tabs or line breaks in a name cannot shift the fields.
 */
object PermissionTemplateCodec {
    const val HEADER = "APP_OPS_NEXT_TEMPLATES_V1"
    private const val TEMPLATE_V1 = "T1"
    private const val SEPARATOR = "\t"

    fun encode(templates: List<PermissionTemplate>): String = buildString {
        append(HEADER)
        templates.forEach { template ->
            append('\n')
            append(
                (listOf(TEMPLATE_V1, template.id.encoded(), template.name.encoded()) +
                    template.rules.flatMap { rule ->
                        listOf(rule.stableOperationName.encoded(), rule.mode.name, rule.scope.name)
                    }).joinToString(SEPARATOR),
            )
        }
    }

    /** Throws IllegalArgumentException when the header or any template line is malformed. */
    fun decode(text: String): List<PermissionTemplate> {
        val lines = text.lines().filter { it.isNotBlank() }
        require(lines.firstOrNull() == HEADER) { "Not a template list" }
        return lines.drop(1).map { line ->
            val parts = line.split(SEPARATOR)
            require(parts.size >= 3 && parts[0] == TEMPLATE_V1 && (parts.size - 3) % 3 == 0) {
                "Malformed template line"
            }
            PermissionTemplate(
                id = parts[1].decoded(),
                name = parts[2].decoded(),
                rules = parts.drop(3).chunked(3).map { (operation, mode, scope) ->
                    PermissionTemplateRule(
                        stableOperationName = operation.decoded(),
                        mode = AppOpMode.valueOf(mode),
                        scope = AppOpScope.valueOf(scope),
                    )
                },
            )
        }
    }

    private fun String.encoded(): String = Base64.getEncoder().encodeToString(toByteArray(Charsets.UTF_8))

    private fun String.decoded(): String = String(Base64.getDecoder().decode(this), Charsets.UTF_8)
}
