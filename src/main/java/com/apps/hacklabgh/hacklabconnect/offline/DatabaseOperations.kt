/*
 * Keeps an offline SQLite copy of events with their speakers and schedules, notifications, feed
 * posts and link previews, and reads them back as the app's model objects. Every public call takes
 * a DatabaseOperations instance, opens that instance's database for the call and does nothing when
 * it is null. Writers turn model fields into ContentValues and insert them; readers walk a cursor
 * row by row and rebuild objects from named columns. Posts are split over two levels: table_post
 * holds id, type and time, and the type code picks which child table holds the body under the same
 * id.
 */
package com.apps.hacklabgh.hacklabconnect.offline

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Parcelable

import com.apps.hacklabgh.hacklabconnect.utils.Event
import com.apps.hacklabgh.hacklabconnect.utils.ImagePost
import com.apps.hacklabgh.hacklabconnect.utils.LinkPost
import com.apps.hacklabgh.hacklabconnect.utils.NotificationItem
import com.apps.hacklabgh.hacklabconnect.utils.Post
import com.apps.hacklabgh.hacklabconnect.utils.Schedule
import com.apps.hacklabgh.hacklabconnect.utils.Speaker
import com.apps.hacklabgh.hacklabconnect.utils.TextPost
import com.apps.hacklabgh.hacklabconnect.utils.doQuery
import com.apps.hacklabgh.hacklabconnect.utils.getBool
import com.apps.hacklabgh.hacklabconnect.utils.getDate
import com.apps.hacklabgh.hacklabconnect.utils.getInteger
import com.apps.hacklabgh.hacklabconnect.utils.getText
import com.apps.hacklabgh.hacklabconnect.views.richlink.MetaData

/**
 * Opens the database file named offline_storage at schema version 5 through the platform helper,
 * which calls onCreate on a fresh install and onUpgrade when the stored version is lower.
 */
