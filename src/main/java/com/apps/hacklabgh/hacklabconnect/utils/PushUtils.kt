/*
 * Sends form-encoded POST requests to remote PHP push endpoints through Fuel, one for a user and
 * post, one for a team. Both calls return at once, and the reply body or failure is only handed to
 * v, so callers never learn the outcome.
 */
package com.apps.hacklabgh.hacklabconnect.utils

import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import org.json.JSONObject

object PushUtils {

    /**
     * Each argument becomes a form field of the same meaning, for example userId is sent as
     * user_id and postId as post_id, with values passed through unchanged.
     */
    fun sendPhpPush(
        title: String, message: String, pic: String, type: String, postId: String, userId: String
    ) {
        "https://push-server.example/hconnect/App/send_push.php"
            .httpPost(
                listOf(
                    "type" to type,
                    "user_id" to userId,
                    "message" to message,
                    "pic" to pic,
                    "post_id" to postId,
                    "title" to title
                )
            ).responseString { request, response, result ->
                when (result) {
                    is Result.Success -> {
                        v(result.value)
                    }
                    is Result.Failure -> {
                        // A failure is passed on as the result's string form and is not retried or
                        // rethrown.
                        v(result.toString())
                    }
                }
            }
    }

    /**
     * Works like sendPhpPush but addresses a teamCode instead of a user and sends no type or post
     * id.
     */
    fun sendTeamPhpPush(title: String, message: String, pic: String, teamCode: String) {
        "https://push-server.example/hconnect/App/send_team_push.php"
            .httpPost(
                listOf(
                    "team_code" to teamCode,
                    "message" to message,
                    "pic" to pic,
                    "title" to title
                )
            ).responseString { request, response, result ->
                when (result) {
                    is Result.Success -> {
                        v(result.value)
                    }
                    is Result.Failure -> {
                        v(result.toString())
                    }
                }
            }
    }

    /**
     * Builds a JSON object with sendPhpPush's form keys, except user_id.
     */
    private fun convertNotificationToJson(
        title: String, message: String, pic: String, type: String, postId: String
    ): JSONObject {
        val jsonObject = JSONObject()

        jsonObject.put("title", title)
        jsonObject.put("message", message)
        jsonObject.put("type", type)
        jsonObject.put("pic", pic)
        jsonObject.put("post_id", postId)

        return jsonObject
    }
}
