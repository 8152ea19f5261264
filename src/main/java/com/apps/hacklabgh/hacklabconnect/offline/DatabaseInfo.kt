/*
 * Holds string constants for an offline store: a database name, values for the names prefixed
 * TABLE_, and keys for post, notification, link, event, schedule and speaker data. Nothing here is
 * instantiated; callers read the constants through DatabaseVariables' companion object.
 */
package com.apps.hacklabgh.hacklabconnect.offline

import android.provider.BaseColumns

class DatabaseInfo {

    /**
     * DatabaseVariables implements BaseColumns, but ID is a separate constant whose value "id"
     * differs from BaseColumns._ID ("_id"). Code must pick one of the two names and use it
     * consistently.
     */
    abstract class DatabaseVariables: BaseColumns {
        companion object {
            const val DATABASE_NAME = "offline_storage"
            const val ID = "id"
            const val TYPE = "type"
            const val NAME = "name"
            const val PIC = "pic"
            const val DATE = "date"
            const val IMAGE = "image"
            const val MESSAGE = "message"
            const val AUTHOR_ID = "author_id"
            /**
             * Several values differ from their constant names, for example NO_OF_LIKES is "likes"
             * and PIC is "pic". Code that builds names from the values must use "likes", not
             * "no_of_likes".
             */
            const val NO_OF_LIKES = "likes"
            const val NO_OF_COMMENTS = "comments"
            const val NO_OF_SHARES = "shares"
            const val TITLE = "title"
            const val POST = "post"
            const val TABLE_POST = "table_post"
            const val TABLE_TEXT_POST = "table_text_post"
            const val TABLE_LINK_POST = "table_link_post"
            const val TABLE_IMAGE_POST = "table_image_post"
            const val TABLE_NOTIFICATION = "table_notification"
            const val TABLE_URL_META = "table_url_meta"
            const val TABLE_EVENTS = "table_events"
            const val TABLE_SCHEDULE = "table_schedule"
            const val TABLE_SPEAKER = "table_speaker"
            const val IS_LIKED = "is_liked"
            const val IS_READ = "is_read"
            const val LINK = "link"
            const val DESCRIPTION = "description"
            const val PICTURE = "picture"
            const val POST_ID = "post_id"
            const val START_TIME = "start_time"
            const val END_TIME = "end_time"
            const val EVENT_ID = "event_id"
            const val TIME = "time"
            const val LOCATION = "location"
            const val ABOUT = "about"
        }
    }
}
