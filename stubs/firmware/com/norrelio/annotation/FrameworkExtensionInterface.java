/*
 * Stand-in for the device firmware's annotation com.norrelio.annotation.FrameworkExtensionInterface:
 * the firmware marks each of its framework extension interfaces with it and the API version that it
 * implements, which the app reads at run time.
 */
package com.norrelio.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FrameworkExtensionInterface {
    int version();
}
