package dev.gallanix.appopsnext

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dev.gallanix.appopsnext.shizuku.model.PrivilegedServiceState
import dev.gallanix.appopsnext.stubs.DeviceStandIn
import dev.gallanix.appopsnext.stubs.ReleaseServerStandIn
import dev.gallanix.appopsnext.stubs.ShizukuServerStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: Robolectric plays Android. It lays the device stand-in's input (the sample,
 * or the file given with -Dinput=FILE), installs user 0's packages in the host's PackageManager,
 * hands the Shizuku server stand-in to the app, points the update check at the release-server
 * stand-in (stubs/release/latest.json), launches MainActivity and writes a PNG of the first screen
 * to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<AppOpsNextApplication>()
        DeviceStandIn.load(System.getProperty("input")?.let(::File))
        DeviceStandIn.installPackages(app)
        ShizukuServerStandIn(app).install()
        ReleaseServerStandIn(File("stubs/release/latest.json")).pointAppHere()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 30_000
        while (app.privilegedServiceClient.state.value !is PrivilegedServiceState.Connected &&
            System.currentTimeMillis() < deadline
        ) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val root = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("buildDir", "target"), "start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the first screen: ${png.absolutePath}")
    }
}
