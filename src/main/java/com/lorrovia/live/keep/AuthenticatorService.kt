/*
 * Exposes an account authenticator through a bound service: onCreate builds the Authenticator and
 * onBind returns its binder to the system's account manager. Most requests throw
 * UnsupportedOperationException, while addAccount and confirmCredentials return null.
 */
package com.lorrovia.live.keep

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

/**
 * Serves the authenticator for the sync account (res/xml/authenticator.xml). The account has no
 * credentials, so every operation is unsupported.
 */
class AuthenticatorService : Service() {

    /**
     * Set in onCreate, which Android runs before onBind, so onBind reads it only after it exists.
     */
    private lateinit var authenticator: Authenticator

    override fun onCreate() {
        super.onCreate()
        authenticator = Authenticator(this)
    }

    override fun onBind(intent: Intent?): IBinder? = authenticator.iBinder

    /**
     * The platform's AbstractAccountAuthenticator supplies the binder that forwards account
     * manager calls to these overrides.
     */
    class Authenticator(context: Context) : AbstractAccountAuthenticator(context) {
        override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle =
            throw UnsupportedOperationException()

        /**
         * Returns null rather than throwing, so adding an account or confirming credentials yields
         * no result bundle instead of an error.
         */
        override fun addAccount(response: AccountAuthenticatorResponse?, accountType: String?, authTokenType: String?,
            requiredFeatures: Array<out String>?, options: Bundle?): Bundle? = null

        override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?,
            options: Bundle?): Bundle? = null

        override fun getAuthToken(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?,
            options: Bundle?): Bundle = throw UnsupportedOperationException()

        override fun getAuthTokenLabel(authTokenType: String?): String = throw UnsupportedOperationException()

        override fun updateCredentials(response: AccountAuthenticatorResponse?, account: Account?,
            authTokenType: String?, options: Bundle?): Bundle = throw UnsupportedOperationException()

        override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?,
            features: Array<out String>?): Bundle = throw UnsupportedOperationException()
    }
}
