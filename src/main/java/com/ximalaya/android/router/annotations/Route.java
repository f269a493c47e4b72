/*
 * Type-level annotation requiring an array of host strings; CLASS retention hides it from runtime
 * reflection.
 */
package com.ximalaya.android.router.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Route {
    String[] host();
}
