/*
 * Base for JSP tags that include their body only when showTagBody, given the tag's path attribute,
 * returns true.
 */
package net.garvolor.tenant.tags.jsp;

import javax.servlet.jsp.tagext.TagSupport;

public abstract class DffsTag extends TagSupport {

	private static final long serialVersionUID = 1L;

	private String path;

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public int doStartTag() {
		return showTagBody(path) ? EVAL_BODY_INCLUDE : SKIP_BODY;
	}

	protected abstract boolean showTagBody(String path);
}
