// Stand-in for the Anko library (org.jetbrains.anko), written for this project.
// It provides only the helpers the app calls: starting activities with extras, toasts,
// yes/no alert dialogs, indeterminate progress dialogs, and background tasks that post
// results back to the main thread.
@file:Suppress("DEPRECATION")

package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.widget.Toast
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

// ---- Activities ----

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    startActivity(createIntent(this, T::class.java, params))
}

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) {
    startActivityForResult(createIntent(this, T::class.java, params), requestCode)
}

/** Builds an intent for [target] and puts each pair in as an extra. */
@PublishedApi
internal fun createIntent(context: Context, target: Class<out Activity>, params: Array<out Pair<String, Any?>>): Intent {
    val intent = Intent(context, target)
    for ((key, value) in params) {
        // A null value, a Long, a Serializable or an array throws here; Anko's own helper accepts
        // these.
        when (value) {
            is String -> intent.putExtra(key, value)
            is Int -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            is Parcelable -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException("Intent extra $key has unsupported type ${value?.javaClass?.name}")
        }
    }
    return intent
}

// ---- Toasts ----

fun Context.toast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

// ---- Dialogs ----

/** Collects the message and the two buttons; [show] builds and shows an android.app.AlertDialog. */
class AlertBuilder(private val ctx: Context, private val message: CharSequence) {
    private var positive: Pair<CharSequence, (DialogInterface) -> Unit>? = null
    private var negative: Pair<CharSequence, (DialogInterface) -> Unit>? = null

    fun positiveButton(buttonText: CharSequence, onClicked: (dialog: DialogInterface) -> Unit) {
        positive = buttonText to onClicked
    }

    fun negativeButton(buttonText: CharSequence, onClicked: (dialog: DialogInterface) -> Unit) {
        negative = buttonText to onClicked
    }

    fun show(): AlertDialog {
        val builder = AlertDialog.Builder(ctx).setMessage(message)
        positive?.let { (text, onClicked) -> builder.setPositiveButton(text) { d, _ -> onClicked(d) } }
        negative?.let { (text, onClicked) -> builder.setNegativeButton(text) { d, _ -> onClicked(d) } }
        return builder.show()
    }
}

fun Context.alert(message: CharSequence, init: AlertBuilder.() -> Unit): AlertBuilder =
    AlertBuilder(this, message).apply(init)

/** Returns an indeterminate progress dialog with [message] set; the caller shows it. */
fun Context.indeterminateProgressDialog(message: CharSequence? = null): ProgressDialog =
    ProgressDialog(this).apply {
        // show() is never called here, unlike Anko, whose version shows the dialog itself.
        isIndeterminate = true
        setMessage(message)
    }

// ---- Threads ----

// Daemon threads, so pending tasks never keep the process alive.
private val backgroundExecutor: ExecutorService =
    Executors.newCachedThreadPool { r -> Thread(r, "anko-async").apply { isDaemon = true } }

private fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()

private fun postToMain(f: () -> Unit) {
    Handler(Looper.getMainLooper()).post { f() }
}

/** Context of a [doAsync] block: holds the receiver weakly so the task does not keep it alive. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/** Runs [task] on a background thread. A Throwable thrown by the task is printed, not rethrown. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    /**
     * Tasks share an unbounded pool, unlike Anko's, which has a fixed size.
     */
    return backgroundExecutor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}

/** Runs [f] with the receiver on the main thread; returns false if the receiver is gone. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (isMainThread()) f(ref) else postToMain { f(ref) }
    return true
}

/** Runs [f] on the main thread: at once when already there, otherwise posted to the main looper. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (isMainThread()) f() else postToMain { f() }
}
