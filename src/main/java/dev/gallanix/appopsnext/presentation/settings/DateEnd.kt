package dev.gallanix.appopsnext.presentation.settings

private enum class DateEnd {
    START,
    END,
}
