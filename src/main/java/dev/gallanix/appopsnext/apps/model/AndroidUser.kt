/*
 * Describes an Android user by id, name and flag bits.
 */
package dev.gallanix.appopsnext.apps.model

data class AndroidUser(
    val id: Int,
    val name: String,
    val flags: Int,
) {
    /**
     * True if either profile bit is set; flags of 32 alone are enough.
     */
    val isProfile: Boolean
        get() = (flags and FLAG_PROFILE) != 0 ||
            (flags and FLAG_MANAGED_PROFILE) != 0

    companion object {
        const val FLAG_MANAGED_PROFILE = 32
        const val FLAG_PROFILE = 4096
    }
}
