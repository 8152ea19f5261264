package com.apps.hacklabgh.hacklabconnect

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import com.apps.hacklabgh.hacklabconnect.offline.PrefsManager
import com.apps.hacklabgh.hacklabconnect.utils.JSONUtils
import com.apps.hacklabgh.hacklabconnect.utils.toJsonObject
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.sun.net.httpserver.HttpServer
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AppLink
import standin.BackEnd
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/**
 * Runs the app under Robolectric against the back-end stand-in, as the start does: the stand-in is
 * started, the app's *.example requests are pointed at it, and the providers Android would create
 * at start are set up.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backEnd: BackEnd
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = PrefsManager(app)

    @Before
    fun startApp() {
        backEnd = BackEnd()
        AppLink.pointAt(backEnd.start())
        // Android would create these providers at start; here they are set up before any screen
        // uses Firebase or Picasso. The authorities are built from the application id.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "$PACKAGE.firebaseinitprovider")
        Robolectric.setupContentProvider(PicassoProvider::class.java, "$PACKAGE.com.squareup.picasso")
    }

    @After
    fun stopApp() {
        backEnd.stop()
        // Drops the FirebaseApp the provider made, so the next test's provider can create the
        // default app again.
        FirebaseApp.clearInstancesForTest()
    }

    /** Runs the main looper until the condition holds, as the app's replies arrive on it. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            // A short real sleep lets network threads make progress between idles.
            Thread.sleep(10)
        }
    }

    /** Draws a frame: lays out what changed and lets the looper run what waited for it. */
    fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Waits as waitUntil does, drawing frames meanwhile, for screens whose views change on them. */
    fun settle(what: String, condition: () -> Boolean) = waitUntil(what) { frame(); condition() }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the screen is attached and
     * laid out on return.
     */
    inline fun <reified T : Activity> launch(intent: Intent = Intent(RuntimeEnvironment.getApplication(), T::class.java)): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /**
     * Takes the oldest started activity not yet taken, or null when none; each call consumes one.
     */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Posts a form straight to the stand-in, as another user's app would, and returns the reply. */
    fun call(endpoint: String, vararg fields: Pair<String, Any>): String {
        val connection = URL("${backEnd.baseUrl}/hconnect/App/$endpoint.php").openConnection() as HttpURLConnection
        // doOutput makes the request a POST, with the form as its body.
        connection.doOutput = true
        connection.outputStream.use { out ->
            out.write(fields.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v.toString(), "UTF-8") }.toByteArray())
        }
        // Reading the reply completes the request; a status of 400 or above throws IOException
        // here.
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /** A server on this machine that answers every request with [body], as a broken back end might. */
    fun serve(body: String): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Every path gets the same body. Port 0 picks a free port, read back through address.port.
        createContext("/") { ex ->
            val bytes = body.toByteArray()
            // The length is the byte count of the UTF-8 body, not the string length.
            ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    /** A server on this machine that takes requests and never answers them: they wait until it is closed. */
    fun silentServer() = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 10 }

    /** Waits until the app's next request reaches this server and returns its connection, unanswered. */
    fun ServerSocket.nextRequest(): Socket {
        var socket: Socket? = null
        // A 10 ms soTimeout makes accept throw instead of blocking, so the main looper keeps being
        // idled between tries.
        waitUntil("a request") { socket = runCatching { accept() }.getOrNull(); socket != null }
        return socket!!
    }

    /** A user made through add_user, with the given picture. */
    fun newUser(email: String = "ama@hacklab.example", password: String = "secret1", name: String = "Ama Mensah",
                pic: String = "", gender: Int = 2): String {
        call("add_user", "email" to email, "name" to name, "password" to password, "phone_number" to "0241234567",
            "profile_type" to 1, "pic" to pic, "gender" to gender)
        return backEnd.user(email)!!["id"]!!
    }

    /** Stores a logged-in user the way Login does with get_user's reply. */
    fun logIn(email: String = "ama@hacklab.example", password: String = "secret1") {
        // Login leaves isLoggedIn false for a user without a picture, so it is set here to let
        // Home open directly.
        JSONUtils.getUserDetails(call("get_user", "email" to email, "password" to password).toJsonObject(), app)
        prefs.isLoggedIn = true
    }

    companion object {
        /**
         * Must match the application id, as the provider authorities are built from it.
         */
        const val PACKAGE = "com.apps.hacklabgh.hacklabconnect"
    }
}
