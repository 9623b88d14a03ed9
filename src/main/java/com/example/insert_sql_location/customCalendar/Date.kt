/*
 * Holds one calendar cell's weekday label, date text and attached JSON records.
 */
package com.example.insert_sql_location.customCalendar

import org.json.JSONArray

data class Date(
    val day: String,
    val date: String,
    val jsonData: JSONArray = JSONArray()
)
