/*
 * Turns raw pointer input events into changes that also carry each pointer's previous state.
 * Pressed pointers are kept in a map keyed by id between calls, so the next event can read their
 * last time, position and pressed flag. Released pointers are removed from the map. A pointer with
 * no stored record reports its current time and position as the previous ones, with pressed false.
 */
package unnamed

class PointerEventTracker {
    
    private val pointerStates = mutableMapOf<Long, PointerRecord>()
    
    /**
     * After clearing, every pointer in the next event is treated as new.
     */
    fun clearPointerStates() {
        pointerStates.clear()
    }
    
    fun convertPointerEvent(
        pointerInputEvent: PointerInputEvent,
        positionCalculator: PositionMapper
    ): PointerEventResult {
        // A LinkedHashMap keeps the changes in the same order as the input event's changes.
        val pointerChanges = LinkedHashMap<Long, PointerChange>(pointerInputEvent.changes.size)
        
        pointerInputEvent.changes.forEach { eventData ->
            val pressEntry = pointerStates[PointerIds.key(eventData.id())]
            
            var previousTimestamp: Long
            var previousPosition: Long
            var previousPressed: Boolean
            
            if (pressEntry == null) {
                previousTimestamp = eventData.uptime()
                previousPosition = eventData.localPosition()
                previousPressed = false
            } else {
                previousTimestamp = pressEntry.timestamp
                previousPressed = pressEntry.pressed
                // The stored position is the raw screen position, so it is mapped into local space
                // to match the new localPosition.
                previousPosition = positionCalculator.screenToLocal(pressEntry.position)
            }
            
            pointerChanges[PointerIds.key(eventData.id())] = PointerChange(
                eventData.id(),
                eventData.uptime(),
                eventData.localPosition(),
                eventData.isPressed(),
                eventData.pressure(),
                previousTimestamp,
                previousPosition,
                previousPressed,
                false,
                eventData.type(),
                eventData.scrollDelta(),
                eventData.consumedChanges()
            )
            
            // Remember pressed pointers so the next event can report their previous state
            if (eventData.isPressed()) {
                pointerStates[PointerIds.key(eventData.id())] = PointerRecord(
                    eventData.uptime(),
                    eventData.position(),
                    eventData.isPressed(),
                    eventData.type()
                )
            } else {
                // A released pointer is forgotten, so its next press starts again with pressed
                // false as the previous state.
                pointerStates.remove(PointerIds.key(eventData.id()))
            }
        }
        
        return PointerEventResult(pointerChanges, pointerInputEvent)
    }
    
    private class PointerRecord(
        val timestamp: Long,
        val position: Long,
        val pressed: Boolean,
        val type: Int
    )
}
