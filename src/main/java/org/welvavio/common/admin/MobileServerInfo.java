/*
 * Downstream server info for mobile that merges the mobile display settings into the attribute
 * map's settings.browser object, so matching keys take the mobile values.
 */
package org.welvavio.common.admin;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.MobileSettingsProvider;

public class MobileServerInfo extends DownstreamServerInfo {
	
	private final MobileSettingsProvider mobileSettings;

	public MobileServerInfo(MobileSettingsProvider mobileSettings, ComponentMap components) {
		super(components);
		this.mobileSettings = mobileSettings;
	}
	
	@Override
	public IJSONObject getAttrMap(boolean allowGoogleLayers) {
		IJSONObject map = super.getAttrMap(allowGoogleLayers);
		IJSONObject settings = map.getJSONObject("settings");
		if (settings != null) {
			IJSONObject browser = settings.getJSONObject("browser");
			// The display setting is parsed into JSON on each call; nothing is merged when
			// settings or browser is absent.
			if (browser != null) browser.putAll(RuntimeProperties.getJSONProvider().getJSONObject(mobileSettings.getDisplay()));
		}
		return map;
	}

}
