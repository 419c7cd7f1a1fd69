/*
 * Shows an editable source text above a read-only target text, and reports user actions through
 * ContrastEvent callbacks instead of translating or copying itself. Local state holds the edited
 * text and whether the field is focused. Focus drives the app-bar icon, which either confirms the
 * text as a TranslateEvent or reopens editing with an EditEvent. The caller supplies isLoading and
 * targetText, so the result and the spinner change only when the caller recomposes this screen
 * with new values. On first composition the field takes focus and the keyboard is shown.
 */
@file:Suppress("DEPRECATION_ERROR") // RippleTheme/rememberRipple: deprecated in compose material 1.7, still working

package com.lorrovia.camera.translate.ocr.result

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.ripple.LocalRippleTheme
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrovia.camera.translate.R
import unnamed.ContrastRippleTheme
import unnamed.HiAppbar

/**
 * sourceText seeds the field only once, while targetText is shown as given and is also the payload
 * of the target copy action. Both callbacks default to no-ops.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun GetContrastEditScreen(
    isLoading: Boolean,
    sourceText: String,
    targetText: String,
    onBack: () -> Unit = {},
    onAction: (ContrastEvent) -> Unit = {}
) {
    // The selection is collapsed at the end of the text, so the cursor starts after the last
    // character, for example at index 5 for "hello". Because remember has no key, a later change
    // of sourceText does not replace what the user has typed.
    var textValue by remember { mutableStateOf(TextFieldValue(sourceText, TextRange(sourceText.length))) }
    // Starts true to match the focus requested on first composition; after that it only mirrors
    // the field's focus through onFocusChanged.
    var isEditing by remember { mutableStateOf(true) }
    // Evaluated from the current text on each recomposition
    val hasText = textValue.text.isNotEmpty()
    // Gates the done/edit icon, the source copy icon and the keyboard Done action. With empty text
    // or while a result is loading, none of them sends an event.
    val canDone = hasText && !isLoading
    // May be null when no keyboard controller is available, which is why each show and hide call
    // below is null-safe.
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val scrollState = rememberScrollState()
    CompositionLocalProvider(LocalRippleTheme provides ContrastRippleTheme) {
        // An unbounded ripple of 20dp radius, shared by all three icons and colored by the ripple
        // theme provided just above.
        val ripple = rememberRipple(bounded = false, radius = 20.dp, color = LocalRippleTheme.current.defaultColor())
        // Lets both the edit action and the first-composition effect move focus into the text
        // field.
        val focusRequester = remember { FocusRequester() }
        Scaffold(
            topBar = {
                HiAppbar(onBackClick = onBack, title = stringResource(R.string.edit_title)) {
                    // The icon reflects the current mode: a done mark while the field is focused,
                    // and an edit mark otherwise.
                    val icon = if (isEditing) {
                        painterResource(R.drawable.ic_done)
                    } else {
                        painterResource(R.drawable.ic_contrast_edit)
                    }
                    Image(
                        painter = icon,
                        contentDescription = "Translate",
                        modifier = Modifier
                            .padding(end = 12.dp)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = ripple,
                                enabled = canDone
                            ) {
                                // Toggles between confirming the edited text and starting to edit it
                                if (isEditing) {
                                    // Clearing focus makes onFocusChanged set isEditing to false,
                                    // so after confirming, the icon switches to the edit mark
                                    // without any explicit state write here.
                                    focusManager.clearFocus()
                                    keyboardController?.hide()
                                    onAction(ContrastEvent.TranslateEvent(textValue.text))
                                } else {
                                    // Focusing the field flips isEditing back to true through
                                    // onFocusChanged. This branch is disabled too while loading or
                                    // when the text is empty.
                                    focusRequester.requestFocus()
                                    keyboardController?.show()
                                    onAction(ContrastEvent.EditEvent())
                                }
                            },
                        colorFilter = ColorFilter.tint(
                            if (canDone) {
                                // The tint follows canDone, so a disabled icon is greyed out
                                // rather than hidden.
                                colorResource(R.color.actionbar_icon_fillcolor)
                            } else {
                                colorResource(R.color.contrast_done_unenable_color)
                            }
                        )
                    )
                }
            },
            backgroundColor = colorResource(R.color.contrast_background_color)
        ) { paddingValues ->
            Box(modifier = Modifier.padding(paddingValues)) {
                Column(modifier = Modifier.fillMaxSize()) {
                    Box(
                        modifier = Modifier
                            .background(colorResource(R.color.actionbar_background_color))
                            .padding(horizontal = 16.dp)
                            .fillMaxWidth()
                            .height(56.dp)
                    ) {
                        Text(
                            text = stringResource(R.string.contrast_source_title),
                            modifier = Modifier.align(Alignment.CenterStart),
                            color = colorResource(R.color.contrast_text_color),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // Copy type 1 is sent from the source section, 2 from the target section
                        Image(
                            painter = painterResource(R.drawable.ic_copy_contrast),
                            contentDescription = "Copy",
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = ripple,
                                    enabled = canDone
                                ) { onAction(ContrastEvent.CopyEvent(textValue.text, 1)) }
                        )
                    }
                    // Both this field and the target text use weight with fill false. Each can
                    // grow with its content up to its share of the leftover height, but neither is
                    // stretched to fill it.
                    BasicTextField(
                        value = textValue,
                        onValueChange = { textField -> textValue = textField },
                        modifier = Modifier
                            .background(colorResource(R.color.contrast_background_color))
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                            .heightIn(min = 56.dp)
                            .fillMaxWidth()
                            .weight(1f, fill = false)
                            .focusRequester(focusRequester)
                            .onFocusChanged { isEditing = it.isFocused },
                        textStyle = TextStyle(color = colorResource(R.color.contrast_text_color), fontSize = 14.sp),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = {
                            if (canDone) {
                                // Runs the same sequence as the done icon, so pressing Done on the
                                // keyboard and tapping the icon send the same TranslateEvent with
                                // the current text.
                                focusManager.clearFocus()
                                keyboardController?.hide()
                                onAction(ContrastEvent.TranslateEvent(textValue.text))
                            }
                        }),
                        cursorBrush = SolidColor(MaterialTheme.colors.primary)
                    )
                    // Keyed on Unit, so focus and the keyboard are requested once when the screen
                    // enters composition and not again on recomposition. Nothing needs undoing on
                    // dispose.
                    DisposableEffect(Unit) {
                        focusRequester.requestFocus()
                        keyboardController?.show()
                        onDispose { }
                    }
                    Box(
                        modifier = Modifier
                            .background(colorResource(R.color.actionbar_background_color))
                            .padding(horizontal = 16.dp)
                            .fillMaxWidth()
                            .height(56.dp)
                    ) {
                        Text(
                            text = stringResource(R.string.contrast_target_title),
                            modifier = Modifier.align(Alignment.CenterStart),
                            color = colorResource(R.color.contrast_text_color),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // Unlike the source copy icon, this one has no enabled flag, so it sends
                        // targetText even while loading or when that text is empty.
                        Image(
                            painter = painterResource(R.drawable.ic_copy_contrast),
                            contentDescription = "Copy",
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = ripple
                                ) { onAction(ContrastEvent.CopyEvent(targetText, 2)) }
                        )
                    }
                    // Scrolls vertically with the remembered scroll state once its content is
                    // taller than the height it is given.
                    Text(
                        text = targetText,
                        modifier = Modifier
                            .background(colorResource(R.color.actionbar_background_color))
                            .padding(16.dp)
                            .heightIn(min = 56.dp)
                            .fillMaxWidth()
                            .weight(1f, fill = false)
                            .verticalScroll(scrollState)
                    )
                }
                // The spinner is drawn inside the outer Box on top of the column, centered at the
                // top with 16dp of padding. It disappears when the caller passes isLoading as
                // false.
                if (isLoading) {
                    Spacer(modifier = Modifier.height(56.dp))
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(top = 16.dp)
                            .size(24.dp)
                            .align(Alignment.TopCenter),
                        color = MaterialTheme.colors.primary
                    )
                }
            }
        }
    }
}
