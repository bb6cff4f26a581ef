/*
 * Builds the app's navigation graph around one controller kept across recompositions. It opens on
 * the measures list, which pushes either the reading entry screen for a chosen ID or the history
 * screen. Both of those return by popping the back stack.
 */
package mu.controlautomation.cadigit.mobile.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import mu.controlautomation.cadigit.mobile.ui.entry.ReadingEntryScreen
import mu.controlautomation.cadigit.mobile.ui.history.HistoryScreen
import mu.controlautomation.cadigit.mobile.ui.measures.MeasuresScreen

@Composable
fun AppNavHost() {
    val navController = rememberNavController()

    NavHost(
        navController = navController,
        startDestination = "measures"
    ) {
        composable("measures") {
            MeasuresScreen(
                onMeasureClick = { id ->
                    // Encode the ID so it stays a single route segment, then navigate to the entry screen
                    navController.navigate("entry/${Uri.encode(id)}")
                },
                onHistoryClick = {
                    navController.navigate("history")
                }
            )
        }

        // The measureId segment is declared as a string argument, so an ID such as "12" stays text
        // rather than becoming a number.
        composable(
            route = "entry/{measureId}",
            arguments = listOf(navArgument("measureId") { type = NavType.StringType })
        ) {
            // This destination hands the screen only its back callback, not the ID.
            ReadingEntryScreen(
                onBack = { navController.popBackStack() }
            )
        }

        composable("history") {
            HistoryScreen(
                onBack = { navController.popBackStack() }
            )
        }
    }
}
