/*
 * Callback that receives an integer state and a text message from its caller.
 */
package com.lorrovia.overlay;

import androidx.annotation.Keep;

@Keep
public interface ICallback {
    @Keep
    void callback(int state, String message);
}
