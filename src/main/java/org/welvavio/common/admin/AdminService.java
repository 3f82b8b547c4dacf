/*
 * Fills request-scoped state in RequestProperties (acting account, tenant, tenant permission and
 * the app flag) for each request. initRequestProperties is the entry point: it resets that state,
 * then reads it either from a signed API request or from the HTTP session. The session keeps the
 * current tenant, its permission and an "authedTenants" map caching the permission for each map
 * already authorised. setTenant and initPermissions write that session state, and
 * updatePermissions refreshes the cached map against the current account.
 */
package org.welvavio.common.admin;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.welvavio.base.util.Hash;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.UserDataService;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserCredential;
import org.welvavio.common.model.UserData;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AdminService {

	@Autowired
	private UserDataService userdata;
	@Autowired
	private ICommonDAO dao;
	
	public AdminService() {}
	
	/**
	 * This constructor fills only dao; userdata is not set here.
	 */
	public AdminService(ComponentMap components) {
		dao = components.get(ICommonDAO.class);
	}
	
	public static final String HTTP_SESSION_REQUEST_FROM_APP = "requestFromApp";
	
	/**
	 * The tenant and permission go both to the session, for later requests, and to
	 * RequestProperties, for the current one. They are also recorded in the authedTenants cache.
	 */
	public void initPermissions(HttpSession session, String tenant, int permission) {
		session.setAttribute("tenantid", tenant);
		RequestProperties.setTenant(tenant);
		
		session.setAttribute("userPermission", Integer.valueOf(permission));
		RequestProperties.setTenantPermission(permission);
		
		// The check is repeated under a lock on this service so concurrent requests on one session
		// cannot each install a map and lose an entry. Puts are then serialised on the map itself.
		if(session.getAttribute("authedTenants") == null) {
			synchronized(this) {
				if(session.getAttribute("authedTenants") == null) {
					session.setAttribute("authedTenants", new HashMap<String, Integer>());
				}
			}
		}

		Map<String, Integer> authedTenants = (Map<String, Integer>) session.getAttribute("authedTenants");
		synchronized(authedTenants) {
			authedTenants.put(tenant, permission);
		}
	}

	/**
	 * Each cached tenant is re-checked against the acting account. A permission is raised when the
	 * map now grants more but is never lowered. Tenants whose map is gone, or whose authUser
	 * returns null, are dropped.
	 */
	public void updatePermissions(HttpSession session) {
		UserAccount account = RequestProperties.getActingAccount();

		HashMap<String, Integer> authedTenants = (HashMap<String, Integer>) session.getAttribute("authedTenants");
		LinkedList<String> staleTenantIds = new LinkedList<>();

		if (authedTenants != null) {
			synchronized(authedTenants) {
			for(String tenantId : authedTenants.keySet()) {
				CollaborativeMap tenant = dao.getAccountObject(CollaborativeMap.class, tenantId);
				Integer tenantPermission = null;
				if (tenant != null)
					tenantPermission = tenant.authUser(account);
				if (tenantPermission != null) {
					Integer cachedPermission = authedTenants.get(tenantId);
					if (cachedPermission == null || cachedPermission < tenantPermission)
						authedTenants.put(tenantId, tenantPermission);
				} else {
					staleTenantIds.add(tenantId);
				}
			}

			// Removal waits until the keySet iteration ends, because removing during it would
			// throw ConcurrentModificationException.
			for (String tenantId : staleTenantIds) {
				authedTenants.remove(tenantId);
			}
			}
		}
	}
	
	/**
	 * Returns null on success, otherwise a message for the user.
	 */
	public String setTenant(String name, HttpServletRequest request) {
		CollaborativeMap tenant = dao.getAccountObject(CollaborativeMap.class, name);
		if (tenant == null) { return "Map " + name + " not found"; }
		
		Integer permission = Integer.valueOf(0);
		UserAccount account = RequestProperties.getActingAccount();

		permission = tenant.authUser(account);
		// A user with no rights on a non-private map still gets view level 10. On a private map, 0
		// stays 0 and produces the error below.
		if (permission == 0 && tenant.getSharing() != CollaborativeMap.Sharing.PRIVATE) 
			permission = 10;
		if (permission == 0) { return "You are not authorized to view this page"; }
		
		initPermissions(request.getSession(true), name, permission);
		return null;
	}

	/**
	 * On an upstream server this leaves the acting account unchanged. The sync threads rely on
	 * that, since they clear it first and skip the pass when it stays null.
	 */
	void initOfflineUser() {
		if(RuntimeProperties.isUpstream()) return;
		RequestProperties.setActingAccount(dao.getOfflineAccount());
	}
  
	private void initRequestPropertiesFromSession(HttpServletRequest request, String tid) {
		HttpSession session = request.getSession(true);
		String userid = (String) session.getAttribute("userid");
		// On an upstream server without a session user id, the id comes from UserData and is
		// cached in the session only if non-empty.
		if (RuntimeProperties.isUpstream() && userid == null) {
			UserData data = userdata.get();
			if(data != null && data.getAccountId() != null) {
				userid = data.getAccountId();
				if(!userid.equals("")) {
					session.setAttribute("userid", userid);
				}
			}
		}
		if (userid != null) {
			UserAccount actingAccount = dao.getAccountById(userid);
			RequestProperties.setActingAccount(actingAccount);
		} else {
			initOfflineUser();
		}
		String tenantName = (String) session.getAttribute("tenantid");
		Integer tenantPermissionTmp = (Integer) session.getAttribute("userPermission");
		int tenantPermission = tenantPermissionTmp != null ? tenantPermissionTmp : 0;
		
		// A tid that differs from the session tenant (ignoring case) is looked up in the
		// authedTenants cache first, then through the map's authUser. The tenant is applied only
		// when the resulting permission is above 0.
		if (tid != null && !tid.equalsIgnoreCase(tenantName)) {
			tenantName = null;
			tenantPermission = 0;

			Map<String, Integer> authedTenants = (Map<String, Integer>) session.getAttribute("authedTenants");
			if(authedTenants != null) {
				Integer p = null;
				synchronized(authedTenants) {
					p = authedTenants.get(tid); 
				}
				if(p != null) {
					tenantName = tid;
					tenantPermission = p;
				}
			}
			if (tenantName == null) {
				CollaborativeMap tenant = dao.getAccountObject(CollaborativeMap.class, tid);
				if (tenant != null) {
					tenantName = tid;
					tenantPermission = tenant.authUser(RequestProperties.getActingAccount());
				}
			}
		}
		if (tenantPermission > 0) {
			RequestProperties.setTenant(tenantName);
			RequestProperties.setTenantPermission(tenantPermission);
		}
		// The attribute may be absent, so a null Boolean can be passed on.
		RequestProperties.setRequestFromApp((Boolean)(session.getAttribute(HTTP_SESSION_REQUEST_FROM_APP)));
	}
  
	/**
	 * An invalid signature leaves the account null, as reset by initRequestProperties. The tenant
	 * is applied only at permission 10 or more.
	 */
	private void initRequestPropertiesFromSignature(HttpServletRequest request, String tid) {
		UserCredential auth = getUserCredentialFromSignedRequest(request, dao);
		if (auth == null) {
			return;
		}
		RequestProperties.setActingAccount(auth.getAccount());
		
		if (tid != null) {
			CollaborativeMap tenant = dao.getAccountObject(CollaborativeMap.class, tid);
			int permission = tenant != null ? tenant.authUser(auth.getAccount()) : 0;
			if (permission >= 10) {
				RequestProperties.setTenant(tid);
				RequestProperties.setTenantPermission(permission);
			}
		}
	}
  
	/**
	 * For DELETE, the parameters are rebuilt from the raw query string with decoded values, and
	 * pairs without a value are dropped. The result is null when expires or signature is missing,
	 * the expiry has passed, or the id matches no credential. Otherwise the signature is
	 * recomputed from the credential's secret key, method, request URI, expiry and payload. A
	 * non-numeric expires throws NumberFormatException.
	 */
	public static UserCredential getUserCredentialFromSignedRequest(HttpServletRequest request, ICommonDAO dao) {
		Map<String, String> parameters = new HashMap<String, String>();
		Enumeration names = request.getParameterNames();
		while(names.hasMoreElements()) {
			String name = names.nextElement().toString();
			parameters.put(name, request.getParameter(name));
		}
		if ("DELETE".equals(request.getMethod())) {
			String[] parts = request.getQueryString().split("&");
			parameters = new HashMap<String, String>();
			for (String s: parts) {
				String[] p2 = s.split("=");
				if (p2.length > 1) {
					parameters.put(p2[0], RequestUtil.decodeURIComponent(p2[1]));				
				}
			}
		}
		String expiresParam = parameters.get("expires");
		String signature = parameters.get("signature");
		if (expiresParam == null || signature == null) {
			return null;
		}
		long expires = Long.parseLong(expiresParam);
		if (System.currentTimeMillis() > expires) {
			return null;
		}
		String id = parameters.get("id");
		String payload = parameters.get("json");
		
		UserCredential auth = dao.getAccountObject(UserCredential.class, id);
		if (auth == null) {
			return null;
		}
		String expected = Hash.apiSign(auth.getSecretKey(), request.getMethod(), request.getRequestURI(), expires, payload);
		if (signature.equals(expected)) {
			return auth;
		}
		
		return null;
	}
	
	/**
	 * Resetting first ensures nothing from an earlier setting survives when the branch below sets
	 * nothing, such as after a failed signature check.
	 */
	public void initRequestProperties(HttpServletRequest request, String tid) {
		RequestProperties.setTenant(null);
		RequestProperties.setTenantPermission(0);
		RequestProperties.setActingAccount(null);

		// A request counts as signed when both signature and expires are present, or when it is a
		// DELETE whose query string has an "expires" parameter.
		if ((request.getParameter("signature") != null) && (request.getParameter("expires") != null) || 
				("DELETE".equals(request.getMethod()) && request.getQueryString() != null && 
				("&" + request.getQueryString()).contains("&expires="))) {
			initRequestPropertiesFromSignature(request, tid);
		} else {
			initRequestPropertiesFromSession(request, tid);
		}
	}
	
	/**
	 * The app flag comes from the "app" parameter or the "app" field of the json parameter. It is
	 * stored in the session before initRequestProperties copies it into RequestProperties, so this
	 * order is required.
	 */
	public void initAppWebViewRequestProperties(HttpServletRequest request, String tid) {
		if (request.getParameter("app") != null) {
			request.getSession(true).setAttribute(HTTP_SESSION_REQUEST_FROM_APP, Boolean.valueOf(request.getParameter("app")));
		} else if (request.getParameter("json") != null) {
			IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json"));
			if (json.getBoolean("app") != null) {
				request.getSession(true).setAttribute(HTTP_SESSION_REQUEST_FROM_APP, json.getBoolean("app"));
			}
		}
		initRequestProperties(request, tid);
	}
	
	/**
	 * Storing the id lets later cookie-based requests resolve the account in
	 * initRequestPropertiesFromSession.
	 */
	public void saveCredentialsToSession(HttpServletRequest request) {
		if (RequestProperties.getActingAccount() != null) {
			request.getSession(true).setAttribute("userid", RequestProperties.getActingAccount().getId());
		}
	}
}
