/*
 * Turns the home screen into a navigation destination by building one navigation callback for each
 * target and passing them, together with the shared view model, to HomeScreen. Each callback is
 * remembered with navController as the key, so HomeScreen gets the same lambda instances across
 * recompositions until the controller changes. Some routes are literal strings, while others are
 * built by NavRoutes from a device id or recipe id. The animation scope and back stack entry
 * parameters are not read.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvilia.ui.screen.home.HomeScreen
import com.lorvilia.viewmodel.AppViewModel

class HomeDestination(
    private val viewModel: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val onWifiProvisioning = remember(navController) {
            {
                navController.navigate(NavRoutes.wifiProvisioning(true))
            }
        }
        val onDeviceAdd = remember(navController) {
            {
                navController.navigate("device_add")
            }
        }
        val onDeviceList = remember(navController) {
            {
                navController.navigate("device_list")
            }
        }
        // The remembered lambda stays the same, and HomeScreen supplies the device id on each
        // call, so every call builds its own detail route.
        val onDeviceDetail = remember(navController) {
            { deviceId: String ->
                navController.navigate(NavRoutes.deviceDetail(deviceId))
            }
        }
        val onBeans = remember(navController) {
            { navController.navigate("beans") }
        }
        // This goes to the same beans route as onBeans but adds the newBean query argument set to
        // true, so the beans destination can tell the two entry paths apart.
        val onNewBean = remember(navController) {
            { navController.navigate("beans?newBean=true") }
        }
        val onBrewConfirm = remember(navController) {
            { recipeId: String -> navController.navigate(NavRoutes.brewConfirmBaseline(recipeId)) }
        }
        val onFavorites = remember(navController) {
            { navController.navigate("favorites") }
        }
        HomeScreen(
            viewModel = viewModel,
            onWifiProvisioning = onWifiProvisioning,
            onDeviceAdd = onDeviceAdd,
            onDeviceList = onDeviceList,
            onDeviceDetail = onDeviceDetail,
            onBeans = onBeans,
            onNewBean = onNewBean,
            onFavorites = onFavorites,
            onBrewConfirm = onBrewConfirm
        )
    }
}
