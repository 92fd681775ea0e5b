/*
 * Holds the outcome of validating one command, with the binder, command name and validity flag
 * fixed at construction; every field lookup reads the binder's current validation messages, which
 * are reached by casting the binder to BinderCtrl.
 */
package org.zkoss.zkspringmvc.impl;

import org.zkoss.bind.Binder;
import org.zkoss.bind.sys.BinderCtrl;
import org.zkoss.bind.sys.ValidationMessages;
import org.zkoss.zkspringmvc.ZKValidationResult;

/**
 * A container of the validation result per a command name.
 * 
 * (not thread safe)
 * 
 */
public class ZKValidationResultImpl implements ZKValidationResult {

	private Binder _binder; //a binder with full bean binding setup
	private String _command; //the command name to be validated.
	private boolean _valid; //whether this validation is valid or not
	
	public ZKValidationResultImpl(Binder binder, String command, boolean valid) {
		_binder = binder;
		_command = command;
		_valid = valid;
	}
	
	@Override
	public boolean hasErrors() {
		// Derived only from the flag given to the constructor, not from the stored messages.
		return !_valid;
	}

	@Override
	public boolean hasFieldErrors(String field) {
		return getValidationMessages().getKeyMessages(field) != null;
	}

	@Override
	public int getFieldErrorCount(String field) {
		// Checks for messages first, so a field with none counts 0 instead of reading length on
		// null.
		return hasFieldErrors(field) ? getFieldErrors(field).length : 0;
	}

	@Override
	public String[] getFieldErrors(String field) {
		return getValidationMessages().getKeyMessages(field);
	}

	@Override
	public String getFieldError(String field) {
		String[] errors = getFieldErrors(field);
		// Gives the first message, or null when the field has none.
		return errors == null ? null : errors[0];
	}

	@Override
	public Object getFieldValue(String field) {
		return getValidationMessages().getFieldValue(field);
	}

	@Override
	public Class<?> getFieldType(String field) {
		Object val = getFieldValue(field);
		// Uses the value's runtime class, so a null value gives null.
		return val != null ? val.getClass() : null;
	}

	@Override
	public String getCommand() {
		return _command;
	}

	@Override
	public boolean isValid() {
		return _valid;
	}
	
	@Override
	public Binder getBinder() {
		return _binder;
	}
	
	public ValidationMessages getValidationMessages() {
		// Throws ClassCastException if the binder is not a BinderCtrl.
		return ((BinderCtrl)_binder).getValidationMessages();
	}

}
