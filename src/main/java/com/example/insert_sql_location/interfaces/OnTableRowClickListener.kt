package com.example.insert_sql_location.interfaces

import com.example.insert_sql_location.Model.DeviceModel

interface OnTableRowClickListener {
    fun onTableRowClick(deviceModel: DeviceModel)
    fun onTableRowLongClick(deviceModel: DeviceModel)
    // 특정 달에 대한 데이터를 JSON 형태로 전달
    fun customCalendar_selected_date_location_data(deviceModel: DeviceModel, jsonData: String)
}
