/*
 * Turns parsed Klaxon JSON objects and arrays from server responses into the app's model objects,
 * and copies a user record onto a PrefsManager. Each public method reads fixed snake_case keys,
 * passes each string through wrapCast, converts numeric fields with toInt, and builds its list by
 * appending inside a map over the array. Nested data flows down: getEvents hands each event's
 * speakers and schedule arrays to private helpers, and getPosts and getPost call getPostData to
 * build the typed payload. The object holds no state; a missing array or a non-numeric number
 * field surfaces as an exception to the caller rather than a skipped entry.
 */
package com.apps.hacklabgh.hacklabconnect.utils

import android.content.Context

import com.apps.hacklabgh.hacklabconnect.offline.PrefsManager
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject

import org.json.JSONException
import org.json.JSONObject

object JSONUtils {
    /**
     * Assigns each field onto a new PrefsManager built from context; team_code and gender go
     * through toInt, so a non-numeric value throws NumberFormatException after the earlier fields
     * have already been assigned.
     */
    fun getUserDetails(json: JsonObject, context: Context) {
        val manager = PrefsManager(context)
        manager.id = json.string("id").wrapCast()
        manager.email = json.string("email").wrapCast()
        manager.name = json.string("name").wrapCast()
        manager.teamCode = json.string("team_code").wrapCast().toInt()
        manager.phoneNumber = json.string("phone_number").wrapCast()
        manager.pic = json.string("pic").wrapCast()
        manager.gender = json.string("gender").wrapCast().toInt()
    }

    /**
     * Returns true only when the error body is JSON whose message equals "jwt expired" ignoring
     * case; a body that is not JSON, or has no message key, raises JSONException and yields false.
     */
    fun isTokenExpired(error: String): Boolean {
        return try {
            JSONObject(error).getString("message").equals("jwt expired", true)
        } catch (e: JSONException) {
            false
        }
    }

    fun getEvents(events: JsonArray<JsonObject>?): ArrayList<Event> {
        val list = ArrayList<Event>()
        // map is used only for its side effect of appending, so the result keeps the array's
        // order; a null events argument throws at the !! before anything is parsed.
        events!!.map { json ->
            val id = json.string("id").wrapCast()
            val name = json.string("name").wrapCast()
            val pic = json.string("pic").wrapCast()
            val description = json.string("description").wrapCast()
            val createdAt = json.string("created_at").wrapCast()
            val startDate = json.string("start_date").wrapCast()
            val endDate = json.string("end_date").wrapCast()
            val location = json.string("location").wrapCast()
            // These casts fail if speakers or schedule is absent or is not an array, so every
            // event must carry both keys.
            val speakers = getSpeakers(json["speakers"] as JsonArray<JsonObject>)
            val schedule = getSchedule(json["schedule"] as JsonArray<JsonObject>)
            list.add(Event(id, name, pic, description, createdAt, startDate, endDate, location, speakers,
                schedule))
        }
        return list
    }

    private fun getSchedule(json: JsonArray<JsonObject>): ArrayList<Schedule> {
        val list = ArrayList<Schedule>()
        // Like getSpeakers, one Schedule is appended per element in array order, and an empty
        // array gives an empty list.
        json.map { schedule ->
            val id = schedule.string("id").wrapCast()
            val name = schedule.string("name").wrapCast()
            val description = schedule.string("description").wrapCast()
            val startDate = schedule.string("start_date").wrapCast()
            val endDate = schedule.string("end_date").wrapCast()
            list.add(Schedule(id, name, description, startDate, endDate))
        }
        return list
    }

    private fun getSpeakers(json: JsonArray<JsonObject>): ArrayList<Speaker> {
        val list = ArrayList<Speaker>()
        json.map { speaker ->
            val id = speaker.string("id").wrapCast()
            val name = speaker.string("name").wrapCast()
            val pic = speaker.string("pic").wrapCast()
            val position = speaker.string("position").wrapCast()
            list.add(Speaker(id, name, pic, position))
        }
        return list
    }

    fun getPosts(posts: JsonArray<JsonObject>?): ArrayList<Post> {
        val list = ArrayList<Post>()
        posts!!.map { post ->
            val id = post.string("id").wrapCast()
            // The numeric type is stored on Post alongside the object from getPostData, which
            // re-reads the same field to pick the subclass.
            val type = post.string("type").wrapCast().toInt()
            val data = getPostData(post)
            val time = TimeUtils.convertPhpDate(post.string("created_at").wrapCast())
            list.add(Post(id, type, data, time))
        }
        return list
    }

    /**
     * Builds a Post for every element but keeps only the last one assigned, so a one-element array
     * gives that post and an empty array gives null.
     */
    fun getPost(posts: JsonArray<JsonObject>?): Post? {
        var post: Post? = null
        posts!!.map {
            val id = it.string("id").wrapCast()
            val type = it.string("type").wrapCast().toInt()
            val data = getPostData(it)
            val time = TimeUtils.convertPhpDate(it.string("created_at").wrapCast())
            post = Post(id, type, data, time)
        }
        return post
    }

