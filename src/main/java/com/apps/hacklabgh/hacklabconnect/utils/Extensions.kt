/*
 * Extension helpers shared across the app: Picasso image loading with placeholders, visibility and
 * scale animations on views, Klaxon JSON parsing and response checks, named-column cursor reads,
 * preferences, Firebase analytics and topic messaging, keyboard hiding and delayed callbacks. The
 * functions keep no state between calls and need no call order. A few build on each other: scaleUp
 * calls visible, getStringPreference relies on String?.wrapCast, and the hideKeyboard overloads
 * end in Context.hideKeyboard(view).
 */
package com.apps.hacklabgh.hacklabconnect.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.TextPaint
import android.text.TextWatcher
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.offline.DatabaseOperations
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

// type 1 uses the user placeholder, type 2 the generic placeholder, anything else none
fun ImageView.displayImage(url: String?, type: Int = 1) {
    // A null url leaves the view's current image untouched, while an empty url shows a placeholder
    // instead of loading.
    if (url != null) {
        if (url.isNotEmpty()) {

            var imageUrl = url
            if (!imageUrl.startsWith("http"))
                imageUrl = "http://$imageUrl"

            when (type) {
                1 ->
                    Picasso
                        .get()
                        .load(imageUrl)
                        .placeholder(R.drawable.ic_user)
                        .error(R.drawable.ic_user)
                        .into(this)
                // Type 2 uses the generic placeholder for both loading and error; any other type
                // loads with no placeholder at all.
                2 ->
                    Picasso
                        .get()
                        .load(imageUrl)
                        .placeholder(R.drawable.ic_placeholder)
                        .error(R.drawable.ic_placeholder)
                        .into(this)
                else ->
                    Picasso
                        .get()
                        .load(imageUrl)
                        .into(this)
            }

        } else {
            // For an empty url, type 1 gets the user icon and every other type, including ones
            // that get no placeholder when loading, gets the generic placeholder.
            when (type) {
                1 -> this.setImageResource(R.drawable.ic_user)
                else -> this.setImageResource(R.drawable.ic_placeholder)
            }
        }
    }
}

/**
 * Unlike displayImage, the url is loaded exactly as given with no "http" prefix, and null or empty
 * does nothing.
 */
fun ImageView.displayRoundImage(url: String?) {
    if (url != null && url.isNotEmpty())
        Picasso
            .get()
            .load(url)
            .transform(CircleTransform())
            .into(this)
}

fun ImageView.displayTimelineImage(url: String?) {
    if (url != null && url.isNotEmpty())
        Picasso
            .get()
            .load(url)
            .into(this)
}

fun ImageView.displayUriImage(url: Uri?) {
    if (url != null)
        Picasso
            .get()
            .load(url)
            .into(this)
}

/**
 * NO_CACHE skips reading the memory cache and NO_STORE skips writing the result into it.
 */
fun ImageView.displayImageWithoutCache(url: String?) {
    if (url != null) {
        if (url.isNotEmpty())
            Picasso.get()
                .load(url)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(this)
        // Invalidation runs for any non-null url, including an empty one that was never loaded.
        Picasso.get().invalidate(url)
    }
}

fun Context.isConnectedToInternet(): Boolean {
    val connectivityManager =
        this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Only checks that an active network exists; it does not test whether that network can
    // actually reach anything.
    return connectivityManager.activeNetworkInfo != null
}

fun v(msg: String) {
    Log.v("hacklab", msg)
}

fun e(msg: String) {
    Log.e("hacklab", msg)
}

fun JsonObject.isSuccessful(): Boolean {
    // The !! throws when "code" is absent or not an integer; {"code":200} gives true, {"code":201}
    // gives false.
    return this.int("code")!! == 200
}

fun JsonObject.successful(): Boolean {
    // Same contract as isSuccessful but against "success" == 1, so a missing field throws.
    return this.int("success")!! == 1
}

fun String.toJsonObject(): JsonObject {
    // The cast throws ClassCastException when the top-level JSON is an array rather than an
    // object.
    return Parser.default().parse(StringBuilder(this)) as JsonObject
}

fun String.toJsonArray(): JsonArray<JsonObject> {
    // The element type is not checked by the cast, so a non-object element only fails when it is
    // used as a JsonObject.
    return Parser.default().parse(StringBuilder(this)) as JsonArray<JsonObject>
}

fun Int?.wrapCast(): Int {
    return this ?: 0
}

fun Boolean?.wrapCast(): Boolean {
    return this ?: false
}

fun View.visible() {
    // Writing only on a change avoids touching visibility when it already matches; gone and
    // invisible follow the same rule.
    if (this.visibility != View.VISIBLE)
        this.visibility = View.VISIBLE
}

fun View.gone() {
    if (this.visibility != View.GONE)
        this.visibility = View.GONE
}

fun View.invisible() {
    if (this.visibility != View.INVISIBLE)
        this.visibility = View.INVISIBLE
}

fun ViewGroup.inflate(layoutId: Int): View {
    // Passing the parent with attachToRoot false applies its layout params while leaving the
    // caller to add the view.
    return LayoutInflater.from(context).inflate(layoutId, this, false)
}

fun LayoutInflater.inflate(layoutId: Int): View {
    // With a null root the inflated view's own root layout params are not applied.
    return this.inflate(layoutId, null)
}

fun Activity.wait(seconds: Int, closure: () -> Unit) {
    // On the main thread the closure is posted and this returns at once; on any other thread the
    // calling thread is blocked first. wait(2) delays 2000 ms either way, and multiplying by 1000L
    // keeps the product a Long.
    if (Looper.myLooper() == Looper.getMainLooper())
        Handler().postDelayed({
            closure()
        }, seconds * 1000L)
    else {
        Thread.sleep(seconds * 1000L)
        closure()
    }
}

