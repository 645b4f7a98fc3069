package com.jaldaro.mirpaysdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The API marked by this annotation is meant for internal use and may break
 * without a notice. Please do not use any of the annotated API in any
 * external code (including samples).
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface InternalApi {
}
