/*
 * Holds an entry's id, integer type, untyped mutable payload and time, defaulting to zero.
 */
package com.apps.hacklabgh.hacklabconnect.utils

data class Post(
    val id: String,
    val type: Int,
    var data: Any?,
    var time: Long = 0
)
