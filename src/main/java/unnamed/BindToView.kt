/*
 * Cuts a Flowable off when its view leaves the window: a detach emits once into takeUntil, which
 * completes the stream, and cancelling removes the listener. A view that is already detached at
 * subscription emits nothing until its next detach.
 */
package unnamed

import android.view.View
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable

/** Ends the stream when the view is detached from its window. */
fun <T : Any> Flowable<T>.bindToView(view: View): Flowable<T> =
    takeUntil(Flowable.create<Unit>({ emitter ->
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                emitter.onNext(Unit)
            }
        }
        view.addOnAttachStateChangeListener(listener)
        emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
    }, BackpressureStrategy.LATEST))
