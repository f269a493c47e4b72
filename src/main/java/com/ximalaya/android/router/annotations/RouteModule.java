/*
 * Type-level annotation with an optional string value; ActivityRouteMap carries it with the
 * default value.
 */
package com.ximalaya.android.router.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface RouteModule {
    String value() default "xxx";
}
