/*
 * Holds one shared-link post with its author, time, text and like, comment and share counts, and
 * passes it between Android components as a Parcelable; the Parcel constructor, writeToParcel and
 * CREATOR must stay in step.
 */
package com.apps.hacklabgh.hacklabconnect.utils

import android.os.Parcel
import android.os.Parcelable

data class LinkPost(
    val userId: String,
    val name: String,
    val picture: String,
    val time: Long,
    val post: String = "",
    val link: String,
    var noOfLikes: Int = 0,
    var noOfComments: Int = 0,
    val noOfShares: Int = 0,
    var isLiked: Boolean = false
):Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them, so reordering either side
     * shifts every later value.
     */
    constructor(source: Parcel) : this(source.readString().wrapCast(),
        source.readString().wrapCast(),
        source.readString().wrapCast(),
        source.readLong(),
        source.readString().wrapCast(),
        source.readString().wrapCast(),
        source.readInt(),
        source.readInt(),
        source.readInt(),
        1 == source.readInt()) {
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
       dest.writeString(userId)
        dest.writeString(name)
        dest.writeString(picture)
        dest.writeLong(time)
        dest.writeString(post)
        dest.writeString(link)
        dest.writeInt(noOfLikes)
        dest.writeInt(noOfComments)
        dest.writeInt(noOfShares)
        // The flag travels as 1 or 0 and is restored by comparing with 1.
        dest.writeInt((if (isLiked) 1 else 0))
    }

    override fun describeContents(): Int{
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<LinkPost> = object : Parcelable.Creator<LinkPost> {

            override fun createFromParcel(source: Parcel): LinkPost = LinkPost(source)

            override fun newArray(size: Int): Array<LinkPost?> {
                return arrayOfNulls(size)
            }
        }
    }
}
