/*
 * Enum with three named read capabilities, no fields or methods.
 */
package dev.gallanix.appopsnext.appops

enum class AppOpsReadCapability {
    PACKAGE_OPS,
    OP_STATES,
    OP_LIST,
}
