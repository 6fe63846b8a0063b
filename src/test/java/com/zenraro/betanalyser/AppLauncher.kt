package com.zenraro.betanalyser

import android.app.Activity
import android.graphics.Bitmap
import androidx.test.platform.app.InstrumentationRegistry
import apiserver.ApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The README's start command (mvn -q test -Dtest=AppLauncher): starts the API replacement server on
 * its sample data, then the launcher activity as a launcher would, lets the app's own flow run,
 * prints the texts of the screen it reaches and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class AppLauncher {

    @Test
    fun start() {
        // The server must be running before the launcher activity is built, so the screen's first
        // requests reach it.
        ApiServer.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The activity class is taken from the launcher entry rather than a fixed name.
        val type = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        var screen: Activity = Robolectric.buildActivity(type, launch).setup().get()
        TestSupport.idleUntil(3_000)
        // Follows each newly started screen until follow returns null, idling after every step.
        while (true) {
            screen = TestSupport.follow(screen) ?: break
            TestSupport.idleUntil(3_000)
        }
        println("Screen: " + screen.javaClass.simpleName)
        println(TestSupport.texts(screen.window.decorView).joinToString("\n"))
        // A dialog is printed only while it is still showing.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("Dialog:\n" + TestSupport.texts(it.window!!.decorView).joinToString("\n"))
        }
        val png = File("target/screen.png")
        // The screenshot needs the NATIVE graphics mode set on the class to draw real pixels.
        InstrumentationRegistry.getInstrumentation().uiAutomation.takeScreenshot()
            .compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        println("PNG: " + png.absolutePath)
    }
}
