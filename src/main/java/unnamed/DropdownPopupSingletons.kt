/*
 * Holds a cached composable lambda whose body draws nothing and only opens and closes a trace
 * section when tracing is on.
 */
package unnamed

object DropdownPopupSingletons {
    // Empty popup content that only emits the trace markers.
    var emptyContent: Function2<*, *, *> =
        ComposableLambdaFactory.create(-1627646060, false) { composer: ComposerHandle, changed: Int ->
            if ((changed and 0xb) == 2 && composer.canSkip()) {
                // Taken when changed masked with 0xb is exactly 2 and the composer allows
                // skipping, as for changed 2 but not 3.
                composer.skipRest()
            } else {
                if (ComposeTracing.isTracing()) {
                    ComposeTracing.traceStart(
                        -1627646060,
                        changed,
                        -1,
                        "androidx.compose.material.internal.ComposableSingletons\$ExposedDropdownMenuPopupKt.lambda-1.<anonymous> (ExposedDropdownMenuPopup.kt:285)"
                    )
                }
                if (ComposeTracing.isTracing()) {
                    ComposeTracing.traceEnd()
                }
            }
        }
}
