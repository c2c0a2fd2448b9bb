/*
 * Parses the R.java written under the build directory (system property buildDir, default target)
 * into a map from nested class and field to id. It then checks every static field of the compiled
 * R class's nested classes against that map.
 */
package dev.gallanix.appopsnext

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The committed R.java must hold the ids that aapt assigned (res/values/public.xml pins them). */
class RIdsTest {
    @Test
    fun committedIdsMatchAapt() {
        val generated = HashMap<String, Int>()
        var type = ""
        File(System.getProperty("buildDir", "target"), "r/" + R::class.java.name.replace('.', '/') + ".java").forEachLine { line ->
            Regex("""class (\w+) \{""").find(line)?.let { type = it.groupValues[1] }
            Regex("""static (?:final )?int (\w+)\s*=\s*0x([0-9a-fA-F]+);""").find(line)?.let {
                // Parsed as Long and then narrowed, because a hex value with the top bit set does
                // not fit Int parsing; toInt keeps the bit pattern.
                generated["$type.${it.groupValues[1]}"] = it.groupValues[2].toLong(16).toInt()
            }
        }
        var checked = 0
        for (cls in R::class.java.declaredClasses) for (f in cls.declaredFields) {
            assertEquals("R.${cls.simpleName}.${f.name}", generated["${cls.simpleName}.${f.name}"], f.getInt(null))
            checked++
        }
        // Stops a near-empty R class from passing with almost nothing compared.
        assertTrue(checked > 700)
    }
}
