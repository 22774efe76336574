package com.selmedex.pleasebutton.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File

/**
 * True when RECORD_AUDIO is already granted; otherwise asks for it with requestCode and returns
 * false, so the caller has to retry once the user answers.
 */
fun Activity.checkAudioPermission(requestCode: Int): Boolean =
    checkPermission(Manifest.permission.RECORD_AUDIO, requestCode)

/**
 * True when WRITE_EXTERNAL_STORAGE is already granted; otherwise asks for it with requestCode and
 * returns false.
 */
fun Activity.checkWritePermission(requestCode: Int): Boolean =
    checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode)

private fun Activity.checkPermission(permission: String, requestCode: Int): Boolean {
    // Returns true at once without asking when the permission is already granted.
    if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
        return true
    // The user's answer arrives in the activity's onRequestPermissionsResult with this
    // requestCode.
    ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
    return false
}

/**
 * Formats milliseconds as "MM:SS", truncating to whole seconds. For example, 75500 gives "01:15".
 */
fun Long.formatAsTime(): String {
    // Minutes are not capped at 59: 3600000 gives "60:00".
    val seconds = this / 1000
    return "%02d:%02d".format(seconds / 60, seconds % 60)
}

/** The WAV file the recorder writes; saving renames it, so each take starts a new one. */
val Context.recordFile: File
    get() = File(cacheDir, "recording.wav")
