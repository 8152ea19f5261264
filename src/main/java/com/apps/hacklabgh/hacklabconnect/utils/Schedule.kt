package com.apps.hacklabgh.hacklabconnect.utils

import android.os.Parcel
import android.os.Parcelable

/**
 * One slot of an event's programme. startTime and endTime are "yyyy-MM-dd HH:mm:ss" texts, shown
 * through TimeUtils.getTimeFromDate.
 */
data class Schedule(
    val id: String,
    val name: String,
    val description: String,
    val startTime: String,
    val endTime: String
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    constructor(source: Parcel) : this(
        source.readString().wrapCast(),
        source.readString().wrapCast(),
        source.readString().wrapCast(),
        source.readString().wrapCast(),
        source.readString().wrapCast()
    )

    /**
     * No file descriptors are written.
     */
    override fun describeContents() = 0

    /**
     * Five strings in the order the Parcel constructor reads them; a new field must go in both at
     * the same place.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeString(name)
        writeString(description)
        writeString(startTime)
        writeString(endTime)
    }

    companion object {
        /**
         * Event reads its schedule list through this CREATOR.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Schedule> = object : Parcelable.Creator<Schedule> {
            override fun createFromParcel(source: Parcel): Schedule = Schedule(source)
            override fun newArray(size: Int): Array<Schedule?> = arrayOfNulls(size)
        }
    }
}
