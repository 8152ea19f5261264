package com.apps.hacklabgh.hacklabconnect.utils

import android.os.Parcel
import android.os.Parcelable

/**
 * about holds the speaker's position or short bio. eventName is only filled when speakers are
 * listed for a whole hacklab event; it stays empty for the speakers of a single event.
 */
data class Speaker(
    val id: String,
    val name: String,
    val picture: String,
    val about: String,
    val eventName: String = ""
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

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeString(name)
        writeString(picture)
        writeString(about)
        // eventName is written even when empty, so the reader's fifth readString always has a
        // value.
        writeString(eventName)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Speaker> = object : Parcelable.Creator<Speaker> {
            // Event reads its speakers list through this CREATOR.
            override fun createFromParcel(source: Parcel): Speaker = Speaker(source)
            override fun newArray(size: Int): Array<Speaker?> = arrayOfNulls(size)
        }
    }
}
