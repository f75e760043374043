/*
 * Keeps sign-in state in LiveData for observers and saves a user id in default shared preferences;
 * reading authController before it is assigned throws, since it is lateinit.
 */
package com.bellelor.mytacobell.services

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager

object Session {
    lateinit var authController: YumAuth
    var signedIn: MutableLiveData<Boolean> = MutableLiveData()
    var errorMessage: MutableLiveData<String> = MutableLiveData()
    fun updateSignedIn(value: Boolean, message: String? = null) {
        // Posts only on a change, so a repeated state drops its message; signedIn starts null, so
        // the first call always posts.
        if (value != signedIn.value) {
            signedIn.postValue(value)
            errorMessage.postValue(message)
        }
    }
    fun storeUserId(context: Context, idToken: String?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val edit = prefs.edit()
        edit.putString("user_id", idToken)
        edit.apply()
    }
    fun getUserId(context: Context): String? =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getString("user_id", null)
}
