/*
 * Loads or creates the UserData record keyed by the current request's session id and, outside app
 * mode, writes that id back to the client as an "_ssid" cookie. getOrCreate first tries get(),
 * which looks up the id from RequestProperties, and falls back to create(), which draws random ids
 * until the DAO has none stored under it and then saves the new record.
 */
package org.welvavio.common;

import java.security.SecureRandom;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.Hash;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.UserData;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserDataService {

	// session ids must not be guessable
	private static final SecureRandom random = new SecureRandom();

	@Autowired
	private ICommonDAO dao;
	
	public UserDataService() {}
	
	public UserDataService(ComponentMap components) {
		this.dao = components.get(ICommonDAO.class);
	}
	
	/**
	 * The non-null sentinel makes the loop run at least once; each try hashes a random long, the
	 * nanosecond clock and the attempt counter into a 12-character shortcode and retries while the
	 * DAO already holds a UserData with that id.
	 */
	private UserData create() {
		Object o = new Object();
		int i = 0;
		String ssid = "";
		while (o != null) {
			i++;
			ssid = Hash.shortcode(Long.toString(random.nextLong()) + System.nanoTime() + i, 12);
			o = dao.getGenericObject(UserData.class, ssid);
		}
		UserData userData = new UserData();
		// In app mode every created record gets the fixed id "app", not the generated one.
		userData.setId(RuntimeProperties.isApp() ? "app" : ssid);
		dao.saveGenericObject(userData);
		return userData;
	}
	
	public UserData get() {
		if (RequestProperties.getSSID() == null) return null;
		UserData userData = dao.getGenericObject(UserData.class, RequestProperties.getSSID());
		return userData;
	}
	
	public UserData getOrCreate(HttpServletResponse response) {
		UserData userData = get();
		if (userData == null) {
			userData = create();
		}
		if (!RuntimeProperties.isApp()) {
			Cookie cookie = new Cookie("_ssid", userData.getId());
			cookie.setPath("/");
			cookie.setDomain(RequestProperties.getServerName());
			// 90 * 24 * 60 * 60 = 7,776,000 seconds.
			cookie.setMaxAge(90*24*60*60); // persist cookie for 90 days
			// Secure and HttpOnly are only set when running upstream; otherwise the cookie goes
			// out without them.
			if (RuntimeProperties.isUpstream()) {
				cookie.setSecure(true);
				cookie.setHttpOnly(true);
			}
			response.addCookie(cookie);
		}
		return userData;
	}
}
