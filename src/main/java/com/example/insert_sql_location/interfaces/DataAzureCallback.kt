package com.example.insert_sql_location.interfaces

import org.json.JSONArray

/**
 * Results are delivered only through these callbacks, never as a return value.
 */
interface DataAzureCallback {
    fun onSuccess(data: JSONArray) // API 조회 성공
    fun onError(error: Exception) // API 조회 실패
}
