package com.apps.hacklabgh.hacklabconnect.utils

import android.os.Parcel
import android.os.Parcelable

/**
 * An event of a hacklab, passed to ViewEvent as the "event" extra. date, startTime and endTime are
 * "yyyy-MM-dd HH:mm:ss" texts. speakers and schedule may be null, which readers treat like an
 * empty list.
 */
data class Event(
    val id: String,
    val name: String,
    val picture: String,
    val description: String,
    val date: String,
    val startTime: String,
    val endTime: String,
    val location: String,
    val speakers: ArrayList<Speaker>?,
    val schedule: ArrayList<Schedule>?
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them. A list written as null comes
     * back as null, an empty list as an empty list.
     */
    constructor(source: Parcel) : this(
        source.readString().wrapCast(),
        source.readString().wrapCast(),
        source.readString().wrapCast(),
        source.readString().wrapCast(),
        source.readString().wrapCast(),
        source.readString().wrapCast(),
        source.readString().wrapCast(),
        source.readString().wrapCast(),
        source.createTypedArrayList(Speaker.CREATOR),
        source.createTypedArrayList(Schedule.CREATOR)
    )

    /**
     * No file descriptors are written.
     */
    override fun describeContents() = 0

    /**
     * The order here is the order the Parcel constructor reads; any new field goes in both at the
     * same place.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeString(name)
        writeString(picture)
        writeString(description)
        writeString(date)
        writeString(startTime)
        writeString(endTime)
        writeString(location)
        // Speakers go before schedule; swapping them would read speakers with Schedule.CREATOR.
        writeTypedList(speakers)
        writeTypedList(schedule)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Event> = object : Parcelable.Creator<Event> {
            override fun createFromParcel(source: Parcel): Event = Event(source)
            override fun newArray(size: Int): Array<Event?> = arrayOfNulls(size)
        }
    }
}
