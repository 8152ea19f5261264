package com.apps.hacklabgh.hacklabconnect.utils

import android.os.Parcel
import android.os.Parcelable

/**
 * gender is the display text, "Male" or "Female". Being a data class, two members with the same
 * four fields are equal, which is what removing the current user from a member list relies on.
 */
data class TeamMember(
    val id: String,
    val name: String,
    val pic: String,
    val gender: String
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    constructor(source: Parcel) : this(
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
        // All four fields go through the parcel, so a member read back equals the one written and
        // can still be removed by equality.
        writeString(id)
        writeString(name)
        writeString(pic)
        writeString(gender)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TeamMember> = object : Parcelable.Creator<TeamMember> {
            override fun createFromParcel(source: Parcel): TeamMember = TeamMember(source)
            override fun newArray(size: Int): Array<TeamMember?> = arrayOfNulls(size)
        }
    }
}
