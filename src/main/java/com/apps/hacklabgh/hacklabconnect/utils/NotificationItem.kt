/*
 * Holds a notification's title, message, picture, time, read state, type and linked post.
 */
package com.apps.hacklabgh.hacklabconnect.utils

data class NotificationItem(
    val title: String,
    val message: String,
    val pic: String,
    val time: Long,
    val isRead :Boolean = false,
    val type: String = "general",
    var postId: String = "",
    val data: String = ""
)
