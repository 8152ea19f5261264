/*
 * Carries one event's id, name, picture and about text as a Parcelable, so Android can rebuild it
 * from a Parcel through CREATOR.
 */
package com.apps.hacklabgh.hacklabconnect.utils

import android.os.Parcel
import android.os.Parcelable

data class HacklabEvent(
    val id: Int,
    val name: String,
    val picture: String,
    val about: String
) : Parcelable {
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readString().wrapCast(),
        source.readString().wrapCast(),
        source.readString().wrapCast()
    )

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents() = 0

    /**
     * Writes the fields in the exact order the Parcel constructor reads them, so swapping two
     * writes would swap the rebuilt values.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(id)
        writeString(name)
        writeString(picture)
        writeString(about)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HacklabEvent> = object : Parcelable.Creator<HacklabEvent> {
            override fun createFromParcel(source: Parcel): HacklabEvent = HacklabEvent(source)
            override fun newArray(size: Int): Array<HacklabEvent?> = arrayOfNulls(size)
        }
    }
}
