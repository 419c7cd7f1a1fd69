/*
 * Three strategy constants, STORE, OFFLINE and SERVER, with no behavior of their own.
 */
package com.lorrovia.translate;

import androidx.annotation.Keep;

@Keep
public enum STRATEGY {
    STORE,
    OFFLINE,
    SERVER
}
