package unnamed

import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The signed-in Firebase user shown on the ME tab; null while signed out.
 */
class AuthState {
    private val user = MutableStateFlow(Firebase.auth.currentUser)

    fun userFlow(): StateFlow<FirebaseUser?> = user

    fun updateUser(firebaseUser: FirebaseUser?) {
        user.value = firebaseUser
    }
}