    fun getComments(json: JsonObject?): ArrayList<Comment> {
        val list = ArrayList<Comment>()
        // The safe call is followed by !!, so a null object and a missing comments array both
        // throw NullPointerException instead of returning an empty list.
        json?.array<JsonObject>("comments")!!.map { comment ->
            val name = comment.string("name").wrapCast()
            val pic = comment.string("pic").wrapCast()
            val createdAt = comment.string("created_at").wrapCast()
            val text = comment.string("comment").wrapCast()
            list.add(Comment(name, pic, createdAt, text))
        }
        return list
    }

    /**
     * The result's runtime type is ImagePost, LinkPost or TextPost, chosen by the type field; the
     * three branches differ only in image_url or link. is_like is compared to "1" ignoring case
     * without wrapCast, so "1" gives true while "0" or an absent key gives false.
     */
    private fun getPostData(json: JsonObject): Any {
        val name = json.string("name").wrapCast()
        val pic = json.string("pic").wrapCast()
        val isLike = json.string("is_like").equals("1", true)
        val type = json.string("type").wrapCast().toInt()
        // 2 is an image post, 3 a link post, anything else a text post
        return when (type) {
            2 -> {
                val authorId = json.string("author_id").wrapCast()
                val time = TimeUtils.convertPhpDate(json.string("created_at").wrapCast())
                val post = json.string("post").wrapCast()
                val imageUrl = json.string("image_url").wrapCast()
                val likes = json.string("likes").wrapCast().toInt()
                // Here comments is a count string converted with toInt, not the comment array that
                // getComments reads.
                val comments = json.string("comments").wrapCast().toInt()
                ImagePost(authorId, name, pic, time, post, imageUrl, likes, comments, 0, isLike)
            }
            3 -> {
                val authorId = json.string("author_id").wrapCast()
                val time = TimeUtils.convertPhpDate(json.string("created_at").wrapCast())
                val post = json.string("post").wrapCast()
                val link = json.string("link").wrapCast()
                val likes = json.string("likes").wrapCast().toInt()
                val comments = json.string("comments").wrapCast().toInt()

                LinkPost(authorId, name, pic, time, post, link, likes, comments, 0, isLike)
            }
            else -> {
                val authorId = json.string("author_id").wrapCast()
                val time = TimeUtils.convertPhpDate(json.string("created_at").wrapCast())
                val post = json.string("post").wrapCast()
                val likes = json.string("likes").wrapCast().toInt()
                val comments = json.string("comments").wrapCast().toInt()
                TextPost(authorId, name, pic, time, post, likes, comments, 0, isLike)
            }
        }

    }

    /**
     * Members are parsed before the team's own fields, so a missing team_members array throws
     * before id is read; each member's gender becomes a word through getGender.
     */
    fun getTeam(json: JsonObject): Team {
        val list = ArrayList<TeamMember>()
        json.array<JsonObject>("team_members")!!.map { t ->
            val id = t.string("id").wrapCast()
            val name = t.string("name").wrapCast()
            val pic = t.string("pic").wrapCast()
            val gender = getGender(t.string("gender").wrapCast())
            list.add(TeamMember(id, name, pic, gender))
        }
        // A missing id or team code is read as an empty string, which toInt rejects.
        val id = json.string("id").wrapCast().toInt()
        val teamName = json.string("team_name").wrapCast()
        val projectDescription = json.string("project_description").wrapCast()
        val idOfTeamLeader = json.string("id_of_team_leader").wrapCast()
        val teamCode = json.string("team_code").wrapCast().toInt()
        return Team(id, teamName, projectDescription, idOfTeamLeader, teamCode, list)
    }

    /**
     * "1" maps to "Male"; every other value, such as "0", "2" or an empty string, maps to
     * "Female".
     */
    private fun getGender(gender: String): String {
        return if (gender.equals("1", true)) "Male" else "Female"
    }

    fun getHacklabEvents(json: JsonObject): ArrayList<HacklabEvent> {
        val list = ArrayList<HacklabEvent>()
        json.array<JsonObject>("hacklab_events")!!.map { t ->
            val id = t.string("id").wrapCast().toInt()
            val name = t.string("name").wrapCast()
            val pic = t.string("pic").wrapCast()
            val about = t.string("about").wrapCast()
            list.add(HacklabEvent(id, name, pic, about))
        }
        return list
    }

    /**
     * Reads the same speaker fields as getSpeakers plus event_name, passing it as a fifth Speaker
     * constructor argument that getSpeakers leaves out.
     */
    fun getEventSpeakers(json: JsonObject): ArrayList<Speaker> {
        val list = ArrayList<Speaker>()
        json.array<JsonObject>("speakers")!!.map { t ->
            val id = t.string("id").wrapCast()
            val name = t.string("name").wrapCast()
            val pic = t.string("pic").wrapCast()
            val position = t.string("position").wrapCast()
            val eventName = t.string("event_name").wrapCast()
            list.add(Speaker(id, name, pic, position, eventName))
        }
        return list
    }
}
