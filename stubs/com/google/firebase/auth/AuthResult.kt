// Stand-in for com.google.firebase:firebase-auth AuthResult (not served here): the result of a sign-in.
package com.google.firebase.auth

interface AuthResult
