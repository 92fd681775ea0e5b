/*
 * Resolves Spring MVC view names to ZKView instances. During a ZK execution, a "redirect:" name
 * becomes a ZK client redirect.
 */
package org.zkoss.zkspringmvc;

import java.util.Locale;

import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.UrlBasedViewResolver;
import org.zkoss.zk.ui.Executions;

public class ZKUrlBasedViewResolver extends UrlBasedViewResolver {
	public ZKUrlBasedViewResolver() {
		setViewClass(ZKView.class);
	}

	@Override
	public View resolveViewName(String viewName, Locale locale) throws Exception {
		// Outside a ZK execution, a redirect name takes Spring's normal path.
		if(viewName.startsWith("redirect:") && null != Executions.getCurrent()) {
			 Executions.sendRedirect(viewName.substring("redirect:".length()));//support "redirect:" prefix
			 // The view keeps the full prefixed name.
			 return loadView(viewName, locale);
		}
		return super.resolveViewName(viewName, locale);
	}
}
