/*
 * View model of the example page. It holds the name, the greeting made from it and the status the
 * controller writes, and it validates the name.
 */
package org.zkoss.zkspringmvc.example;

import org.zkoss.bind.ValidationContext;
import org.zkoss.bind.Validator;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.bind.validator.AbstractValidator;

public class DemoViewModel {
	private String name = "";
	private String greeting = "";
	private String status = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGreeting() {
		return greeting;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Command
	@NotifyChange("greeting")
	public void update() {
		greeting = "Hello " + name;
	}

	public Validator getNameValidator() {
		return new AbstractValidator() {
			public void validate(ValidationContext ctx) {
				Object value = ctx.getProperty().getValue();
				// Only the empty string fails, so a null value passes. The message is keyed
				// "name", the field the controller's validation result reads.
				if ("".equals(value))
					addInvalidMessage(ctx, "name", "Name is required", value);
			}
		};
	}
}
