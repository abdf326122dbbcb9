/*
 * JSP tag output that asks DFSService for a picture URL for the given path and prints it, or
 * prints the path unchanged when the lookup yields null or "-1".
 */
package net.garvolor.tenant.tags.jsp;

import javax.servlet.jsp.JspWriter;

import net.garvolor.tenant.service.DFSService;
import net.garvolor.y9.Y9Context;

public class HasDffsTag extends DffsTag {

	private static final long serialVersionUID = 1L;

	@Override
	protected boolean showTagBody(String path) {
		JspWriter out = pageContext.getOut();
		try {
			DFSService dfsService = Y9Context.getBean(DFSService.class);
			String pictureUrl = dfsService.getPictureurl(path);
			// A "-1" result is handled like null, so the caller still gets usable text.
			if(pictureUrl != null && !pictureUrl.equals("-1")) {
	            out.print(pictureUrl);
			}else {
				out.print(path);
			}
		} catch (Exception e) {
			// A failure here is only logged, and nothing may be printed.
			e.printStackTrace();
		}	
		return false;
	}

}