class DatabaseOperations(context: Context)
    : SQLiteOpenHelper(context,
        "offline_storage",
        null,
        database_version) {
    companion object {
        /**
         * Raising this number makes the helper call onUpgrade on devices that hold an older
         * schema.
         */
        private const val database_version = 5
    }

    /**
     * Builds the complete current schema in one pass, so a fresh install never goes through
     * onUpgrade.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE table_events(id TEXT PRIMARY KEY,name TEXT,picture TEXT,description TEXT,date TEXT,start_time TEXT,end_time TEXT,location TEXT);")
        db?.execSQL("CREATE TABLE table_speaker(id TEXT PRIMARY KEY,name TEXT,picture TEXT,about TEXT,event_id TEXT);")
        db?.execSQL("CREATE TABLE table_schedule(id TEXT PRIMARY KEY,name TEXT,description TEXT,start_time TEXT,end_time TEXT,event_id TEXT);")
        // The notification's time is the primary key, so two notifications with the same time
        // cannot both be stored.
        db?.execSQL("CREATE TABLE table_notification(date LONG PRIMARY KEY,title TEXT,message TEXT,type TEXT,post_id TEXT,pic TEXT,is_read INTEGER);")
        // Holds only what every post type shares; the body of a post lives in the child table
        // matching its type, under post_id equal to this id.
        db?.execSQL("CREATE TABLE table_post(id TEXT PRIMARY KEY,time LONG,type TEXT);")
        db?.execSQL("CREATE TABLE table_text_post(author_id TEXT,post_id TEXT PRIMARY KEY,name TEXT,picture TEXT,time LONG,post TEXT,likes INTEGER,comments INTEGER,shares INTEGER,is_liked INTEGER);")
        db?.execSQL("CREATE TABLE table_image_post(author_id TEXT,post_id TEXT PRIMARY KEY,name TEXT,picture TEXT,time LONG,image TEXT,post TEXT,likes INTEGER,comments INTEGER,shares INTEGER,is_liked INTEGER);")
        db?.execSQL("CREATE TABLE table_link_post(author_id TEXT,post_id TEXT PRIMARY KEY,name TEXT,picture TEXT,time LONG,link TEXT,post TEXT,likes INTEGER,comments INTEGER,shares INTEGER,is_liked INTEGER);")
        // Link previews are keyed by their URL, so one link maps to at most one cached preview.
        db?.execSQL("CREATE TABLE table_url_meta(link TEXT PRIMARY KEY,title TEXT,image TEXT);")
    }

    /**
     * Only an upgrade from version 1 changes the schema: it adds the notification picture, type
     * and post id columns and the text post author column that onCreate already creates.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (oldVersion == 1){
            db?.execSQL("ALTER TABLE table_notification ADD COLUMN pic TEXT")
            db?.execSQL("ALTER TABLE table_notification ADD COLUMN type TEXT")
            db?.execSQL("ALTER TABLE table_notification ADD COLUMN post_id TEXT")
            db?.execSQL("ALTER TABLE table_text_post ADD COLUMN author_id TEXT")
        }
    }

    /*Events table functions*/
    fun setEvents(dbo: DatabaseOperations?, events: ArrayList<Event>){
        // Events already stored are skipped rather than updated, so changed fields of a known
        // event are not written. For a new event the speakers go in first, then the event row,
        // then the schedules, each tagged with the event id.
        for(event in events){
            if(!hasEvent(dbo, event.id)){
                setSpeakers(dbo, event.speakers, event.id)
                setEvent(dbo, event)
                setSchedules(dbo, event.schedule, event.id)
            }
        }
    }
    /**
     * Each insert opens the writable database and closes it again when the use block ends, so one
     * event costs a separate open for itself and for each speaker and schedule.
     */
    private fun setEvent(dbo: DatabaseOperations?, event: Event){
        dbo?.writableDatabase.use{
            val cols = getContentValuesForEvent(event)
            it?.insert("table_events",null,cols)
        }
    }
    /**
     * Maps each Event field to its column of the same meaning; speakers and schedules are not part
     * of this row and are stored in their own tables.
     */
    private fun getContentValuesForEvent(event: Event): ContentValues{
        val cols = ContentValues()
        cols.put(
                "id",
                event.id
            )
        cols.put(
                "name",
                event.name
            )
        cols.put(
                "picture",
                event.picture
            )
        cols.put(
                "description",
                event.description
            )
        cols.put(
                "date",
                event.date
            )
        cols.put(
                "start_time",
                event.startTime
            )
        cols.put(
                "end_time",
                event.endTime
            )
        cols.put(
                "location",
                event.location
            )
        return cols
    }
    /**
     * Besides reading the event row, this runs two more queries, one for speakers and one for
     * schedules, both filtered by the event id read from the current row.
     */
    private fun getEventFromCursor(c: Cursor?, dbo: DatabaseOperations?): Event?{
        return if(c != null){
            Event(
                c.getText("id"),
                c.getText("name"),
                c.getText("picture"),
                c.getText("description"),
                c.getText("date"),
                c.getText("start_time"),
                c.getText("end_time"),
                c.getText("location"),
                dbo?.getSpeakers(dbo, c.getText("id")),
                dbo?.getSchedules(dbo, c.getText("id"))
            )
        }else{
            null
        }
    }
    /**
     * Returns events in whatever order the table query yields, with their speakers and schedules
     * attached; an empty table gives an empty list.
     */
    fun getEvents(dbo: DatabaseOperations?): ArrayList<Event>{
        val events = ArrayList<Event>()
        dbo?.readableDatabase.use {
            // The events cursor and the database handle are both closed when their use blocks end.
            val c = it?.doQuery("table_events")
            // moveToFirst is only called after checking count, so an empty cursor never enters the
            // do-while loop.
            if(c!=null) c.use {
                if (c.count > 0) {
                    c.moveToFirst()
                    do{
                        val event = getEventFromCursor(c, dbo)
                        event?.let(events::add)
                    }while (c.moveToNext())
                }
            }
        }
        return events
    }
    /**
     * Answers from the row count of a query filtered by id, returning from inside the use blocks
     * so both cursor and database are closed on the way out.
     */
    fun hasEvent(dbo: DatabaseOperations?, id: String): Boolean {
        dbo?.readableDatabase.use {
            val c = it?.doQuery("table_events",
                null,
                "id = ?",
                arrayOf(id))
            c?.use {
                if (it.count > 0)
                    return true
            }
        }
        return false
    }
    /*--------------- Speakers table functions--------------*/
    private fun setSpeakers(dbo: DatabaseOperations?, speakers: ArrayList<Speaker>?, eventId: String){
        // A null speaker list stores nothing.
        speakers?.let{
            for(speaker in it)
                setSpeaker(dbo, speaker, eventId)
        }
    }
    /**
     * Each speaker row carries the owning event id, which getSpeakers later filters on.
     */
    private fun setSpeaker(dbo: DatabaseOperations?, speaker: Speaker, eventId: String){
        dbo?.writableDatabase.use{
            val cols = getContentValuesForSpeaker(speaker, eventId)
            it?.insert("table_speaker",null,cols)
        }
    }
    private fun getContentValuesForSpeaker(speaker: Speaker, eventId: String): ContentValues{
        val cols = ContentValues()
        cols.put(
                "id",
                speaker.id
            )
        cols.put(
                "name",
                speaker.name
            )
        cols.put(
                "picture",
                speaker.picture
            )
        cols.put(
                "about",
                speaker.about
            )
        cols.put(
                "event_id",
                eventId
            )
        return cols
    }
    /**
     * The event_id column is stored but not read back into the Speaker; the event is known from
     * the query that selected the row.
     */
    private fun getSpeakerFromCursor(c: Cursor?): Speaker?{
        return if(c != null){
            Speaker(
                c.getText("id"),
                c.getText("name"),
                c.getText("picture"),
                c.getText("about")
            )
        }else{
            null
        }
    }
    /**
     * Collects every speaker whose event_id equals the given id; with no match the list is empty.
     */
    private fun getSpeakers(dbo: DatabaseOperations?, eventId: String): ArrayList<Speaker>{
        val speakers = ArrayList<Speaker>()
        dbo?.readableDatabase.use {
            val c = it?.doQuery("table_speaker",
                null,
                "event_id = ? ",
                arrayOf(eventId))
            // run makes the cursor the receiver, so count, moveToFirst and moveToNext refer to it
            // and this is passed to the row reader.
            c?.use { it.run {
                if (count > 0) {
                    moveToFirst()
                    do {
                        getSpeakerFromCursor(this)?.let(speakers::add)
                    } while (moveToNext())
                }
            } }
        }
        return speakers
    }
    /*Schedules table functions*/
    private fun setSchedules(dbo: DatabaseOperations?, schedules: ArrayList<Schedule>?, eventId: String){
        // A null schedule list stores nothing.
        schedules?.let{
            for(schedule in it)
                setSchedule(dbo, schedule, eventId)
        }
    }
    /**
     * Like speakers, each schedule row is tagged with its event id so it can be found again by
     * getSchedules.
     */
    private fun setSchedule(dbo: DatabaseOperations?, schedule: Schedule, eventId: String){
        dbo?.writableDatabase.use{
            val cols = getContentValuesForSchedule(schedule, eventId)
            it?.insert("table_schedule",null,cols)
        }
    }
    private fun getContentValuesForSchedule(schedule: Schedule, eventId: String): ContentValues{
        val cols = ContentValues()
        cols.put(
                "id",
                schedule.id
            )
        cols.put(
                "name",
                schedule.name
            )
        cols.put(
                "description",
                schedule.description
            )
        cols.put(
                "start_time",
                schedule.startTime
            )
        cols.put(
                "end_time",
                schedule.endTime
            )
        cols.put(
                "event_id",
                eventId
            )
        return cols
    }
    /**
     * As with speakers, event_id is used only for lookup and is not copied into the Schedule.
     */
    private fun getScheduleFromCursor(c: Cursor?): Schedule?{
        return if(c != null){
            Schedule(
                c.getText("id"),
                c.getText("name"),
                c.getText("description"),
                c.getText("start_time"),
                c.getText("end_time")
            )
        }else{
            null
        }
    }
    /**
     * Collects every schedule whose event_id equals the given id; with no match the list is empty.
     */
    private fun getSchedules(dbo: DatabaseOperations?, eventId: String): ArrayList<Schedule>{
        val schedules = ArrayList<Schedule>()
        dbo?.readableDatabase.use {
            val c = it?.doQuery("table_schedule",
                null,
                "event_id = ? ",
                arrayOf(eventId))
            c?.use { it.run {
                if (count > 0) {
                    moveToFirst()
                    do {
                        getScheduleFromCursor(this)?.let(schedules::add)
                    } while (moveToNext())
                }
            } }
        }
        return schedules
    }
    /*--------------------------------------------------------------------------
    ---------------------------------------------------------------------------
                                Notifications functions
    ---------------------------------------------------------------------------
    --------------------------------------------------------------------------- */
fun setNotification(dbo: DatabaseOperations?,
                    notificationItem: NotificationItem){
    // A notification whose time already exists as a key is not stored, because the platform insert
    // reports the conflict by returning -1 instead of throwing.
    dbo?.writableDatabase.use{
        val cols = getContentValuesForNotification(notificationItem)
        it?.insert("table_notification",null,cols)
    }
}

    /**
     * The item's time goes into the date column, which is the table key; hasSeenNotification later
     * looks rows up by that value.
     */
    private fun getContentValuesForNotification(notificationItem: NotificationItem): ContentValues{
        val cols = ContentValues()
        cols.put(
                "title",
                notificationItem.title
            )
        cols.put(
                "type",
                notificationItem.type
            )
        cols.put(
                "post_id",
                notificationItem.postId
            )
        cols.put(
                "message",
                notificationItem.message
            )
        cols.put(
                "pic",
                notificationItem.pic
            )
        cols.put(
                "date",
                notificationItem.time
            )
        // The boolean read flag is stored in the INTEGER is_read column and read back with
        // getBool.
        cols.put(
                "is_read",
                notificationItem.isRead
            )
        return cols
    }

    /**
     * Reads columns by name, so the constructor argument order here must match NotificationItem,
     * not the column order of the table.
     */
    private fun getNotificationFromCursor(c: Cursor?): NotificationItem? {
        return if(c != null){
            NotificationItem(
                c.getText("title"),
                c.getText("message"),
                c.getText("pic"),
                c.getDate("date"),
                c.getBool("is_read"),
                c.getText("type"),
                c.getText("post_id")
            )
        }else{
            null
        }
    }

    /**
     * Marks the notification whose date equals the given value as read; for example, date 1234
     * becomes the argument "1234". If no row has that date, nothing changes.
     */
    fun hasSeenNotification(dbo: DatabaseOperations?, date: Long){
        dbo?.writableDatabase.use{
            val values = ContentValues()
            values.put("is_read", true)
            val whereClause = "date" + " == ?"
            val whereArgs = arrayOf(date.toString())
            it?.update("table_notification",
                values,
                whereClause,
                whereArgs)
        }
    }

    /**
     * Newest first: the query orders by date descending, so the most recent notification is at
     * index 0.
     */
    fun getNotifications(dbo: DatabaseOperations?): ArrayList<NotificationItem>{
        val notifications = ArrayList<NotificationItem>()
        dbo?.readableDatabase.use {
            val c = it?.doQuery("table_notification",
                orderBy = "date" + " DESC")
            c?.use { it.run {
                if (count > 0) {
                    moveToFirst()
                    do {
                        getNotificationFromCursor(this)?.let(notifications::add)
                    } while (moveToNext())
                }
            } }
        }
        return notifications
    }
    /*--------------------------------------------------------------------------
    ---------------------------------------------------------------------------
                                Posts functions
    ---------------------------------------------------------------------------
    --------------------------------------------------------------------------- */

    fun getNewPosts(dbo: DatabaseOperations?, articles: ArrayList<Post>): ArrayList<Post>{
        // Keeps only posts whose id is not yet in table_post; for example, with ids a, b and c
        // where b is stored, the result is a and c.
        val posts: ArrayList<Post> = ArrayList()
        for(post in articles){
            if(!hasPost(dbo, post.id)){
                posts.add(post)
            }
        }
        // Only the new posts are written, and the same list is returned so the caller can tell
        // what was added.
        if(posts.isNotEmpty())
            dbo?.setPosts(dbo, posts)
        return posts
    }
    /**
     * Checks again for each post before inserting, so a list with a repeated id stores that post
     * once.
     */
    fun setPosts(dbo: DatabaseOperations?, posts: ArrayList<Post>){
        for(post in posts){
            // The double-bang means a null dbo throws here instead of being skipped as in the
            // other calls.
            if(!dbo!!.hasPost(dbo, post.id))
                setPost(dbo, post)
        }
    }
    /**
     * Writes the shared row and then the body row inside the same database opening. The cast of
     * post.data must match the type code: a type 2 post must carry an ImagePost and a type 3 post
     * a LinkPost, or the cast throws.
     */
    fun setPost(dbo: DatabaseOperations?,
                post: Post){
        dbo?.writableDatabase.use{
            val values = getContentValuesForPost(post)
            it?.insert("table_post", null,values)
            // 2 is an image post, 3 a link post, any other type a text post
            when(post.type){
                2 ->
                    it?.insert("table_image_post", null,
                        getContentValuesForImagePost(post.data as ImagePost, post.id))
                3 ->
                    it?.insert("table_link_post", null,
                        getContentValuesForLinkPost(post.data as LinkPost, post.id))
                else ->
                    it?.insert("table_text_post", null,
                        getContentValuesForTextPost(post.data as TextPost, post.id))
            }
        }
    }

    /**
     * Stores the type code that getPostData later uses to choose which child table to read.
     */
    private fun getContentValuesForPost(post: Post): ContentValues{
        val cols = ContentValues()
        cols.put(
                "id",
                post.id
            )
        cols.put(
                "type",
                post.type
            )
        cols.put(
                "time",
                post.time
            )
        return cols
    }

    /**
     * post_id ties this body row to the table_post row with the same id.
     */
    private fun getContentValuesForTextPost(textPost: TextPost, postId: String): ContentValues{
        val cols = ContentValues()
        cols.put("author_id", textPost.userId)
        cols.put("name", textPost.name)
        cols.put("picture", textPost.picture)
        cols.put("post", textPost.post)
        cols.put("time", textPost.time)
        cols.put("likes", textPost.noOfLikes)
        cols.put("comments", textPost.noOfComments)
        cols.put("shares", textPost.noOfShares)
        cols.put("is_liked", textPost.isLiked)
        cols.put("post_id", postId)
        return cols
    }

    private fun getContentValuesForImagePost(imagePost: ImagePost, postId: String): ContentValues{
        val cols = ContentValues()
        cols.put("name", imagePost.name)
        cols.put("author_id", imagePost.userId)
        cols.put("picture", imagePost.picture)
        cols.put("post", imagePost.post)
        cols.put("time", imagePost.time)
        cols.put("likes", imagePost.noOfLikes)
        cols.put("comments", imagePost.noOfComments)
        cols.put("shares", imagePost.noOfShares)
        cols.put("is_liked", imagePost.isLiked)
        cols.put("image", imagePost.image)
        cols.put("post_id", postId)
        return cols
    }

    private fun getContentValuesForLinkPost(linkPost: LinkPost, postId: String): ContentValues{
        val cols = ContentValues()
        cols.put("name", linkPost.name)
        cols.put("author_id", linkPost.userId)
        cols.put("picture", linkPost.picture)
        cols.put("post", linkPost.post)
        cols.put("time", linkPost.time)
        cols.put("likes", linkPost.noOfLikes)
        cols.put("comments", linkPost.noOfComments)
        cols.put("shares", linkPost.noOfShares)
        cols.put("is_liked", linkPost.isLiked)
        cols.put("link", linkPost.link)
        cols.put("post_id", postId)
        return cols
    }

    /**
     * Checks only table_post, so a post counts as present as soon as its shared row exists.
     */
    private fun hasPost(dbo: DatabaseOperations?, id: String): Boolean{
        dbo?.readableDatabase.use {
            val c = it?.doQuery("table_post",
                    null,
                    "id = ?",
                    arrayOf(id))
            c?.use {
                if(it.count > 0)
                    return true
            }
        }
        return false
    }
    /**
     * Updates is_liked in the child table chosen by the type code; if the post is not in that
     * table, no row is changed.
     */
    fun doLike(dbo: DatabaseOperations?, postId: String, type: Int, status: Boolean){
        dbo?.writableDatabase.use{
            val values = ContentValues()
            values.put("is_liked", status)
            val whereClause = "post_id" + " == ?"
            val whereArgs = arrayOf(postId)
            when(type){
                2 -> it?.update("table_image_post",
                    values,
                    whereClause,
                    whereArgs)
                3 -> it?.update("table_link_post",
                    values,
                    whereClause,
                    whereArgs)
                else -> it?.update("table_text_post",
                    values,
                    whereClause,
                    whereArgs)
            }
        }
    }
    /**
     * Reads id and type from table_post, then fetches the body with a separate query on the child
     * table that the type selects.
     */
    private fun getPostFromCursor(c: Cursor?, dbo: DatabaseOperations?): Post? {
        return if(c != null){
            Post(c.getText("id"),
                    c.getInteger("type"),
                    getPostData(
                            dbo,
                            c.getText("id"),
                            c.getInteger("type")),
                    c.getDate("time")
            )
        }else{
            null
        }
    }
    /**
     * Returns null when the child table holds no row for the id, so the Post is built with null
     * data in that case.
     */
    private fun getPostData(dbo: DatabaseOperations?,
                            id: String,
                            type: Int): Any?{
        var data: Parcelable? = null
        dbo?.readableDatabase.use {
            // Must use the same type-to-table mapping as setPost and doLike, or bodies are looked
            // for in the wrong table.
            val table = when(type){
                2 -> "table_image_post"
                3 -> "table_link_post"
                else -> "table_text_post"
            }
            val c = it?.doQuery(table,
                null,
                "post_id = ?",
                arrayOf(id))
            c?.use { it.run {
                if (count > 0) {
                    moveToFirst()
                    do {
                        data = when(type) {
                            // Both branches return a single post object, so the loop keeps only
                            // the last matching row; post_id is the primary key of each child
                            // table, so there is at most one.
                            2 -> getImagePostFromCursor(this)
                            3 -> getLinkPostFromCursor(this)
                            else -> getTextPostFromCursor(this)
                        }
                    } while (moveToNext())
                }
            } }
        }
        return data
    }

    /**
     * The column names read here must match those written by getContentValuesForTextPost.
     */
    private fun getTextPostFromCursor(c: Cursor?): TextPost?{
        return if(c != null){
            TextPost(
                    c.getText("author_id"),
                    c.getText("name"),
                    c.getText("picture"),
                    c.getDate("time"),
                    c.getText("post"),
                    c.getInteger("likes"),
                    c.getInteger("comments"),
                    c.getInteger("shares"),
                    c.getBool("is_liked")
            )
        }else{
            null
        }
    }

    /**
     * Same layout as the text post, plus the image column.
     */
    private fun getImagePostFromCursor(c: Cursor?): ImagePost?{
        return if(c != null){
            ImagePost(
                    c.getText("author_id"),
                    c.getText("name"),
                    c.getText("picture"),
                    c.getDate("time"),
                    c.getText("post"),
                    c.getText("image"),
                    c.getInteger("likes"),
                    c.getInteger("comments"),
                    c.getInteger("shares"),
                    c.getBool("is_liked")
            )
        }else{
            null
        }
    }

    /**
     * Same layout as the text post, plus the link column.
     */
    private fun getLinkPostFromCursor(c: Cursor?): LinkPost?{
        return if(c != null){
            LinkPost(
                    c.getText("author_id"),
                    c.getText("name"),
                    c.getText("picture"),
                    c.getDate("time"),
                    c.getText("post"),
                    c.getText("link"),
                    c.getInteger("likes"),
                    c.getInteger("comments"),
                    c.getInteger("shares"),
                    c.getBool("is_liked")
            )
        }else{
            null
        }
    }
    /**
     * Newest first by the time column; each row costs one more query for its body.
     */
    fun getPosts(dbo: DatabaseOperations?): ArrayList<Post>{
        val posts = ArrayList<Post>()
        dbo?.readableDatabase.use {
            val c = it?.doQuery("table_post",
                    orderBy = "time" + " DESC")
            c?.use { it.run {
                if (count > 0) {
                    moveToFirst()
                    do {
                        getPostFromCursor(this, dbo)?.let(posts::add)
                    } while (moveToNext())
                }
            } }
        }
        return posts
    }
    /**
     * limit "1" asks doQuery for a single row, so the loop reads at most the latest post. If the
     * table is empty, the result is null.
     */
    fun getLatestPost(dbo: DatabaseOperations?): Post?{
        var post: Post? = null
        dbo?.readableDatabase.use {
            val c = it?.doQuery("table_post",
                    orderBy = "time" + " DESC",
                limit = "1")
            c?.use { it.run {
                if (count > 0) {
                    moveToFirst()
                    do {
                        // With the limit of one row, this assignment runs at most once.
                        post = getPostFromCursor(this, dbo)
                    } while (moveToNext())
                }
            } }
        }
        return post
    }
    /**
     * Stores a link preview keyed by its URL; a URL already cached is not inserted again, since
     * link is the table key.
     */
    fun setMeta(dbo: DatabaseOperations?,
                metaData: MetaData){
        dbo?.writableDatabase.use{
            val values = getContentValuesForMetaData(metaData)
            it?.insert("table_url_meta", null, values)
        }
    }
    private fun getContentValuesForMetaData(metaData: MetaData): ContentValues{
        val cols = ContentValues()
            cols.put("link", metaData.url)
        // The stored title falls back to the description when the title is empty; for example,
        // title "" with description "Intro" stores "Intro" in the title column.
        if(metaData.title.isNotEmpty())
            cols.put("title", metaData.title)
        else
            cols.put("title", metaData.description)
        cols.put("image", metaData.imageurl)
        return cols
    }
    /**
     * Only link, image and title are stored, so the remaining four MetaData arguments are passed
     * as empty strings.
     */
    private fun getMetaFromCursor(c: Cursor?): MetaData?{
        return if(c!=null){
            MetaData(
                c.getText("link"),
                c.getText("image"),
                c.getText("title"),
                "", "", "", ""
            )
        }else{
            null
        }
    }
    /**
     * Returns null when no preview is cached for the link; since link is the key there is at most
     * one matching row.
     */
    fun getMeta(dbo: DatabaseOperations?, link: String): MetaData?{
        var metaData: MetaData? = null
        dbo?.readableDatabase.use{
            val c = it?.doQuery("table_url_meta",
                    null,
                    "link = ?",
                    arrayOf(link))
            c?.use { it.run {
                if(count > 0){
                    moveToFirst()
                    do{
                        metaData = getMetaFromCursor(this)
                    }while(moveToNext())
                }
            } }
        }
        return metaData
    }
    /**
     * Callers can check this before setMeta to see whether a preview for the link is already
     * cached.
     */
    fun hasMeta(dbo: DatabaseOperations?, link: String): Boolean{
        dbo?.readableDatabase.use{
            val c = it?.doQuery("table_url_meta",
                    null,
                    "link = ?",
                    arrayOf(link))
            c?.use {
                if(it.count > 0)
                    return true
            }
        }
        return false
    }
    /*--------------------------------------------------------------------------
    ---------------------------------------------------------------------------
                        DELETE FUNCTIONS
    ---------------------------------------------------------------------------
    --------------------------------------------------------------------------- */
    fun deleteEvents(dbo: DatabaseOperations?){
        // Clears all event data, including speakers and schedules, so the next setEvents treats
        // every event as new. This uses let rather than use, so the database handle is not closed
        // at the end.
        dbo?.writableDatabase.let{ db ->
            if(db!=null) {
                db.delete("table_events",
                    null,
                    null) //deletes events in table
                db.delete("table_schedule",
                    null,
                    null) //deletes schedule in table
                db.delete("table_speaker",
                    null,
                    null) //deletes speakers in table
            }
        }
    }
    /**
     * Empties every table but keeps the schema, so later inserts work without recreating tables.
     * As in deleteEvents, the handle is left open afterwards.
     */
    fun deleteAllRowsFromTables(dbo: DatabaseOperations?){
        dbo?.writableDatabase.let {
            it?.run {
                delete("table_events",
                    null,
                    null)
                delete("table_schedule",
                    null,
                    null)
                delete("table_speaker",
                    null,
                    null)
                delete("table_notification",
                    null,
                    null)
                delete("table_post",
                    null,
                    null)
                delete("table_text_post",
                    null,
                    null)
                delete("table_image_post",
                    null,
                    null)
                delete("table_link_post",
                    null,
                    null)
                delete("table_url_meta",
                    null,
                    null)
            }
        }
    }
}
