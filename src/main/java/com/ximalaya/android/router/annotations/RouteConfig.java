/*
 * Annotation whose scheme defaults to iting; without a declared retention, Java applies CLASS
 * retention.
 */
package com.ximalaya.android.router.annotations;

public @interface RouteConfig {
    String scheme() default "iting";
}
