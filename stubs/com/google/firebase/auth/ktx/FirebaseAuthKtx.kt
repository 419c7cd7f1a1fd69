// Stand-in for com.google.firebase:firebase-auth-ktx (not served here): the Firebase.auth extension.
package com.google.firebase.auth.ktx

import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
