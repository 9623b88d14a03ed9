/*
 * Shows a month grid of days for one device and marks how many location records fall on each day,
 * fetched over the network for a two-month window. newInstance packs the device and token into
 * arguments, and onCreateView reads them back and wires the buttons. onViewCreated attaches the
 * adapter and calls changeMonth(0), which fetches if needed and then rebuilds the grid with
 * setListView. getData_period runs on the IO dispatcher, keeps the loaded date range in
 * start_get_data_date/end_get_data_date, and hands results to processDataAndDisplayCount. That
 * method groups records by Seoul calendar day into the two per-day maps that setListView reads,
 * and the confirm button passes the chosen day's string to the host activity.
 */
package com.example.insert_sql_location.customCalendar

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.insert_sql_location.R
import com.example.insert_sql_location.Model.DeviceModel
import com.example.insert_sql_location.controller.NetworkController
import com.example.insert_sql_location.interfaces.OnTableRowClickListener

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray

/**
 * calendarList is assigned in onCreateView and calendarAdapter in onViewCreated, so changeMonth
 * can only run after both have completed.
 */
class CustomCalendar_DialogFragment : DialogFragment() {
    private lateinit var calendarAdapter: CalendarAdapter
    private lateinit var calendarList: RecyclerView
    private lateinit var mLayoutManager: LinearLayoutManager
    lateinit var this_deviceModel: DeviceModel
    private val itemList = ArrayList<Date>()
    /**
     * Only the year and month of this date are used; it advances only after a changeMonth fetch
     * finishes.
     */
    private var currentDisplayedMonth = LocalDate.now()
    /**
     * Both maps are keyed by the day in Asia/Seoul time and accumulate across fetches; a later
     * fetch replaces the entries for the days it covers rather than adding to them.
     */
    private val dataCountPerDay = HashMap<LocalDate, Int>()
    private val jsonDataPerDay = HashMap<LocalDate, JSONArray>()
    lateinit var token: String
    /**
     * Holds the string form of whatever onDateSelected reports, and is emptied again on every
     * month change.
     */
    private var selected_date_jsonData = ""
    /**
     * These two bounds track the date range already requested; null is only their initial state
     * before onCreateView sets them.
     */
    var start_get_data_date: LocalDate? = null
    var end_get_data_date: LocalDate? = null
    companion object {
        /**
         * This is the path by which the arguments read in onCreateView are set; the "deviceModel"
         * and "token" keys must match on both sides.
         */
        fun newInstance(deviceModel: DeviceModel,token : String): CustomCalendar_DialogFragment {
            val fragment = CustomCalendar_DialogFragment()
            val args = Bundle().apply {

                putParcelable("deviceModel", deviceModel)
                putString("token", token)
            }
            fragment.arguments = args
            return fragment
        }
    }
    val networkController = NetworkController()

