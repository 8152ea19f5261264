package com.apps.hacklabgh.hacklabconnect.utils

import android.content.Context

import com.apps.hacklabgh.hacklabconnect.offline.PrefsManager
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject

import org.json.JSONException
import org.json.JSONObject

object JSONUtils {
    fun getUserDetails(json: JsonObject, context: Context) {
        val manager = PrefsManager(context)
        manager.id = wrapCast(json.string("id"))
        manager.email = wrapCast(json.string("email"))
        manager.name = wrapCast(json.string("name"))
        // toInt() throws NumberFormatException if the server sends a non-numeric team code, after
        // id, email and name have already been written to prefs.
        manager.teamCode = wrapCast(json.string("team_code")).toInt()
        manager.phoneNumber = wrapCast(json.string("phone_number"))
        manager.pic = wrapCast(json.string("pic"))
        manager.gender = wrapCast(json.string("gender")).toInt()
    }

    fun isTokenExpired(error: String): Boolean {
        return try {
            // Any non-JSON body, or one with no "message" field, counts as not expired rather than
            // throwing; the match ignores case, so "JWT Expired" also counts.
            JSONObject(error).getString("message").equals("jwt expired", true)
        } catch (e: JSONException) {
            false
        }
    }

    fun getEvents(getEvents: JsonArray<JsonObject>?): ArrayList<Event> {
        val list = ArrayList<Event>()
        // A null array throws here rather than yielding an empty list.
        getEvents!!.map { json ->
            val id = wrapCast(json.string("id"))
            val name = wrapCast(json.string("name"))
            val pic = wrapCast(json.string("pic"))
            val description = wrapCast(json.string("description"))
            val createdAt = wrapCast(json.string("created_at"))
            val startDate = wrapCast(json.string("start_date"))
            val endDate = wrapCast(json.string("end_date"))
            val location = wrapCast(json.string("location"))
            // The unchecked cast throws if "speakers" is missing or not an array, which aborts the
            // whole event list, not just this event.
            val speakers = getSpeakers(json["speakers"] as JsonArray<JsonObject>)
            val schedule = getSchedule(json["schedule"] as JsonArray<JsonObject>)
            list.add(Event(id, name, pic, description, createdAt, startDate, endDate, location, speakers,
                schedule))
        }
        return list
    }

    private fun getSchedule(json: JsonArray<JsonObject>): ArrayList<Schedule> {
        val list = ArrayList<Schedule>()
        // map is used only for its side effect of filling list; the mapped result is discarded.
        json.map { schedule ->
            val id = wrapCast(schedule.string("id"))
            val name = wrapCast(schedule.string("name"))
            val description = wrapCast(schedule.string("description"))
            val startDate = wrapCast(schedule.string("start_date"))
            val endDate = wrapCast(schedule.string("end_date"))
            list.add(Schedule(id, name, description, startDate, endDate))
        }
        return list
    }

    private fun getSpeakers(json: JsonArray<JsonObject>): ArrayList<Speaker> {
        val list = ArrayList<Speaker>()
        json.map { speaker ->
            val id = wrapCast(speaker.string("id"))
            val name = wrapCast(speaker.string("name"))
            val pic = wrapCast(speaker.string("pic"))
            val position = wrapCast(speaker.string("position"))
            list.add(Speaker(id, name, pic, position))
        }
        return list
    }

    fun getPosts(getPosts: JsonArray<JsonObject>?): ArrayList<Post> {
        val list = ArrayList<Post>()
        getPosts!!.map { post ->
            val id = wrapCast(post.string("id"))
            // The numeric type is stored on Post alongside the object from getType, which re-reads
            // the same field to pick the subclass.
            val parseInt = wrapCast(post.string("type"))!!.toInt()
            val type = getType(post)
            val convertPhpDate = TimeUtils.convertPhpDate(wrapCast(post.string("created_at"))!!)
            list.add(Post(id, parseInt, type, convertPhpDate))
        }
        return list
    }

    fun getPost(getPosts: JsonArray<JsonObject>?): Post? {
        var post: Post? = null
        // Every element overwrites post, so only the last entry survives; an empty array returns
        // null.
        getPosts!!.map {
            val id = wrapCast(it.string("id"))
            val parseInt = wrapCast(it.string("type"))!!.toInt()
            val type = getType(it)
            val convertPhpDate = TimeUtils.convertPhpDate(wrapCast(it.string("created_at"))!!)
            post = Post(id, parseInt, type, convertPhpDate)
        }
        return post
    }

    fun getComments(json: JsonObject?): ArrayList<Comment> {
        val list = ArrayList<Comment>()
        // The safe call only delays the failure: a null json or a missing "comments" array still
        // throws at the !!.
        json?.array<JsonObject>("comments")!!.map { comment ->
            val name = wrapCast(comment.string("name"))
            val pic = wrapCast(comment.string("pic"))
            val createdAt = wrapCast(comment.string("created_at"))
            val comment1 = wrapCast(comment.string("comment"))
            // One comment missing any field throws and loses the whole list.
            list.add(Comment(name!!, pic!!, createdAt!!, comment1!!))
        }
        return list
    }

