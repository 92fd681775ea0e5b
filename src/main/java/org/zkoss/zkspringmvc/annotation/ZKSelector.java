/*
 * Parameter annotation kept at runtime, holding one string value that is empty by default.
 */
package org.zkoss.zkspringmvc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface ZKSelector {
	String value() default "";
}
