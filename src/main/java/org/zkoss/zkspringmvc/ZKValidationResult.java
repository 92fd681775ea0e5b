/*
 * Exposes a command's validation outcome through getters: overall and per-field errors, field
 * values and types, the command name, binder and messages.
 */
package org.zkoss.zkspringmvc;

import org.zkoss.bind.Binder;
import org.zkoss.bind.sys.ValidationMessages;

public interface ZKValidationResult {
	boolean hasErrors();

	boolean hasFieldErrors(String field);

	int getFieldErrorCount(String field);

	String[] getFieldErrors(String field);
	
	String getFieldError(String field);
	
	Object getFieldValue(String field);

	Class<?> getFieldType(String field);
	
	String getCommand();

	boolean isValid();
	
	
	Binder getBinder();
	
	ValidationMessages getValidationMessages();
}
