/*
 * Draws an app's icon in Compose, loading it through PackageManager on the IO dispatcher inside
 * produceState. The load restarts whenever the package, the user or the pixel size changes. The
 * placeholder stays until a bitmap arrives, and stays for good when loading returns null.
 */
package dev.gallanix.appopsnext.presentation.components

import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import android.os.UserHandle
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.core.graphics.drawable.toBitmap
import dev.gallanix.appopsnext.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The launcher icon of [packageName], loaded off the main thread. Apps of another user get that
 * user's badge; while loading, or when the package has no readable icon, the default app icon is
 * shown.
 */
@Composable
fun AppIcon(
    packageName: String,
    appLabel: String,
    size: Dp,
    userId: Int? = null,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The size is converted to pixels for the bitmap. It is clamped to 1 because toBitmap cannot
    // create a bitmap with a zero side.
    val sizePx = with(LocalDensity.current) { size.roundToPx() }.coerceAtLeast(1)
    // Starts from null, so the placeholder draws on the first frame. Each key change cancels the
    // previous load and starts a new one.
    val icon by produceState<ImageBitmap?>(null, packageName, userId, sizePx) {
        value = withContext(Dispatchers.IO) { loadIcon(context, packageName, userId, sizePx) }
    }
    val description = stringResource(R.string.app_icon_description, appLabel)
    val loaded = icon
    if (loaded != null) {
        Image(bitmap = loaded, contentDescription = description, modifier = modifier.size(size))
    } else {
        Image(
            painter = painterResource(R.drawable.ic_default_app),
            contentDescription = description,
            modifier = modifier.size(size),
        )
    }
}

private fun loadIcon(context: Context, packageName: String, userId: Int?, sizePx: Int): ImageBitmap? {
    val packageManager = context.packageManager
    val drawable = try {
        packageManager.getApplicationIcon(packageName)
    } catch (_: PackageManager.NameNotFoundException) {
        return null
    }
    // A null userId means no user is specified, and the icon is not badged.
    val user = userId?.let(UserHandle::of)
    // Only a user other than this process's own adds the badge, so a userId equal to the current
    // user gives the plain icon.
    val badged = if (user != null && user != Process.myUserHandle()) {
        packageManager.getUserBadgedIcon(drawable, user)
    } else {
        drawable
    }
    // Any failure to rasterize the drawable gives null, which the caller shows as the default
    // icon.
    return runCatching { badged.toBitmap(sizePx, sizePx).asImageBitmap() }.getOrNull()
}
