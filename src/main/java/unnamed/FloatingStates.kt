package unnamed

import android.os.Message
import org.greenrobot.eventbus.EventBus

/**
 * The floating bubble's state bus: a code is posted as an EventBus Message (what = code) that
 * FloatingOverlayController.onNext handles, and the state it stands for is kept here.
 * Codes ending in 0, and 101 (the menu), enter a state; the others are events that leave the
 * state as it is.
 */
object FloatingStates {

    sealed class State {
        sealed class Static : State() {
            object Idle : Static()
            object Light : Static()
            object Dim : Static()
        }
        object Menu : State()
        object Detecting : State()
        object FindLocation : State()
        object Translated : State()
        object Multi : State()
        object Hidden : State()
        object Clipboard : State()
    }

    @Volatile
    private var current: State = State.Static.Idle

    @Volatile
    private var last: State = State.Static.Idle

    fun currentState(): State = current

    fun lastState(): State = last

    /** Starts from the idle state; nothing is shown until a code is sent. */
    fun start() {
        last = State.Static.Idle
        current = State.Static.Idle
    }

    fun send(code: Int) {
        stateOf(code)?.let {
            last = current
            current = it
        }
        EventBus.getDefault().post(Message().apply { what = code })
    }

    /** Leaves the floating menu: hides it, then sends the code. */
    fun log(code: Int) {
        FloatingOverlayController.hideMenu()
        send(code)
    }

    private fun stateOf(code: Int): State? = when (code) {
        100 -> State.Static.Idle
        101 -> State.Menu
        110 -> State.Static.Light
        120 -> State.Static.Dim
        130 -> State.Detecting
        140 -> State.FindLocation
        150 -> State.Translated
        160 -> State.Multi
        170 -> State.Hidden
        180 -> State.Clipboard
        else -> null
    }
}

/** Registers a subscriber with the default EventBus once. */
fun registerEventBus(subscriber: Any) {
    val bus = EventBus.getDefault()
    if (!bus.isRegistered(subscriber)) {
        bus.register(subscriber)
    }
}
