/*
 * Three user actions that the contrast screen reports to its activity.
 */
package com.lorrovia.camera.translate.ocr.result

sealed class ContrastEvent {
    class TranslateEvent(val text: String) : ContrastEvent()

    class EditEvent : ContrastEvent()

    class CopyEvent(val text: String, val type: Int) : ContrastEvent()
}
