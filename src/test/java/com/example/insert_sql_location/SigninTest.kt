/*
 * Drives the sign-in screen end to end under Robolectric against a local HTTP backend that each
 * test starts fresh and stops. Each test either fills and submits the form through signIn or
 * builds the activity from an intent. It then pumps the main looper until the expected result
 * shows: a started Index_mapView intent, an error dialog or a toast. Tokens handed to the next
 * screen are checked by calling the backend directly, which answers 401 to any token it did not
 * issue. Saved-login tests rely on shared preferences carrying over between activities built
 * within one test.
 */
package com.example.insert_sql_location

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import backend.BackendServer

import com.example.insert_sql_location.controller.NetworkController

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SigninTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        // A new server per test means its sessions and location records start empty; startBackend
        // also writes its address into the "settings" preferences before any activity is built.
        server = startBackend()
    }

    @After
    fun tearDown() {
        // Stops the server at once; every test starts its own on a fresh local port.
        server.stop()
    }

    /**
     * Builds a resumed SigninActivity from a plain intent, fills invite code, email and password,
     * sets the save box and taps login; the request answers on other threads, so callers must wait
     * for its outcome.
     */
    private fun signIn(code: String, email: String, password: String, save: Boolean = false): SigninActivity {
        val activity = Robolectric.buildActivity(SigninActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.inviteCode).setText(code)
        activity.findViewById<EditText>(R.id.etEmail).setText(email)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<CheckBox>(R.id.save_login_data).isChecked = save
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        return activity
    }

    private fun deviceScreenStartedBy(activity: SigninActivity): Intent {
        // peekNextStartedActivity leaves the intent queued while waiting; nextStartedActivity
        // below removes it, which the later null checks in the tests rely on.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Index_mapView::class.java.name, started.component?.className)
        return started
    }

    @Test
    fun signingInOpensTheDeviceScreenWithTheToken() {
        val activity = signIn(INVITE_CODE, EMAIL, PASSWORD)

        val started = deviceScreenStartedBy(activity)
        // The backend answers 401 to tokens it has not issued, so 200 shows the intent carries a
        // live session token.
        assertEquals(200, request(server, "GET", "/devices", token = started.getStringExtra("token")).first)
        // crew01 is the user name the backend returns on login, group_name carries the invite code
        // as typed, and with no alert the message extra is an empty JSON object.
        assertEquals("crew01", started.getStringExtra("user"))
        assertEquals(INVITE_CODE, started.getStringExtra("group_name"))
        assertEquals("{}", started.getStringExtra("messageJson"))
        // The sign-in screen finishes itself once the device screen is started.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRefusedSignInShowsTheLoginErrorWithTheStatus() {
        val activity = signIn(INVITE_CODE, EMAIL, "wrong password")

        waitUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Login Error", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        // The wrong password makes the backend reply 401, and the dialog text begins with that
        // status.
        assertTrue(dialog.findViewById<TextView>(android.R.id.message).text.startsWith("Error 401: "))
        // After a failure the spinner is hidden again and no screen is started.
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.progressBar).visibility)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun anEmptyFieldSendsNothing() {
        // An empty email must stop the request before it is sent, so the spinner never shows.
        val activity = signIn(INVITE_CODE, "", PASSWORD)
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.progressBar).visibility)

        val intent = Intent(RuntimeEnvironment.getApplication(), SigninActivity::class.java)
            .putExtra("autologin", true).putExtra("messageJson", "{}")
        // Auto-login with no saved invite code ends in a toast about the missing code instead of a
        // request.
        val autoLogin = Robolectric.buildActivity(SigninActivity::class.java, intent).setup().get()
        assertEquals("초대 코드가 입력되지 않았습니다.", ShadowToast.getTextOfLatestToast())

        // Draining the main looper lets any queued start run before checking that neither activity
        // opened anything.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(shadowOf(autoLogin).nextStartedActivity)
    }

    @Test
    fun aSavedLoginSignsInByItselfUntilItIsUnchecked() {
        deviceScreenStartedBy(signIn(INVITE_CODE, EMAIL, PASSWORD, save = true))
        val saved = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        // Saving the login must not store the plain password among the preference values.
        assertFalse(PASSWORD in saved.all.values)

        // A plain launch with no extras finds the box checked and signs in without a tap, with a
        // token the backend accepts.
        val next = Robolectric.buildActivity(SigninActivity::class.java).setup().get()

        assertTrue(next.findViewById<CheckBox>(R.id.save_login_data).isChecked)
        val started = deviceScreenStartedBy(next)
        assertEquals(200, request(server, "GET", "/devices", token = started.getStringExtra("token")).first)

        val app = RuntimeEnvironment.getApplication()
        // This activity is built with autologin false, then signs in by hand with the box cleared.
        val unchecking = Robolectric.buildActivity(SigninActivity::class.java,
            Intent(app, SigninActivity::class.java).putExtra("autologin", false)).setup().get()
        unchecking.findViewById<CheckBox>(R.id.save_login_data).isChecked = false
        unchecking.findViewById<Button>(R.id.btnLogin).performClick()
        deviceScreenStartedBy(unchecking)
        // After that unchecked sign-in, a fresh launch shows the box cleared and starts nothing,
        // even once the looper drains.
        val last = Robolectric.buildActivity(SigninActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(last.findViewById<CheckBox>(R.id.save_login_data).isChecked)
        assertNull(shadowOf(last).nextStartedActivity)
    }

    @Test
    fun aTappedAlertSignsInWithTheSavedLoginAndHandsTheAlertOn() {
        deviceScreenStartedBy(signIn(INVITE_CODE, EMAIL, PASSWORD, save = true))
        // The alert is a JSON object naming a buoy; its text must reach the device screen
        // unchanged.
        val alert = JSONObject().put("BUOY_ID", "dis_1001").toString()
        val tap = Intent(RuntimeEnvironment.getApplication(), SigninActivity::class.java)
            .putExtra("autologin", true).putExtra("messageJson", alert)

        val activity = Robolectric.buildActivity(SigninActivity::class.java, tap).setup().get()

        val started = deviceScreenStartedBy(activity)
        assertEquals(alert, started.getStringExtra("messageJson"))
        // The first start was already taken from the queue, so sleeping and draining again checks
        // that the tap does not open the device screen a second time.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun renewingAnUnknownTokenFails() {
        val context = RuntimeEnvironment.getApplication()
        // refreshToken is a suspend call; outcomeOf runs it and waits, capturing any thrown error
        // as a failed Result.
        val outcome = outcomeOf { NetworkController().refreshToken(context, "no such token") }

        // The backend answers 401 to an unknown token, which Volley reports as an AuthFailureError
        // whose name appears in the message.
        assertTrue(outcome.exceptionOrNull()!!.message!!.contains("AuthFailureError"))
    }
}
