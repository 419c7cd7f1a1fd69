package unnamed

import android.os.CountDownTimer

/**
 * A count-down that remembers whether it ran to its end.
 */
class AppCountDownTimer(millisInFuture: Long, countDownInterval: Long) :
    CountDownTimer(millisInFuture, countDownInterval) {

    var isFinished = false
        private set

    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onFinish() {
        isFinished = true
    }
}
