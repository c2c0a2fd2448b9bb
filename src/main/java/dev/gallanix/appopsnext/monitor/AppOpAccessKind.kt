/*
 * Labels the kind of watch behind an access event; ActiveOpCallback tags its events ACTIVE.
 */
package dev.gallanix.appopsnext.monitor

enum class AppOpAccessKind {
    ACTIVE,
    NOTED,
    STARTED,
}
