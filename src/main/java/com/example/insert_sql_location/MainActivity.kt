/*
 * Lets the user set a device id, a server address and an on/off choice, and saves them to shared
 * preferences only when the back-press dialog's save button is chosen. Location fixes reach the
 * shared locationJson from the GPS listener, from the bound LocationService once it connects, and
 * from the search button. Pressing start runs a once-a-second runnable on the main handler that
 * posts the coordinates to the server, skipping repeats. The stop flag is read on the next tick,
 * which ends the loop. The latest button fetches stored records and lists them with times
 * converted from UTC to Seoul time. The service is bound only after every location permission it
 * checks for is granted.
 */
package com.example.insert_sql_location

import android.Manifest
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var radioGroup: RadioGroup
    private lateinit var radioOn: RadioButton
    private lateinit var radioOff: RadioButton
    private lateinit var editDeviceId: EditText
    private lateinit var editServerAddress: EditText
    private lateinit var logs: TextView
    private lateinit var location_send_start: Button
    private lateinit var location_send_stop: Button
    /**
     * Passed to getSharedPreferences by both saveData and loadData, so both read and write the
     * same private file.
     */
    private var MODE: Int = Context.MODE_PRIVATE
    private val PREF_NAME = "settings" // SharedPreferences 이름

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so every use goes
     * through a safe call.
     */
    private var locationService: LocationService? = null
    /**
     * Holds bindService's result; onDestroy calls unbindService only when this is true.
     */
    private var isServiceBound = false
    // 한 화면에 하나의 Volley 큐
    private val requestQueue by lazy { Volley.newRequestQueue(this) }
    /**
     * Bound to the main looper, so the send runnable and everything it touches run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One code covers both permission request paths, so onRequestPermissionsResult cannot tell
     * which path made the request.
     */
    private val LOCATION_PERMISSION_REQUEST_CODE = 1001
    /**
     * Set by the stop button and read at the start of each tick; starting the loop again clears
     * it.
     */
    private var stopLocationSending = false
    /**
     * The last coordinates and type that went past the duplicate check; sendLocationDataToServer
     * compares each new tick against them.
     */
    public var lastLatitude: Double? = null
    public var lastLongitude: Double? = null
    public var last_dis_res: String? = null
    /**
     * Counts consecutive ticks skipped as unchanged; once it passes 10, the next unchanged tick is
     * sent anyway and the count resets to 0.
     */
    public var err_count = 0
    /**
     * Flips on every tick so the start button alternates between gray and green while sending
     * runs.
     */
    private var isGrayBackground = false // 배경 색 상태를 추적
    private var lastSentTime: Long = 0 // 마지막 전송 시간 저장

    // LocationManager를 지연 초기화
    private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    /**
     * Goes up on every tick that reaches sendLocationDataToServer, skipped or sent, and returns to
     * 0 when the loop stops.
     */
    public var message_count = 0
    /**
     * The one location object read by the search button and the send loop. It is replaced by the
     * service's data on connect, and the GPS listener writes LAT and LNG into whichever object it
     * currently holds.
     */
    private var locationJson = JSONObject()



    @SuppressLint("WrongViewCast", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        radioGroup = findViewById(R.id.radioGroup)
        radioOn = findViewById(R.id.radio_on)
        radioOff = findViewById(R.id.radio_off)
        editDeviceId = findViewById(R.id.edit_device_id)
        editServerAddress = findViewById(R.id.edit_server_address)
        logs = findViewById(R.id.logs)


        // 위치 권한 요청
        checkLocationPermission()
        // 불러오기
        val selectedRadio = loadData("selectedRadio")
        // With nothing stored, loadData gives built-in defaults for these two keys, while
        // selectedRadio comes back null and so selects off.
        val deviceId = loadData("deviceId")
        val serverAddress = loadData("serverAddress")
        
        
        // 적용
        if(selectedRadio =="on"){
            radioOn.isChecked=true
        } else{
            radioOff.isChecked=true
        }
        editDeviceId.setText(deviceId)
        editServerAddress.setText(serverAddress)


        val searchButton = findViewById<Button>(R.id.button_search)
        // The toast shows coordinates only when both LAT and LNG are present.
        searchButton.setOnClickListener {
            // Before the service has connected, the screen's own location data is shown.
            locationJson = locationService?.getLocationData() ?: locationJson
            if (locationJson.has("LAT") && locationJson.has("LNG")) {
                val latitude = locationJson.getDouble("LAT")
                val longitude = locationJson.getDouble("LNG")
                val message = "현재 위치 - 위도(LAT): $latitude, 경도(LNG): $longitude"
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "위치 정보가 없습니다.", Toast.LENGTH_SHORT).show()
            }
        }

        // Bind location_send button
        location_send_start = findViewById(R.id.location_send_start)
        location_send_start.setOnClickListener {
            startLocationSending(location_send_start)
        }

        // Bind location_send button
        location_send_stop = findViewById(R.id.location_send_stop)
        location_send_stop.setOnClickListener {
            stopLocationSending(location_send_start)
        }
        // Bind latest button
        val latestButton = findViewById<Button>(R.id.button_latest)
        latestButton.setOnClickListener {
            val serverAddress = editServerAddress.text.toString()
            // The on radio gives the prefix "dis_" and off gives "res_"; it is joined to the
            // device id to form the id the server stores.
            val type = if (radioOn.isChecked) "dis_" else "res_"
            val deviceId = editDeviceId.text.toString()
            // The path ends in a fixed trailing segment after the prefixed device id.
            val url = "$serverAddress/location_getbytime/$type$deviceId/60"

            // 문자열 요청 생성
            val stringRequest = StringRequest(Request.Method.GET, url,
                Response.Listener { response ->
                    try {
                        // 응답을 JSONArray로 파싱
                        val jsonArray = JSONArray(response)
                        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                        // REG_DT is read as UTC and rewritten in Seoul time, so 03:00:00 UTC is
                        // shown as 12:00:00.
                        sdf.timeZone = TimeZone.getTimeZone("UTC")

                        val koreanSdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        koreanSdf.timeZone = TimeZone.getTimeZone("Asia/Seoul")

                        val formattedResponse = StringBuilder()

                        // A record missing any of these keys throws JSONException, which replaces
                        // the whole list with the parse error message.
                        for (i in 0 until jsonArray.length()) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val regDateUTC = jsonObject.getString("REG_DT")
                            val date = sdf.parse(regDateUTC) // UTC 기준으로 파싱
                            val koreanDate = koreanSdf.format(date)
                            val deviceId = jsonObject.getString("DEVICE_ID")
                            val lat = jsonObject.getDouble("LAT")
                            val lng = jsonObject.getDouble("LNG")

                            formattedResponse.append("DEVICE_ID: $deviceId\n")
                            formattedResponse.append("LAT: $lat\n")
                            formattedResponse.append("LNG: $lng\n")
                            formattedResponse.append("REG_DT: $koreanDate\n\n")
                        }
                        runOnUiThread {
                            logs.text = formattedResponse.toString()
                        }
                    } catch (e: JSONException) {
                        logs.text = "JSON 파싱 오류: ${e.message}"
                    } catch (e: ParseException) {
                        logs.text = "날짜 변환 오류: ${e.message}"
                    }
                },
                Response.ErrorListener { error ->
                    logs.text = error.toString()
                })
            requestQueue.add(stringRequest)
        }
        checkLocationPermission()
        // 위치 업데이트 요청
        requestLocationUpdates()

    }

    /**
     * commit writes synchronously, so the values are on disk before the save button's finish()
     * call that follows.
     */
    private fun saveData(key: String, value: String) {
        val sharedPref = getSharedPreferences(PREF_NAME, MODE)
        val editor = sharedPref.edit()
        editor.putString(key, value)
        editor.commit()
    }

    /**
     * Only deviceId and serverAddress have non-null defaults; any other key falls back to null.
     */
    private fun loadData(key: String): String? {
        val sharedPref = getSharedPreferences(PREF_NAME, MODE)
        if(key=="deviceId"){
            return sharedPref.getString(key, "test") // 기본값 설정 가능
        }else if(key=="serverAddress"){
            return sharedPref.getString(key, "http://location-server.example:3000") // 기본값 설정 가능
        }else{
            return sharedPref.getString(key, null) // 기본값 설정 가능
        }

    }

    /**
     * Save stores the radio choice and both fields and closes the screen, don't save closes
     * without storing, and cancel only dismisses the dialog and stays on the screen.
     */
    private fun showSaveConfirmationDialog() {
        val alertDialog = AlertDialog.Builder(this)
            .setTitle("저장 여부")
            .setMessage("변경된 내용을 저장하시겠습니까?")
            .setPositiveButton("저장") { _, _ ->
                // Save data before navigating back
                val selectedRadioId = radioGroup.checkedRadioButtonId
                val selected = if (selectedRadioId == R.id.radio_on) "on" else "off"
                saveData("selectedRadio", selected)

                val deviceId = editDeviceId.text.toString()
                val serverAddress = editServerAddress.text.toString()
                saveData("deviceId", deviceId)
                saveData("serverAddress", serverAddress)
                finish()
            }
            .setNegativeButton("저장 안함") { _, _ ->
                // Do not save data, just navigate back
                finish()
            }
            .setNeutralButton("취소") { dialog, _ ->
                dialog.dismiss()
            }
            .create()
        alertDialog.show()
    }

    override fun onBackPressed() {
        // 화면 종료는 대화상자의 선택에 맡김
        showSaveConfirmationDialog()
    }



    /**
     * Receives GPS fixes after requestLocationUpdates registers it, writes them into locationJson
     * and shows a toast; the three status callbacks do nothing.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            val latitude = location.latitude
            val longitude = location.longitude

            // 위치 값을 JSONObject에 저장
            locationJson.put("LAT", latitude)
            locationJson.put("LNG", longitude)

            // Toast 메시지 생성
            val locationMessage = "현재 위치 - 위도(LAT): $latitude, 경도(LNG): $longitude"
            Toast.makeText(this@MainActivity, locationMessage, Toast.LENGTH_SHORT).show() // Toast 잠깐 출력
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }


    /**
     * Each tick first checks the stop flag, then sends if at least 1000 ms have passed since the
     * last send, reschedules itself and toggles the start button's color.
     */
    private val locationSendingRunnable = object : Runnable {
        override fun run() {
            // Stopping re-enables start and clears message_count, and it returns before
            // postDelayed, so the loop ends here.
            if (stopLocationSending) {
                // 중지 신호가 있을 때 스레드를 종료하고 콜백 제거
                handler.removeCallbacks(this)
                location_send_start.isEnabled=true
                message_count = 0
                return
            }

            val currentTime = System.currentTimeMillis() // 현재 시간을 밀리초 단위로 가져옴
            // lastSentTime starts at 0, so the first tick after start always sends.
            if (currentTime - lastSentTime >= 1000) { // 전송 간격이 1초 이상인지 확인
                lastSentTime = currentTime // 현재 시간으로 마지막 전송 시간 업데이트
                sendLocationDataToServer() // 서버로 위치 데이터 전송
            }
            handler.postDelayed(this, 1000)

            // 배경 색 변경
            if (isGrayBackground) {
                location_send_start.setBackgroundColor(Color.GREEN)
            } else {
                location_send_start.setBackgroundColor(Color.GRAY)
            }
            isGrayBackground = !isGrayBackground

        }
    }

    /**
     * Binding happens only if fine, coarse and, on Q and later, background permission are all
     * held; otherwise fine and coarse are requested and the later result handler binds.
     */
    private fun checkLocationPermission() {
        val fineLocationPermission = Manifest.permission.ACCESS_FINE_LOCATION
        val coarseLocationPermission = Manifest.permission.ACCESS_COARSE_LOCATION
        val backgroundLocationPermission = Manifest.permission.ACCESS_BACKGROUND_LOCATION

        val hasFineLocationPermission = ActivityCompat.checkSelfPermission(this, fineLocationPermission) == PackageManager.PERMISSION_GRANTED
        val hasCoarseLocationPermission = ActivityCompat.checkSelfPermission(this, coarseLocationPermission) == PackageManager.PERMISSION_GRANTED
        val hasBackgroundLocationPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.checkSelfPermission(this, backgroundLocationPermission) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }

        if (hasFineLocationPermission && hasCoarseLocationPermission && hasBackgroundLocationPermission) {
            // 이미 권한이 있는 경우
            bindLocationService()
        } else {
            // 권한 요청
            val permissionsToRequest = mutableListOf<String>()
            permissionsToRequest.add(fineLocationPermission)
            permissionsToRequest.add(coarseLocationPermission)

            // On Q and later, the app settings screen is opened as well as the permission dialog.
            // Both appear together.
            // From R on, a request that includes background location is ignored; it is granted
            // in the settings screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q, background location is requested with the others; from R on it is left out
                // of the request.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) permissionsToRequest.add(backgroundLocationPermission)

                // 설정 화면으로 이동해야 하는 경우
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.fromParts("package", packageName, null)
                intent.data = uri
                startActivity(intent)
            }
            ActivityCompat.requestPermissions(

                this,
                permissionsToRequest.toTypedArray(),
                LOCATION_PERMISSION_REQUEST_CODE
            )
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the connection callbacks below
     * then fill or clear locationService.
     */
    private fun bindLocationService() {
        // LocationService와 MainActivity 간의 연결

        // LocationService 바인딩
        val intent = Intent(this, LocationService::class.java)
        isServiceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)

    }
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // LocationService에 연결되었을 때 실행

            val binder = service as LocationService.LocalBinder
            locationService = binder.getService()
            // The !! makes a null result from getLocationData throw here; otherwise the screen's
            // locationJson is replaced by the service's data.
            locationJson  = locationService?.getLocationData()!!

        }

        override fun onServiceDisconnected(name: ComponentName?) {
            locationService = null
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // Only the first result, fine location, decides between binding the service and
            // opening the app's settings screen.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                bindLocationService()
            } else {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.fromParts("package", packageName, null)
                intent.data = uri
                startActivity(intent)
            }
        }
    }

    private fun requestLocationUpdates() {
        // Without fine permission this only asks again, and no listener is registered on this
        // call.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // GPS fixes arrive at most about every 10 seconds and only after 10 metres of
            // movement, so the once-a-second sends often repeat the same point.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                10000L, // 10초 간격
                10f,   // 10미터 이동 시 업데이트
                locationListener
            )
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST_CODE
            )
        }
    }

    /**
     * The view passed in is the start button; disabling it keeps a second press from posting the
     * runnable twice.
     */
    private fun startLocationSending(view: View) {
        view.isEnabled = false // 버튼 비활성화
        stopLocationSending = false // 중지 신호 초기화
        // Every tick, the first included, is posted to the main-looper handler and runs on the UI
        // thread.
        handler.post(locationSendingRunnable) // 위치 전송 시작
    }

    /**
     * The caller passes the start button here, so it is that button that is disabled and turned
     * green until the next tick re-enables it.
     */
    private fun stopLocationSending(view: View) {
        view.isEnabled = false // 버튼 비활성화
        stopLocationSending = true // 중지 신호 설정
        view.setBackgroundColor(Color.GREEN) // 배경 색을 초록색으로 변경
    }

    private fun sendLocationDataToServer() {
        val serverAddress = editServerAddress.text.toString()

        // Falls back to the service's data only when the screen's object has no LAT yet.
        if (!locationJson.has("LAT")) {
            locationJson  = locationService?.getLocationData() ?: locationJson
        }




        // optDouble gives NaN for a missing key. NaN never compares equal, so ticks without
        // coordinates are never treated as unchanged.
        val currentLatitude = locationJson.optDouble("LAT")
        val currentLongitude = locationJson.optDouble("LNG")

        val type = if (radioOn.isChecked) "dis_" else "res_"
        val device_id = type + editDeviceId.text
        val isaes = "Y"


        message_count= message_count+1


        // For example, with the same point and type on every tick, err_count climbs from 0 to 11
        // over 11 skipped ticks, and the 12th tick is sent and resets the count.
        if (lastLatitude == currentLatitude && lastLongitude == currentLongitude && last_dis_res == type&& err_count<=10) {
            // 위치 데이터가 변경되지 않았으면 전송하지 않음
            runOnUiThread {
                logs.text = "Message: 위치 변함 없음\nLAT: $currentLatitude\nLNG: $currentLongitude" +"\n" + "no send Count: " + err_count
                // The handler already runs on the UI thread, so this block runs right away and the
                // increment is in place before the next tick.
                err_count = err_count + 1
            }
            return
        } else{
            lastLatitude = currentLatitude
            lastLongitude = currentLongitude
            last_dis_res = type
            err_count = 0
        }

        val jsonObjectSend = JSONObject()

        // JSON 요청 본문 생성
        if (locationJson.has("LAT")) {
            // getString turns the stored double into its text form, so LAT and LNG go to the
            // server as strings.
            jsonObjectSend.put("LAT", locationJson.getString("LAT"))
        }
        // LNG 값 추가
        if (locationJson.has("LNG")) {
            jsonObjectSend.put("LNG", locationJson.getString("LNG"))
        }
        jsonObjectSend.put("DEVICE_ID", device_id)
        jsonObjectSend.put("IS_AES", isaes)

        // The screen's one Volley queue carries every send.
        val url = "$serverAddress/location_insert"

        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST, url, jsonObjectSend,
            Response.Listener { response ->
                val message = response.getString("message")
                runOnUiThread {
                    logs.text = "Message: $message\nLAT: ${locationJson.optString("LAT")}\nLNG: ${locationJson.optString("LNG")}"+"\n" + "Message Count: " + message_count
                }
            },
            Response.ErrorListener { error ->
                val errorMessage = "서버 요청 실패: ${error.message}"
                Log.e("ServerRequest", errorMessage)
                runOnUiThread {
                    logs.text = "$errorMessage "+ message_count
                }
            }
        )

        requestQueue.add(jsonObjectRequest)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The send loop ends with the screen; the service is unbound only if it was bound.
        handler.removeCallbacks(locationSendingRunnable)
        // Removing the listener and the pending runnable stops GPS callbacks and ticks from
        // reaching the screen after it is destroyed.
        locationManager.removeUpdates(locationListener)
        if (isServiceBound) unbindService(serviceConnection) // 서비스 연결 해제
    }
}
