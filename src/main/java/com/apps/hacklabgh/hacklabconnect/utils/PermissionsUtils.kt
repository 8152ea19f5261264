package com.apps.hacklabgh.hacklabconnect.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

object PermissionsUtils {
    /**
     * Dangerous permissions are asked for at runtime only from Marshmallow (API 23) on; below it
     * they are granted at install.
     */
    fun isMarshmallowAndAbove(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    /**
     * ContextCompat gives the same check on every API level; true only when the permission is
     * granted now.
     */
    fun isPermissionAllowed(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
