package org.zkoss.zkspringmvc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * used to let the command method to support the before, after life cycle to filter or capture the action.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ZKCommandLifecycle {
	// Kept at runtime so command methods carrying it can be found by reflection.
	String value() default "";
}
