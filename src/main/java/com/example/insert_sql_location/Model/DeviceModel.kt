/*
 * Carries one device's fields and lets Android pass it between components as a Parcelable.
 * writeToParcel writes eight nullable strings, and the Parcel constructor reads them back in the
 * same order through CREATOR.
 */
package com.example.insert_sql_location.Model

import android.os.Parcel
import android.os.Parcelable

data class DeviceModel(
    val buoyId: String?,
    val serial: String? = "",
    val buoyName: String?,
    var regDT: String?,
    val deviceCate: String?,
    val buoyImg: String?,
    val isView: String?,
    val lastSeen: String?
) : Parcelable {
    // Parcelable methods to handle DeviceModel
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun describeContents(): Int = 0

    /**
     * The write order must match the read order in the Parcel constructor, or values land in the
     * wrong fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(buoyId)
        parcel.writeString(serial)
        parcel.writeString(buoyName)
        parcel.writeString(regDT)
        parcel.writeString(deviceCate)
        parcel.writeString(buoyImg)
        parcel.writeString(isView)
        parcel.writeString(lastSeen)
    }

    companion object CREATOR : Parcelable.Creator<DeviceModel> {
        override fun createFromParcel(parcel: Parcel): DeviceModel {
            return DeviceModel(parcel)
        }

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<DeviceModel?> {
            return arrayOfNulls(size)
        }
    }
}
