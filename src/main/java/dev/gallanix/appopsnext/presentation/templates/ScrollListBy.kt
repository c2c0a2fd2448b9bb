/*
 * Wraps LazyListState.scrollBy so a coroutine can scroll a list by an offset.
 */
package dev.gallanix.appopsnext.presentation.templates

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollListBy(listState: LazyListState, value: Float) {
	listState.scrollBy(value)
}
