/*
 * Extends ServerInfo with settings the DAO stores for a downstream install: upstream server, app
 * mode and device name. At init, if the DAO reports an offline account, the stored upstream and
 * mode replace the runtime values before the base constants are built. commitUpstream writes new
 * values to both runtime and storage. init runs from the ComponentMap constructor or, under
 * Spring, from afterPropertiesSet.
 */
package org.welvavio.common.admin;

import java.net.Inet4Address;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.AccountObjectManager;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class DownstreamServerInfo extends ServerInfo implements InitializingBean {
	
	public static final String SETTING_UPSTREAM_SERVER = "upstream_server";
	public static final String SETTING_DEVICE_NAME = "device_name";
	public static final String SETTING_MODE = "app_mode";
	
	@Autowired
	private AccountObjectManager accountObjectManager;
	
	public DownstreamServerInfo() { }

	public DownstreamServerInfo(ComponentMap components) {
		super(components);
		accountObjectManager = components.get(AccountObjectManager.class);
		init();
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		init();		
	}

	@Override
	public void init() {
		boolean isDownstream = false;		
		
		// The DAO is opened only for this check and closed before super.init, which does not use
		// it.
		dao.open();
		isDownstream = dao.getOfflineAccount() != null;
		
		if (isDownstream) {
			// A stored value wins; with none stored, the current runtime value is kept.
			RuntimeProperties.setUpstreamServer(dao.getSetting(SETTING_UPSTREAM_SERVER, RuntimeProperties.getUpstreamServer()));
			RuntimeProperties.setMode(dao.getSetting(SETTING_MODE, RuntimeProperties.getMode()));
		}
		
		dao.close();

		super.init();
	}

	public void commitUpstream(String upstreamHost, String mode, String deviceName) {
		// Runtime values change at once; the stored copies are read back only by a later init.
		RuntimeProperties.setUpstreamServer(upstreamHost);
		RuntimeProperties.setMode(mode);
		
		dao.putSetting(SETTING_DEVICE_NAME, deviceName);

		dao.putSetting(SETTING_UPSTREAM_SERVER, upstreamHost);
		dao.putSetting(SETTING_MODE, mode);
	}
	
	public void clearUpstream() {
		// Only the stored settings are cleared; the runtime upstream and mode, and the device
		// name, keep their values.
		dao.putSetting(SETTING_UPSTREAM_SERVER, null);
		dao.putSetting(SETTING_MODE, null);
	}
	
	public String getDeviceName(String defaultName) {
		String name = dao.getSetting(SETTING_DEVICE_NAME);
		// An empty stored name counts as missing.
		if (name == null || name.length() == 0) name = defaultName;
		return name;
	}
	
	public String getDeviceName() {
		String name = "app";
		
		try {
			// Falls back to "app" if the host name lookup fails in any way.
			name = Inet4Address.getLocalHost().getHostName();
		} catch(Exception e) { }
		
		return getDeviceName(name);
	}
}
