/*
 * Formats a date for display, using relative text for today or yesterday and a fixed
 * day.month.year pattern otherwise. If formatting throws, the error is logged and null is
 * returned.
 */
package app.util

import android.text.format.DateUtils
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun formatRelativeDate(date: Date): String? {
    val relativeDate: String?

    try {
        val now = System.currentTimeMillis()
        // Today and yesterday use DateUtils relative text at day resolution with flags 0. Other
        // days, earlier or later, use dd.MM.yyyy in the default locale.
        relativeDate = if (isTodayOrYesterday(date, now)) {
            DateUtils.getRelativeTimeSpanString(date.time, now, DateUtils.DAY_IN_MILLIS, 0)
                .toString()
        } else {
            val formatter = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            formatter.format(date.time)
        }
    } catch (e: Exception) {
        val message = "Error parsing relativeDate using $date"
        JPLog.logInfoTagged("Article", message)
        JPLog.logCrash(Firebase.crashlytics, "Article", e.fillInStackTrace(), message)
        return null
    }

    return relativeDate
}

/**
 * Compares day-of-year and year in the default calendar and time zone, so any two instants within
 * the same local day match.
 */
fun isSameDay(date: Date, millis: Long): Boolean {
    val cal1: Calendar = Calendar.getInstance()
    cal1.time = Date(millis)
    val cal2: Calendar = Calendar.getInstance()
    cal2.time = date
    return cal1[Calendar.DAY_OF_YEAR] == cal2[Calendar.DAY_OF_YEAR] &&
            cal1[Calendar.YEAR] == cal2[Calendar.YEAR]
}

fun isTodayOrYesterday(date: Date, now: Long): Boolean {
    // Yesterday is checked by stepping now back exactly DAY_IN_MILLIS and testing that day.
    return isSameDay(date, now) || isSameDay(date, now - DateUtils.DAY_IN_MILLIS)
}
