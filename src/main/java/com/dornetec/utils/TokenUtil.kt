/*
 * Reads the stored token, sends it to LogoutEndpoint.logout, and then deletes it locally. The read
 * must happen before the removal; with no token stored, "" is sent.
 */
package com.dornetec.utils

import androidx.appcompat.app.AppCompatActivity
import com.dornetec.endpoints.LogoutEndpoint

class TokenUtil {
    companion object {
        fun invalidateToken(appCompatActivity: AppCompatActivity) {
            val token = SharedPreferencesUtil.token(appCompatActivity)
            LogoutEndpoint.logout(appCompatActivity, token)
            SharedPreferencesUtil.invalidateToken(appCompatActivity)
        }
    }
}
