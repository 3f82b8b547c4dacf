/*
 * Client to a remote API that sends JSON requests by method and URL, synchronizes accounts,
 * account objects and collaborative maps, pushes locally pending items, and signals background
 * sync threads. The request methods throw NetworkFailureException, while the sync methods report
 * their outcome through return values such as IOExceptionable and Pair. Map objects are pushed by
 * account id, map id, class and type name.
 */
package org.welvavio.compatibility;

import java.util.List;

import org.welvavio.base.IOExceptionable;
import org.welvavio.base.util.Pair;
import org.welvavio.common.acctobject.AccountObjectService;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.MapObject;
import org.welvavio.common.model.UserAccount;

public interface IAPIClientProvider {

	public abstract void syncAccountObjectsAsync(List<AccountObject> accountObjects, String accountId);

	public abstract void notifySyncThread();

	public abstract CollaborativeMap pushPendingMap(CollaborativeMap map);

	public abstract AccountObject pushPendingAccountObject(UserAccount account, AccountObject obj, AccountObjectService dao);

	public abstract IJSONObject request(String method, String url, IJSONObject body) throws NetworkFailureException;

	/**
	 * Returns an Integer paired with the response JSON rather than only the body.
	 */
	public abstract Pair<Integer, IJSONObject> requestWithoutErrorHandling(String method, String url, IJSONObject body) throws NetworkFailureException;

	public abstract int getStatus();

	public abstract void pushPendingSyncItems();

    void registerActiveMapCheck(String mapId);

	IOExceptionable<Boolean> syncAccountObject(AccountObject accountObj);

    Pair<Boolean,Integer> syncAccount(UserAccount account);

	/**
	 * Same as the one-argument form but also takes a Long last-sync value.
	 */
	Pair<Boolean,Integer> syncAccount(UserAccount account, Long lastSync);

	IOExceptionable<Boolean> syncMap(CollaborativeMap map, boolean force);

	void notifyMapSyncThread();

	void pushMapObject(String accountId, String mapId, Class<? extends MapObject> clazz, String type, MapObject mapObject);

	void deleteAccount(UserAccount account);

    /**
     * Builds a signed URL from path, method, query and body, returned as a pair of strings.
     */
    Pair<String, String> generateSignedAPIURL(String path, String method, String query, IJSONObject body);
}
