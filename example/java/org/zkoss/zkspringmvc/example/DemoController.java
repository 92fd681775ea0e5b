/*
 * Maps Spring MVC requests from the example's ZK page, and plain page loads, to views. Handlers
 * that return ZK:SELF answer the posting page itself. @ZKNotifyChange("status") then reloads the
 * status that showStatus writes into the view model of the trigger's binder. The trigger, event,
 * page and desktop come from ZkauHandler's static accessors.
 */
package org.zkoss.zkspringmvc.example;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zkspringmvc.ZKValidationResult;
import org.zkoss.zkspringmvc.annotation.ZKCommandLifecycle;
import org.zkoss.zkspringmvc.annotation.ZKNotifyChange;
import org.zkoss.zkspringmvc.annotation.ZKSelector;
import org.zkoss.zkspringmvc.annotation.ZKVariable;
import org.zkoss.zkspringmvc.config.ZkauHandler;

@Controller
public class DemoController {
	/** Sets the status that the handler's {@code @ZKNotifyChange("status")} loads into the page. */
	private static void showStatus(String status) {
		((DemoViewModel) ZkauHandler.getBinder().getViewModel()).setStatus(status);
	}

	@RequestMapping("/index")
	public String index() {
		return "index";
	}

	@RequestMapping("/save")
	@ZKCommandLifecycle("update")
	@ZKNotifyChange("status")
	public String save() {
		ZKValidationResult result = ZkauHandler.getValidationResult();
		// A null result means validation passed. With an empty name, the status reads "update: 1
		// error Name is required, value '' of String".
		showStatus(result == null ? "saved" : result.getCommand() + ": " + result.getFieldErrorCount("name")
				+ " error " + result.getFieldError("name") + ", value '" + result.getFieldValue("name")
				+ "' of " + result.getFieldType("name").getSimpleName());
		return "ZK:SELF";
	}

	/**
	 * With no value, the command comes from the request mapping, so this runs the view model's
	 * update command. In a plain GET, the tests expect a 404 for the zul file named ZK:SELF.
	 */
	@RequestMapping("update")
	@ZKCommandLifecycle
	public String update() {
		return "ZK:SELF";
	}

	@RequestMapping("/event")
	@ZKNotifyChange("status")
	public String event() {
		Event event = ZkauHandler.getTriggerEvent();
		// With no posted command, the event is null and the status is "no event". An InputEvent
		// also shows its value.
		showStatus(event == null ? "no event" : event.getClass().getSimpleName() + " " + event.getName()
				+ (event instanceof InputEvent ? " '" + ((InputEvent) event).getValue() + "'" : "")
				+ " on " + ZkauHandler.getTriggerTarget().getUuid() + " in " + ZkauHandler.getPage().getUuid()
				+ " of " + ZkauHandler.getDesktop().getId());
		return "ZK:SELF";
	}

	@RequestMapping("/inspect")
	@ZKNotifyChange("status")
	public String inspect(@ZKVariable("name") String text, @ZKVariable String greeting,
	                      @ZKSelector("window label") List<Component> labels, @ZKSelector Component main) {
		// labels holds every component that matches "window label". main is the component with id
		// main, taken from the parameter name.
		showStatus("name '" + text + "', greeting '" + greeting + "', " + labels.size() + " labels in " + main.getId());
		return "ZK:SELF";
	}

	@RequestMapping("/swap")
	public String swap() {
		return "window #panel:two";
	}

	@RequestMapping("/other")
	public String other() {
		return "other";
	}

	@RequestMapping("/away")
	public String away() {
		return "redirect:/index";
	}

	@RequestMapping("/relay")
	public String relay() {
		return "forward:/swap";
	}
}
