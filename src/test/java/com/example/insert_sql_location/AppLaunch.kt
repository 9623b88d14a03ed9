package com.example.insert_sql_location

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper

import backend.BackendServer

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: with the backend stand-in running and the server address setting pointing
 * at it, launches the two launcher activities under Robolectric and saves a picture of each screen
 * under target/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLaunch {

    @Test
    fun launch() {
        val server = BackendServer().start()
        // commit writes synchronously, so the address is saved before either activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
            .edit().putString("serverAddress", server.address).commit()
        // The two launcher activities are launched one after the other in one run, against the
        // same backend.
        for (activityClass in listOf<Class<out Activity>>(SigninActivity::class.java, MainActivity::class.java)) {
            val activity = Robolectric.buildActivity(activityClass).setup().get()
            // Pending main-looper work runs first, so the screen is laid out before it is drawn.
            shadowOf(Looper.getMainLooper()).idle()
            val screen = activity.window.decorView
            // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw
            // produce real pixels.
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            // The file name is the activity's simple name, so a rerun overwrites the previous
            // picture.
            val file = File("target/${activityClass.simpleName}.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("${activityClass.simpleName} screen: ${file.absolutePath}")
        }
        server.stop()
    }
}
