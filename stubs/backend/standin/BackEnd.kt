// Back-end stand-in for this project. It replaces the PHP server the app posts forms to at
// https://<host>.example/hconnect/App/<name>.php (contract: shared/BACKEND.md) with a small HTTP server
// on 127.0.0.1. Users, posts, likes, comments, teams, tokens, uploaded images and recorded pushes live
// in memory; the hacklab content (hacklabs, events, speakers, schedules, registration open or not) is
// loaded from stubs/backend/hacklabs.json. Every reply is computed from what it holds: nothing canned.
package standin

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BackEnd(dataFile: String = "stubs/backend/hacklabs.json") {
    private class User(val id: Int, val email: String, val name: String, val password: String, val phone: String,
                       val profileType: String, var pic: String, val gender: String)
    private class Post(val id: Int, val type: Int, val authorId: Int, val text: String, val imageUrl: String,
                       val link: String, val createdAt: String) { val likes = LinkedHashSet<Int>() }
    private class Comment(val id: Int, val postId: Int, val userId: Int, val text: String, val createdAt: String)
    private class Team(val id: Int, val hacklabId: String, var name: String, var description: String,
                       val leaderId: Int, val code: Int) { val members = mutableListOf(leaderId) }
    private class Hacklab(val id: String, val name: String, val pic: String, val about: String, val open: Boolean,
                          val events: List<Map<String, Any>>)
    /** A request the stand-in refuses: replied as success 0 with this message. */
    private class Refusal(message: String) : Exception(message)

    private val lock = Any()
    private val hacklabList: List<Hacklab> = loadHacklabs(File(dataFile))
    private val userList = mutableListOf<User>()
    private val postList = mutableListOf<Post>()
    private val commentList = mutableListOf<Comment>()
    private val teamList = mutableListOf<Team>()
    private val tokenMap = LinkedHashMap<String, String>()
    private val imageList = mutableListOf<ByteArray>()
    private val pushLog = mutableListOf<Pair<String, Map<String, String>>>()
    private var userSeq = 0; private var postSeq = 0; private var commentSeq = 0; private var teamSeq = 0
    private val random = Random()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** The port the server listens on (0 before start). */
    @Volatile var port: Int = 0
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Starts listening on 127.0.0.1 with an ephemeral port and returns it (the same port if already started). */
    fun start(): Int = synchronized(lock) {
        server?.let { return port }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        s.createContext("/") { handle(it) }
        val p = Executors.newFixedThreadPool(4) { r -> Thread(r, "standin-backend").apply { isDaemon = true } }
        s.executor = p
        s.start()
        server = s; pool = p; port = s.address.port
        port
    }

    fun stop(): Unit = synchronized(lock) {
        server?.stop(0); pool?.shutdownNow()
        server = null; pool = null
    }

    // ---- read accessors for tests (snapshots) ----
    fun user(email: String): Map<String, String>? = synchronized(lock) {
        userList.find { it.email.equals(email.trim(), true) }?.let { allUserFields(it) } }
    fun userById(id: String): Map<String, String>? = synchronized(lock) {
        userList.find { it.id.toString() == id.trim() }?.let { allUserFields(it) } }
    val users: List<Map<String, String>> get() = synchronized(lock) { userList.map { allUserFields(it) } }
    /** Every post as get_posts gives it (newest first), seen by no user (is_like "0"). */
    val posts: List<Map<String, String>> get() = synchronized(lock) { newestFirst().map { postFields(it, null) } }
    /** Ids of the users who like the post. */
    fun likes(postId: Int): List<String> = synchronized(lock) {
        postList.find { it.id == postId }?.likes?.map { it.toString() } ?: emptyList() }
    /** The post's comments, oldest first, with user_id besides the reply fields. */
    fun comments(postId: Int): List<Map<String, String>> = synchronized(lock) {
        commentList.filter { it.postId == postId }.map { commentFields(it) + ("user_id" to it.userId.toString()) } }
    /** Every team as get_team_from_code gives it, plus hacklab_event_id. */
    val teams: List<Map<String, Any>> get() = synchronized(lock) { teamList.map { teamFields(it) } }
    fun team(code: Int): Map<String, Any>? = synchronized(lock) { teamList.find { it.code == code }?.let { teamFields(it) } }
    /** user_id -> last token sent with update_user_token. */
    val tokens: Map<String, String> get() = synchronized(lock) { LinkedHashMap(tokenMap) }
    fun token(userId: String): String? = synchronized(lock) { tokenMap[userId.trim()] }
    /** The form fields of every send_push and send_team_push request, in order. */
    val pushes: List<Map<String, String>> get() = synchronized(lock) { pushLog.map { it.second } }
    /** The form fields of the requests to one push endpoint ("send_push" or "send_team_push"). */
    fun pushesOf(endpoint: String): List<Map<String, String>> = synchronized(lock) {
        pushLog.filter { it.first == endpoint.removeSuffix(".php") }.map { it.second } }
    /** The bytes stored for an uploads URL (or its /uploads/<n>.jpg path), or null. */
    fun image(url: String): ByteArray? = synchronized(lock) {
        Regex("/uploads/(\\d+)\\.jpg$").find(url)?.groupValues?.get(1)?.toIntOrNull()?.let { imageList.getOrNull(it - 1) } }
    val imageCount: Int get() = synchronized(lock) { imageList.size }
    /** The hacklabs loaded from the data file: id, name, pic, about, registration_open ("1"/"0"). */
    val hacklabs: List<Map<String, String>> get() = hacklabList.map {
        mapOf("id" to it.id, "name" to it.name, "pic" to it.pic, "about" to it.about, "registration_open" to if (it.open) "1" else "0") }

    // ---- HTTP ----
    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            if (path.startsWith("/uploads/")) {
                val bytes = image(path)
                if (bytes == null || ex.requestMethod != "GET") send(ex, 404, "text/plain", "not found".toByteArray())
                else send(ex, 200, "image/jpeg", bytes)
                return
            }
            val name = Regex("^/hconnect/App/([A-Za-z0-9_]+)\\.php$").find(path)?.groupValues?.get(1)
            val form = parseForm(ex.requestURI.rawQuery) + parseForm(String(ex.requestBody.readBytes(), Charsets.UTF_8))
            val reply = if (name == null) null else synchronized(lock) {
                try { dispatch(name, form) } catch (r: Refusal) { fail(r.message ?: "Refused") } }
            if (reply == null) send(ex, 404, "application/json", json(fail("Unknown endpoint $path")).toByteArray())
            else send(ex, 200, "application/json", json(reply).toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            try { send(ex, 500, "application/json", json(fail("Server error: $e")).toByteArray()) } catch (_: Exception) {}
        } finally { ex.close() }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", if (type == "application/json") "$type; charset=utf-8" else type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    private fun parseForm(raw: String?): Map<String, String> =
        if (raw.isNullOrEmpty()) emptyMap() else raw.split('&').filter { it.isNotEmpty() }.associate { pair ->
            val k = pair.substringBefore('='); val v = if ('=' in pair) pair.substringAfter('=') else ""
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8") }

    // ---- endpoints ----
    private fun dispatch(name: String, f: Map<String, String>): Map<String, Any?>? = when (name) {
        "add_user" -> {
            val email = need(f, "email").trim()
            if (userList.any { it.email.equals(email, true) }) fail("An account with this email already exists")
            else {
                val u = User(++userSeq, email, need(f, "name").trim(), need(f, "password"), f["phone_number"].orEmpty(),
                    f["profile_type"] ?: "1", f["pic"].orEmpty(), f["gender"]?.ifBlank { null } ?: "1")
                userList += u
                ok("id" to u.id.toString(), "message" to "Account created")
            }
        }
        "get_user" -> {
            val u = userList.find { it.email.equals(need(f, "email").trim(), true) }
            if (u == null || u.password != f["password"]) fail("Invalid email or password") else ok(userFields(u))
        }
        "update_user_token" -> {
            val u = userOf(f, "user_id")
            tokenMap[u.id.toString()] = need(f, "token")
            ok("message" to "Token updated")
        }
        "upload_pic" -> {
            val u = userOf(f, "id")
            u.pic = storeImage(need(f, "image"))
            ok(userFields(u))
        }
        "upload_timeline_pic" -> { userOf(f, "id"); ok("name" to storeImage(need(f, "image"))) }
        "add_text_post", "add_image_post", "add_link_post" -> {
            val u = userOf(f, "user_id")
            val type = when (name) { "add_image_post" -> 2; "add_link_post" -> 3; else -> 1 }
            val text = if (type == 1) need(f, "post") else f["post"].orEmpty()
            val p = Post(++postSeq, type, u.id, text, if (type == 2) need(f, "image_url") else "",
                if (type == 3) need(f, "link") else "", now())
            postList += p
            ok("post_id" to p.id, "message" to "Post added")
        }
        "get_posts" -> {
            val page = intOf(f, "page", 0)
            if (page < 0) throw Refusal("Invalid page")
            val viewer = f["user_id"]?.trim()?.toIntOrNull()
            ok("posts" to newestFirst().drop(page * PAGE).take(PAGE).map { postFields(it, viewer) })
        }
        "get_post" -> ok("posts" to listOf(postFields(postOf(f), f["user_id"]?.trim()?.toIntOrNull())))
        "react_to_post" -> {
            val p = postOf(f); val u = userOf(f, "user_id")
            when (intOf(f, "status")) { 1 -> p.likes.add(u.id); 2 -> p.likes.remove(u.id); else -> throw Refusal("Invalid status") }
            ok("likes" to p.likes.size.toString())
        }
        "get_comments" -> {
            val p = postOf(f); val page = intOf(f, "page", 0)
            if (page < 0) throw Refusal("Invalid page")
            ok("comments" to commentList.filter { it.postId == p.id }.drop(page * PAGE).take(PAGE).map { commentFields(it) })
        }
        "add_comment" -> {
            val p = postOf(f); val u = userOf(f, "user_id")
            commentList += Comment(++commentSeq, p.id, u.id, need(f, "comment"), now())
            ok("message" to "Comment added")
        }
        "get_hacklab_events" -> ok("hacklab_events" to hacklabList.map {
            mapOf("id" to it.id, "name" to it.name, "pic" to it.pic, "about" to it.about) })
        "get_events" -> ok("events" to hacklabOf(f).events)
        "get_speakers_for_hacklab_event" -> ok("speakers" to hacklabOf(f).events.flatMap { e ->
            @Suppress("UNCHECKED_CAST")
            (e["speakers"] as List<Map<String, String>>).map { it + ("event_name" to e["name"] as String) } })
        "check_availability" -> {
            val h = hacklabOf(f)
            if (h.open) ok("message" to "Registration is open") else fail("Registration for ${h.name} is closed")
        }
        "get_user_team" -> {
            val u = userOf(f, "user_id"); val h = hacklabOf(f)
            teamOf(u.id, h.id)?.let { ok(teamFields(it)) } ?: fail("No team for ${h.name}")
        }
        "get_team_from_code" -> teamList.find { it.code == f["team_code"]?.trim()?.toIntOrNull() }?.let { ok(teamFields(it)) }
            ?: fail("No Team with this code")
        "register_for_hacklab" -> {
            val h = hacklabOf(f); val leader = userOf(f, "id_of_team_leader")
            val teamName = need(f, "team_name").trim(); val description = need(f, "project_description")
            when {
                !h.open -> fail("Registration for ${h.name} is closed")
                teamOf(leader.id, h.id) != null -> fail("You already have a team for ${h.name}")
                else -> {
                    var code: Int
                    do code = 100000 + random.nextInt(900000) while (teamList.any { it.code == code })
                    val t = Team(++teamSeq, h.id, teamName, description, leader.id, code)
                    teamList += t
                    ok("team_code" to t.code, "id" to t.id.toString(), "message" to "Team registered")
                }
            }
        }
        "update_team" -> {
            val t = teamOf(f, "id")
            t.name = need(f, "team_name").trim(); t.description = need(f, "project_description")
            ok("message" to "Team updated")
        }
        "respond_to_invite" -> {
            val t = teamOf(f, "registration_id"); val m = userOf(f, "member_id")
            when (intOf(f, "status")) {
                1 -> when {
                    m.id in t.members -> ok("message" to "Already a member of ${t.name}")
                    teamOf(m.id, t.hacklabId) != null -> fail("Already in another team for this hacklab")
                    else -> { t.members += m.id; ok("message" to "Joined ${t.name}") }
                }
                2 -> when {
                    m.id == t.leaderId -> fail("The team leader can't leave the team")
                    !t.members.remove(m.id) -> fail("Not a member of ${t.name}")
                    else -> ok("message" to "Left ${t.name}")
                }
                else -> fail("Invalid status")
            }
        }
        "send_push", "send_team_push" -> { pushLog += name to LinkedHashMap(f); ok("message" to "Push recorded") }
        else -> null
    }

    // ---- lookups and records ----
    private fun need(f: Map<String, String>, key: String): String =
        f[key]?.takeIf { it.isNotBlank() } ?: throw Refusal("Missing $key")
    private fun intOf(f: Map<String, String>, key: String, default: Int? = null): Int {
        val v = f[key]?.trim()
        if (v.isNullOrEmpty()) return default ?: throw Refusal("Missing $key")
        return v.toIntOrNull() ?: throw Refusal("Invalid $key")
    }
    private fun userOf(f: Map<String, String>, key: String): User {
        val id = intOf(f, key); return userList.find { it.id == id } ?: throw Refusal("Unknown user") }
    private fun postOf(f: Map<String, String>): Post {
        val id = intOf(f, "post_id"); return postList.find { it.id == id } ?: throw Refusal("Post not found") }
    private fun hacklabOf(f: Map<String, String>): Hacklab {
        val id = need(f, "hacklab_event_id").trim(); return hacklabList.find { it.id == id } ?: throw Refusal("Unknown hacklab") }
    /** The team registration `key` names, checked against hacklab_event_id when that is sent. */
    private fun teamOf(f: Map<String, String>, key: String): Team {
        val id = intOf(f, key); val t = teamList.find { it.id == id } ?: throw Refusal("Team not found")
        val h = f["hacklab_event_id"]?.trim()
        if (!h.isNullOrEmpty() && h != t.hacklabId) throw Refusal("This team is not registered for that hacklab")
        return t
    }
    private fun teamOf(userId: Int, hacklabId: String): Team? =
        teamList.find { it.hacklabId == hacklabId && userId in it.members }

    private fun userFields(u: User): Map<String, String> = linkedMapOf("id" to u.id.toString(), "email" to u.email,
        "name" to u.name, "team_code" to (teamList.lastOrNull { u.id in it.members }?.code ?: 0).toString(),
        "phone_number" to u.phone, "pic" to u.pic, "gender" to u.gender)
    private fun allUserFields(u: User) = userFields(u) + mapOf("password" to u.password, "profile_type" to u.profileType)
    private fun newestFirst() = postList.sortedWith(compareByDescending<Post> { it.createdAt }.thenByDescending { it.id })
    private fun postFields(p: Post, viewer: Int?): Map<String, String> {
        val author = userList.find { it.id == p.authorId }
        return linkedMapOf("id" to p.id.toString(), "type" to p.type.toString(), "author_id" to p.authorId.toString(),
            "name" to author?.name.orEmpty(), "pic" to author?.pic.orEmpty(), "created_at" to p.createdAt,
            "post" to p.text, "image_url" to p.imageUrl, "link" to p.link, "likes" to p.likes.size.toString(),
            "comments" to commentList.count { it.postId == p.id }.toString(),
            "is_like" to if (viewer != null && viewer in p.likes) "1" else "0")
    }
    private fun commentFields(c: Comment): Map<String, String> {
        val u = userList.find { it.id == c.userId }
        return linkedMapOf("id" to c.id.toString(), "name" to u?.name.orEmpty(), "pic" to u?.pic.orEmpty(),
            "created_at" to c.createdAt, "comment" to c.text)
    }
    private fun teamFields(t: Team): Map<String, Any> = linkedMapOf("id" to t.id.toString(), "team_name" to t.name,
        "project_description" to t.description, "id_of_team_leader" to t.leaderId.toString(),
        "team_code" to t.code.toString(), "hacklab_event_id" to t.hacklabId,
        "team_members" to t.members.mapNotNull { id -> userList.find { it.id == id } }.map {
            mapOf("id" to it.id.toString(), "name" to it.name, "pic" to it.pic, "gender" to it.gender) })

    /** Decodes base64 (default or URL-safe alphabet, with or without padding and line breaks) and serves it. */
    private fun storeImage(data: String): String {
        val cleaned = data.substringAfter("base64,").filterNot { it == '\n' || it == '\r' || it == '\t' }
            .replace(' ', '+').replace('-', '+').replace('_', '/').trimEnd('=')
        val bytes = try { Base64.getDecoder().decode(cleaned.padEnd((cleaned.length + 3) / 4 * 4, '=')) }
            catch (e: IllegalArgumentException) { throw Refusal("Invalid image") }
        if (bytes.isEmpty()) throw Refusal("Invalid image")
        imageList += bytes
        return "http://127.0.0.1:$port/uploads/${imageList.size}.jpg"
    }

    private fun ok(vararg pairs: Pair<String, Any?>): Map<String, Any?> = ok(mapOf(*pairs))
    private fun ok(fields: Map<String, Any?>): Map<String, Any?> = linkedMapOf<String, Any?>("success" to 1).apply { putAll(fields) }
    private fun fail(message: String): Map<String, Any?> = linkedMapOf("success" to 0, "message" to message)

    private companion object {
        const val PAGE = 10
        val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        fun now(): String = LocalDateTime.now().format(DATE)

        fun loadHacklabs(file: File): List<Hacklab> {
            require(file.isFile) { "hacklab data file not found: ${file.absolutePath}" }
            val root = Parser.default().parse(file.path) as? Map<*, *> ?: error("$file: not a JSON object")
            fun s(m: Map<*, *>, k: String): String = when (val v = m[k]) { null -> ""; is Boolean -> if (v) "1" else "0"; else -> v.toString() }
            fun list(m: Map<*, *>, k: String): List<Map<*, *>> = (m[k] as? List<*>).orEmpty().map { it as Map<*, *> }
            fun pick(m: Map<*, *>, vararg keys: String): Map<String, String> = keys.toList().associateWith { s(m, it) }
            return list(root, "hacklabs").map { h ->
                Hacklab(s(h, "id"), s(h, "name"), s(h, "pic"), s(h, "about"), s(h, "registration_open") in setOf("1", "true"),
                    list(h, "events").map { e ->
                        pick(e, "id", "name", "pic", "description", "created_at", "start_date", "end_date", "location") +
                            mapOf("speakers" to list(e, "speakers").map { pick(it, "id", "name", "pic", "position") },
                                "schedule" to list(e, "schedule").map { pick(it, "id", "name", "description", "start_date", "end_date") })
                    })
            }
        }

        fun json(reply: Map<String, Any?>): String = JsonObject(reply).toJsonString()
    }
}
