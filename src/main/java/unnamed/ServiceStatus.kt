package unnamed

import androidx.lifecycle.MutableLiveData

/**
 * State of the accessibility service: connected or not, and how many times it was set up.
 */
object ServiceStatus {
    val liveData = MutableLiveData<Boolean>()

    var setupCount: Int = 0
        private set

    fun setSetupCount(count: Int) {
        setupCount = count
    }
}
