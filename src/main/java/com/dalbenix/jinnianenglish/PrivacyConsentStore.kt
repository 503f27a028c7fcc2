/*
 * Records in its own preferences file whether the user accepted the privacy terms. Consent reads
 * false until setConsent stores true along with the acceptance time, and nothing here resets it.
 */
package com.dalbenix.jinnianenglish

import android.content.Context

object PrivacyConsentStore {
    private const val PREFS = "jinnian_privacy_consent"
    private const val KEY_ACCEPTED = "accepted_v1"

    fun hasConsent(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ACCEPTED, false)
    }

    fun setConsent(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ACCEPTED, true)
            .putLong("accepted_at", System.currentTimeMillis())
            .apply()
    }
}
