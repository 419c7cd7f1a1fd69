/*
 * Shows an EditText in the default typeface while it is empty and in bold once it holds text.
 */
package com.lorrovia.translate.ui.float_

import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class TypefaceTextWatcher(private val text: EditText) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(s: Editable?) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // A null sequence takes the bold branch.
        if (s != null && s.isEmpty()) {
            // The check skips setting a typeface that is already in place.
            if (text.typeface != Typeface.DEFAULT) {
                text.typeface = Typeface.DEFAULT
            }
        } else {
            if (text.typeface != Typeface.DEFAULT_BOLD) {
                text.typeface = Typeface.DEFAULT_BOLD
            }
        }

    }
}
