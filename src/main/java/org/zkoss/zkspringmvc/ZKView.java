/*
 * Renders a Spring MVC view either as a normal forwarded resource or, when ZkauHandler holds a
 * bridge for the request, inside ZK's update processing. On the bridge path the view name picks
 * the action. A redirect or "ZK:SELF" name writes the bridge result unchanged. A
 * "selector:template" name swaps the template of a matched Apply component. Any other name is
 * treated as a page URL whose components replace the current page's roots, or fill a new page.
 * Every bridge path ends by writing the bridge's result to the response and closing the bridge.
 */
package org.zkoss.zkspringmvc;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.InternalResourceView;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.http.WebManager;
import org.zkoss.zk.ui.impl.RequestInfoImpl;
import org.zkoss.zk.ui.metainfo.DefinitionNotFoundException;
import org.zkoss.zk.ui.metainfo.PageDefinition;
import org.zkoss.zk.ui.metainfo.PageDefinitions;
import org.zkoss.zk.ui.select.Selectors;
import org.zkoss.zk.ui.sys.RequestInfo;
import org.zkoss.zk.ui.sys.UiFactory;
import org.zkoss.zk.ui.sys.WebAppCtrl;
import org.zkoss.zkplus.embed.Bridge;
import org.zkoss.zkspringmvc.config.ZkauHandler;
import org.zkoss.zuti.zul.Apply;

/**
 * for either integration JSP or update AU or ZUL page.
 */
public class ZKView extends InternalResourceView {
	/**
	 * True only when ZkauHandler has a bridge stored for this request.
	 */
	public boolean isZKAuRequest(HttpServletRequest request) {
		return null != ZkauHandler.getBridge(request);
	}

	private void flushBridge(Bridge bridge, HttpServletResponse response) throws IOException {
		response.getWriter().write(bridge.getResult());
	}

	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
	                                       HttpServletResponse response) throws Exception {
		// Done first, so both the bridge path and the forward path see the model as request
		// attributes.
		exposeModelAsRequestAttributes(model, request);
		String viewName = getBeanName();
		final Bridge bridge = ZkauHandler.getBridge(request);
		if (null != bridge) {
			try {
				// The redirect itself was sent by the view resolver; only the pending bridge
				// result is written here.
				if (viewName.startsWith("redirect:") || "ZK:SELF".equals(viewName)) {
					//from update but do nothing but keep response for ZK processing
					flushBridge(bridge, response);
					return;
				}

				if (viewName.contains(":")) {//selector:template
					String selector = null;
					String template = null;
					if (viewName.contains("::")) {//in Apply template attribute
						// Searches for a colon after the "::" part; for "div::first:t" it finds
						// index 10, giving selector "div::first" and template "t".
						int spliter = viewName.indexOf(":", viewName.indexOf("::") + 2);
						selector = viewName.substring(0, spliter);
						template = viewName.substring(spliter + 1);
					} else {
						// For "#main:tpl.zul", selector is "#main" and template is "tpl.zul";
						// anything after a second colon is ignored.
						String[] data = viewName.split(":");
						selector = data[0];
						template = data[1];
					}
					Page page = ZkauHandler.getPage();
					if(page != null) {
						List<Component> components = Selectors.find(page, selector);
						// With no match, only the bridge's pending result is written.
						if (!components.isEmpty()) {
							// Only the first match is used, and it must be an Apply or the cast
							// throws ClassCastException.
							final Apply apply = (Apply) components.get(0);
							apply.setTemplate(template);
							// Recreated so the new template's content is built.
							apply.recreate();
						}
					}
					flushBridge(bridge, response);
					return;
				}

				Session session = (Session)request.getSession().getAttribute("javax.zkoss.zk.ui.Session");
				final String url = prepareForRendering(request, response);
				final Desktop desktop = bridge.getExecution().getDesktop();
				final WebAppCtrl wappc = (WebAppCtrl) desktop.getWebApp();
				final UiFactory uf = wappc.getUiFactory();
				final RequestInfo ri = new RequestInfoImpl(desktop.getWebApp(), session,
						desktop, request, PageDefinitions.getLocator(desktop.getWebApp(), url));
				PageDefinition pagedef = null;

				Page page = ZkauHandler.getPage();
				try {
					// A missing definition becomes a UiException telling the caller to use an
					// include for JSP pages.
					pagedef = uf.getPageDefinition(ri, url);
				} catch (DefinitionNotFoundException e) {
					throw new UiException("Unknown page definition, if it's JSP page, please use an include component instead.", e);
				}

				// With no page definition nothing is created and only the bridge result is
				// written.
				if(null != pagedef) {
					if(page != null) {
						// The existing page is reused: its roots are removed, then the URL's
						// components are created into it.
						for (Component root : page.getRoots()) {
							root.detach();
						}
						Executions.createComponents(url, page, null, null);
					} else {
						page = WebManager.newPage(uf, ri, pagedef, response, url);
						StringWriter out = new StringWriter();
						// The rendered output stays in a local writer; the response gets only the
						// bridge result below.
						wappc.getUiEngine().execNewPage(Executions.getCurrent(), pagedef, page, out);
					}
				}

				flushBridge(bridge, response);
			} finally {
				// Runs on every bridge path, including the early returns and thrown exceptions.
				ZkauHandler.closeBridge(request);
			}
			return;
		}
		// Requests without a bridge use the normal InternalResourceView forward.
		super.renderMergedOutputModel(model, request, response);
	}

}
