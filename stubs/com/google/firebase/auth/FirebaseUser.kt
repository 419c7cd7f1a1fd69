// Stand-in for com.google.firebase:firebase-auth FirebaseUser (not served here): the signed-in user's profile.
package com.google.firebase.auth

import android.net.Uri

abstract class FirebaseUser {
    abstract val displayName: String?
    abstract val photoUrl: Uri?
}
