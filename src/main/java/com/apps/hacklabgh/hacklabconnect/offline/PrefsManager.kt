/*
 * Keeps the signed-in user's profile and app flags in one private SharedPreferences file, each
 * exposed as a typed property. Each getter reads the file with its own default, and each setter
 * writes through a single shared editor and applies at once. The push service in this document
 * reads id and teamCode, and writes teamCode, reloadRegistration and refreshToken. logout wipes
 * the whole file, so every property falls back to its default afterwards.
 */
package com.apps.hacklabgh.hacklabconnect.offline

import android.content.Context
import android.content.SharedPreferences

class PrefsManager (context: Context) {
    /**
     * Each constant is the stored key, not the property name: hasSubscribedToPush is saved under
     * "push". Renaming a value would orphan data already saved under the old key.
     */
    companion object {

        /*
        * SharedPref file name
        * */
        private const val PREF_NAME = "Hacklab-Connect"

        /*
         * Variable is login, key
         * */
        private const val IS_LOGIN = "IsLoggedIn"

        /*
         * Variable name, key
         * */
        private const val NAME = "name"

        /*
         * Variable email, key
         * */
        private const val EMAIL = "email"

        /*
         * Variable gender, key
         * */
        private const val GENDER = "gender"


        /*
         * Variable id, key
         * */
        private const val ID = "id"


        /*
         * Variable refresh_token, key
         * */
        private const val REFRESH_TOKEN = "refresh_token"


        /*
         * Variable phone_number, key
         * */
        private const val PHONE_NUMBER = "phone_number"


        /*
         * Variable team_code, key
         * */
        private const val TEAM_CODE = "team_code"


        /*
         * Variable pic(pic), key
         * */
        private const val PIC = "pic"


        /*
         * Variable refresh_timeline, key
         * */
        private const val REFRESH_TIMELINE = "refresh_timeline"


        /*
         * Variable push, key
         * */
        private const val HAS_SUBSCRIBED_TO_PUSH = "push"


        /*
         * Variable reload_registration, key
         * */
        private const val RELOAD_REGISTRATION = "reload_registration"


        /*
         * Variable is_registration_open, key
         * */
        private const val IS_REGISTRATION_OPEN = "is_registration_open"

    }

    /*
    * Shared pref object
    * */
    private val pref: SharedPreferences

    /*
    * Shared pref editor object
    * */
    private val editor: SharedPreferences.Editor

    /**
     * Both objects are made once per instance. Every setter below reuses this one editor and
     * applies its change immediately, so edits are never batched.
     */
    init {
        // MODE_PRIVATE limits the file to this app. Any PrefsManager built from any Context of the
        // app opens the same PREF_NAME file and sees the same values.
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        editor = pref.edit()
    }

    /*
    * Variable isLoggedIn
    * */
    var isLoggedIn
        get() = pref.getBoolean(IS_LOGIN, false)
        set(loginStatus) {
            // apply updates the in-memory copy at once and writes to disk in the background. A
            // getter called straight after the setter already returns the new value.
            editor
                .putBoolean(IS_LOGIN, loginStatus)
                .apply()
        }



    /*
    * Variable name
    * */
    var name
        get() = pref.getString(NAME, "")!!
        set(nam) {
            // The property type is inferred as String from the getter. The !! relies on the
            // non-null default "" being returned whenever the key is absent.
            editor
                .putString(NAME, nam)
                .apply()
        }



    /*
    * Variable email
    * */
    var email
        get() = pref.getString(EMAIL, "")!!
        set(mail) {
            editor
                .putString(EMAIL, mail)
                .apply()
        }


    /*
    * Variable id
    * */
    var id
        get() = pref.getString(ID, "")!!
        set(userId) {
            editor
                .putString(ID, userId)
                .apply()
        }


    /*
    * Variable refresh_token
    * */
    var refreshToken
        get() = pref.getBoolean(REFRESH_TOKEN, true)
        set(refresh_token) {
            // Read as a Boolean that defaults to true until written. The push service sets it to
            // false only after the server accepts a new token.
            editor
                    .putBoolean(REFRESH_TOKEN, refresh_token)
                    .apply()
        }



    /*
    * Variable pic
    * */
    var pic
        get() = pref.getString(PIC, "pic.png")!!
        set(pc) {
            // With no stored value, or after logout, pic reads as "pic.png" rather than an empty
            // string.
            editor
                .putString(PIC, pc)
                .apply()
        }



    /*
    * Variable refresh_timeline
    * */
    var refreshTimeline
        get() = pref.getBoolean(REFRESH_TIMELINE, false)
        set(refreshtimeline) {
            editor
                    .putBoolean(REFRESH_TIMELINE, refreshtimeline)
                    .apply()
        }


    /*
    * Variable push
    * */
    var hasSubscribedToPush
        get() = pref.getBoolean(HAS_SUBSCRIBED_TO_PUSH, false)
        set(push) {
            editor
                    .putBoolean(HAS_SUBSCRIBED_TO_PUSH, push)
                    .apply()
        }


    /*
    * Variable phoneNumber
    * */
    var phoneNumber
        get() = pref.getString(PHONE_NUMBER, "")!!
        set(phone_number) {
            editor
                    .putString(PHONE_NUMBER, phone_number)
                    .apply()
        }


    /*
    * Variable gender
    * */
    var gender
        get() = pref.getInt(GENDER, 0)
        set(gender) {
            // gender and teamCode are stored as Int and default to 0 when absent.
            editor
                    .putInt(GENDER, gender)
                    .apply()
        }



    /*
    * Variable team_code
    * */
    var teamCode
        get() = pref.getInt(TEAM_CODE, 0)
        set(team_code) {
            // The push service resets this to 0 on a "remove_team" message, after first using the
            // old value to unsubscribe.
            editor
                    .putInt(TEAM_CODE, team_code)
                    .apply()
        }


    /*
    * Variable reload_registration
    * */
    var reloadRegistration
        get() = pref.getBoolean(RELOAD_REGISTRATION, false)
        set(reload_registration) {
            editor
                    .putBoolean(RELOAD_REGISTRATION, reload_registration)
                    .apply()
        }



    /*
    * Variable is_registration_open
    * */
    var isRegistrationOpen
        get() = pref.getBoolean(IS_REGISTRATION_OPEN, true)
        set(is_registration_open) {
            // Defaults to true, so with no stored value it reads as open.
            editor
                    .putBoolean(IS_REGISTRATION_OPEN, is_registration_open)
                    .apply()
        }


    /**
     * clear removes every key in the file, not just login state. Afterwards isLoggedIn reads
     * false, pic reads "pic.png", and refreshToken and isRegistrationOpen read true.
     */
    fun logout() {
        editor.clear().apply()
    }

}
