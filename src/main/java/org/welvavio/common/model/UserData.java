/*
 * Stores one user's settings, keyed by id: browser, map, print and server configuration as JSON
 * text in LOB columns, plus first-visit and cookie flags and an account id. fromGeoJSON and
 * toGeoJSON move the browser, map and print blocks between the stored strings and an object with
 * id and properties. The server block takes part in neither direction. Each block also has a JSON
 * getter that parses the stored text and a setter that stores an object's string form. preSave
 * stamps updated with the current time.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Transient;

import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.base.model.IPreSave;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.JSONProvider;

@Entity
public class UserData implements IPreSave, IGeoJSONSerializable {

	private String id;
	private Long updated;
	private String browser;
	private String map;
	private String print;
	private String server;
	private String accountId;
	private Boolean firstVisit = true;
	private Boolean cookiesAllowed;

	public UserData () {}

	public void fromGeoJSON(IJSONObject json) {
		this.setId(json.getString("id"));
		// The properties object is required, but each configuration block in it is optional, and a
		// missing block stores null.
		IJSONObject properties = json.getJSONObject("properties");
		this.setUpdated(properties.getLong("updated"));
		IJSONObject jsBrowser = properties.getJSONObject("browser");
		setBrowser(jsBrowser != null ? jsBrowser.toString(): null);
		IJSONObject jsMap = properties.getJSONObject("map");
		setMap(jsMap != null ? jsMap.toString(): null);
		IJSONObject jsPrint = properties.getJSONObject("print");
		setPrint(jsPrint != null ? jsPrint.toString(): null);
		// An absent firstVisit reads as false here, even though a newly constructed instance
		// starts at true.
		this.setFirstVisit(properties.getBoolean("firstVisit", false));
		this.setCookiesAllowed(properties.getBoolean("cookiesAllowed"));
	}

	public IJSONObject toGeoJSON() {
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("id", id);
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		// The stored strings are parsed back into objects, so the output nests JSON instead of
		// quoted text. Null blocks and flags are left out, and updated is not written.
		if (browser != null) properties.put("browser", RuntimeProperties.getJSONProvider().getJSONObject(browser));
		if (map != null) properties.put("map", RuntimeProperties.getJSONProvider().getJSONObject(map));
		if (print != null) properties.put("print", RuntimeProperties.getJSONProvider().getJSONObject(print));
		if (firstVisit != null) properties.put("firstVisit", firstVisit);
		if (cookiesAllowed != null) properties.put("cookiesAllowed", cookiesAllowed);
		json.put("properties", properties);
		return json;
	}

	@Id
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Long getUpdated() {
		return updated;
	}

	public void setUpdated(Long updated) {
		this.updated = updated;
	}

	@Lob
	public String getBrowser() {
		return browser;
	}

	public void setBrowser(String configJSON) {
		this.browser = configJSON;
	}

	@Transient
	public IJSONObject getBrowserJSON() {
		JSONProvider jsonProvider = RuntimeProperties.getJSONProvider();
		// A null browser string is parsed as "{}", so callers always get an object to read or add
		// keys to. Changes to that object reach the stored text only through setBrowserJSON.
		return jsonProvider.getJSONObject(browser == null ? "{}" : browser);
	}

	public void setBrowserJSON(IJSONObject config) {
		// Stores the serialized form, so config must be non-null.
		this.browser = config.toString();
	}

	@Lob
	public String getMap() {
		return map;
	}

	public void setMap(String mapJSON) {
		this.map = mapJSON;
	}

	@Transient
	public IJSONObject getMapJSON() {
		return RuntimeProperties.getJSONProvider().getJSONObject(map == null ? "{}" : map);
	}

	public void setMapJSON(IJSONObject config) {
		this.map = config.toString();
	}

	@Lob
	public String getPrint() {
		return print;
	}

	public void setPrint(String printJSON) {
		this.print = printJSON;
	}

	@Transient
	public IJSONObject getPrintJSON() {
		JSONProvider jsonProvider = RuntimeProperties.getJSONProvider();
		return jsonProvider.getJSONObject(print == null ? "{}" : print);
	}

	public void setPrintJSON(IJSONObject config) {
		this.print = config.toString();
	}

	@Lob
	public String getServer() {
		return server;
	}

	public void setServer(String configJSON) {
		this.server = configJSON;
	}
	
	@Transient
	public IJSONObject getServerJSON() {
		JSONProvider jsonProvider = RuntimeProperties.getJSONProvider();
		return jsonProvider.getJSONObject(server == null ? "{}" : server);
	}

	public void setServerJSON(IJSONObject config) {
		this.server = config.toString();
	}

	public Boolean getFirstVisit() {
		// A null flag reads as false.
		return firstVisit == null ? false : firstVisit;
	}

	public void setFirstVisit(Boolean firstVisit) {
		this.firstVisit = firstVisit;
	}
	
	public Boolean getCookiesAllowed() { return cookiesAllowed; }

	public void setCookiesAllowed(Boolean cookiesAllowed) { this.cookiesAllowed = cookiesAllowed; }

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getAccountId() {
		// A null account id reads as the empty string.
		return accountId == null ? "" : accountId;
	}

	/**
	 * Sets updated to the current epoch milliseconds, replacing any value read by fromGeoJSON.
	 */
	public void preSave() {
		this.setUpdated(System.currentTimeMillis());
	}

}
