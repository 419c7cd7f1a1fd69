/*
 * Marker annotation for fields and parameters. Because its retention is SOURCE, it is dropped at
 * compile time.
 */
package com.lorrovia.translate.system;

import androidx.annotation.Keep;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.PARAMETER})
@Keep
@Retention(RetentionPolicy.SOURCE)
public @interface FloatingState {
}
