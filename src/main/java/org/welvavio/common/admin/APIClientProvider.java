/*
 * Keeps this instance's local accounts, account objects and collaborative maps in step with an
 * upstream server over signed HTTP calls. Every call goes through the private request method,
 * which signs the parameters with the acting account's key, updates the shared status and server
 * clock offset, and returns the response code with the parsed result. Account sync pulls accounts,
 * relations and account objects since a timestamp and then deletes anything the server no longer
 * lists. Map sync does the same for a map's objects under a temporary tenant. Local changes are
 * queued as PendingSyncItem rows and pushed later in type order, and the two background threads
 * started by init drive these calls through the notify methods.
 */
package org.welvavio.common.admin;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.welvavio.base.IOExceptionable;
import org.welvavio.base.mapping.MaxZoomTreeProvider;
import org.welvavio.base.model.SarModelObject;
import org.welvavio.base.util.EventDispatcher;
import org.welvavio.base.util.Hash;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.AccountObjectManager;
import org.welvavio.common.acctobject.AccountObjectService;
import org.welvavio.common.acctobject.CollaborativeMapService;
import org.welvavio.common.acctobject.UserTrackService;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.events.AccountObjectSyncResult;
import org.welvavio.common.events.AccountObjectsSyncEvent;
import org.welvavio.common.events.MapIdChangeEvent;
import org.welvavio.common.mapobject.DataManager;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.AccountObject.State;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.MapObject;
import org.welvavio.common.model.PendingSyncItem;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountGroupRel;
import org.welvavio.common.model.UserAccountMapRel;
import org.welvavio.common.model.UserGroup;
import org.welvavio.common.model.UserTrack;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.Log4jLogger;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.NetworkFailureException;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.reactive.RxUtil;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class APIClientProvider implements IAPIClientProvider, InitializingBean {

  /**
   * Values of status: NORMAL after any parsed response, NETWORK when the server could not be
   * reached, ERROR when it answered with a failing HTTP code.
   */
  public static final int STATUS_NORMAL = 0;
  public static final int STATUS_NETWORK = 1;
  public static final int STATUS_ERROR = 2;

  private EventDispatcher dispatcher;
  
  @SuppressWarnings("unused")
  @Autowired
  private DownstreamServerInfo downstreamServerInfo;

  private APISyncThread sync;

  private APIAccountObjectSyncThread mapSync;

  @Autowired
  private MaxZoomTreeProvider maxZoomTreeProvider;

  private ConcurrentHashMap<String,Object> locks = new ConcurrentHashMap<String,Object>();

  /**
   * Written by request and read by getStatus and getStatusMessage.
   */
  private int status = STATUS_NORMAL;
  /**
   * Map code to the time of its last registerActiveMapCheck; syncActiveMaps keeps syncing a map
   * only while that time is under 60 s old.
   */
  private Map<String, Long> activeMaps = new ConcurrentHashMap<String, Long>();

  /**
   * Local time minus the server's timestamp, in ms, refreshed from each response; subtracting it
   * makes signature expiry times use the server's clock. Example: with local time 2000 ms ahead,
   * expires = now - 2000 + 300000.
   */
  private long clockDifference = 0L;

  /**
   * Only forwards the provider to the sync thread, if init has already created it.
   */
  public void setMaxZoomTreeProvider(MaxZoomTreeProvider maxZoomTreeProvider){
    if (this.sync != null) this.sync.setMaxZoomTreeProvider(maxZoomTreeProvider);
  } 

  private final CompositeDisposable disposables = new CompositeDisposable();
  private ILogger logger = new Log4jLogger(Logger.getLogger(APIClientProvider.class));

  @Autowired
  private ICommonDAO dao;

  @Autowired
  private DataManager manager;

  @Autowired
  private AccountObjectManager accountObjectManager;

  @Autowired
  private DownstreamAdminService adminService;

  @Autowired
  private CollaborativeMapService collaborativeMapService;

  @Autowired
  private UserTrackService userTrackService;

  private MetricReporting metrics;

  public APIClientProvider() {
  }

  /**
   * Pulls each collaborator from the component map and calls init at once, so both threads start
   * here instead of waiting for Spring's afterPropertiesSet.
   */
  public APIClientProvider(ComponentMap components) {
    this.dao = components.get(ICommonDAO.class);
    this.manager = components.get(DataManager.class);
    this.accountObjectManager = components.get(AccountObjectManager.class);
    this.adminService = components.get(DownstreamAdminService.class);
    this.collaborativeMapService = components.get(CollaborativeMapService.class);
    this.userTrackService = components.get(UserTrackService.class);
    this.metrics = components.get(MetricReporting.class);
    this.logger = components.get(ILogFactory.class).getLogger(APIClientProvider.class.getSimpleName());
    this.init();
  }

  public void setCollaborativeMapService(CollaborativeMapService collaborativeMapService) {
    this.collaborativeMapService = collaborativeMapService;
  }

  /**
   * Also passes the service to an already running sync thread, which would otherwise keep the old
   * reference.
   */
  public void setUserTrackService(UserTrackService userTrackService) {
    this.userTrackService = userTrackService;
    if (this.sync != null) this.sync.setUserTrackService(userTrackService);
  }

  public void setDataManager(DataManager dataManager) {
    this.manager = dataManager;
  }

  public void setAccountObjectManager(AccountObjectManager accountObjectManager) {
    this.accountObjectManager = accountObjectManager;
  }

  /**
   * Updates both threads as well, because each holds its own reference to the admin service.
   */
  public void setDownstreamAdminService(DownstreamAdminService downstreamAdminService) {
    this.adminService = downstreamAdminService;
    if (this.sync != null) this.sync.setAdminService(downstreamAdminService);
    if (this.mapSync != null) this.mapSync.setAdminService(this.adminService);
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    this.init();
  }

  /**
   * The null checks make this idempotent: each thread is created and started at most once, however
   * often init runs. Each thread gets the dao and services held at that moment.
   */
  public void init() {
    if (this.sync == null) {
      this.sync = new APISyncThread();
      this.sync.setDao(this.dao);
      this.sync.setApiClientProvider(this);
      this.sync.setAdminService(this.adminService);
      this.sync.setUserTrackService(this.userTrackService);
      this.sync.setMaxZoomTreeProvider(this.maxZoomTreeProvider);
      this.sync.start();
    }
    if (this.mapSync == null) {
      this.mapSync = new APIAccountObjectSyncThread();
      this.mapSync.setDao(this.dao);
      this.mapSync.setApiClientProvider(this);
      this.mapSync.setAdminService(this.adminService);
      this.mapSync.start();
    }
  }
  
  @Override
  public int getStatus() {
    return this.status;
  }

  public String getStatusMessage() {
    if (this.status == STATUS_NORMAL) return "sync is working normally";
    if (this.status == STATUS_NETWORK) return "sync delayed, connection temporarily unavailable";
    return "error encountered syncing to parent account";
  }

  @Override
  public void registerActiveMapCheck(String mapId) {
    // Each call refreshes the timestamp, extending the 60 s window in syncActiveMaps.
    this.activeMaps.put(mapId, System.currentTimeMillis());
  }

  @Override
  public void notifySyncThread() {
    // notify must be called while holding the monitor, otherwise it throws
    // IllegalMonitorStateException; it wakes one thread waiting on it.
    synchronized(this.sync.monitor) {
      this.sync.monitor.notify();
    }
  }

  @Override
  public void notifyMapSyncThread() {
    synchronized(this.mapSync.monitor) {
      this.mapSync.monitor.notify();
    }
  }

  @Override
  public Pair<String,String> generateSignedAPIURL(String method, String host, String url, IJSONObject obj) {
    UserAccount account = RequestProperties.getActingAccount();

    Map<String,String> parameters = new HashMap<String,String>();
    // A null body still yields an empty json parameter, and the empty string is what gets signed.
    String payload = obj != null ? obj.toString() : "";
    parameters.put("json", RequestUtil.encodeURIComponent(payload));

    if (account != null) {
      // Signatures stay valid for 300000 ms (5 min) of server time.
      long expires = System.currentTimeMillis() - this.clockDifference + 300000;
      String signature = Hash.apiSign(account.getAuthKey(), method, url, expires, payload);
      // Avoids a double slash when joining: host "h/" and url "/api" give "h/api". This happens
      // after signing.
      if (url.startsWith("/") && host.endsWith("/")) {
        url = url.substring(1);
      }
      parameters.put("id", RequestUtil.encodeURIComponent(account.getAuthId()));
      parameters.put("expires", RequestUtil.encodeURIComponent(Long.toString(expires)));
      parameters.put("signature", RequestUtil.encodeURIComponent(signature));
    }

    String encoded = "";
    if (!parameters.isEmpty()) {
      String delimeter = "";
      // Parameters come out in HashMap iteration order, which is unspecified.
      for (String key : parameters.keySet()) {
        String value = parameters.get(key);
        encoded = encoded + delimeter + key + "=" + value;
        delimeter = "&";
      }
    }
    return new Pair<>(host + url, encoded);
  }

  @Override
  public IJSONObject request(String method, String url, IJSONObject obj) throws NetworkFailureException {
    // Uses a 10 s read timeout and checks error codes, so only a 2xx response with status "ok"
    // yields a result; anything else gives null.
    return request(method, url, obj, 10000, true).getSecond();
  }

  @Override
  public Pair<Integer, IJSONObject> requestWithoutErrorHandling(String method, String url, IJSONObject obj) throws NetworkFailureException {
    // Returns the HTTP code together with any parsed body, even for error responses.
    return request(method, url, obj, 10000, false);
  }

  /**
   * Signs the request, sends it, then reads either the normal or the error stream depending on the
   * code and checkErrorCodes. Updates status and clockDifference on the way; connection failures
   * become NetworkFailureException.
   */
  private Pair<Integer,IJSONObject> request(String method, String url, IJSONObject obj, int readTimeout, boolean checkErrorCodes) throws NetworkFailureException {
    HttpURLConnection con = null;

    String host = RuntimeProperties.getUpstreamServer();

    Pair<String, String> signedParts = this.generateSignedAPIURL(method, host, url, obj);
    String requestUrl = signedParts.getFirst();
    // GET and DELETE carry the signed parameters in the query string; POST sends them as a form
    // body; other methods send neither.
    if ("GET".equals(method) || "DELETE".equals(method)) {
      requestUrl = requestUrl + "?" + signedParts.getSecond();
    }

    try {
      con = RequestUtil.open(requestUrl);
      // 4 s to connect; the read timeout is chosen by the caller.
      con.setConnectTimeout(4000);
      con.setReadTimeout(readTimeout);
      con.setRequestMethod(method);

      if ("POST".equals(method)) {
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        con.setDoOutput(true);
        OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
        try {
          wr.write(signedParts.getSecond());
          wr.flush();
        } finally {
          wr.close();
        }
      }

      InputStream is = null;
      // Codes below 300 read the body. With checking, any code from 300 up marks ERROR and returns
      // no body. Without checking, the error stream is parsed, or no body is returned if it has
      // none.
      if (con.getResponseCode() < 300) {
        is = con.getInputStream();
      } else if (checkErrorCodes) {
        this.status = STATUS_ERROR;
        return new Pair<>(con.getResponseCode(), null);
      } else {
        is = con.getErrorStream();
        if (is == null) return new Pair<>(con.getResponseCode(), null);
      }
      String string;
      try {
        string = IOUtils.toString(is);
      } finally {
        is.close();
      }

      IJSONObject jsobj = RuntimeProperties.getJSONProvider().getJSONObject(string);
      // Any parsed response counts as a working connection, even one whose status is not "ok".
      this.status = STATUS_NORMAL;
      if (jsobj == null) return new Pair<>(con.getResponseCode(), null);
      this.clockDifference = System.currentTimeMillis() - jsobj.getLong("timestamp");
      // Only checked calls require status "ok"; unchecked callers receive the result object
      // whatever the status.
      if (checkErrorCodes && !jsobj.getString("status").equals("ok")) return new Pair<>(con.getResponseCode(), null);
      return new Pair<>(con.getResponseCode(), jsobj.getJSONObject("result"));
    } catch (IOException e) {
      try {
        if (con != null && con.getResponseCode() >= 400) {
          this.status = STATUS_ERROR;
          return new Pair<>(con.getResponseCode(), null);
        }
      } catch (IOException e1) {
        this.status = STATUS_NETWORK;
        throw new NetworkFailureException("Error getting error code", e1);
      }
      this.status = STATUS_NETWORK;
      throw new NetworkFailureException("IOException making API request to " + url, e);
    } finally {
      // Runs on every path, including the early returns inside try.
      if (con != null) con.disconnect();
    }
  }

  /**
   * state maps each object type to the codes the server still has. Local objects missing from that
   * list are deleted, and types absent from state are skipped entirely. For a CollaborativeMap,
   * its map objects are cleared under its own tenant before the record is deleted, and the tenant
   * is then reset to null and 0.
   */
  private void removeAccountObjectIDs(IJSONObject state) {
    for (String type : this.accountObjectManager.getObjectTypes()) {
      IJSONArray array = state.getJSONArray(type);
      if (array == null) continue;
      
      AccountObjectService<? extends AccountObject> s = this.accountObjectManager.getService(type);
      for (AccountObject o : this.dao.getAccountObjects(s.getC())) {
        if (o.getState() == State.PENDING) continue; // never attempt to delete an object that isn't finished syncing
        if (!array.contains(o.getCode())) {
          if (o instanceof CollaborativeMap) {
            RequestProperties.setTenant(o.getCode());
            RequestProperties.setTenantPermission(20);
            this.manager.removeAllFromDB();
            RequestProperties.setTenant(null);
            RequestProperties.setTenantPermission(0);
          }
          s.delete(o.getCode());
        }
      }
    }    
  }

  /**
   * Finds the account's relation by group id. If there is none, it saves a stub reference account
   * when that account is unknown locally, then a new group and relation. The relation type is then
   * copied from the server, saved and flushed.
   */
  private void addOrModifyGroupRel(UserAccount account, IJSONObject jsrel) {
    UserAccountGroupRel remoterel = new UserAccountGroupRel();
    remoterel.fromGeoJSON(jsrel);

    UserAccountGroupRel grouprel = null;
    for (UserAccountGroupRel rel : account.getGroupRels()) {
      if (rel.getGroup().getId().equals(remoterel.getGroupId())) grouprel = rel;
    }
    if (grouprel == null) {
      // we need to also create this reference user 
      String id = remoterel.getReferenceAccountId();
      UserAccount ref = this.dao.getAccountById(id);
      // The reference account may not have been synced yet, so a record holding only its id is
      // created.
      if (ref == null) {
        ref = new UserAccount();
        ref.setId(id);
      }

      UserGroup group = new UserGroup();
      group.setId(remoterel.getGroupId());
      group.setReferenceAccount(ref);

      grouprel = new UserAccountGroupRel();
      grouprel.setAccount(account);
      grouprel.setGroup(group);
      grouprel.setId(remoterel.getId());

      account.getGroupRels().add(grouprel);

      this.dao.saveAccount(ref, false);
      this.dao.saveGenericObject(group);
    }
    grouprel.setType(remoterel.getType());
    this.dao.saveAccountRel(grouprel);
    this.dao.flush();
  }

  /**
   * Looks the relation up by its id. A new relation is linked to the local map with that id and
   * added to the account's list. An existing relation owned by a different account object is first
   * removed from that account's list, then reassigned.
   */
  private void addOrModifyMapRel(IJSONObject jsrel) {
    UserAccountMapRel remoterel = new UserAccountMapRel();
    remoterel.fromGeoJSON(jsrel);

    UserAccount account = this.dao.getAccountById(remoterel.getAccountId());
    UserAccountMapRel maprel = this.dao.getAccountRel(UserAccountMapRel.class, remoterel.getId());
    if (maprel == null) {
      maprel = new UserAccountMapRel();
      maprel.setMap(this.dao.getAccountObject(CollaborativeMap.class, remoterel.getMapId()));
      maprel.setId(remoterel.getId());
      account.getMapRels().add(maprel);
    } else if (maprel.getAccount() != null && maprel.getAccount() != account) {
      maprel.getAccount().getMapRels().remove(maprel);
    }
    maprel.setAccount(account);
    maprel.setType(remoterel.getType());
    this.dao.saveAccountRel(maprel);
    this.dao.flush();
  }

  /**
   * Deletes local group relations, map relations and groups whose ids are not in the matching
   * server lists. A category is left untouched when its list is missing, and group relations with
   * a null id are kept.
   */
  private void removeAccountsAndRels(IJSONObject state) {
    IJSONArray array = state.getJSONArray("UserAccountGroupRel");
    if (array != null) {
      for (UserAccountGroupRel rel : this.dao.getAccountRels(UserAccountGroupRel.class)) {
        if (rel.getId() == null || array.contains(rel.getId())) continue;
        this.dao.deleteAccountRel(rel);
      }
    }
    array = state.getJSONArray("UserAccountMapRel");
    if (array != null) {
      for (UserAccountMapRel rel : this.dao.getAccountRels(UserAccountMapRel.class)) {
        if (array.contains(rel.getId())) continue;
        this.dao.deleteAccountRel(rel);
      }
    }
    array = state.getJSONArray("UserGroup");
    if (array != null) {
      for (UserGroup group : this.dao.getGenericObjects(UserGroup.class)) {
        if (array.contains(group.getId())) continue;
        this.dao.deleteGenericObject(group);
      }
    }
    
    array = state.getJSONArray("UserAccount");
  }
  
  @Override
  public Pair<Boolean,Integer> syncAccount(UserAccount account) {
    synchronized(this) {
      Long lastSync = (account.getLastSync() == null) ? 0 : account.getLastSync() - 500;
      return this.syncAccount(account, lastSync);
    }
  }

  @Override
  public Pair<Boolean,Integer> syncAccount(UserAccount account, Long since) {
    synchronized(this) {
      long start = System.currentTimeMillis();
      IJSONObject jsobj = null;
      try {
        Pair<Integer,IJSONObject> obj = this.requestWithoutErrorHandling("GET", "/api/v1/acct/" + account.getId() + "/since/" + since, null);
        // Failing codes are returned as they are. A 401 outside the app also prints a hint that
        // the stored credentials may have expired.
        if (obj.getFirst() >= 400) {
          if (!RuntimeProperties.isApp() && obj.getFirst() == 401) System.out.println("Error syncing account with upstream server: User credentials may be expired!\nWhen possible log out and resync your desktop instance.\n*** Internet is required to do so! ***");
          return new Pair<>(false, obj.getFirst());
        }
        jsobj = obj.getSecond();
      } catch (NetworkFailureException e) {
        // silently fail this
      }
      // Reached after a network failure or an empty body; both are reported as 404.
      if (jsobj == null) return new Pair<>(false, 404);
      Long timestamp = jsobj.getLong("timestamp");
      IJSONArray array = jsobj.getJSONArray("accounts");
      if (array != null) {
        for (int i = 0; i < array.size(); i++) {
          IJSONObject jsaccount = array.getJSONObject(i);
          UserAccount obj = this.dao.getAccountById(jsaccount.getString("id"));
          // A new account starts with its name set to its id; every saved account is stamped with
          // the server timestamp.
          if (obj == null) {
            obj = new UserAccount();
            obj.setName(jsaccount.getString("id"));
          }
          obj.fromGeoJSON(jsaccount);
          obj.setLastSync(timestamp);
          this.dao.saveAccount(obj, true);
        }
      }
      array = jsobj.getJSONArray("rels");
      if (array != null) {
        for (int i = 0; i < array.size(); i++) {
          IJSONObject jsrel = array.getJSONObject(i);
          String cls = jsrel.getJSONObject("properties").getString("class");
          // This pass handles group relations only; map relations wait for the pass after the
          // objects.
          if ("UserAccountGroupRel".equals(cls)) this.addOrModifyGroupRel(account, jsrel);
        }
      }
      array = jsobj.getJSONArray("features");
      if (array != null) {
        for (int i = 0; i < array.size(); i++) {
          // Each object has its own try, so one failing object is printed and the rest still sync.
          try {
            IJSONObject jsobj2 = array.getJSONObject(i);
            String cls = jsobj2.getJSONObject("properties").getString("class");
            AccountObjectService<AccountObject> s = this.accountObjectManager.getService(cls);
            String code = jsobj2.getString("id");
            String owner = jsobj2.getJSONObject("properties").getString("accountId");
            
            AccountObject obj = s.create();
            obj.fromGeoJSON(jsobj2);
            AccountObject existing = (AccountObject) this.dao.getAccountObject(s.getC(), code);
            
            // Picks the local state. An existing map keeps its state. An existing track keeps its
            // state and, if SYNCED, its stored way. Objects from partial services get UNSYNCED,
            // and everything else gets SYNCED. The track check comes before isPartial, so an
            // existing track keeps its state even from a partial service.
            if (existing != null && "CollaborativeMap".equals(cls)) {
              obj.setState(existing.getState());
            } else if (existing != null && "UserTrack".equals(cls)) {
              obj.setState(existing.getState());
              // keep the way already stored for a synced track
              if (existing.getState().equals(State.SYNCED)) {
                try { ((UserTrack) obj).setWay(((UserTrack) existing).getWay()); } catch (ClassCastException e) {}
              }
            } else if (s.isPartial()) {
              obj.setState(State.UNSYNCED);
            } else {
              obj.setState(State.SYNCED);
            }
            obj.setAccountId(owner);
            if (existing != null) {
              s.update(obj, obj.getCode());
              // Ownership is reassigned when the stored object has no owner or a different one.
              if (existing.getAccountId() == null || (account != null && !existing.getAccountId().equals(owner)))  {
                s.changeOwner(obj.getCode(), this.dao.getAccountById(owner));
              }
              // An already synced map also gets an incremental sync of its contents.
              if ("CollaborativeMap".equals(cls) && existing.getState() == State.SYNCED) {
                this.syncMap((CollaborativeMap) existing, false);
              }
            } else {
              s.create(obj, this.dao.getAccountById(owner));
            }
            
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }

      array = jsobj.getJSONArray("rels");
      if (array != null) {
        for (int i = 0; i < array.size(); i++) {
          IJSONObject jsrel = array.getJSONObject(i);
          String cls = jsrel.getJSONObject("properties").getString("class");
          if ("UserAccountMapRel".equals(cls)) this.addOrModifyMapRel(jsrel);
        }
      }
      // save the most recent sync
      account.setLastSync(timestamp);
      this.dao.saveAccount(account, true);

      // ids lists every id the server still holds, so removal runs last, after all new objects are
      // stored.
      IJSONObject ids = jsobj.getJSONObject("ids");
      if (ids != null) {
        this.removeAccountObjectIDs(ids);
        this.removeAccountsAndRels(ids);
      }

      // Logs the account id and elapsed ms.
      logger.d(account.getId() + " " + (System.currentTimeMillis() - start));

      return new Pair<>(true, 200);
    }
  }

  @Override
  public void syncAccountObjectsAsync(final List<AccountObject> objects, final String accountId) {
    RxUtil.DoAsync(disposables, Schedulers.io(), Schedulers.newThread(),
            new Callable<AccountObjectsSyncEvent>() {
              @Override
              public AccountObjectsSyncEvent call() {
                dao.open();
                try {
                AccountObjectsSyncEvent evt = new AccountObjectsSyncEvent();
                RequestProperties.setActingAccount(dao.getAccountById(accountId));
                for (AccountObject obj : objects) {
                  // Captured first because syncAccountObject replaces the object's stored state.
                  AccountObject.State prevState = obj.getState();
                  boolean result = false;
                  try {
                    // An IOException result counts as a failed sync for that object and does not
                    // stop the loop.
                    result = syncAccountObject(obj).get();
                  } catch (IOException ignored) {
                  }
                  evt.addItem(new AccountObjectSyncResult(obj, result, prevState));
                }
                return evt;
                } finally {
                  dao.close();
                }
              }
            },
            new Consumer<AccountObjectsSyncEvent>() {
              @Override
              public void accept(AccountObjectsSyncEvent evt) {
                if (dispatcher != null) {
                  dispatcher.postEvent(evt);
                }
              }
            }, RxUtil.getNonFatalHandler(metrics)
    );
  }

  @Override
  public IOExceptionable<Boolean> syncAccountObject(AccountObject obj) {
    if (obj == null) {
      return new IOExceptionable<>(false);
    }
    logger.d("Syncing account object " + obj.getCode());
    String type = obj.getClass().getSimpleName();
    IJSONObject jsobj;
    try {
      jsobj = this.request("GET", "/api/v1/acct/" + obj.getAccountId() + "/" + type + "/" + obj.getCode(), null);
    } catch (NetworkFailureException e1) {
      logger.d("ConnectException during account object sync");
      return new IOExceptionable<>(new IOException("ConnectException during map sync"));
    }
    if (jsobj != null) {
      AccountObject newobj = this.accountObjectManager.getService(type).create();
      newobj.fromGeoJSON(jsobj);
      newobj.setState(State.SYNCED);
      this.accountObjectManager.getService(type).update(newobj, obj.getCode());
      return new IOExceptionable<>(true);
    }
    return new IOExceptionable<>(false);
  }

  /**
   * Exchanges an activation code for an account and key, saves the account as acting account and
   * attaches every ownerless local map to it as PENDING. Returns null when the server reports an
   * error or anything throws.
   */
  UserAccount linkAccount(String upstreamHost, String code, String deviceName) {
    String id = null;
    try {
      id = Inet4Address.getLocalHost().getHostName();
    } catch (Exception e) {
    }

    String idParam = "";
    try {
      // A non-empty deviceName wins; otherwise the host name with ".local" removed is used, e.g.
      // "box.local" becomes "box". The id parameter is only sent when the host name was resolved,
      // even if deviceName was given.
      String deviceId = (deviceName != null && deviceName.length() != 0) ? deviceName : (id != null ? id.replaceAll("\\.local", "") : null);
      URLConnection connection = RequestUtil.open(upstreamHost + "/api/v1/activate?code=" + code + (id != null ? "&id=" + RequestUtil.encodeURIComponent(deviceId) : idParam));

      IJSONObject jsobj = RuntimeProperties.getJSONProvider().getJSONObject(IOUtils.toString(connection.getInputStream()));
      if (jsobj.has("error", true)) {
        logger.w("exception encountered syncing account on code " + code + ": " + jsobj.getString("error"));
        return null;
      }
      UserAccount account = new UserAccount();
      account.fromGeoJSON(jsobj.getJSONObject("account"));
      account.setName(account.getId());
      account.setAuthKey(jsobj.getString("key"));
      account.setAuthId(jsobj.getString("code"));
      
      // clear the account's object collections before saving it
      for (String type : accountObjectManager.getObjectTypes()) {
        this.accountObjectManager.getService(type).getCollection(account).clear();
      }
      if (account.getLogins() != null) account.getLogins().clear();

      this.dao.saveAccount(account, true);
      RequestProperties.setActingAccount(account);

      List<CollaborativeMap> maps = this.dao.getAccountObjects(CollaborativeMap.class);
      for (CollaborativeMap map : maps) {
        if (map.getAccountId() == null) {
          map.setAccountId(account.getId());
          map.setState(State.PENDING); // attach unowned maps to the new account as pending
          this.dao.saveAccountObject(map);
        }
      }
      return account;
    } catch (Exception e) {
      logger.e("exception encountered syncing account on code " + code, e);
      e.printStackTrace(System.out);
      System.out.println("f");
      return null;
    }
  }

  /**
   * Deletes every object the account owns, clearing each map's contents under its tenant first.
   * Then it deletes each map the account is related to, along with the relation and the map's
   * contents. Objects are copied to a list first so deletes do not change the collection being
   * iterated.
   */
  private void removeAccountObjects(UserAccount account) {
    for (String type : accountObjectManager.getObjectTypes()) {
      AccountObjectService s = this.accountObjectManager.getService(type);
      List<AccountObject> toremove = new ArrayList<AccountObject>();
      for (Object o : s.getCollection(account)) {
        toremove.add((AccountObject) o);
      }
      for (AccountObject o : toremove) {
        if ("CollaborativeMap".equals(type)) {
          RequestProperties.setTenant(o.getCode());
          RequestProperties.setTenantPermission(40);
          this.manager.removeAllFromDB();
          RequestProperties.setTenant(null);
          RequestProperties.setTenantPermission(0);
        }
        s.delete(o.getCode());
      }
    }
    AccountObjectService<? extends AccountObject> cms = this.accountObjectManager.getService("CollaborativeMap");
    for (UserAccountMapRel rel : account.getMapRels()) {
      String mapId = rel.getMapId();
      this.dao.deleteAccountRel(rel);

      RequestProperties.setTenant(mapId);
      RequestProperties.setTenantPermission(40);
      this.manager.removeAllFromDB();
      RequestProperties.setTenant(null);
      RequestProperties.setTenantPermission(0);

      cms.delete(mapId);      
    }
  }

  @Override
  public void deleteAccount(UserAccount account) {
    synchronized(this) {
      if (RuntimeProperties.isApp()) {
        try {
          this.request("DELETE", "/api/v1/credential/" + account.getAuthId(), null);
        } catch (Exception e) {}
      }

      boolean hasPendingMaps = false;
      for (CollaborativeMap map : this.dao.getAccountObjects(CollaborativeMap.class)) {
        if (map.getState() == State.PENDING) {
          if (account.getTenants().contains(map)) account.getTenants().remove(map);
          for (UserAccountGroupRel rel : account.getGroupRels()) {
            UserAccount groupaccount = rel.getGroup().getReferenceAccount();
            if (groupaccount.getTenants().contains(map)) groupaccount.getTenants().remove(map);
          }
          hasPendingMaps = true;
          map.setAccount(null);
          map.setAccountId(null);
          map.setState(State.UNSYNCED);
          this.dao.saveAccountObject(map);
        }
      }
      if (hasPendingMaps) {
        for (PendingSyncItem item : this.dao.getGenericObjects(PendingSyncItem.class)) {
          this.dao.deleteGenericObject(item);
        }
        for (UserAccountGroupRel rel : account.getGroupRels()) {
          UserAccount groupaccount = rel.getGroup().getReferenceAccount();
          this.removeAccountObjects(groupaccount);
          this.dao.deleteAccountRel(rel);
          this.dao.deleteGenericObject(rel.getGroup());
          this.dao.deleteAccount(groupaccount);
        }
        this.removeAccountObjects(account);
        this.dao.deleteAccount(account);
      } else {
        ((SQLiteDAO) dao).deleteUserData(); // no pending maps, just drop the whole db
      }
    }
  }

  /**
   * Walks types in reverse of the manager's order, the same order used for pushing deletes. It
   * removes local map objects missing from the server list unless a PendingSyncItem for that type,
   * current tenant and id exists. The caller must already have set the tenant.
   */
  private void removeMapObjectIDs(IJSONObject state) {
    List<String> orderedTypes = this.manager.getOrderedTypes();
    for (int i = orderedTypes.size() - 1; i >= 0; i--) {
      String type = orderedTypes.get(i);
      IJSONArray array = state.getJSONArray(type);
      if (array == null) continue;
      
      MapObjectService<MapObject> s = this.manager.getService(type);
      for (SarModelObject o : this.dao.getMapObjects(s.getC())) {
        if (!array.contains(o.getId())) {
          PendingSyncItem pendingObj = this.dao.getGenericObject(PendingSyncItem.class, PendingSyncItem.generateId(type, RequestProperties.getTenant(), o.getId()));
          if (pendingObj == null) s.remove(o.getId()); // only remove map items that aren't waiting to be sync'ed
        }
      }
    }
  }

  /**
   * Removing through the key-set iterator is supported by ConcurrentHashMap. Entries are dropped
   * when the map is gone or was registered 60000 ms or more ago; the rest are synced incrementally
   * unless PENDING. Example: registered at t=0, synced at t=59999, dropped at t=60000.
   */
  void syncActiveMaps() {
    Iterator<String> iterator = this.activeMaps.keySet().iterator();
    while (iterator.hasNext()) {
      String code = iterator.next();
      CollaborativeMap map = this.dao.getAccountObject(CollaborativeMap.class, code);
      if (map == null || System.currentTimeMillis() - this.activeMaps.get(code) >= 60000) {
        iterator.remove();
      } else {
        if (map.getState() != State.PENDING) {
          this.syncMap(map, false);
        }
      }
    }
  }

  @Override
  public IOExceptionable<Boolean> syncMap(CollaborativeMap map, boolean full) {
    String lockName = "map-" + map.getCode();
    this.locks.putIfAbsent(lockName, new Object());
    synchronized(this.locks.get(lockName)) {
      String oldTenant = RequestProperties.getTenant();
      int oldTenantPermission = RequestProperties.getTenantPermission();
      try {
        logger.d("Syncing map " + map.getCode());
        long startFrom = 0L;
        if (!full && map.getLastSync() != null) startFrom = map.getLastSync() - 500L;

        RequestProperties.setTenant(map.getCode());
        RequestProperties.setTenantPermission(20);
        
        Pair<Integer,IJSONObject> obj = this.requestWithoutErrorHandling("GET", "/api/v1/map/" + map.getCode() + "/since/" + startFrom, null);
        IJSONObject jsobj = obj.getSecond();
        if (jsobj == null) {
          // Only 401 and 403 mark the map ERROR; other failures leave its state alone and just
          // return false.
          if (obj.getFirst() == 401 || obj.getFirst() == 403) {
            map.setState(State.ERROR);
            this.dao.saveAccountObject(map);
          }
          return new IOExceptionable<>(false);
        }
  
        Long timestamp = jsobj.getLong("timestamp");
        this.clockDifference = System.currentTimeMillis() - timestamp;
        
        IJSONObject ids = jsobj.getJSONObject("ids");
        // Deletions run before the new state is stored, so ids the server still lists are not
        // removed after being written.
        if (ids != null) this.removeMapObjectIDs(ids);
  
        this.manager.toDB(this.manager.fromGeoJSON(jsobj.getJSONObject("state")), false);
  
        this.dao.flush();
  
        if (map.getState() != State.SYNCED) {
          map.setState(State.SYNCED);
        }
        map.setLastSync(timestamp);
  
        this.dao.saveAccountObject(map);
      } catch (NetworkFailureException e1) {
        logger.d("ConnectException during map sync");
        return new IOExceptionable<>(new IOException("ConnectException during map sync"));
      } catch (Throwable t) {
        logger.e("Error occured during map sync for " + map.getCode(), t);
        map.setState(State.ERROR);
        this.dao.saveAccountObject(map);
        if (t instanceof OutOfMemoryError) return new IOExceptionable<>(false);
        throw t;
      } finally {
        RequestProperties.setTenant(oldTenant);
        RequestProperties.setTenantPermission(oldTenantPermission);
      }
      return new IOExceptionable<>(true);
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public AccountObject pushPendingAccountObject(UserAccount account, AccountObject obj, AccountObjectService service) {
    if (account == null) return null;
    String lockName = obj.getClass().getSimpleName() + "-" + obj.getCode();
    this.locks.putIfAbsent(lockName, new Object());
    IJSONObject jsobj;
    synchronized(this.locks.get(lockName)) {
      logger.d("Pushing new account object " + obj.getCode());
      IJSONObject geo = obj.toGeoJSON(true);
      try {
        jsobj = this.request("POST", "/api/v1/acct/" + account.getId() + "/" + obj.getClass().getSimpleName(), geo);
      } catch (NetworkFailureException e1) {
        logger.d("ConnectException during initial account object push");
        return null;
      }
      if (jsobj == null) return null;
    }

    AccountObject newobj = service.create();
    newobj.fromGeoJSON(jsobj);
    service.delete(obj.getCode());
    service.create(newobj, obj.getAccount());
    return newobj;
  }

  @Override
  public CollaborativeMap pushPendingMap(CollaborativeMap map) {
    String lockName = "map-" + map.getCode();
    this.locks.putIfAbsent(lockName, new Object());
    synchronized(this.locks.get(lockName)) {
      if (map.getAccountId() == null) return null;
      if (map.getState() != State.PENDING) return null;
  
      String oldTenant = RequestProperties.getTenant();
      int oldTenantPermission = RequestProperties.getTenantPermission();
      RequestProperties.setTenant(map.getCode());
      RequestProperties.setTenantPermission(40);
      try {
  
      IJSONObject geo = map.toGeoJSON();
      geo.put("state", this.manager.toGeoJSON(this.manager.fromDB()));
      IJSONObject jsobj;
      try {
        // long timeout (2 min) for uploading the whole map state
        jsobj = this.request("POST", "/api/v1/acct/" + map.getAccountId() + "/CollaborativeMap", geo, 120000, true).getSecond();
      } catch (NetworkFailureException e1) {
        logger.d("ConnectException during initial map push");
        return null;
      }
      if (jsobj == null) return null;
      
      CollaborativeMap newobj = new CollaborativeMap();
      newobj.setState(State.SYNCED);
      newobj.setLastSync(System.currentTimeMillis());
  
      newobj.fromGeoJSON(jsobj);
      this.adminService.addIDMapping(map.getCode(), newobj.getCode());
  
      // Runs while the tenant is still the old code, so it clears the old map's contents; the
      // tenant switches to the new code only afterwards.
      this.manager.removeAllFromDB();
      this.collaborativeMapService.delete(map.getCode());
      this.collaborativeMapService.create(newobj, map.getAccount());
  
      RequestProperties.setTenant(newobj.getCode());
      this.manager.toDB(this.manager.fromGeoJSON(jsobj.getJSONObject("state")), false);

      if(this.dispatcher != null) {
        this.dispatcher.postEvent(new MapIdChangeEvent(map.getCode(), newobj.getCode()));
      }
      return newobj;
      } finally {
        RequestProperties.setTenant(oldTenant);
        RequestProperties.setTenantPermission(oldTenantPermission);
      }
    }
  }

  /**
   * DELETE actions use DELETE, every other action POST. Success removes the item. Each failure
   * adds a try, and the item is dropped once tries exceed 10, e.g. a failure at 10 tries makes 11
   * and deletes it. Only a network failure returns false; other exceptions are logged and return
   * true.
   */
  private boolean pushPendingSyncItem(PendingSyncItem item) {
    String url = "/api/v1/map/" + item.getParentId() + "/" + item.getType() + "/" + item.getItemId();
    String method = "POST";
    logger.d("Pushing map object " + item.getAction() + " " + item.getParentId() + " " + item.getType() + " " + item.getItemId());

    if ("DELETE".equals(item.getAction())) method = "DELETE";
    try {
      IJSONObject result = request(method, url, item.getJson() == null ? null : RuntimeProperties.getJSONProvider().getJSONObject(item.getJson()));

      if (result != null) {
        this.dao.deleteGenericObject(item);
      } else {
        logger.d("Failed to push map object " + item.getAction() + " " + item.getParentId() + " " + item.getType() + " " + item.getItemId() + "(" + item.getTries() + " tries)");
        item.setTries(item.getTries() + 1);
        if (item.getTries() > 10) {
          this.dao.deleteGenericObject(item);
        } else {
          this.dao.saveGenericObject(item);
        }
      }
    } catch (NetworkFailureException e1) {
      logger.d("NetworkFailureException pushing map object " + item.getAction() + " " + item.getParentId() + " " + item.getType() + " " + item.getItemId());
      return false;
    } catch (Exception e) {
      logger.e("Exception during map object push", e);
    }
    return true;
  }

  @Override
  public void pushPendingSyncItems() {
    synchronized(this) {
      List<PendingSyncItem> items = this.dao.getGenericObjects(PendingSyncItem.class);
      List<String> orderedTypes = this.manager.getOrderedTypes();
      for (String type : orderedTypes) {
        for (PendingSyncItem item : items) {
          if (type.equals(item.getType()) && !("DELETE".equals(item.getAction()))) {
            if (!this.pushPendingSyncItem(item)) return;
          }
        }
      }
      for (int i = orderedTypes.size() - 1; i >= 0; i--) {
        String type = orderedTypes.get(i);
        for (PendingSyncItem item : items) {
          if (type.equals(item.getType()) && "DELETE".equals(item.getAction())) {
            if (!this.pushPendingSyncItem(item)) return;
          }
        }
      }
    }
  }

  @Override
  public void pushMapObject(String action, String tenant, Class<? extends MapObject> c, String id, MapObject data) {
    // The map must exist locally; pending maps are skipped because the map push uploads their
    // whole contents.
    CollaborativeMap map = this.dao.getAccountObject(CollaborativeMap.class, tenant);
    if (map.getState() == State.PENDING) return; // pending maps have never been sync'ed, so no need to sync changes (and remember, pending maps get fully synced at the point they become non-pending)
  
    PendingSyncItem item = new PendingSyncItem();
    long created = 0;
    if (data != null) {
      created = "CREATE".equals(action) ? 0 : data.getTimestamp();
    } else {
      created = System.currentTimeMillis();
    }
    item.setCreated(created);
    item.setAction(action);
    item.setParentId(tenant);
    item.setType(c.getSimpleName());
    item.setItemId(id);
    PendingSyncItem existingItem = this.dao.getGenericObject(PendingSyncItem.class, item.getId());
    
    if (data == null) {
      item.setJson(null);
    } else {
      // A queued item's creation time is kept, so the serialised data carries the time of the
      // first queued change.
      long createdtime = (existingItem != null) ? existingItem.getCreated() : item.getCreated();
      item.setJson(data.toGeoJSON(createdtime).toString());
    }
    
    if (existingItem != null) {
      // The object never reached the server, so the queued create and the delete cancel out and
      // nothing is sent.
      if ("DELETE".equals(action) && "CREATE".equals(existingItem.getAction())) {
        this.dao.deleteGenericObject(existingItem);
        return;
      }
      existingItem.merge(item);
      item = existingItem; 
    }
    this.dao.saveGenericObject(item);
    this.notifySyncThread();
  }

  public void setDispatcher(EventDispatcher dispatcher) {
    this.dispatcher = dispatcher;
  }

  public EventDispatcher getDispatcher() {
    return this.dispatcher;
  }
}
