/*
 * Keeps the verified browser's token in the app's private preferences, so the browser that passed
 * the origin check can be recognised later.
 */
package com.taldero.app

import android.content.Context
import android.util.Base64
import androidx.browser.trusted.Token
import androidx.browser.trusted.TokenStore

class BrowserTokenStore(context: Context) : TokenStore {
    private val prefs = context.getSharedPreferences("native-browser", Context.MODE_PRIVATE)

    override fun store(token: Token?) {
        prefs.edit().apply {
            if (token == null) remove(KEY) else putString(KEY, Base64.encodeToString(token.serialize(), Base64.NO_WRAP))
        }.apply()
    }

    override fun load(): Token? =
        prefs.getString(KEY, null)?.let { Token.deserialize(Base64.decode(it, Base64.NO_WRAP)) }

    private companion object {
        const val KEY = "verified-browser"
    }
}
