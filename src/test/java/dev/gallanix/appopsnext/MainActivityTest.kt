/*
 * Launches MainActivity under Robolectric and walks its bottom navigation. The apps screen shows
 * its search label first. Clicking each of the other three tabs must bring up a text from that
 * tab's page. Clicking the apps tab must bring the search label back on screen.
 */
package dev.gallanix.appopsnext

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app starts on the apps destination and its bottom bar switches between the four. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Resolves a string resource through the running activity, so the texts match whatever
     * resources and locale the app itself uses.
     */
    private fun text(id: Int) = compose.activity.getString(id)

    @Test
    fun bottomBarSwitchesDestination() {
        compose.onNodeWithText(text(R.string.app_list_search_label)).assertIsDisplayed()
        for ((tab, title) in listOf(
            R.string.navigation_settings to R.string.settings_connection_summary_title,
            R.string.navigation_history to R.string.history_range_week,
            R.string.navigation_templates to R.string.template_new_app_auto_apply,
        )) {
            compose.onNodeWithText(text(tab)).performClick()
            // Passes as soon as one node carries the text. Unlike the checks on the apps screen,
            // it does not require that node to be on screen.
            compose.onAllNodesWithText(text(title)).onFirst().assertExists()
        }
        compose.onNodeWithText(text(R.string.navigation_apps)).performClick()
        compose.onNodeWithText(text(R.string.app_list_search_label)).assertIsDisplayed()
    }
}
