package com.apps.hacklabgh.hacklabconnect.utils

import android.os.Parcel
import android.os.Parcelable

/**
 * A team registered for a hacklab event, passed to RegisterTeam as the "team" extra. id is the
 * registration id, idOfLeader the user id of the member who created the team, and teamCode the
 * code others join with. teamMembers is mutable: callers add and remove members in place.
 */
data class Team(
    val id: Int,
    val name: String,
    val projectDescription: String,
    val idOfLeader: String,
    val teamCode: Int,
    val teamMembers: ArrayList<TeamMember>
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them; a missing member list comes
     * back empty.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readString().wrapCast(),
        source.readString().wrapCast(),
        source.readString().wrapCast(),
        source.readInt(),
        source.createTypedArrayList(TeamMember.CREATOR) ?: ArrayList()
    )

    /**
     * No file descriptors are written.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // id and teamCode are written as ints at the same places the constructor calls readInt;
        // turning either into a string means changing both sides.
        writeInt(id)
        writeString(name)
        writeString(projectDescription)
        writeString(idOfLeader)
        writeInt(teamCode)
        // The member list goes last, and the constructor reads it with TeamMember.CREATOR.
        writeTypedList(teamMembers)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Team> = object : Parcelable.Creator<Team> {
            override fun createFromParcel(source: Parcel): Team = Team(source)
            override fun newArray(size: Int): Array<Team?> = arrayOfNulls(size)
        }
    }
}
