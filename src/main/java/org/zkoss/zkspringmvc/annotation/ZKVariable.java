/*
 * Parameter annotation kept at runtime whose single string value defaults to empty; the value
 * names a variable.
 */
package org.zkoss.zkspringmvc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface ZKVariable {
	/**
	 * injection variable name in viewModel
	 */
	String value() default "";
}
