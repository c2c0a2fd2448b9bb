/*
 * Checks that AppOpMode maps to and from shell words, and that AppOpNames normalises op names to
 * one form.
 */
package dev.gallanix.appopsnext.appops.command

import dev.gallanix.appopsnext.appops.model.AppOpNames
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AppOpModeTest {
    @Test
    fun shellValuesMapBothWaysAndUnknownWordsAreNull() {
        // Every mode round-trips through its word. Parsing trims and ignores case, so " Ignore\n"
        // gives IGNORE, and an unknown word gives null.
        for (mode in AppOpMode.entries) assertEquals(mode, AppOpMode.fromShellValue(mode.shellValue))
        assertEquals(listOf("allow", "ignore", "deny", "default", "foreground"), AppOpMode.entries.map { it.shellValue })
        assertEquals(AppOpMode.IGNORE, AppOpMode.fromShellValue(" Ignore\n"))
        assertNull(AppOpMode.fromShellValue("errored"))
    }

    @Test
    fun opNamesNormaliseToTheShellForm() {
        // The android: form and the lower-case short form both give CAMERA, and stableName applied
        // twice changes nothing.
        assertEquals("CAMERA", AppOpNames.stableName("android:camera"))
        assertEquals("CAMERA", AppOpNames.shellName("camera"))
        assertEquals(AppOpNames.stableName("CAMERA"), AppOpNames.stableName(AppOpNames.stableName("android:camera")))
    }
}
