/*
 * Builds the main settings card with three rows: a hide-system-apps switch, a language picker and
 * a theme row. Click handlers are wrapped in remember, so recomposition reuses them unless their
 * keys change. The language and theme rows only set caller-owned MutableState flags to true. The
 * theme row's trailing toggle writes its on-screen centre into toggleCenter, then reads that point
 * back to start a ThemeTransition before applying LIGHT or DARK.
 */
package dev.gallanix.appopsnext.presentation.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource

import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.presentation.components.ThemeToggle
import dev.gallanix.appopsnext.settings.AppTheme
import dev.gallanix.appopsnext.ui.theme.ThemeTransition

internal class SettingsItemContent(
    private val onHideSystemAppsChange: (Boolean) -> Unit,
    private val uiState: SettingsUiState,
    private val showLanguageDialog: MutableState<Boolean>,
    private val showThemeDialog: MutableState<Boolean>,
    private val themeTransition: ThemeTransition?,
    private val onAppThemeChange: (AppTheme) -> Unit,
    private val toggleCenter: MutableState<Offset>
) {
        @Composable
        operator fun LazyItemScope.invoke() {
            SettingsGroup {
              // 隐藏系统应用
              val hideSystemAppsClick = remember(onHideSystemAppsChange, uiState) {
                {
                  // Negates the value from the uiState captured when remember ran. Keying remember
                  // on uiState rebuilds the lambda for each new state, so the flip uses the
                  // current value. For example, hideSystemApps false calls
                  // onHideSystemAppsChange(true).
                  onHideSystemAppsChange(!uiState.hideSystemApps)
                  // The trailing Unit fixes the lambda type to () -> Unit, as clickable expects.
                  Unit
                }
              }
              ListItem(
                headlineContent = {
                    Text(
                        text = stringResource(R.string.settings_hide_system_apps)
                    )
                },
                supportingContent = {
                    Text(
                        text = stringResource(R.string.settings_hide_system_apps_detail)
                    )
                },
                leadingContent = {
                    Icon(
                        Icons.Default.VisibilityOff,
                        contentDescription = null
                    )
                },
                trailingContent = { HideSystemAppsSwitch(uiState = uiState, onHideSystemAppsChange = onHideSystemAppsChange) },
                modifier = Modifier.clickable(onClick = hideSystemAppsClick),
                colors = ListItemDefaults.colors(containerColor = Color.Transparent)
              )

          SettingsGroupDivider()

          // 语言选择
          val showLanguageClick = remember {
            { showLanguageDialog.value = true; Unit }
          }
          // The row only raises showLanguageDialog and nothing here sets it back to false, so
          // closing is left to whoever owns that state.
          ListItem(
            headlineContent = { Text(stringResource(R.string.settings_language)) },
            leadingContent = {Icon(Icons.Default.Language, contentDescription = null)},
            trailingContent = { LanguageValue(uiState) },
            modifier = Modifier.clickable(onClick = showLanguageClick),
            colors = ListItemDefaults.colors(containerColor = Color.Transparent)
          )

          SettingsGroupDivider()

          // 主题模式
          val showThemeDialogClick = remember {
            { showThemeDialog.value = true; Unit }
          }

          // A click on the row opens the theme dialog, while the trailing toggle switches the
          // theme directly. The toggle's position follows isSystemInDarkTheme, not
          // uiState.appTheme.
          ListItem(
            headlineContent = { Text(stringResource(R.string.settings_theme)) },
            supportingContent = {
              val summaryRes = when (uiState.appTheme) {
                // The when is an expression without an else, so every AppTheme value needs a
                // branch here. SYSTEM reuses the language screen's system label.
                AppTheme.LIGHT -> R.string.settings_theme_light
                AppTheme.DARK -> R.string.settings_theme_dark
                AppTheme.SYSTEM -> R.string.settings_language_system
              }
              Text(stringResource(summaryRes))
            },
            leadingContent = { Icon(Icons.Default.DarkMode, contentDescription = null) },
            trailingContent = {
              val isSystemDark = isSystemInDarkTheme()
              val onPositioned = remember {
                { coords: LayoutCoordinates ->
                  toggleCenter.value = coords.boundsInRoot().center
                  // This runs after each global layout pass, so toggleCenter tracks the toggle's
                  // centre in root coordinates, and onToggle reads that centre at click time.
                  Unit
                }
              }
              val modifier = Modifier.onGloballyPositioned(onPositioned)
              val darkModeDesc = stringResource(R.string.settings_theme_dark)
              val onToggle = remember(themeTransition, onAppThemeChange) {
                { dark: Boolean ->
                  val newTheme = if (dark) AppTheme.DARK else AppTheme.LIGHT
                  // When a transition is available, the theme change goes to switchTo as a
                  // callback along with the toggle centre, so ThemeTransition decides when it is
                  // applied. Without one, the change is applied immediately. The toggle only
                  // yields LIGHT or DARK, never SYSTEM.
                  if (themeTransition != null) {
                    themeTransition.switchTo(dark, toggleCenter.value) {
                      onAppThemeChange(newTheme)
                    }
                  } else {
                    onAppThemeChange(newTheme)
                  }
                  Unit
                }
              }
              ThemeToggle(
                isDark = isSystemDark,
                onDarkChange = onToggle,
                contentDescription = darkModeDesc,
                modifier = modifier
              )
            },
            modifier = Modifier.clickable(onClick = showThemeDialogClick),
            colors = ListItemDefaults.colors(containerColor = Color.Transparent)
          )
            }
        }
}
