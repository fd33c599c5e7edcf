/*
 * Persists the refresh token in a private SharedPreferences file, built on generic getKey and
 * setKey helpers.
 */
package net.bralara.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

object KeyService {
  val TAG = "KeyService"

  fun prefs(context: Context): SharedPreferences {
    Log.d(TAG, "prefs $context");
    return context.getSharedPreferences("bralara.net.refresh-token", Context.MODE_PRIVATE)
  }

  fun getRefreshToken(context: Context): String? {
    return getKey(context, "refreshToken")
  }

  fun setRefreshToken(context: Context, refreshToken: String?) {
    setKey(context, "refreshToken", refreshToken)
  }

  fun getKey(context: Context, key: String): String? {
    // Returns null when the key was never stored or has been removed.
    return prefs(context).getString(key, null)
  }

  fun setKey(context: Context, key: String, value: String?) {
    prefs(context).edit().apply {
      // Passing null deletes the entry instead of storing a value.
      if (value == null) {
        remove(key)
      } else {
        putString(key, value)
      }
      // apply() updates memory at once and writes to disk in the background, reporting no success
      // or failure.
      apply()
    }
  }
}
