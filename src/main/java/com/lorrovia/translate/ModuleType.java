/*
 * Marker annotation for fields and parameters; because its retention is SOURCE, it is dropped at
 * compile time and cannot be read by reflection.
 */
package com.lorrovia.translate;

import androidx.annotation.Keep;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Keep
public @interface ModuleType {
}
