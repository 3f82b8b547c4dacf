/*
 * Version 1 map API for one tenant id, with the same secret-key check and URI parsing as version
 * 0. It counts, per remote address, "since" requests made without tenant access. Once an address
 * passes the limit, it is blocked unless the acting account is the map's account. "since" returns
 * changes after a given time, and any other key names a map object type to create through POST or
 * delete through DELETE. The counters live in concurrent maps shared by all requests and are wiped
 * together once the reset interval has passed.
 */
package org.welvavio.common.request;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.mapobject.DataManager;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.MapObject;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAuthJSInterface;
import org.welvavio.compatibility.IJSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class APIV1MapRequestDispatcher extends BaseRequestHandler implements IRequestDispatcher {

	/**
	 * An address is blocked once its count exceeds this value, that is, from a count of 51 onward.
	 */
	public static int MAX_CRAWL_ATTEMPTS = 50;
	/**
	 * 15 × 60 × 1000 = 900000 ms, fifteen minutes.
	 */
	public static long CRAW_RESET_INTERVAL = 15 * 60 * 1000;
	/**
	 * Failed "since" lookups, keyed by remote address.
	 */
	public Map<String, Integer> crawlAttempts = new ConcurrentHashMap<String, Integer>();
	/**
	 * The last tid counted as a failure for each address, so repeatedly polling the same tid
	 * counts only once.
	 */
	public Map<String, String> lastFailedID = new ConcurrentHashMap<String, String>();
	/**
	 * When the counters were last wiped; the window resets as a whole rather than sliding.
	 */
	public long lastCrawlClear = System.currentTimeMillis();

	@Autowired
	protected ICommonDAO dao;

	@Autowired
	protected DataManager manager;

	@Autowired
	protected AdminService admin;

	private IAuthJSInterface authJSInterface;

	public APIV1MapRequestDispatcher() {
		super();
	}

	public APIV1MapRequestDispatcher(ComponentMap components) {
		super();
		this.dao = components.get(ICommonDAO.class);
		this.manager = components.get(DataManager.class);
		this.admin = components.get(AdminService.class);
		this.authJSInterface = components.get(IAuthJSInterface.class);
	}

	protected void dispatch(HttpServletRequest request, HttpServletResponse response, String method, String tid, String key, String id, IJSONObject json) {
		switch(key) {
		case "since":
			long since;
			try {
				// id is the time in milliseconds, and a null or non-numeric value gets a 400.
				since = Long.parseLong(id);
			} catch(NumberFormatException e) {
				this.respondJSONError(response, 400, "Invalid or missing time");
				break;
			}
			this.handleGetSinceRequest(response, since);
			break;
		default:
			this.handleMapObjectRequest(response, method, key, id, json);
			break;
		}
	}

	@Override
	public Pair<String, Map<String, Object>> dispatch(HttpServletRequest request, HttpServletResponse response) {
		if(this.authJSInterface != null) {
			if(!this.authJSInterface.getSecretKey().equals(request.getParameter("secretKey"))) { return null; }
		}

		String uri = request.getRequestURI();
		String method = request.getMethod();
		String[] parts = uri.split("/");
		String tid = parts.length > 4 ? parts[4].toUpperCase(): null;
		String key = parts.length > 5 ? parts[5] : null;
		String id = parts.length > 6 ? parts[6] : null;

		IJSONObject json = null;
		if("POST".equals(method)) {
			json = RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json"));
		}

		String address = request.getRemoteAddr();
		// A missing address becomes "", so every such request shares one counter.
		if(address == null) { address = ""; }
		long now = System.currentTimeMillis();
		if(now - lastCrawlClear > CRAW_RESET_INTERVAL) {
			crawlAttempts.clear();
			lastFailedID.clear();
			lastCrawlClear = now;
		}
		// The count is read before this request may raise it, so the request that reaches 51 still
		// goes through.
		int attempts = crawlAttempts.containsKey(address) ? crawlAttempts.get(address): 0;

		// Must come before the block check, which reads the acting account from RequestProperties.
		this.admin.initRequestProperties(request, tid);

		if(attempts > MAX_CRAWL_ATTEMPTS) {
			CollaborativeMap tenant = this.dao.getAccountObject(CollaborativeMap.class, tid);
			if(RequestProperties.getActingAccount() == null || RequestProperties.getActingAccount() != tenant.getAccount()) {
				this.respondJSONError(response, 500, "Too many failed map attempts, your IP is temporarily blocked.  Try again later.");
				return null;
			}
		}
		// A request counts only when it is a "since" call with no tenant resolved and its tid
		// differs from the address's last failure. Polling "ABC" repeatedly counts once, but
		// alternating "ABC" and "ABD" counts every time.
		if("since".equals(key) && RequestProperties.getTenant() == null && (tid == null || !tid.equals(lastFailedID.get(address)))) {
			crawlAttempts.put(address, attempts + 1);
			lastFailedID.put(address, tid);
		}
		this.dispatch(request, response, method, tid, key, id, json);
		return null;
	}

	public void handleGetSinceRequest(HttpServletResponse response, Long time) {
		// With no tenant resolved, the map either does not exist or is not accessible to the
		// caller.
		if(RequestProperties.getTenant() == null) {
			this.respondJSONError(response, 401, "Not authorized or map does not exist");
			return;
		}
		IJSONObject jsobj = RuntimeProperties.getJSONProvider().getJSONObject();
		jsobj.put("timestamp", System.currentTimeMillis());
		// The full id list is added only when some object was deleted after the given time.
		if(this.dao.hasMapObjectsDeletedSince(time)) {
			jsobj.put("ids", this.manager.getIDs());
		}
		// Objects changed since the given time are loaded and rendered against the same time.
		jsobj.put("state", this.manager.toGeoJSON(this.manager.fromDB(new Date(time)), time));
		this.respondJSON(response, jsobj);
	}

	@SuppressWarnings("unchecked")
	void handleMapObjectRequest(HttpServletResponse response, String method, String type, String id, IJSONObject jsobj) {
		// The key segment is used as the object type to pick the service, with an unchecked
		// generic cast.
		MapObjectService<MapObject> service = this.manager.getService(type);
		MapObject mapobj = null;

		if("POST".equals(method)) {
			if("Locator".equals(type) && id == null) { // new Locators are acknowledged but not saved
				this.respondJSON(response, RuntimeProperties.getJSONProvider().getJSONObject());
				return;
			}

			// A fresh object is filled from the posted GeoJSON. A parse failure gets a 400, and
			// otherwise the result of service.save is used.
			MapObject obj = service.create();
			try {
				obj.fromGeoJSON(jsobj);
			} catch(Exception e) {
				System.out.println("Exception detected on fromGeoJSON:");
				e.printStackTrace();
				this.respondJSONError(response, 400, "Error saving object");
				return;
			}
			mapobj = service.save(obj);
		} else if("DELETE".equals(method)) {
			// Deletes by the id segment. Any method other than POST or DELETE leaves mapobj null
			// and falls to the 400 below.
			mapobj = service.delete(id);
		}

		if(mapobj != null) {
			// The reply renders the object relative to its own timestamp.
			this.respondJSON(response, mapobj.toGeoJSON(mapobj.getTimestamp()));
		} else {
			this.respondJSONError(response, 400, "Error saving object");
		}
	};

}
