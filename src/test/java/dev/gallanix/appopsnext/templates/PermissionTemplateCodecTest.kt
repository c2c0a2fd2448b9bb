/*
 * Checks PermissionTemplateCodec in both directions. Encoding a list and then decoding it must
 * give an equal list, keeping ids, names and rule order even when these hold tabs, newlines, '=',
 * '|' and '@'. Malformed text must make decode throw IllegalArgumentException.
 */
package dev.gallanix.appopsnext.templates

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpScope
import dev.gallanix.appopsnext.templates.model.PermissionTemplate
import dev.gallanix.appopsnext.templates.model.PermissionTemplateRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PermissionTemplateCodecTest {

    @Test
    fun roundTripKeepsIdsNamesAndRuleOrder() {
        // The cases cover an empty name, separator and control characters inside both an id and a
        // name, two rules whose order must survive, and a template with no rules.
        val templates = listOf(
            PermissionTemplate(
                id = NewAppPolicyTemplate.ID,
                name = "",
                rules = listOf(PermissionTemplateRule("CAMERA", AppOpMode.IGNORE, AppOpScope.PACKAGE)),
            ),
            PermissionTemplate(
                id = "a|b",
                name = "Quiet\tapps\nwith = and | and @",
                rules = listOf(
                    PermissionTemplateRule("RECORD_AUDIO", AppOpMode.DENY, AppOpScope.UID),
                    PermissionTemplateRule("COARSE_LOCATION", AppOpMode.FOREGROUND, AppOpScope.PACKAGE),
                ),
            ),
            PermissionTemplate(id = "empty", name = "No rules", rules = emptyList()),
        )

        val text = PermissionTemplateCodec.encode(templates)

        assertEquals("APP_OPS_NEXT_TEMPLATES_V1", text.lines().first())
        assertEquals(templates, PermissionTemplateCodec.decode(text))
        // An empty list must also survive a round trip, so encoding nothing still gives text that
        // decodes.
        assertEquals(emptyList<PermissionTemplate>(), PermissionTemplateCodec.decode(PermissionTemplateCodec.encode(emptyList())))
    }

    @Test
    fun malformedTextIsRejected() {
        val valid = PermissionTemplateCodec.encode(listOf(PermissionTemplate("x", "X", emptyList())))
        // Each text must make decode throw IllegalArgumentException: empty text, a changed version
        // in the header line, and the valid text with extra tab-separated fields appended or one
        // token replaced.
        listOf(
            "",
            valid.replace("APP_OPS_NEXT_TEMPLATES_V1", "APP_OPS_NEXT_TEMPLATES_V2"),
            valid + "\tQ0FNRVJB\tALLOW",
            valid + "\tQ0FNRVJB\tSOMETIMES\tPACKAGE",
            valid.replace("T1", "T2"),
        ).forEach { text ->
            assertThrows(IllegalArgumentException::class.java) { PermissionTemplateCodec.decode(text) }
        }
    }
}
