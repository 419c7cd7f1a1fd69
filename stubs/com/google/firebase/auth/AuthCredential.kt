// Stand-in for com.google.firebase:firebase-auth AuthCredential (not served here): a sign-in credential.
package com.google.firebase.auth

open class AuthCredential internal constructor(val provider: String, val idToken: String?, val accessToken: String?)
