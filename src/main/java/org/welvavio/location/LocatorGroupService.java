/*
 * Appends incoming position fixes to the locator tracks of every locator group subscribed to the
 * fix's code. updatePosition takes the part of the listener string before the first "-" as the
 * subscription code and loads the matching groups through the inherited dao. It can keep only
 * groups whose collaborative map belongs to a given account. For each remaining group it finds or
 * creates a Locator in that group's tenant, trims its Way and appends the waypoint. Each locator
 * is then saved through LocatorService by persistTrack, which first sets the request tenant and
 * permission.
 */
package org.welvavio.location;

import java.util.List;

import org.welvavio.base.geometry.Geometry;
import org.welvavio.base.model.Way;
import org.welvavio.base.model.Waypoint;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.Locator;
import org.welvavio.common.model.LocatorGroup;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LocatorGroupService extends MapObjectService<LocatorGroup> {

	@Autowired
	private LocatorService locatorService;
	
	public LocatorGroupService() {
		super(LocatorGroup.class);
	}
	
	public LocatorGroupService(ComponentMap components) {
		super(LocatorGroup.class, components);
	}

	/**
	 * Passes no account filter, so every subscribed group receives the fix.
	 */
	public void updatePosition(String listener, Waypoint waypoint) {
		updatePosition(listener, waypoint, null);
	}

	public void updatePosition(String listener, Waypoint waypoint, String accountId) {
		
		// The fix time falls back to the server clock when the waypoint has none. It is passed as
		// the fourth argument of way.append, and the staleness check below reads a point's index 3
		// as its timestamp.
		long time = (waypoint.getTime() != null) ? waypoint.getTime() : System.currentTimeMillis();
		
		int i = listener.indexOf("-");
		// Splits only at the first "-": "APRS-AB1CD-9" gives code "APRS" and designator "AB1CD-9".
		String[] asplit = listener.split("-", 2);
		String code = asplit[0];

		List<LocatorGroup> subscriptions = dao.getLocationSubscriptions(code);
		long start = System.currentTimeMillis();
		for(LocatorGroup subscription : subscriptions) {
			// Once 10 seconds have passed since the subscriptions were loaded, the whole method
			// returns, and the remaining groups get no update for this fix.
			if(System.currentTimeMillis() - start > 10000) {
				return;
			}
			Locator locator = null;
			if(accountId != null) {
				CollaborativeMap cmap = dao.getGenericObject(CollaborativeMap.class, subscription.getTenant());
				// With an account filter, a group is skipped when its map is missing or belongs to
				// a different account (compared case-insensitively).
				if(cmap == null || !accountId.equalsIgnoreCase(cmap.getAccountId())) continue;
			}
			// An existing locator is found by comparing its callsign with the full listener
			// string, ignoring case, within the group's tenant.
			for(Locator l : dao.getMapObjects(Locator.class, subscription.getTenant())) {
				if(l.getCallsign() != null && l.getCallsign().equalsIgnoreCase(listener)) {
					locator = l;
					break;
				}
			}
			
			if(locator == null) {
				String designator = asplit.length > 1 ? asplit[1] : "";
				String addSuffix = designator;
				// For the FLEET and APRS codes, the label suffix keeps only what follows the first
				// "-" in the designator. Designator "AB1CD-9" gives suffix "9"; a designator
				// without "-" gives an empty suffix.
				if("FLEET".equals(asplit[0]) || "APRS".equals(asplit[0])) {
					if(addSuffix.indexOf("-") > 0) {
						addSuffix = addSuffix.split("-", 2)[1];
					} else {
						addSuffix = "";
					}
				}
				// A listener such as "FLEET:x-" followed by a 15-character designator keeps only
				// the last 6 characters of that designator as the suffix.
				if(listener.startsWith("FLEET:")) {
					if(designator != null && designator.length() == 15) {
						addSuffix = addSuffix.substring(9);
					}
				}
				Way way = new Way();
				locator = new Locator();
				// The label is the group label plus "-suffix" when the suffix is non-empty: label
				// "Team" with suffix "9" gives "Team-9"; an empty label with suffix "9" gives
				// "-9".
				locator.setLabel((subscription.getLabel() != null && subscription.getLabel().length() > 0 ? subscription.getLabel() : "")
				 		+ (addSuffix.length() > 0 ? ("-" + addSuffix) : ""));
				locator.setColor(subscription.getColor());
				locator.setPattern(subscription.getPattern());
				locator.setWeight(2f);
				locator.setStrokeOpacity(100f);
				locator.setTimeout(subscription.getTimeout());
				locator.setTrackLength(subscription.getTrackLength());
				locator.setHideAfter(subscription.getHideAfter());
				// The callsign is the group code joined to the designator with "-". This is the
				// value the lookup above compares with the listener.
				locator.setCallsign(subscription.getCode() + (designator.length() > 0 ? ("-" + designator) : ""));
				locator.setTenant(subscription.getTenant());
				locator.setWay(way);
			} else {
				locator.setPropTimestamp(-2l);
			}

			Way way = locator.getWay();
			// At most the last 500 points are kept. A value of 0 makes the track restart with only
			// the new fix.
			int trackSize = 500;
			double[][] coords = way.getLatLngCoordinates();
			if(coords != null) {
				double d = Geometry.distance(coords[coords.length - 1], new double[] { waypoint.getLat(), waypoint.getLng() });
				double dd = 0;
				if(coords.length > 1) {
					dd = Geometry.distance(coords[coords.length - 1], coords[coords.length - 2]);
				}
				// The track resets when the fix jumps more than 5000 from the last point while the
				// previous segment was under 500, or when it jumps more than 20000 in any case.
				if((d > 5000 && dd < 500) || d > 20000) {
					trackSize = 0;
				}

				// no track at all on updates older than 24 hours
				if(coords[coords.length - 1].length >= 4) {
					// 24 * 60 * 60 * 1000 = 86,400,000 ms. If the last stored point is older than
					// that, the track is dropped.
					if(System.currentTimeMillis() - coords[coords.length - 1][3] > 24l * 60 * 60 * 1000) { 
						trackSize = 0;
					}
				}
				
				// Keeps the newest trackSize points. With 600 points and a trackSize of 500,
				// indices 100 to 599 are copied; with a trackSize of 0, an empty array remains.
				if(coords.length > trackSize) {
					double[][] newcoords = new double[trackSize][];
					for(int j = 0; j < trackSize; j++) {
						newcoords[j] = coords[coords.length + j - trackSize];
					}
					way.setLatLngCoordinates(newcoords);
				}
			}
			way.append(waypoint.getLat(), waypoint.getLng(), 0d, time, 0);
			persistTrack(locator);
		}
	}
	
	/**
	 * Sets the locator's tenant and permission 20 on RequestProperties before saving, so the save
	 * runs in that tenant. These values remain set for later loop iterations and for the rest of
	 * the request.
	 */
	protected void persistTrack(Locator track) {
		RequestProperties.setTenant(track.getTenant());
		RequestProperties.setTenantPermission(20);
		this.locatorService.save(track);
	}
}
