// Stand-in for com.google.firebase:firebase-auth FirebaseAuth (not served here): no auth server can be reached, so
// every sign-in fails with a network error and no user is ever signed in.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseNetworkException

class FirebaseAuth private constructor() {
    val currentUser: FirebaseUser? = null

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> =
        Tasks.forException(FirebaseNetworkException("The auth server can't be reached (${credential.provider})"))

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
