package org.welvavio.common.admin;

import org.welvavio.base.mapping.MaxZoomTreeProvider;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.UserTrackService;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserTrack;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.common.util.AsyncTransactionalEngine;

/*
 * The APISyncThread wakes every 10 seconds and:
 *  1. syncs the currently active maps
 *  2. syncs the account every 6th iteration
 *  3. pushes pending items changed since the last push;
 *     every 30th iteration it pushes all pending items
 *  4. updates maxZoomTrees if necessary once every 8640 iterations (about once per day)
 */
class APISyncThread extends AsyncTransactionalEngine {

	private APIClientProvider apiClientProvider;
	private AdminService adminService;
	private UserTrackService userTrackService;
	private MaxZoomTreeProvider maxZoomTreeProvider;
	
	public final Object monitor = new Object();
 
	public APISyncThread() {
		super("APISyncThread");
		this.setDaemon(true);
	}

	public void setApiClientProvider(APIClientProvider apiClientProvider) {
		this.apiClientProvider = apiClientProvider;
	}
	
	public void setAdminService(AdminService adminService) {
		this.adminService = adminService;
	}
	
	public void setUserTrackService(UserTrackService userTrackService) {
		this.userTrackService = userTrackService;
	}
	
	public void setMaxZoomTreeProvider(MaxZoomTreeProvider maxZoomTreeProvider) {
		this.maxZoomTreeProvider = maxZoomTreeProvider;
	}
	
	/**
	 * Maps and tracks are pushed only in the app, while pending sync items are pushed on every
	 * call.
	 */
	private void push(long timestamp) {
		if (RuntimeProperties.isApp()) {
			for (CollaborativeMap map : dao.getAccountObjectsSince(CollaborativeMap.class, timestamp)) {
				if (map.getState() == AccountObject.State.PENDING) {
					apiClientProvider.pushPendingMap(map);
				}
			}

			for (UserTrack track : dao.getAccountObjectsSince(UserTrack.class, timestamp)) {
				if (track.getState() == AccountObject.State.PENDING) {
					apiClientProvider.pushPendingAccountObject(dao.getOfflineAccount(), track, userTrackService);
				}
			}
		}
		apiClientProvider.pushPendingSyncItems();
	}
	
	/**
	 * i starts at -1 so the first pass is 0. Account sync, the full push and the zoom tree check
	 * all fire on the first wake.
	 */
	protected void doRun() {
		long timestamp = 0;
		int i = -1;
		while(true) {
			i++;
			try {
				synchronized(monitor) {
					monitor.wait(10000);
				}
			} catch (InterruptedException e) {
                // Unlike the account object sync thread, an interrupt ends this loop.
                break;
			}
            if(this.isInterrupted()) break;

			RequestProperties.setActingAccount(null);
			// Passes are skipped until every dependency is set. i still advances, so periodic
			// tasks wait for the next multiple.
			if (adminService == null || userTrackService == null || maxZoomTreeProvider == null) continue;
	        try {
				beginTransaction();
				
				adminService.initOfflineUser();
				// Only set when initOfflineUser finds an offline account; otherwise nothing syncs,
				// but the zoom tree check still runs.
				if (RequestProperties.getActingAccount() != null) {
					apiClientProvider.syncActiveMaps();

	                if (i % 6 == 0) {
	                    UserAccount parent = RequestProperties.getActingAccount();
	                    apiClientProvider.syncAccount(parent);
					}

					// Taken before the push so changes made during it fall inside the next window.
					// The 2000 ms overlap re-covers items stamped near the boundary.
					long current_time = System.currentTimeMillis();
					// Push items changed since shortly before the last push; every 30th
					// iteration the timestamp is reset to zero so that items missed by
					// earlier pushes are picked up again.
					push(i % 30 == 0 ? 0 : timestamp - 2000);
					timestamp = current_time;
				}

				// At 10 seconds per pass, 8640 passes is 86400 s, about a day; skipped passes
				// count too.
				if (i % 8640 == 0) {
					maxZoomTreeProvider.maybeUpdateZoomTrees();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeTransaction();
			}  
		}
		System.out.println("APISyncThread Exiting");
	}
}
