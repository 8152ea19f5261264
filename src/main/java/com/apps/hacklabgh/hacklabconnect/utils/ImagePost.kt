/*
 * Models one post with its author, text, image, timestamp, counters and like state, and parcels it
 * so Android components can pass it between them. CREATOR hands a Parcel to the secondary
 * constructor, which reads the fields back in the order writeToParcel wrote them.
 */
package com.apps.hacklabgh.hacklabconnect.utils

import android.os.Parcel
import android.os.Parcelable

data class ImagePost(
    val userId: String,
    val name: String,
    val picture: String,
    val time: Long,
    val post: String = "",
    val image: String,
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
        writeString(image)
        writeInt(noOfLikes)
        writeInt(noOfComments)
        writeInt(noOfShares)
        // Parcel has no Boolean write here, so isLiked is stored as an Int: true writes 1 and
        // false writes 0. The read side treats only 1 as true, so any other stored value becomes
        // false.
        writeInt((if (isLiked) 1 else 0))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ImagePost> = object : Parcelable.Creator<ImagePost> {
            override fun createFromParcel(source: Parcel): ImagePost = ImagePost(source)
            override fun newArray(size: Int): Array<ImagePost?> = arrayOfNulls(size)
        }
    }
}
