/*
 * Shows devices as a table of serial, name and last-seen time, and blinks rows red and black to
 * draw attention. The host activity gets row clicks through the listener captured in onAttach.
 * initializeData builds rows once the view exists, and updateDataAndBlinkRow later refreshes a
 * row's time and starts it blinking. Both maps are keyed by buoy id text and shared by the row
 * builders and the blink routines, while a main-thread Handler reposts each blink tick.
 */
package com.example.insert_sql_location.components

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.example.insert_sql_location.Model.DeviceModel
import com.example.insert_sql_location.R
import com.example.insert_sql_location.interfaces.OnTableRowClickListener

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

class TableFragment : Fragment() {

    /**
     * Stays null when the host does not implement the interface, and every callback below is then
     * skipped.
     */
    private var listener: OnTableRowClickListener? = null
    private var deviceMap: HashMap<String, DeviceModel> = HashMap()
    private var sensorsLayout: LinearLayout? = null
    /**
     * Holds one row per buoy id, filled by addDataRows; only ids found here can be refreshed by
     * updateDataAndBlinkRow.
     */
    private val blinkingRows = HashMap<String, LinearLayout>()
    /**
     * A true value keeps a buoy's blink chain reposting itself, and false lets its next pending
     * tick end the chain.
     */
    private val isBlinkingMap = HashMap<String, Boolean>()
    private val blinkHandler = Handler(Looper.getMainLooper())
    private var mediaPlayer: MediaPlayer? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnTableRowClickListener) {
            listener = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.table_view_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rootLayout: LinearLayout = view.findViewById(R.id.root_layout)
        sensorsLayout = view.findViewById(R.id.sensors)

        addHeaderRow(rootLayout)
    }

    /**
     * If onViewCreated has not yet found the sensors layout, the map is stored but nothing is
     * drawn. Rows are appended to whatever the layout already holds.
     */
    fun initializeData(get_dataMap: HashMap<String, DeviceModel>) {
        this.deviceMap = get_dataMap
        sensorsLayout?.let { addDataRows(it) }
    }

    private fun addHeaderRow(rootLayout: LinearLayout) {
        val headerRow = createTableRow("\ubc88\ud638", "Serial", "Name", "Last Seen")
        rootLayout.addView(headerRow, 0)
        headerRow.setBackgroundColor(Color.parseColor("#B90000")) // HEX 코드 설정
    }

    private fun addDataRows(rootLayout: LinearLayout) {
        val blackColor = ContextCompat.getColor(requireContext(), R.color.black)
        // Rows follow buoy id order, and the number column is the 1-based position in that order,
        // so a device that fails to parse still uses up its number.
        val sortedDevices = deviceMap.values.sortedBy { it.buoyId }
        sortedDevices.forEachIndexed { index, device ->
            val order = (index + 1).toString()
            try {
                val lastSeen: String? = device.lastSeen
                if (lastSeen != null) {
                    Log.d("lastSeenStr", lastSeen)
                }
                // A missing, empty or "[]" value gives "No Data". Otherwise REG_DT is read from
                // the JSON, falling back to "Unknown".
                val formattedTime = if (lastSeen.isNullOrEmpty() || lastSeen == "[]") {
                    "No Data"
                } else {
                    val lastSeenJson = JSONObject(lastSeen)
                    val utcTime = lastSeenJson.optString("REG_DT", "Unknown")
                    convertUtcToKst(utcTime)
                }

                // Works on the formatted text, so "No Data" and "Unknown" never count as today. A
                // device seen today is reported to the listener as if clicked, while the table is
                // still being built.
                val isToday = isToday(formattedTime)
                if (isToday) {
                    listener?.onTableRowClick(device)
                }

                val row = createTableRow(
                    order,
                    device.serial.toString(),
                    device.buoyName.toString(),
                    formattedTime
                )
                // Clicking a blinking row only stops it; clicking any other row notifies the host
                // and starts blinking.
                row.setOnClickListener {
                    if (isBlinkingMap[device.buoyId] == true) {
                        stopBlinking(device.buoyId.toString())
                    } else {
                        listener?.onTableRowClick(device)
                        startBlinkingRow(row, device.buoyId.toString())
                    }
                }
                row.setOnLongClickListener {
                    listener?.onTableRowLongClick(device)
                    true
                }

                row.setBackgroundColor(blackColor)
                rootLayout.addView(row)
                blinkingRows[device.buoyId.toString()] = row

            } catch (e: Exception) {
                // A failure such as malformed JSON drops only this device's row.
                Log.e("TableFragment", "Error parsing JSON", e)
            }
        }
    }

    private fun isToday(dateStr: String): Boolean {
        // Matches the date prefix written by convertUtcToKst, so a formatted value beginning with
        // the current date counts as today.
        val currentDate = SimpleDateFormat("yyyy. MM. dd.", Locale.KOREA).format(Date())
        return dateStr.startsWith(currentDate)
    }

    /**
     * A UTC time of 15:30:00.000 becomes 12:30:00 on the next day with the Korean-locale AM/PM
     * marker, and a line break separates date and time. Input that does not fit the pattern yields
     * "Unknown".
     */
    private fun convertUtcToKst(utcTime: String): String {
        return try {
            val utcFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            utcFormat.timeZone = TimeZone.getTimeZone("UTC")
            val date = utcFormat.parse(utcTime)

            val kstFormat = SimpleDateFormat("yyyy. MM. dd.\na hh:mm:ss", Locale.KOREA)
            kstFormat.timeZone = TimeZone.getTimeZone("Asia/Seoul")
            kstFormat.format(date ?: return "Unknown")
        } catch (e: Exception) {
            "Unknown"
        }
    }

    /**
     * Takes up to four texts, one per column, and their weights add up to the weightSum of 100. A
     * fifth text would index past the weight list.
     */
    private fun createTableRow(vararg texts: String): LinearLayout {
        val row = LinearLayout(context)
        row.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            (50 * row.context.resources.displayMetrics.density).toInt()  // dp를 pixel로 변환
        )
        row.orientation = LinearLayout.HORIZONTAL
        row.weightSum = 100f  // 전체 합계가 100이 되도록 설정

        val weights = listOf(10f, 20f, 40f, 30f)
        // The setter reads this value as sp, so on a display of density 3 the text is 15 sp.
        val basicTextSize = 5f * (context?.resources?.displayMetrics?.density ?: 18f)
        val smallTextSize = 12f

        // 모든 TextView를 저장할 리스트 생성
        val textViews = mutableListOf<TextView>()

        texts.forEachIndexed { index, text ->
            val textView = TextView(context)
            val layoutParams = LinearLayout.LayoutParams(
                0,  // 동적으로 weight 설정을 위해 0으로 설정
                LinearLayout.LayoutParams.MATCH_PARENT,
                weights[index]
            )

            // Only the serial column gets a 25 dp start margin and left alignment.
            if (index == 1) {
                val leftMargin = (25 * textView.context.resources.displayMetrics.density).toInt()
                layoutParams.marginStart = leftMargin
            }

            textView.layoutParams = layoutParams
            textView.text = text
            textView.setPadding(8, 0, 8, 0)
            textView.setTextColor(Color.WHITE)
            textView.gravity = Gravity.CENTER
            textView.textSize = basicTextSize

            if (index == 1) {
                textView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                textView.setSingleLine(true)
                textView.ellipsize = null  // 자동 줄임 기능 비활성화 (생략 부호 제거)
                textView.setHorizontallyScrolling(false)  // 수평 스크롤 비활성화

                // 텍스트 자동 크기 조절 기능 추가 (한 줄에 맞게 자동 축소)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On Android 8.0 and later this shrinks the serial text in 1 sp steps, down to
                    // 7 sp, so it fits on one line.
                    textView.setAutoSizeTextTypeUniformWithConfiguration(
                        7,
                        basicTextSize.toInt(),
                        1,
                        TypedValue.COMPLEX_UNIT_SP
                    )
                }
            } else if (index == 3) { // "Last Seen" 열의 텍스트 크기 조정
                textView.textSize = smallTextSize  // 더 작은 텍스트 크기 적용
            }

            textViews.add(textView)
            row.addView(textView)
        }

        return row
    }

    /**
     * The map is updated for any id, but the display changes only when the id already has a row.
     */
    fun updateDataAndBlinkRow(deviceId: String, deviceModel: DeviceModel) {
        deviceMap[deviceId] = deviceModel
        val row = blinkingRows[deviceId] ?: return

        // 업데이트된 데이터로 행을 업데이트 (예: REG_DT 변경 등)
        val utcTime = deviceModel.regDT.toString()
        // Cuts the fraction to three digits and appends Z, so "…T01:02:03.123456" becomes
        // "…T01:02:03.123Z" and fits the pattern below.
        val formattedUtcTime = utcTime.replace(Regex("(\\.\\d{3})\\d*"), "$1") + "Z"
        val utcFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        utcFormat.timeZone = TimeZone.getTimeZone("UTC")
        val date = utcFormat.parse(formattedUtcTime)

        val kstFormat = SimpleDateFormat("yyyy. MM. dd. \na hh:mm:ss", Locale.KOREA)
        kstFormat.timeZone = TimeZone.getTimeZone("Asia/Seoul")
        val kstTime = if (date != null) kstFormat.format(date) else "Unknown"

        // 마지막 열(예: REG_DT)을 업데이트
        val lastColumn = row.getChildAt(row.childCount - 1) as? TextView
        lastColumn?.text = kstTime

        // 행을 점멸 시작
        startBlinkingRow(row, deviceId)
    }

    /**
     * The tag holds the current colour, and an untagged row counts as black, so it turns red
     * first. While the flag stays true, each tick reposts itself after 1000 ms. Once the flag is
     * false, this last tick leaves the row black.
     */
    private fun blinkRow(buoyId: String) {
        val row = blinkingRows[buoyId]
        val isRed = row?.tag == "RED"
        if (isRed) {
            row?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.black))
            row?.tag = "BLACK"
        } else {
            row?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.red))
            row?.tag = "RED"
        }

        if (isBlinkingMap[buoyId] == true) {
            blinkHandler.postDelayed({ blinkRow(buoyId) }, 1000)
        } else {
            blinkingRows[buoyId]?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.black))
        }
    }

    /**
     * Queued ticks stay pending; the next one sees the false flag, paints the row black and stops
     * reposting.
     */
    fun stopBlinking(buoyId: String) {
        blinkingRows[buoyId]?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.black))
        isBlinkingMap[buoyId] = false
    }

    fun stopAllBlinking() {
        for (buoyId in isBlinkingMap.keys) {
            blinkingRows[buoyId]?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.black))
            isBlinkingMap[buoyId] = false
        }
        // Removing every queued tick ends all chains at once instead of waiting for each final
        // tick.
        blinkHandler.removeCallbacksAndMessages(null)
    }

    private fun startBlinkingRow(row: LinearLayout, buoyId: String) {
        blinkingRows[buoyId] = row
        // A row that already blinks keeps its one chain of ticks.
        if (isBlinkingMap.put(buoyId, true) != true) blinkRow(buoyId)

        // Scrolls only when the row's grandparent is a ScrollView. Posting waits for layout, so
        // top and height hold real values.
        val scrollView = row.parent.parent as? ScrollView
        scrollView?.let {
            it.post {
                val scrollY = it.scrollY
                val height = it.height
                val rowTop = row.top

                // 행이 화면에 보이지 않을 경우 스크롤
                if (rowTop < scrollY || rowTop > scrollY + height) {
                    // Brings an off-screen row to the top of the visible area.
                    it.scrollTo(0, rowTop)
                }
            }
        }
    }
    private fun playRescueSound() {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(context, R.raw.rescue)
        }
        mediaPlayer?.start()

        // The player is released after each playback and created again on the next call.
        mediaPlayer?.setOnCompletionListener {
            it.release()
            mediaPlayer = null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 모든 점멸 멈추고 자원 정리
        for (buoyId in isBlinkingMap.keys) {
            isBlinkingMap[buoyId] = false
            blinkingRows[buoyId]?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.black))
        }
        blinkHandler.removeCallbacksAndMessages(null)
        // Emptied so a later view does not reuse rows from the destroyed one.
        blinkingRows.clear()
        isBlinkingMap.clear()
    }
}
