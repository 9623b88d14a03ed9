/*
 * Handles sign-in for a group: it reads an invite code, email and password, sends them with a
 * SHA-256 hex hash of the password to NetworkController.loginUser, and on success opens
 * Index_mapView with the returned token and user. Saved credentials live in the "MyPrefs" shared
 * preferences, keeping the hash rather than the typed password, and are written back into the
 * fields at startup. loadLoginData must run after the views are bound, because attemptAutoLogin
 * reads its values from those fields and then hands off to login. A messageJson string passes
 * unchanged from the launching intent through login to the next screen.
 */
package com.example.insert_sql_location

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.example.insert_sql_location.controller.NetworkController

import java.security.MessageDigest

import kotlinx.coroutines.launch

import org.json.JSONObject

class SigninActivity : AppCompatActivity() {


    private var tvSignUp:TextView?=null
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var inviteCode: EditText
    private lateinit var btnLogin: Button
    private lateinit var networkController: NetworkController
    private lateinit var progressBar: ProgressBar

    private lateinit var saveLoginCheckbox: CheckBox
    /**
     * Holds the stored hash after loadLoginData fills the password field, so login can tell that
     * the field already contains a hash and must not hash it a second time.
     */
    private var savedPasswordHash: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.signin) // XML 레이아웃 연결

        networkController = NetworkController()

        // XML의 요소들과 변수 연결
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        inviteCode = findViewById(R.id.inviteCode)
        btnLogin = findViewById(R.id.btnLogin)
        progressBar = findViewById(R.id.progressBar)

        saveLoginCheckbox = findViewById(R.id.save_login_data)
        // 로그인 버튼 클릭 이벤트 리스너
        btnLogin.setOnClickListener {
            // A manual login has no incoming message, so an empty JSON object is forwarded to the
            // next screen.
            login("{}") // 기본 빈 JSON 문자열 전달
        }

        // 저장된 로그인 정보 불러오기
        loadLoginData()
        // 인텐트에서 자동 로그인 여부 확인
        val autoLogin = intent.getBooleanExtra("autologin", false)
        // The "autologin" extra defaults to false here, so only an explicit true with a non-null
        // messageJson triggers this second path; loadLoginData skips its own auto-login when
        // messageJson is present, so only one of the two runs.
        if (autoLogin) {
            val messageJson = intent.getStringExtra("messageJson")
            if (messageJson != null) {
                attemptAutoLogin(messageJson)
            }
        }
        // 회원가입 버튼 클릭 이벤트 리스너
        tvSignUp = findViewById<TextView>(R.id.tvSignUp)
        tvSignUp?.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/signup"))
            startActivity(browserIntent)
        }
        val web_site_go = findViewById<TextView>(R.id.web_site_go)
        web_site_go.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/signin"))
            startActivity(browserIntent)
        }
        // 회사 Web 사이트 이벤트 리스너
        val seabank_website = findViewById<ImageView>(R.id.seabank_website)
        seabank_website.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/"))
            startActivity(browserIntent)
        }

        // Returning true consumes the Done action, and focus moves to the button without
        // submitting; any other action returns false so the default handling runs.
        etPassword.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // "완료" 버튼이 클릭되었을 때 로그인 버튼을 누르도록 포커스 이동
                btnLogin.requestFocus()
                true
            } else {
                false
            }
        }
    }
    //비밀번호 hash
    private fun hashPassword(password: String): String {
        // Produces 64 uppercase hex characters, two per digest byte; for example a byte of 10
        // becomes "0A".
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(password.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02X".format(it) }
    }

    // 로그인 함수
    private fun login(messageJson: String) {
        val email = etEmail.text.toString()
        val password = etPassword.text.toString()
        val code = inviteCode.text.toString()//db
        // 저장된 로그인은 이미 해시된 비밀번호를 담고 있음
        val hashedPassword = if (password == savedPasswordHash) password else hashPassword(password) // 비밀번호해시처리
        // If any of the three fields is empty, nothing happens and no message is shown.
        if (email.isNotEmpty() && password.isNotEmpty() && code.isNotEmpty()) {
            progressBar.visibility = View.VISIBLE
            lifecycleScope.launch {
                try {
                    val response = networkController.loginUser(this@SigninActivity,
                        code, email, hashedPassword)
                    Log.d("LoginSuccess", "login response received")
                    // A missing "token" or "user" key makes getString throw, which goes to the
                    // catch block and shows the error dialog.
                    val jsonResponse = JSONObject(response)
                    val token = jsonResponse.getString("token")
                    val user = jsonResponse.getString("user")

                    // Credentials are saved or cleared only after the response has been parsed, so
                    // a failed login leaves the stored values untouched.
                    saveLoginData(code, email, hashedPassword)

                    val intent = Intent(this@SigninActivity, Index_mapView::class.java) // 다음 화면으로 이동
                    intent.putExtra("token", token)
                    intent.putExtra("user", user)
                    intent.putExtra("group_name", code)
                    intent.putExtra("messageJson", messageJson)  // messageJson을 전달

                    startActivity(intent)
                    // Finishing removes this screen from the back stack, so pressing back from the
                    // map does not return to sign-in.
                    finish()

                } catch (e: Exception) {
                    Log.e("LoginError", e.toString())
                    // The finally block still hides the progress bar after the dialog is
                    // requested.
                    showErrorDialog(e.message ?: "Unknown error")
                } finally {
                    progressBar.visibility = View.GONE
                }
            }
        }
    }
    // 로그인 정보 저장 함수
    private fun saveLoginData(code: String, email: String, password: String) {
        // Unchecking the box clears the whole "MyPrefs" file, not only these four keys.
        if (saveLoginCheckbox.isChecked) {
            val sharedPref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
            with(sharedPref.edit()) {
                putString("inviteCode", code)
                putString("email", email)
                putString("password", password)
                putBoolean("saveLogin", true)
                apply()
            }
        } else {
            // 체크 해제 시 저장된 로그인 정보 삭제
            getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().clear().apply()
        }
    }

    // 로그인 정보 불러오기 함수
    private fun loadLoginData() {
        val sharedPref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        val saveLogin = sharedPref.getBoolean("saveLogin", false)
        // Unlike onCreate, this defaults to true, so a launch with no "autologin" extra still
        // auto-logs in when saved data exists.
        val autoLogin = intent.getBooleanExtra("autologin", true) //true
        if (saveLogin) { //자동로그인 기능based on 체크 유무
            val savedInviteCode = sharedPref.getString("inviteCode", "")
            val savedEmail = sharedPref.getString("email", "")
            val savedPassword = sharedPref.getString("password", "")
            if (!savedInviteCode.isNullOrEmpty() && !savedEmail.isNullOrEmpty() && !savedPassword.isNullOrEmpty()) {
                inviteCode.setText(savedInviteCode)
                etEmail.setText(savedEmail)
                etPassword.setText(savedPassword)
                // The stored value is the hash written by saveLoginData, so this becomes the
                // marker that login compares against.
                savedPasswordHash = savedPassword
                // 알림으로 열린 경우 onCreate가 messageJson과 함께 한 번만 로그인
                if (autoLogin && intent.getStringExtra("messageJson") == null) {
                    attemptAutoLogin("{}") // 기본 빈 JSON 문자열 전달
                    progressBar.visibility = View.VISIBLE
                }
            }
            // The box is ticked whenever the saveLogin flag is set, even if a stored field was
            // empty and the fields were not filled.
            saveLoginCheckbox.isChecked = true
        }
    }

    // 자동 로그인 시도 함수
    private fun attemptAutoLogin(messageJson: String) {
        // The values come from the text fields, not from preferences, so this works only after
        // loadLoginData or user input has filled them.
        val savedInviteCode = inviteCode.text.toString()
        val savedEmail = etEmail.text.toString()
        val savedPassword = etPassword.text.toString()
        when {
            savedInviteCode.isEmpty() -> showToast("초대 코드가 입력되지 않았습니다.")
            savedEmail.isEmpty() -> showToast("ID가 입력되지 않았습니다")
            savedPassword.isEmpty() -> showToast("비밀번호가 입력되지 않았습니다")
            else -> login(messageJson) // 여기서 전달된 messageJson을 사용
        }
    }

    // Toast 메시지 표사 함수
    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
    // 에러 다이얼로그 표시 함수
    private fun showErrorDialog(message: String) {
        // login calls this from a lifecycleScope coroutine, and runOnUiThread makes sure the
        // dialog is built on the main thread.
        runOnUiThread {
            AlertDialog.Builder(this)
                .setTitle("Login Error")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show()
        }
    }
}
