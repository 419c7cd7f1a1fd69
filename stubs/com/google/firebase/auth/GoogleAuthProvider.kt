// Stand-in for com.google.firebase:firebase-auth GoogleAuthProvider (not served here): turns a Google ID token into a credential.
package com.google.firebase.auth

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential(PROVIDER_ID, idToken, accessToken)
}