    private fun getType(json: JsonObject): Any {
        val name = wrapCast(json.string("name"))
        val pic = wrapCast(json.string("pic"))
        // A missing "is_like" gives null, and null.equals("1") is false, so absent likes read as
        // not liked instead of failing.
        val isLike = json.string("is_like").equals("1", true)
        val parseInt = wrapCast(json.string("type"))!!.toInt()
        // 2 is an image post, 3 a link post, anything else a text post
        return when (parseInt) {
            2 -> {
                val authorId = wrapCast(json.string("author_id"))
                val convertPhpDate = TimeUtils.convertPhpDate(wrapCast(json.string("created_at"))!!)
                val post = wrapCast(json.string("post"))
                val imageUrl = wrapCast(json.string("image_url"))
                val likes = wrapCast(json.string("likes"))!!.toInt()
                val comments = wrapCast(json.string("comments"))!!.toInt()
                // The 0 is passed the same way for every post type; like and comment counts come
                // from the server as strings.
                ImagePost(authorId!!, name!!, pic!!, convertPhpDate, post!!, imageUrl!!, likes, comments, 0, isLike)
            }
            3 -> {
                val authorId = wrapCast(json.string("author_id"))
                val convertPhpDate = TimeUtils.convertPhpDate(wrapCast(json.string("created_at"))!!)
                val post = wrapCast(json.string("post"))
                val link = wrapCast(json.string("link"))
                val likes = wrapCast(json.string("likes"))!!.toInt()
                val comments = wrapCast(json.string("comments"))!!.toInt()

                LinkPost(authorId!!, name!!, pic!!, convertPhpDate, post!!, link!!, likes, comments, 0, isLike)
            }
            else -> {
                val authorId = wrapCast(json.string("author_id"))
                val convertPhpDate = TimeUtils.convertPhpDate(wrapCast(json.string("created_at"))!!)
                val post = wrapCast(json.string("post"))
                val likes = wrapCast(json.string("likes"))!!.toInt()
                val comments = wrapCast(json.string("comments"))!!.toInt()
                TextPost(authorId!!, name!!, pic!!, convertPhpDate, post!!, likes, comments, 0, isLike)
            }
        }

    }

    fun getTeam(json: JsonObject): Team {
        val list = ArrayList<TeamMember>()
        json.array<JsonObject>("team_members")!!.map { t ->
            val id = wrapCast(t.string("id"))
            val name = wrapCast(t.string("name"))
            val pic = wrapCast(t.string("pic"))
            // Unlike the other member fields, gender must be present or the !! throws.
            val gender = getGender(wrapCast(t.string("gender"))!!)
            list.add(TeamMember(id, name, pic, gender))
        }
        // id and teamCode are parsed with a safe call, but the !! below still fails when either is
        // absent.
        val id = wrapCast(json.string("id"))?.toInt()
        val teamName = wrapCast(json.string("team_name"))
        val projectDescription = wrapCast(json.string("project_description"))
        val idOfTeamLeader = wrapCast(json.string("id_of_team_leader"))
        val teamCode = wrapCast(json.string("team_code"))?.toInt()
        return Team(id!!, teamName!!, projectDescription!!, idOfTeamLeader!!, teamCode!!, list)
    }

    private fun getGender(gender: String): String {
        // Only "1" maps to Male; any other value, including an empty string, maps to Female.
        return if (gender.equals("1", true)) "Male" else "Female"
    }

    fun getHacklabEvents(json: JsonObject): ArrayList<HacklabEvent> {
        val list = ArrayList<HacklabEvent>()
        // A missing "hacklab_events" key throws instead of returning an empty list.
        json.array<JsonObject>("hacklab_events")!!.map { t ->
            val id = wrapCast(t.string("id"))!!.toInt()
            val name = wrapCast(t.string("name"))
            val pic = wrapCast(t.string("pic"))
            val about = wrapCast(t.string("about"))
            list.add(HacklabEvent(id, name!!, pic!!, about!!))
        }
        return list
    }

    fun getEventSpeakers(json: JsonObject): ArrayList<Speaker> {
        val list = ArrayList<Speaker>()
        json.array<JsonObject>("speakers")!!.map { t ->
            val id = wrapCast(t.string("id"))
            val name = wrapCast(t.string("name"))
            val pic = wrapCast(t.string("pic"))
            val position = wrapCast(t.string("position"))
            val eventName = wrapCast(t.string("event_name"))
            // eventName alone may be null; the other four fields must be present.
            list.add(Speaker(id!!, name!!, pic!!, position!!, eventName))
        }
        return list
    }
}
