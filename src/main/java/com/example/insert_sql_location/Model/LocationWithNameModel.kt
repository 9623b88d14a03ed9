/*
 * Groups a buoy id and name with its last-seen text; none of the three may be null.
 */
package com.example.insert_sql_location.Model

data class LocationWithNameModel(
    val buoyId: String,
    val buoyName: String,
    val lastSeen: String
)
