/*
 * Carries a text post between screens as a Parcelable: writeToParcel writes its nine fields in a
 * fixed order, the Parcel constructor reads them back in that same order, and CREATOR is what
 * Android calls to rebuild it. A field added or moved on one side must change on the other at the
 * same position.
 */
package com.apps.hacklabgh.hacklabconnect.utils

import android.os.Parcel
import android.os.Parcelable

/**
 * A post made of text only; ImagePost and LinkPost carry the same fields plus their image or link.
 */
data class TextPost(
    val userId: String,
    val name: String,
    val picture: String,
    val time: Long,
    val post: String = "",
    var noOfLikes: Int = 0,
    var noOfComments: Int = 0,
    val noOfShares: Int = 0,
    var isLiked: Boolean = false
) : Parcelable {
    constructor(source: Parcel) : this(
        source.readString().wrapCast(),
        source.readString().wrapCast(),
        source.readString().wrapCast(),
        source.readLong(),
        source.readString().wrapCast(),
        source.readInt(),
        source.readInt(),
        source.readInt(),
        1 == source.readInt()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(userId)
        writeString(name)
        writeString(picture)
        writeLong(time)
        writeString(post)
        writeInt(noOfLikes)
        writeInt(noOfComments)
        writeInt(noOfShares)
        // isLiked is stored as 1 or 0, and the constructor's 1 == readInt() turns it back into
        // true only for 1.
        writeInt((if (isLiked) 1 else 0))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TextPost> = object : Parcelable.Creator<TextPost> {
            override fun createFromParcel(source: Parcel): TextPost = TextPost(source)
            override fun newArray(size: Int): Array<TextPost?> = arrayOfNulls(size)
        }
    }
}
