/*
 * Receives push messages, turns each data payload into a system notification and a saved record,
 * and reports new device tokens to a backend. onMessageReceived copies the data map into a
 * JsonObject, and sendNotification reads message, title, type, pic and post_id from it. A
 * "remove_team" type also clears the stored team through PrefsManager before the notification is
 * built. The sender's picture is downloaded on the calling thread for the large icon. onNewToken
 * posts the token with the stored user id, and clears PrefsManager.refreshToken only when the
 * reply reports success.
 */
package com.apps.hacklabgh.hacklabconnect.pushnotifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.activities.Home
import com.apps.hacklabgh.hacklabconnect.offline.PrefsManager
import com.apps.hacklabgh.hacklabconnect.utils.NotificationItem
import com.apps.hacklabgh.hacklabconnect.utils.e
import com.apps.hacklabgh.hacklabconnect.utils.database
import com.apps.hacklabgh.hacklabconnect.utils.isConnectedToInternet
import com.apps.hacklabgh.hacklabconnect.utils.stringRes
import com.apps.hacklabgh.hacklabconnect.utils.successful
import com.apps.hacklabgh.hacklabconnect.utils.toJsonObject
import com.apps.hacklabgh.hacklabconnect.utils.unsubscribeFrom
import com.apps.hacklabgh.hacklabconnect.utils.v
import com.apps.hacklabgh.hacklabconnect.utils.wrapCast
import com.beust.klaxon.JsonObject
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.io.IOException
import java.net.URL
import java.util.Calendar

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Only messages with a non-empty data map are handled. A message with no data produces neither
     * a log of the payload nor a notification.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        // Check if message contains a data payload.
        Log.v("devtest", "push sent by fcm")
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)
            // Any failure in parsing, image fetch or storage is logged; a bad payload shows no
            // notification.
            try {
                parseConsoleNotification(remoteMessage)
            }catch (e: Exception) {
                Log.e(TAG, "Push not shown", e)
            }
        }
    }

    /**
     * Each payload value is a String, so the JsonObject holds only strings. Keys missing from the
     * payload are simply absent from it.
     */
    private fun parseConsoleNotification(remoteMessage: RemoteMessage) {
        val json = JsonObject()

        //Use the iterator to get both the key and the value of the key
        for ((key, value) in remoteMessage.data) {
            json[key] = value
        }

        v("json: $json")

        sendNotification(json)
    }

    private fun sendNotification(messageBody: JsonObject) {
        val message = messageBody.string("message").wrapCast()
        val title = messageBody.string("title").wrapCast()
        val type = messageBody.string("type").wrapCast()
        val pic = messageBody.string("pic").wrapCast()
        val postId = messageBody.string("post_id").wrapCast()

        // Matching ignores case, so "Remove_Team" also triggers this branch. The topic is
        // unsubscribed using the old code as text (team 42 gives "42") before teamCode is reset;
        // reversing the order would unsubscribe from "0".
        if(type.equals("remove_team", true)) {
            val prefs = PrefsManager(this)
            unsubscribeFrom(prefs.teamCode.toString())
            prefs.teamCode = 0
            prefs.reloadRegistration = true
        }

        val notificationIntent = Intent(this, Home::class.java)
        // The current time modulo 1000 gives 0–999, so a clock ending in …123456 yields 456. The
        // same number serves as the PendingIntent request code below.
        val notificationId = (System.currentTimeMillis() % 1000).toInt()
        // Tapping the notification opens Home in a fresh task, clearing whatever activities that
        // task already held.
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        val pendingIntent = PendingIntent.getActivity(applicationContext, notificationId,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val channelId = stringRes(R.string.general_id)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // getBitmapFromURL blocks until the picture arrives or fails. A null result means the
        // notification has no large icon.
        val mBuilder = NotificationCompat.Builder(this, channelId)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification_logo)
                .setContentTitle(title)
                .setLargeIcon(getBitmapFromURL(pic))
                .setTicker(message)
                .setSound(defaultSoundUri)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26 on. Recreating an existing channel id changes only its
        // name and description, so the lights, vibration and badge settings here take effect just
        // the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                NotificationChannel(channelId, stringRes(R.string.general), importance)
            } else {
                null
            }
            notificationChannel?.description = "General notifications from hacklab"
            notificationChannel?.run {
                enableLights(true)
                enableVibration(true)
                setShowBadge(true)
                vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            }
            val channelManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationChannel?.let { channelManager.createNotificationChannel(it) }
        }

        // The record is saved before notify. If saving throws, onMessageReceived's catch logs it
        // and no notification appears.
        val db = applicationContext.database
        val c = Calendar.getInstance()

        db.setNotification(db, NotificationItem(title, message, pic, c.timeInMillis, false, type, postId, ""))

        notificationManager.notify(notificationId, mBuilder.build())
    }

    /**
     * A malformed URL or network error is an IOException and yields null. Data that is not a
     * decodable image also yields null, from decodeStream.
     */
    private fun getBitmapFromURL(strURL: String): Bitmap? {
        return try {
            val url = URL(strURL)
            val connection = url.openConnection()
            connection.setDoInput(true)
            connection.connect()
            // Closing the stream once the picture is read frees the connection.
            connection.getInputStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        }
    }


    /**
     * Called when the messaging library issues a new token; the token is forwarded straight to the
     * backend.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.e("NEW_TOKEN", token)
        //Send this token, to your server for storing..
        refreshToken(token)
    }

    private fun refreshToken(token: String) {
        // Offline, nothing is sent and refreshToken keeps its current value.
        if(isConnectedToInternet()) {
            val prefsManager = PrefsManager(this)
            val userId: String = prefsManager.id
            val url = "https://connect-backend.example/hconnect/App/update_user_token.php"

            val param = listOf("token" to token,
                    "user_id" to userId)

            // The callback runs after the request completes. refreshToken becomes false only when
            // the reply parses and reports success; a failure or unparsable reply leaves it
            // unchanged.
            url.httpPost(param).responseString { _, _, result ->
                when(result) {
                    is Result.Failure -> e("dogoogle sign in ${result.error}")

                    is Result.Success -> {
                        try {
                            val json = result.value.toJsonObject()

                            if (json.successful()) {
                                v("token refreshed")
                                prefsManager.refreshToken = false
                            }

                        } catch (e: Exception) {
                            // do nothing
                        }
                    }
                }
            }
        }
    }
    companion object {
        /**
         * Tag used for the payload log and the parse-failure log.
         */
        private const val TAG = "MyFirebaseMsgService"
    }
}