    /**
     * On API 33 and above the class-checked getParcelable overload is used, and on older versions
     * the untyped one is used.
     */
    inline fun <reified T : Parcelable> Bundle.getParcelableCompat(key: String): T? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelable(key, T::class.java)
    } else {
        getParcelable(key)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_calendar, container, false)
        arguments?.let { bundle ->
            this_deviceModel = bundle.getParcelableCompat<DeviceModel>("deviceModel")!!
            token = bundle.getString("token") ?: ""
        }
        // The start is set later than any real date and the end earlier, so the first window
        // always widens both bounds and triggers a fetch.
        start_get_data_date = LocalDate.of(9999, 12, 31)
        end_get_data_date = LocalDate.of(1970, 1, 1)
        // RecyclerView와 GridLayoutManager 설정
        calendarList = view.findViewById(R.id.calendar_list)
        // Seven columns give one row per week, with the header row of weekday names occupying the
        // first seven cells.
        mLayoutManager = GridLayoutManager(view.context, 7)
        calendarList.layoutManager = mLayoutManager

        // 이전 달 버튼 설정
        view.findViewById<Button>(R.id.previous_month).setOnClickListener {
            changeMonth(-1)
        }

        // 다음 달 버튼 설정
        view.findViewById<Button>(R.id.next_month).setOnClickListener {
            changeMonth(1)
        }

        view.findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            // 확인 버튼을 클릭했을 때 실행할 코드
            // ex: 데이터를 처리하고 다이얼로그를 닫음
            val parentActivity = activity as? OnTableRowClickListener

            // Sends an empty string when no day has been chosen since the last month change.
            parentActivity?.customCalendar_selected_date_location_data(this_deviceModel, selected_date_jsonData)
            dismiss()
        }

        val deviceID = view.findViewById<TextView>(R.id.calendar_device_id)
        deviceID.text = "${this_deviceModel.buoyName} (${this_deviceModel.buoyId})"

        val cancel_btn = view.findViewById<Button>(R.id.cancle)
        cancel_btn.setOnClickListener {
            dismiss()
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // CalendarAdapter를 콜백을 포함하여 초기화
        calendarAdapter = CalendarAdapter(itemList).apply {
            onDateSelected = { selectedDate ->
                selected_date_jsonData = selectedDate.toString()
            }
        }
        // The initial changeMonth(0) call right after this loads the window ending at the current
        // month.
        calendarList.adapter = calendarAdapter

        // 헤더에 년, 월 설정
        val monthYearTextView = view.findViewById<TextView>(R.id.month_year_tv)
        val formattedDate = currentDisplayedMonth.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault()))
        monthYearTextView.text = formattedDate

        // 초기 달력 데이터 설정
        changeMonth(0)
    }

    /**
     * Rebuilds itemList from scratch as seven weekday headers, then blank cells, then one cell per
     * day; it uses only the data already in the two per-day maps and makes no request.
     */
    private fun setListView(date: LocalDate) {
        itemList.clear()

        val monthYearTextView = view?.findViewById<TextView>(R.id.month_year_tv)
        val formattedDate = currentDisplayedMonth.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault()))
        monthYearTextView?.text = formattedDate

        // 요일 헤더 추가
        val headers = listOf("일", "월", "화", "수", "목", "금", "토")
        headers.forEach { itemList.add(Date(it, "")) }

        // 해당 월의 첫 번째 날짜와 마지막 날짜 계산
        val today = LocalDate.now()
        val startOfMonth = date.with(TemporalAdjusters.firstDayOfMonth())
        // dayOfWeek.value runs from Monday=1 to Sunday=7, but the grid starts on Sunday; a month
        // starting on a Wednesday (3) gets 3 blanks, and one starting on a Sunday (7) gets none.
        val firstDayOfWeek = startOfMonth.dayOfWeek.value

        // 첫 주의 빈 날짜 추가 (현재 월의 첫 번째 날짜가 시작하기 전까지)
        val emptySlots = if (firstDayOfWeek == 7) 0 else firstDayOfWeek
        repeat(emptySlots) { itemList.add(Date("", "")) }

        // 날짜 아이템 추가
        val endOfMonth = date.with(TemporalAdjusters.lastDayOfMonth())
        for (day in 1..endOfMonth.dayOfMonth) {
            val dateForItem = date.withDayOfMonth(day)
            // Zero-padded, so day 5 is shown as "05".
            val dayStr = dateForItem.format(DateTimeFormatter.ofPattern("dd"))

            val dataCount = dataCountPerDay.getOrDefault(dateForItem, 0)
            // A day with 3 records shows "3개", and a day with none shows an empty string.
            val dataCountStr = if (dataCount > 0) "$dataCount"+"개" else ""

            // 여기서 해당 일에 대한 JSONArray 데이터를 가져옵니다.
            val jsonData = jsonDataPerDay.getOrDefault(dateForItem, JSONArray())
            // Days with no records get a fresh empty JSONArray.
            val dateItem = Date(dayStr, dataCountStr, jsonData)
            itemList.add(dateItem)
        }
    }
    /**
     * Moves the display by monthsToAdd months (0 keeps the current month), fetching the window
     * from the first day of the previous month to the last day of the target month when it is not
     * already covered.
     */
    private fun changeMonth(monthsToAdd: Int) {
        lifecycleScope.launch {
            val newDate = currentDisplayedMonth.plusMonths(monthsToAdd.toLong())
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            // For a target month M, the window starts at 00:00:00Z on the first day of M-1 and
            // ends at 23:59:59Z on the last day of M, so each fetch also covers the month before.
            val startOfPreviousMonth = newDate.minusMonths(1).with(TemporalAdjusters.firstDayOfMonth()).format(formatter) + "T00:00:00Z"
            val endOfCurrentMonth = newDate.with(TemporalAdjusters.lastDayOfMonth()).format(formatter) + "T23:59:59Z"

            // 날짜만 추출합니다 (YYYY-MM-DD 형식).
            val startDate = LocalDate.parse(startOfPreviousMonth.substring(0, 10))
            // The first ten characters are the yyyy-MM-dd part, which is turned back into dates
            // for comparison with the loaded range.
            val endDate = LocalDate.parse(endOfCurrentMonth.substring(0, 10))

            // 이전 달의 첫째 날과 현재 달의 마지막 날을 기반으로 데이터를 가져올 기간을 결정합니다.
            if (start_get_data_date != null && end_get_data_date != null &&
                !startDate.isBefore(start_get_data_date!!) && !startDate.isEqual(start_get_data_date!!) &&
                !endDate.isAfter(end_get_data_date!!) && !endDate.isEqual(end_get_data_date!!)) {
                // 이미 로드된 데이터 기간이므로 새로운 데이터를 가져오지 않습니다.
                Log.d("start_get_data_date","${start_get_data_date} ~ ${end_get_data_date} \n $startDate ~ $endDate")
            } else {
                // 기존에 로드된 데이터 기간 밖의 데이터를 요청합니다.
                val responsePeriodData = async {
                    // Windows that are not strictly inside the loaded range reach this point;
                    // getData_period then returns without a request if neither bound widens.
                    getData_period(startOfPreviousMonth, endOfCurrentMonth)
                }
                responsePeriodData.await()
            }
            // The shown month changes only after any fetch has been awaited, and a day chosen in
            // the month shown before is no longer chosen.
            currentDisplayedMonth = newDate
            selected_date_jsonData = ""
            calendarAdapter.selectedPosition = -1
            setListView(currentDisplayedMonth)
            calendarList.adapter?.notifyDataSetChanged()
        }
    }
    /**
     * Returns the fetched array, or null when the range did not grow or the request or parsing
     * failed; changeMonth does not use the return value.
     */
    private suspend fun getData_period(startOfPreviousMonth : String,endOfCurrentMonth: String) : JSONArray? = withContext(Dispatchers.IO) {
        var isUpdated = false
        val startDate = LocalDate.parse(startOfPreviousMonth.substring(0, 10))
        val endDate = LocalDate.parse(endOfCurrentMonth.substring(0, 10))
        // The loaded range is widened before the request is made, and put back if the request
        // fails; the request always covers the full window, not just the newly added days.
        val loadedStart = start_get_data_date
        val loadedEnd = end_get_data_date
        // Example: after a load covering M-1..M, moving to M+1 gives window M..M+1; only the end
        // widens, and the request still asks for all of M..M+1.
        if (start_get_data_date!!.isAfter(startDate)) {
            start_get_data_date = startDate
            isUpdated = true
        }
        if (end_get_data_date!!.isBefore(endDate)) {
            end_get_data_date = endDate
            isUpdated = true
        }
        // Reaching here without widening means the window ends on the loaded bounds, so nothing is
        // requested.
        if (!isUpdated) {
            return@withContext null // 데이터 범위에 변화가 없으면 메서드 종료
        }
        Log.d("deviceId", "${this_deviceModel.buoyId}")
        try {
            // The request body is a one-element list holding the device's BUOY_ID and the UTC
            // start and end strings of the window.
            val locationsData = networkController.getLocationsForPeriod(requireContext(), token, listOf(mapOf(
                "BUOY_ID" to this_deviceModel.buoyId, "start" to startOfPreviousMonth, "end" to endOfCurrentMonth
            )))

            // Parsing runs inside the try, so a malformed record also causes the range to be
            // restored below.
            processDataAndDisplayCount(locationsData)
            return@withContext locationsData
        } catch (e: Exception) {
            // Restoring the previous bounds means the next changeMonth will request the same
            // window again.
            Log.e("getLocationsForPeriod", e.toString())
            start_get_data_date = loadedStart
            end_get_data_date = loadedEnd
            return@withContext null
        }
    }
    /**
     * Expects each top-level object to hold a "locations" array, and counts every record except
     * those whose LAT or LNG string is exactly "0".
     */
    private fun processDataAndDisplayCount(locationsData: JSONArray) {
        // 임시 데이터 구조를 사용하여 메인 스레드에서의 변경을 최소화합니다.
        val tempDataCountPerDay = HashMap<LocalDate, Int>()
        val tempJsonDataPerDay = HashMap<LocalDate, JSONArray>()

        (0 until locationsData.length()).forEach { i ->
            val locationsArray = locationsData.getJSONObject(i).getJSONArray("locations")
            for (j in 0 until locationsArray.length()) {
                val locationItem = locationsArray.getJSONObject(j)
                val locationDateStr = locationItem.getString("REG_DT") // "YYYY-MM-DDTHH:MM:SSZ" 가정
                // The comparison is on strings, so the check only skips values written exactly as
                // "0".
                val lat = locationItem.getString("LAT")
                val lng = locationItem.getString("LNG")

                // 위치 데이터가 "0"인 경우 무시
                if (lat == "0" || lng == "0") continue

                // UTC 시간을 KST로 변환하여 LocalDate 객체 획득
                val zonedDateTime = ZonedDateTime.parse(locationDateStr).withZoneSameInstant(ZoneId.of("Asia/Seoul"))
                // Seoul is UTC+9, so a REG_DT of 16:00Z is counted on the following calendar day.
                val localDate = zonedDateTime.toLocalDate()

                // 날짜별 데이터 카운트 업데이트
                tempDataCountPerDay[localDate] = tempDataCountPerDay.getOrDefault(localDate, 0) + 1

                // 날짜별 JSON 데이터 업데이트
                val dailyJson = tempJsonDataPerDay.getOrPut(localDate) { JSONArray() }
                // The record object itself is stored, so each day's array holds the same objects
                // that the response contained.
                dailyJson.put(locationItem)
            }
        }

        // 여기서 tempDataCountPerDay와 tempJsonDataPerDay를 로그로 출력합니다.
        tempDataCountPerDay.entries.forEach { (date, count) ->
            Log.d("DataCountPerDay", "Date: $date, Count: $count")
        }

        tempJsonDataPerDay.entries.forEach { (date, jsonArray) ->
            Log.d("JsonDataPerDay", "Date: $date, Data: $jsonArray")
        }


        // 임시 데이터를 메인 데이터 구조에 추가하고, UI를 업데이트합니다.
        activity?.runOnUiThread {
            // This runs on the UI thread, so the maps that setListView reads are changed only on
            // that thread.
            dataCountPerDay.putAll(tempDataCountPerDay)
            jsonDataPerDay.putAll(tempJsonDataPerDay)
            calendarList.adapter?.notifyDataSetChanged()
        }
    }
}
