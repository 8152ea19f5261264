package com.apps.hacklabgh.hacklabconnect.utils

/**
 * One comment on a post. date is the server's "yyyy-MM-dd HH:mm:ss" text (TimeUtils.getPhpDate
 * gives the same format for a comment made on this device); it is turned into a relative time
 * only when shown.
 */
data class Comment(
    val name: String,
    val picture: String,
    val date: String,
    val comment: String
)
