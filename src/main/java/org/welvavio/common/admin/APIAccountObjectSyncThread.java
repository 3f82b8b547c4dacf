/*
 * Runs a daemon loop that pushes unsynced collaborative maps, and in app mode unsynced tracks, to
 * the upstream API. Each pass waits up to a minute on monitor, then runs inside its own
 * transaction as the offline user. If no acting account results, as on an upstream server, the
 * pass is skipped. The transaction is still closed, because continue leaves through the finally
 * block.
 */
package org.welvavio.common.admin;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.UserTrack;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.common.util.AsyncTransactionalEngine;

class APIAccountObjectSyncThread extends AsyncTransactionalEngine {

	private APIClientProvider apiClientProvider;
	private AdminService adminService;

	/**
	 * Public so other code can call notify on it and start a pass early instead of waiting out the
	 * 60 second timeout.
	 */
	public final Object monitor = new Object();
	
    public APIAccountObjectSyncThread() {
    	super("APIAccountObjectSyncThread");
    	this.setDaemon(true);
    }
	
	protected void doRun() {
		while(true) {
			try {
				synchronized(monitor) {
					// Interrupts are swallowed, so the loop never ends; an interrupt only starts
					// the next pass sooner.
					monitor.wait(60000);
				}
			} catch (InterruptedException e) {}

			// Clearing the account first makes the null check below meaningful: initOfflineUser
			// leaves it null on an upstream server.
			RequestProperties.setActingAccount(null);
			try {
				beginTransaction();
				
				adminService.initOfflineUser();
				if (RequestProperties.getActingAccount() == null) continue;
				
				List<CollaborativeMap> maps = dao.getAccountObjects(CollaborativeMap.class);
				// Maps are synced in the order this comparator gives, one at a time, because get()
				// blocks on each sync before the next starts.
				Collections.sort(maps, new AccountObject.UpdatedComparator("Unnamed Map"));
				boolean keepGoing = true;
				// The loop stops at the first IOException or as soon as the provider reports a
				// status other than STATUS_NORMAL.
				for(int i=0; i<maps.size() && keepGoing && apiClientProvider.getStatus() == APIClient.STATUS_NORMAL; i++) {
					CollaborativeMap map = maps.get(i);
					if(map.getState() == AccountObject.State.UNSYNCED) {
						try {
							apiClientProvider.syncMap(map, true).get();
						} catch (IOException e) {
							keepGoing = false;
						}
					}
				}

				// keepGoing carries over from the map loop, so a failed map sync also skips every
				// track in this pass.
				if (RuntimeProperties.isApp()) {
					List<UserTrack> tracks = dao.getAccountObjects(UserTrack.class);
					Collections.sort(tracks, new AccountObject.UpdatedComparator("Unnamed Track"));

					for (int i=0; i<tracks.size() && keepGoing && apiClientProvider.getStatus() == APIClient.STATUS_NORMAL; i++) {
						UserTrack track = tracks.get(i);
						if (track.getState() == AccountObject.State.UNSYNCED) {
							try {
								apiClientProvider.syncAccountObject(track).get();
							} catch (IOException e) {
								e.printStackTrace();
								keepGoing = false;
							}
						}
					}
				}
			} catch (Exception e) {
				// Any other failure is only printed; the transaction is closed and the next pass
				// runs as usual.
				e.printStackTrace();
			} finally {
				closeTransaction();
			}
		}
	}

	public void setApiClientProvider(APIClientProvider apiClientProvider) {
		this.apiClientProvider = apiClientProvider;
	}

	public void setAdminService(AdminService adminService) {
		this.adminService = adminService;
	}
}
