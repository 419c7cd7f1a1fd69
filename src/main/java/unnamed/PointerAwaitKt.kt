/*
 * Handles pointer input by waiting for primary-button mouse presses. When Shift is held, each
 * press goes to an extend path. Otherwise it goes to a start path, tagged with a mode chosen from
 * the click count. Once the consumer accepts a press, the press is consumed and the drag that
 * follows is tracked by pointer id. Each move is passed back and is consumed only when the
 * callback returns true.
 */
package unnamed

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.isPrimaryPressed

/**
 * 等待一个主键按下、且所有变化都是鼠标指针按下的事件
 */
private suspend fun AwaitPointerEventScope.awaitDownEvent(): PointerEvent {
    while (true) {
        val pointerEvent = awaitPointerEvent(PointerEventPass.Main)
        if (pointerEvent.buttons.isPrimaryPressed) {
            // Every change must be a mouse press; any event that includes touch input or a change
            // that is not a down is skipped, and waiting continues.
            if (pointerEvent.changes.all {
                        it.type == PointerType.Mouse && it.changedToDown()
                    }
            ) {
                return pointerEvent
            }
        }
    }
}

/**
 * 每次按下时：按住Shift则交给[ConsumeFilter.onExtend]，否则按点击次数选出模式交给[ConsumeFilter.onStart]；
 * 被接受后消费该按下，并在随后的拖动中持续回调，回调返回true时消费该变化
 */
suspend fun PointerInputScope.awaitTapWithFilter(consumeFilter: ConsumeFilter) {
    awaitEachGesture {
        // The inner loop never returns, so this one counter sees every press that the loop handles
        // in turn.
        val clickCounter = ClickCounter(viewConfiguration)
        while (true) {
            val pointerEvent = awaitDownEvent()
            clickCounter.addEvent(pointerEvent)
            // Only the first change is used as the press; awaitDownEvent has already checked that
            // every change is a mouse down.
            val downChange = pointerEvent.changes[0]
            if (pointerEvent.isShiftPressed) {
                if (consumeFilter.onExtend(downChange.position)) {
                    downChange.consume()
                    drag(downChange.id) {
                        if (consumeFilter.onExtendDrag(it.position)) {
                            it.consume()
                        }
                    }
                }
            } else {
                // Example: a count of 1 gives tickOne, 2 gives tickTwo, and any other count, such
                // as 3, gives tickOther.
                val clickMode = when (clickCounter.clicks) {
                    1 -> ClickMode.tickOne()
                    2 -> ClickMode.tickTwo()
                    else -> ClickMode.tickOther()
                }
                if (consumeFilter.onStart(downChange.position, clickMode)) {
                    downChange.consume()
                    drag(downChange.id) {
                        if (consumeFilter.onDrag(it.position, clickMode)) {
                            it.consume()
                        }
                    }
                }
            }
        }
    }
}
