/*
 * Shows recognized text blocks next to their translations, pairing the OCR blocks and the
 * translated texts by list index. A Scaffold hosts a HiAppbar that gets onBackClick and carries a
 * clickable edit label in its actions slot. The body is a lazy list where each row shows the
 * original text, the translation and a copy icon. One ripple, created under AppRippleTheme, serves
 * as the indication for the edit label and for every copy icon. All user actions go out through
 * the three callbacks.
 */
@file:Suppress("DEPRECATION_ERROR") // RippleTheme/rememberRipple: deprecated in compose material 1.7, still working

package unnamed

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.ripple.LocalRippleTheme
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrovia.camera.translate.ocr.datasource.CompleteResult

/**
 * 原文与译文对照页面，逐条显示识别文本及其译文，可复制或进入编辑。
 */
@Composable
fun GetContrastScreen(
    result: CompleteResult?,
    onBackClick: () -> Unit = {},
    onEditClick: () -> Unit = {},
    onCopyClick: (String, String) -> Unit = { _, _ -> }
) {
    // Providing AppRippleTheme here makes LocalRippleTheme.current on the following lines resolve
    // to it, so the ripple color comes from this theme rather than any enclosing one.
    CompositionLocalProvider(LocalRippleTheme provides AppRippleTheme) {
        // The ripple is unbounded with a 20dp radius, so it spreads as a circle around the small
        // label and icon instead of being clipped to their bounds.
        val ripple = rememberRipple(
            bounded = false,
            radius = 20.dp,
            color = LocalRippleTheme.current.defaultColor()
        )
        Scaffold(
            topBar = {
                HiAppbar(
                    onBackClick = onBackClick,
                    title = stringResource(R.string.contrast_title),
                    actions = @Composable {
                        // The 8dp padding before clickable sits outside the touch target, keeping
                        // the label away from the bar's end. The 4dp padding after clickable
                        // widens the tappable, rippling area around the text.
                        Text(
                            text = stringResource(R.string.edit_title),
                            fontSize = 14.sp,
                            color = colorResource(R.color.contrast_text_color),
                            fontFamily = FontFamily.Default,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier
                                .padding(end = 8.dp)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = ripple,
                                ) { onEditClick() }
                                .padding(4.dp)
                        )
                    }
                )
            },
            backgroundColor = colorResource(R.color.actionbar_background_color)
        ) { paddingValues ->
            LazyColumn(
                Modifier
                    .padding(paddingValues)
                    .fillMaxSize()
            ) {
                // Both lists are null when result, or anything along either chain, is null.
                val textBlock = result?.ocrResult?.blocks
                val translateResult = result?.transResponse?.result?.texts
                // Rows are limited to the shorter list so both get(rows) calls stay in range. For
                // example, 5 blocks and 3 translations give 3 rows and leave the last 2 blocks
                // unshown, while a null result gives 0 rows.
                val itemCount = minOf(textBlock?.size ?: 0, translateResult?.size ?: 0)
                items(itemCount) { rows ->
                    Column(
                        Modifier
                            .wrapContentHeight()
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 16.dp)
                    ) {
                        val originalText = textBlock?.get(rows)?.text
                        val translate = translateResult?.get(rows)
                        // A row with an empty or missing side renders nothing, but its Column
                        // keeps its 16dp padding and so still takes 32dp of height. Past this
                        // check both values are smart-cast to String, which lets them go to Text
                        // and onCopyClick.
                        if (originalText.isNullOrEmpty() || translate.isNullOrEmpty()) return@Column

                        Text(
                            text = originalText,
                            color = colorResource(R.color.contrast_text_color),
                            fontSize = 14.sp,
                            modifier = Modifier
                                .wrapContentWidth()
                        )
                        // The 3dp gap separates the original from its translation, which is told
                        // apart only by the second text color.
                        Spacer(modifier = Modifier.height(3.dp))
                        Text(
                            text = translate,
                            color = colorResource(R.color.contrast_text_color2),
                            fontSize = 14.sp,
                            modifier = Modifier
                                .wrapContentWidth()
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // A full-width Box lets the icon align to CenterEnd, pinning it to the
                        // row's right edge.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .wrapContentHeight()
                        ) {
                            // Each row's icon passes that row's own original and translated
                            // strings to onCopyClick.
                            Image(
                                painter = painterResource(R.drawable.ic_copy_contrast),
                                "Copy",
                                modifier = Modifier
                                    .align(Alignment.CenterEnd)
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = ripple,
                                    ) { onCopyClick(originalText, translate) }

                            )
                        }
                    }
                }
            }
        }
    }
}
