package unnamed

import com.lorrovia.dictionary.translate.R

/**
 * Draws the examples card inside a column. What it shows depends only on the constructor states,
 * not on the item argument.
 */
class ChatExamplesItem(
    private val firstState: dd3,
    private val secondState: dd3,
    private val recordingState: dd3,
    private val appState: AppState,
    private val viewModel: DictionaryViewModel,
    private val loader: ChatLoader
) : (mp2, ah0, Int) -> Unit {
    /**
     * Callbacks read back from composer.f() are untyped, so they are cast to function types before
     * use.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(item: mp2, composer: ah0, index: Int) {
        // Skips the whole body through composer.C() when the masked index equals 0x10 and
        // composer.s() is true. For example, 0x10 skips, but 0x11 runs because 0x11 and 0x51 is
        // 0x11.
        if ((index and 0x51 == 0x10) && composer.s()) {
            composer.C()
        } else {
            // Paired with ch0.S() at the end of the body; both run only when ch0.I() is true.
            if (ch0.I()) ch0.T(
                -1017925279,
                index,
                -1,
                "com.lorrovia.translate.ui.main.screen.ChatScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatScreen.kt:522)"
            )
            val first = firstState
            val second = secondState
            val recording = recordingState
            val app = appState
            val viewModelRef = viewModel
            val loaderRef = loader
            composer.e(-483455358)
            val modifier = androidx.compose.ui.e.b_3
            val arrangement = fj.a
            val verticalArrangement = arrangement.g()
            val alignment = v5.a_4
            val columnPolicy = tc0.a(verticalArrangement, alignment.k(), composer, 0)
            composer.e(-1323940314)
            val hash = ug0.a(composer, 0)
            val locals = composer.F()
            val applier = yg0.Q
            val factory = applier.a()
            val slot = fo2.c(modifier)
            if (!(composer.u() is yi)) {
                ug0.c()
            }
            composer.r()
            if (composer.m()) {
                composer.y(factory)
            } else {
                composer.H()
            }
            val dispatcher = oy5.a(composer)
            oy5.c(dispatcher, columnPolicy, applier.e())
            oy5.c(dispatcher, locals, applier.g())
            val setter = applier.b()
            // The hash is written and the setter applied only when dispatcher.m() is true or the
            // stored hash differs; otherwise both calls are skipped.
            if (dispatcher.m() || dispatcher.f() != hash) {
                dispatcher.I(hash)
                dispatcher.B(hash, setter)
            }
            slot.invoke(z25.a(z25.b(composer)), composer, 0)
            composer.e(2058660585)
            val scope = vc0.a
            composer.e(-400645892)
            // The card is drawn only while the recording flag is true. When it is false the column
            // stays empty, but the surrounding e and M calls still balance.
            if (readRecordingFlag(recording)) {
                val fillWidth = androidx.compose.foundation.layout.f.h(modifier, 0f, 1, null)
                // Also used as the gap between example lines, so both spacers between the three
                // examples are 12 high.
                val horizontalPadding = 12f
                val background = androidx.compose.foundation.c.c(
                    androidx.compose.foundation.layout.e.k(fillWidth, v31.g(horizontalPadding), 0f, 2, null),
                    fa0.a(R.color.color_80FFFFFF, composer, 0),
                    hm4.c(v31.g(16f))
                )
                composer.e(511388516)
                // A new BubbleOffsetLambda is built only when first or second reports a change or
                // f() returns the ah0.a_4.a() marker; otherwise the stored instance is reused.
                val changed = composer.Q(first) or composer.Q(second)
                var offsetCallback = composer.f()
                if (changed || offsetCallback === ah0.a_4.a()) {
                    offsetCallback = BubbleOffsetLambda(first, second)
                    composer.I(offsetCallback)
                }
                composer.M()
                // The cast depends on the stored value being the BubbleOffsetLambda built or
                // reused just above.
                val positioned = androidx.compose.ui.layout.c.a(background, offsetCallback as Function1<Any?, Unit>)
                val verticalPadding = v31.g(8f)
                val padded = androidx.compose.foundation.layout.e.j(positioned, v31.g(horizontalPadding), verticalPadding)
                composer.e(-483455358)
                val innerColumnPolicy = tc0.a(arrangement.g(), alignment.k(), composer, 0)
                composer.e(-1323940314)
                val innerHash = ug0.a(composer, 0)
                val innerLocals = composer.F()
                val innerFactory = applier.a()
                val innerSlot = fo2.c(padded)
                if (!(composer.u() is yi)) {
                    ug0.c()
                }
                composer.r()
                if (composer.m()) {
                    composer.y(innerFactory)
                } else {
                    composer.H()
                }
                val innerDispatcher = oy5.a(composer)
                oy5.c(innerDispatcher, innerColumnPolicy, applier.e())
                oy5.c(innerDispatcher, innerLocals, applier.g())
                val innerSetter = applier.b()
                if (innerDispatcher.m() || innerDispatcher.f() != innerHash) {
                    innerDispatcher.I(innerHash)
                    innerDispatcher.B(innerHash, innerSetter)
                }
                innerSlot.invoke(z25.a(z25.b(composer)), composer, 0)
                composer.e(2058660585)
                val centerVertically = alignment.i()
                composer.e(693286680)
                val rowPolicy = um4.a(arrangement.f(), centerVertically, composer, 0x30)
                composer.e(-1323940314)
                val rowHash = ug0.a(composer, 0)
                val rowLocals = composer.F()
                val rowFactory = applier.a()
                val rowSlot = fo2.c(modifier)
                if (!(composer.u() is yi)) {
                    ug0.c()
                }
                composer.r()
                if (composer.m()) {
                    composer.y(rowFactory)
                } else {
                    composer.H()
                }
                val rowDispatcher = oy5.a(composer)
                oy5.c(rowDispatcher, rowPolicy, applier.e())
                oy5.c(rowDispatcher, rowLocals, applier.g())
                val rowSetter = applier.b()
                if (rowDispatcher.m() || rowDispatcher.f() != rowHash) {
                    rowDispatcher.I(rowHash)
                    rowDispatcher.B(rowHash, rowSetter)
                }
                rowSlot.invoke(z25.a(z25.b(composer)), composer, 0)
                composer.e(2058660585)
                val rowScope = wm4.a
                x62.b(
                    jr3.d(R.drawable.ic_video_feature, composer, 0),
                    null,
                    null,
                    null,
                    null,
                    0f,
                    null,
                    composer,
                    0x38,
                    0x7c
                )
                a75.a(androidx.compose.foundation.layout.f.v(modifier, v31.g(9f)), composer, 6)
                showFeatureTitle(null, hd5.a(R.string.try_saying, composer, 0), composer, 0, 1)
                a75.a(
                    vm4.b(
                        rowScope,
                        modifier,
                        1f,
                        false,
                        2,
                        null
                    ),
                    composer,
                    0
                )
                val closeBackground = androidx.compose.foundation.c.c(
                    androidx.compose.foundation.layout.f.r(
                        modifier,
                        v31.g(24f)
                    ), fa0.a(R.color.color_1A298DFF, composer, 0), hm4.a(100)
                )
                composer.e(1157296644)
                // Same reuse rule as the offset callback, but keyed on recording alone.
                val recordingChanged = composer.Q(recording)
                var closeAction = composer.f()
                if (recordingChanged || closeAction === ah0.a_4.a()) {
                    closeAction = HideExamplesAction(recording)
                    composer.I(closeAction)
                }
                composer.M()
                val clickable = androidx.compose.foundation.d.e(
                    closeBackground,
                    false,
                    null,
                    null,
                    closeAction as () -> Unit,
                    7,
                    null
                )
                x62.a(
                    k80.a(z52.a_4.a()),
                    null,
                    clickable,
                    null,
                    null,
                    0f,
                    null,
                    composer,
                    48,
                    0x78
                )
                // Closes the row in reverse of its opening, with one M per e and O for r.
                composer.M()
                composer.O()
                composer.M()
                composer.M()
                a75.a(androidx.compose.foundation.layout.f.i(modifier, v31.g(10f)), composer, 6)
                val first1 = hd5.a(R.string.example_01, composer, 0)
                val second1 = hd5.a(R.string.example_02, composer, 0)
                val third = hd5.a(R.string.example_03, composer, 0)
                // Each example string is both shown and handed to its own click lambda, so the
                // displayed text and the action's text are the same.
                showExampleText(first1, ExampleSentenceClickLambda(app, viewModelRef, first1, loaderRef), composer, 0)
                a75.a(androidx.compose.foundation.layout.f.i(modifier, v31.g(horizontalPadding)), composer, 6)
                showExampleText(second1, SummaryClickLambda(app, viewModelRef, second1, loaderRef), composer, 0)
                a75.a(androidx.compose.foundation.layout.f.i(modifier, v31.g(horizontalPadding)), composer, 6)
                showExampleText(third, TranslationClickLambda(app, viewModelRef, third, loaderRef), composer, 0)
                // Closes the inner column in the same reverse order.
                composer.M()
                composer.O()
                composer.M()
                composer.M()
            }
            // Closes the outer column with M for e(-400645892) and for each of the three earlier e
            // calls, and O for r.
            composer.M()
            composer.M()
            composer.O()
            composer.M()
            composer.M()
            if (ch0.I()) {
                ch0.S()
            }
        }
    }
}
