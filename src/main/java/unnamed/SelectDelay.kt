/*
 * Supplies a select clause that is chosen after delayMillis. register schedules a timeout on the
 * select context's Delay and ties its handle to the select, and the suppressions give access to
 * these internal kotlinx.coroutines select types.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.Runnable
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.RegistrationFunction
import kotlinx.coroutines.selects.SelectClause0
import kotlinx.coroutines.selects.SelectClause0Impl
import kotlinx.coroutines.selects.SelectImplementation
import kotlinx.coroutines.selects.SelectInstance

public class SelectDelay(private val delayMillis: Long) {
  @Suppress("UNCHECKED_CAST")
  public val onAwait: SelectClause0
    get() = SelectClause0Impl(
      clauseObject = this,
      regFunc = SelectDelay::register as RegistrationFunction
    )
  
  public fun register(select: SelectInstance<*>, param: Any?) {
    // A zero or negative delay is selected at once during registration, with no timer.
    if (delayMillis <= 0L) return select.selectInRegistrationPhase(Unit)
    
    val action = Runnable { select.trySelect(this, Unit) }
    select as SelectImplementation<*>
    val context = select.context
    val disposableHandle = context.delay.invokeOnTimeout(delayMillis, action, context)
    // If another clause wins first, disposal cancels the pending timeout.
    select.disposeOnCompletion(disposableHandle)
  }
}
