/*
 * Mobile variant of the downstream map handler. After the inherited sync step, it copies the
 * presenter's app state into the show-map model under "appstate" and "preload".
 */
package org.welvavio.common.admin;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.presenter.MainPresenter;

public class MobileCollaborativeMapHandler extends DownstreamCollaborativeMapHandler {
	
	/**
	 * Set after construction; until then, or while the presenter has no state, the model gets no
	 * app state.
	 */
	private MainPresenter mainPresenter;
	
	MobileCollaborativeMapHandler() { }

	public MobileCollaborativeMapHandler(ComponentMap components) {
		super(components);
	}
	
	public void setMainPresenter(MainPresenter mainPresenter) {
		this.mainPresenter = mainPresenter;
	}
	
	@Override
	protected void handleShowMapRequestCallback(HttpServletRequest request, Map<String,Object> map, CollaborativeMap tenant) {
		super.handleShowMapRequestCallback(request, map, tenant);
		if (mainPresenter == null) return;
		IJSONObject state = mainPresenter.getAppState();
		if (state == null) return;
		map.put("appstate", state.getJSONObject("appstate"));
		map.put("preload", state.getJSONObject("preload"));
		
	}
	
	@Override
	public void handleCreateMapRequestCallback(HttpServletRequest request, CollaborativeMap tenant) {
		// Marks the tenant PENDING under the same provider lock that the parent takes for inline
		// sync.
		synchronized(clientProvider) {
			tenant.setState(AccountObject.State.PENDING);
		}
	}
	
}