fun Fragment.wait(seconds: Int, closure: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper())
        Handler().postDelayed({
            closure()
        }, seconds * 1000L)
    else {
        Thread.sleep(seconds * 1000L)
        closure()
    }
}

fun SQLiteDatabase.doQuery(
    table: String,
    columns: Array<String>? = null,
    condition: String? = null,
    conditionArgs: Array<String>? = null,
    orderBy: String? = null,
    limit: String? = null
): Cursor {
    // Grouping and having are always null, so this helper cannot express aggregate queries.
    return this.query(table, columns, condition, conditionArgs, null, null, orderBy, limit)
}

fun Cursor.getInteger(columnName: String): Int {
    // The column index is looked up by name on every call, and the cursor must already be
    // positioned on a row.
    return this.getInt(this.getColumnIndex(columnName))
}

fun Cursor.getText(columnName: String): String {
    // A SQL NULL becomes an empty string rather than null.
    return this.getString(this.getColumnIndex(columnName)) ?: ""
}

fun Cursor.getBool(columnName: String): Boolean {
    // Any positive stored value reads as true; 0 and negatives read as false.
    return this.getInt(this.getColumnIndex(columnName)) > 0
}

fun Cursor.getDate(columnName: String): Long {
    return this.getLong(this.getColumnIndex(columnName))
}

val Context.database: DatabaseOperations
    get() {
        // Each access builds a new DatabaseOperations from this context; nothing is cached.
        return DatabaseOperations(this)
    }

fun TextView.setFont(font: String = "Gotham-Medium.otf") {
    // Reads from assets/fonts/, so the default resolves to "fonts/Gotham-Medium.otf", and a new
    // Typeface is created on every call.
    typeface = Typeface.createFromAsset(context.assets, "fonts/$font")
}

fun SwipeRefreshLayout.stopRefreshing() {
    if (isRefreshing)
        isRefreshing = false
}

fun SwipeRefreshLayout.startRefreshing() {
    if (!isRefreshing)
        isRefreshing = true
}

fun Context.stringRes(resId: Int): String {
    return this.resources.getString(resId)
}

fun fLog(msg: String) {
    Crashlytics.log(msg)
}

fun Context.getBoolPreference(key: String) =
    PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, false)

fun Context.getStringPreference(key: String) =
    PreferenceManager.getDefaultSharedPreferences(this).getString(key, "").wrapCast()

fun Context.logEvent(bundle: Bundle, key: String) =
    FirebaseAnalytics.getInstance(this).logEvent(key, bundle)

fun subscribeTo(topic: String) {
    try {
        // Any exception from the call is discarded, and the returned task is not observed, so
        // callers never learn whether subscribing or unsubscribing succeeded.
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
    } catch (e: Exception) {
    }
}

fun unsubscribeFrom(topic: String) {
    try {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
    } catch (e: Exception) {
    }
}

fun EditText.onChange(cb: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Only afterTextChanged forwards text, so the callback receives the complete text once
            // per edit.
            cb(s.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    })
}

fun View.dismiss() {
    // Shrinks to zero scale over 200 ms without changing visibility, so the view still takes up
    // layout space.
    this.animate()
        .scaleX(0F)
        .scaleY(0F)
        .setDuration(200)
        .setInterpolator(AccelerateInterpolator())
        .start()
}

fun View.scaleUp() {
    // Made visible first so the growth back to full scale can be seen after dismiss.
    visible()

    this.animate()
        .scaleX(1F)
        .scaleY(1F)
        .setDuration(200)
        .setInterpolator(AccelerateInterpolator())
        .start()
}

fun EditText.value(): String {
    // Leading and trailing whitespace are removed, so an input of only spaces returns "".
    return text.toString().trim()
}

fun String.isLink(): Boolean {
    return Patterns.WEB_URL.matcher(this).matches()
}

fun String.cleanHTML(): Spannable {
    val str = Html.fromHtml(this) as Spannable

    val urls = str.getSpans(0, str.length, URLSpan::class.java)
    // Each link gets an UnderlineSpan over the same range whose drawing turns underlining off, so
    // links stay clickable through their URLSpan but render without an underline.
    urls.forEach {
        val span = object : UnderlineSpan() {
            override fun updateDrawState(tp: TextPaint) {
                tp.isUnderlineText = false
            }
        }
        str.setSpan(span, str.getSpanStart(it), str.getSpanEnd(it), 0)
    }

    return str
}

fun String.isValidEmail(): Boolean {
    // The length check makes an empty string false before the pattern is tried.
    return length > 0 && Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

fun Context.share(teamName: String, teamCode: Int) {
    val shareIntent = Intent(Intent.ACTION_SEND)
    shareIntent.type = "text/plain"
    // Only the team code goes into the shared text; the team name appears just in the chooser
    // title.
    shareIntent.putExtra(Intent.EXTRA_TEXT, "Team Code: $teamCode")
    this.startActivity(
        Intent.createChooser(
            shareIntent,
            "Join $teamName for the 2020 Hacklab Hackathon."
        )
    )
}

fun Fragment.hideKeyboard() {
    // Does nothing when the fragment has no view or is not attached to an activity.
    view?.let { activity?.hideKeyboard(it) }
}

fun Activity.hideKeyboard() {
    // With no focused view a throwaway View is created and nothing is hidden; otherwise the
    // focused view's window token is used.
    if (currentFocus == null) View(this) else currentFocus?.let { hideKeyboard(it) }
}

fun Context.hideKeyboard(view: View) {
    val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

fun String?.wrapCast(): String {
    return this ?: ""
}

fun String?.wrapCastDefault(default: String): String {
    return this ?: default
}
