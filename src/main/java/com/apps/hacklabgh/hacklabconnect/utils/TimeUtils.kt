package com.apps.hacklabgh.hacklabconnect.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Dates come from the PHP server as "yyyy-MM-dd HH:mm:ss" in the device's time zone. Every
 * formatter is created per call, because SimpleDateFormat is not safe to share between threads.
 */
object TimeUtils {
    private const val PHP_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"

    private const val SECOND = 1000L
    /**
     * Built on SECOND, a Long, so every unit is a Long: MINUTE 60,000, HOUR 3,600,000, DAY
     * 86,400,000, WEEK 604,800,000 ms.
     */
    private const val MINUTE = 60 * SECOND
    private const val HOUR = 60 * MINUTE
    private const val DAY = 24 * HOUR
    private const val WEEK = 7 * DAY

    /**
     * Index 0 is Sunday, so getDay's day - 1 matches Calendar.SUNDAY = 1.
     */
    private val days = arrayOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")

    private val months = arrayOf("January", "February", "March", "April", "May", "June", "July",
        "August", "September", "October", "November", "December")

    /**
     * Turns a time in millis into a relative text: under a minute (or a time in the future, from a
     * clock ahead of this one) is "just now", then "5 mins ago", "3 hours ago", "2 days ago" for up
     * to a week, and anything older is a date such as "12 Dec 2026".
     */
    fun convertLongToTime(time: Long): String {
        // A time ahead of this clock gives a negative diff, which the first branch takes.
        val diff = System.currentTimeMillis() - time
        return when {
            diff < MINUTE -> "just now"
            // Integer division rounds down: 119,999 ms is "1 min ago", 120,000 is "2 mins ago".
            diff < HOUR -> plural(diff / MINUTE, "min")
            diff < DAY -> plural(diff / HOUR, "hour")
            diff < WEEK -> plural(diff / DAY, "day")
            else -> SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(Date(time))
        }
    }

    private fun plural(count: Long, unit: String) =
        if (count == 1L) "1 $unit ago" else "$count ${unit}s ago"

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" text into millis, for example "2026-12-12 09:30:00". Returns
     * 0 when the text does not parse, so a bad date shows as a very old one instead of throwing.
     */
    fun convertPhpDate(date: String): Long {
        return parse(date, PHP_DATE_FORMAT)?.time ?: 0L
    }

    /**
     * The current time in the server's "yyyy-MM-dd HH:mm:ss" format.
     */
    fun getPhpDate(): String = SimpleDateFormat(PHP_DATE_FORMAT, Locale.US).format(Date())

    /**
     * The clock time of a "yyyy-MM-dd HH:mm:ss" text, such as "9:30 AM". A bare time of day
     * ("09:30:00" or "09:30") is read too; any other text is returned unchanged.
     */
    fun getTimeFromDate(date: String): String {
        // parse(String) need not use the whole text, so the longest pattern is tried first;
        // otherwise "HH:mm" would also accept "09:30:00".
        val parsed = parse(date, PHP_DATE_FORMAT) ?: parse(date, "HH:mm:ss") ?: parse(date, "HH:mm")
        // For example, "2026-12-12 09:30:00" gives "9:30 AM".
        return if (parsed != null) SimpleDateFormat("h:mm a", Locale.US).format(parsed) else date
    }

    /**
     * A Calendar set to a "yyyy-MM-dd HH:mm:ss" text. Like convertPhpDate, a text that does not
     * parse gives the time 0 (1 January 1970).
     */
    fun getPHPCalendar(date: String): Calendar {
        // The Calendar uses the device's time zone, as the parsed millis do.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = convertPhpDate(date)
        return calendar
    }

    /**
     * The name of a Calendar.DAY_OF_WEEK value: 1 (Calendar.SUNDAY) is "Sunday", 7 is "Saturday".
     * Anything out of range gives an empty string.
     */
    fun getDay(day: Int): String = days.getOrElse(day - 1) { "" }

    /**
     * The name of a month numbered from 1: 1 is "January", 12 is "December". Note that
     * Calendar.MONTH counts from 0, so callers add 1. Anything out of range gives an empty string.
     */
    fun getMonth(month: Int): String = months.getOrElse(month - 1) { "" }

    private fun parse(date: String, pattern: String): Date? {
        return try {
            val format = SimpleDateFormat(pattern, Locale.US)
            // Non-lenient, so "2026-13-40 25:00:00" fails instead of rolling over into a later
            // date.
            format.isLenient = false
            // Surrounding spaces in the server's text would otherwise make the parse fail.
            format.parse(date.trim())
        } catch (e: ParseException) {
            null
        }
    }
}
