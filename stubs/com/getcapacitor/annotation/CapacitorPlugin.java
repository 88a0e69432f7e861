/*
 * Stand-in for Capacitor's CapacitorPlugin annotation (outside code, see README): the name the web
 * page calls a plugin by, the activity request codes it owns and the permissions it needs.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {

    String name() default "";

    int[] requestCodes() default {};

    String[] permissions() default {};
}
