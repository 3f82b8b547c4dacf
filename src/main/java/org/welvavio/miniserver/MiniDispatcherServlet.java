/*
 * Sends GET, POST and DELETE alike to a generic IRequestDispatcher. If the dispatcher returns a
 * template name and parameters, the page is rendered through respond; a null result renders
 * nothing here. This servlet does not initialize request properties itself.
 */
package org.welvavio.miniserver;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.Pair;
import org.welvavio.common.request.IRequestDispatcher;
import org.welvavio.compatibility.ComponentMap;

class MiniDispatcherServlet<T extends IRequestDispatcher> extends JSPBaseServlet {

	private static final long serialVersionUID = 0l;

	private T dispatcher = null;
	
	MiniDispatcherServlet(ComponentMap components, T dispatcher) {
		super(components);
		this.dispatcher = dispatcher;
	}
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The same dispatch and render step is used for all three methods.
		Pair<String,Map<String,Object>> pair = dispatcher.dispatch(request, response);
		if(pair != null) {
			respond(response, pair.getFirst(), pair.getSecond());
		}
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Pair<String,Map<String,Object>> pair = dispatcher.dispatch(request, response);
		if(pair != null) {
			respond(response, pair.getFirst(), pair.getSecond());
		}	
	}

	@Override
	public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Pair<String,Map<String,Object>> pair = dispatcher.dispatch(request, response);
		if(pair != null) {
			respond(response, pair.getFirst(), pair.getSecond());
		}		
	}
}
