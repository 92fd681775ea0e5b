package org.zkoss.zkspringmvc.example;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.zkoss.bind.Binder;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zkspringmvc.ZKValidationResult;
import org.zkoss.zkspringmvc.annotation.ZKCommandLifecycle;
import org.zkoss.zkspringmvc.config.ZkauHandler;

@Controller
public class DemoController {
	private static void showStatus(String status) {
		Binder binder = ZkauHandler.getBinder();
		DemoViewModel vm = (DemoViewModel) binder.getViewModel();
		vm.setStatus(status);
		binder.notifyChange(vm, "status");
	}

	@RequestMapping("/index")
	public String index() {
		return "index";
	}

	@RequestMapping("/save")
	@ZKCommandLifecycle("update")
	public String save() {
		ZKValidationResult result = ZkauHandler.getValidationResult();
		showStatus(result == null ? "saved" : result.getCommand() + ": " + result.getFieldErrorCount("name")
				+ " error " + result.getFieldError("name") + ", value '" + result.getFieldValue("name")
				+ "' of " + result.getFieldType("name").getSimpleName());
		return "ZK:SELF";
	}

	@RequestMapping("update")
	@ZKCommandLifecycle
	public String update() {
		return "ZK:SELF";
	}

	@RequestMapping("/event")
	public String event() {
		Event event = ZkauHandler.getTriggerEvent();
		showStatus(event == null ? "no event" : event.getClass().getSimpleName() + " " + event.getName()
				+ (event instanceof InputEvent ? " '" + ((InputEvent) event).getValue() + "'" : "")
				+ " on " + ZkauHandler.getTriggerTarget().getUuid() + " in " + ZkauHandler.getPage().getUuid()
				+ " of " + ZkauHandler.getDesktop().getId());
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
