/* Stand-in for ZK's zuti Apply, whose jar Maven Central does not serve. It is compiled with
 * the library and used by the example and the tests; the library's jar does not carry it.
 */
package org.zkoss.zuti.zul;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zk.ui.util.Template;
import org.zkoss.zul.Div;

/**
 * Shows the template named by {@link #setTemplate}, found on itself or an ancestor.
 */
public class Apply extends Div implements AfterCompose {
	private String _template;

	public void setTemplate(String template) {
		_template = template;
	}

	public void afterCompose() {
		recreate();
	}

	/**
	 * Replaces the content with the current template.
	 */
	public void recreate() {
		getChildren().clear();
		for (Component comp = this; comp != null; comp = comp.getParent()) {
			Template template = comp.getTemplate(_template);
			if (template != null) {
				template.create(this, null, null, null);
				return;
			}
		}
	}
}
