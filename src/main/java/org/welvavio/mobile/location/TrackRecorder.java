/*
 * Records a GPS track and keeps it alive across restarts. Points go into the in-memory Way through
 * append; persistTracks merges any new points into an AppTrack stored for the map and then writes
 * a JSON recovery snapshot under RECOVER_TRACK_KEY. finalizeTrack turns the stored track into a
 * Shape, deletes the AppTrack, can also create a pending UserTrack, and clears the snapshot. The
 * static methods read that snapshot after a restart to report its last point time or rebuild a
 * recorder. Database reads set the tenant and permission in RequestProperties first, and
 * synchronized(this) serializes persisting and relabelling.
 */
package org.welvavio.mobile.location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.welvavio.base.json.IGeoJSONSource;
import org.welvavio.base.model.Way;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.UserTrackService;
import org.welvavio.common.mapobject.AppTrackService;
import org.welvavio.common.mapobject.ShapeService;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.AppTrack;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.Shape;
import org.welvavio.common.model.UserTrack;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;

public class TrackRecorder {

    private String mapTrackId;
    private String mapCode;
    private String name;
    private String color;
    private Way track = new Way();
    private final ComponentMap components;
    private final MetricReporting metrics;

    /**
     * Static, so it is shared by every recorder: once any recorder's start() sets it,
     * getRecoveryLastTime returns null for as long as the class stays loaded, and nothing here
     * resets it.
     */
    private static boolean hasStarted = false;

    /**
     * Setting name that saveRecoveryData overwrites with each snapshot and finalizeTrack clears by
     * writing null.
     */
    public static String RECOVER_TRACK_KEY = "track_recovery";

    private final ILogger log;

    /**
     * Leaves mapCode, mapTrackId, name and color unset; getRecoveryRecorder fills them from the
     * snapshot.
     */
    private TrackRecorder(ComponentMap components, ILogger log) {
        this.components = components;
        this.metrics = components.get(MetricReporting.class);
        this.log = log;
    }

    public TrackRecorder(String mapCode, String name, String color, ComponentMap components, ILogger log) {
        this(components, log);
        this.mapCode = mapCode;
        this.name = ensureNotEmpty(name);
        this.color = StringUtils.isEmpty(color) ? "#FF0000" : color;
    }

    public String getName() {
        return name;
    }

    public String getColor() { return color; }

    public String getMapCode() {
        return mapCode;
    }

    public IGeoJSONSource getTrack() {
        return track;
    }

    /**
     * A switch from one non-null map code to a different one finalizes the old track first without
     * a user track. When that succeeds, mapTrackId becomes null and the relabel block below is
     * skipped.
     */
    public void update(String newMapCode, String newName, String newColor) {
        if(mapCode != null && !mapCode.equals(newMapCode)) {
            finalizeTrack(false);
        }
        mapCode = newMapCode;
        name = ensureNotEmpty(newName);
        color = StringUtils.isEmpty(newColor) ? "#FF0000" : newColor;
        if(mapTrackId != null) {
            SQLiteDAO db = components.get(SQLiteDAO.class);
            synchronized (this) {
                db.open();
                try {
                    // The lookup runs under the new map code as tenant.
                    RequestProperties.setTenant(newMapCode);
                    RequestProperties.setTenantPermission(20);
                    AppTrack track = db.getMapObject(AppTrack.class, mapTrackId);
                    if (track != null) {
                        track.setLabel(name);
                        track.setColor(color);
                        AppTrackService appTrackService = components.get(AppTrackService.class);
                        appTrackService.save(track);
                    }
                } finally {
                    db.close();
                }
            }
        }
    }

    /**
     * Only sets the shared flag; points arrive separately through append.
     */
    public void start() {
        hasStarted = true;

    }

    /**
     * Each point becomes a coordinate row read elsewhere as [lat, lng, alt, time], with the time
     * at index 3.
     */
    public void append(double lat, double lng, double alt, long time) {
        track.append(lat, lng, alt, time, 0L);
    }

    public void persistTracks() {
        synchronized(this) {
            persistTracksNoLock();
        }
    }

    /**
     * Does nothing when the way has no coordinates. Without a map code, only the recovery snapshot
     * is written. If the map or stored track has gone, mapCode and mapTrackId are cleared and the
     * method returns before the snapshot, so later calls only refresh the snapshot.
     */
    private void persistTracksNoLock() {

        double[][] currentCoordinates = track.getLatLngCoordinates();

        if(currentCoordinates == null) return;

        if(this.mapCode != null) {

            RequestProperties.setTenant(mapCode);
            RequestProperties.setTenantPermission(20);

            SQLiteDAO db = components.get(SQLiteDAO.class);
            db.open();
            try {
                // The offline account acts for the map lookup and the save that follows.
                RequestProperties.setActingAccount(db.getOfflineAccount());
                if (db.getAccountObject(CollaborativeMap.class, this.mapCode) == null) {
                    this.mapCode = null;
                    this.mapTrackId = null;
                    return;
                }

                AppTrack dbTrack = getAppTrack(db);
                if (dbTrack == null) {
                    log.w("Track went away. Shutting down ...");
                    this.mapCode = null;
                    this.mapTrackId = null;
                    return;
                }

                // Takes the stored label, so a rename of the stored track carries into the next
                // snapshot.
                this.name = dbTrack.getLabel();

                mergeCoordinates(currentCoordinates, dbTrack.getWay());

                AppTrack saved = saveMapTrack(dbTrack);

                log.i(String.format("Updated recording.\t%s points", saved.getWay().getLatLngCoordinates().length));
            } finally {
                db.close();
            }
        }
        saveRecoveryData();
    }

    /**
     * Appends to history the current points whose times come after its last point. Example:
     * history ends at time 30 and current times are [10,20,30,40,50]; copyIndex starts at 4, steps
     * to 3 because 40 > 30, stops because 30 is not > 30, and points 40 and 50 are appended. An
     * empty history receives every point. Callers reach this only with a non-empty current array,
     * because getAppTrack returns null for an empty way.
     */
    private static void mergeCoordinates(double[][] currentCoordinates, Way history) {
        double[][] oldCoordinates = history.getLatLngCoordinates();

        int copyIndex = currentCoordinates.length - 1;

        // A freshly built AppTrack holds a clone of the current way, so its last time matches and
        // nothing is appended twice.
        if(oldCoordinates != null && oldCoordinates.length > 0 && oldCoordinates[oldCoordinates.length - 1][3] == currentCoordinates[copyIndex][3]) {
            // Tracks end with the same point
            return;
        }

        // Find the first point that was not in the last merge
        if(oldCoordinates != null && oldCoordinates.length > 0) {
            while (copyIndex > 0 && currentCoordinates[copyIndex - 1][3] > oldCoordinates[oldCoordinates.length - 1][3]) {
                copyIndex--;
            }
        } else {
            copyIndex = 0;
        }

        // Append the rest of the points
        for(; copyIndex < currentCoordinates.length; copyIndex++) {
            history.append(currentCoordinates[copyIndex][0], currentCoordinates[copyIndex][1], currentCoordinates[copyIndex][2], (long)currentCoordinates[copyIndex][3], 0L);
        }

    }

    /**
     * An AppTrack that already has an id gets property timestamp -2 before saving. On success the
     * returned id is kept so later calls load this track instead of building a new one. On an
     * exception the error goes to metrics, mapTrackId stays as it was, and the unsaved input is
     * returned.
     */
    private AppTrack saveMapTrack(AppTrack mapTrack) {
        AppTrackService appTrackService = null;
        try {
            appTrackService = components.get(AppTrackService.class);
            if (mapTrack.getId() != null) {
                mapTrack.setPropTimestamp(-2L);
            }
            AppTrack afterSave = appTrackService.save(mapTrack);
            mapTrackId = afterSave.getId();
            return afterSave;

        } catch (Exception e) {
            metrics.log("Error saving track");
            metrics.logException(e);
        }
        return mapTrack;
    }

    /**
     * Returns null when the in-memory way has no points. Otherwise it loads the AppTrack by
     * mapTrackId under the current map as tenant, or builds a new unsaved one with fixed style
     * defaults and a clone of the recorded way.
     */
    private AppTrack getAppTrack(SQLiteDAO db) {
        AppTrack mapTrack = null;
        if(track != null && track.getLatLngCoordinates() != null && track.getLatLngCoordinates().length != 0) {
            if (mapTrackId != null) {
                RequestProperties.setTenant(mapCode);
                RequestProperties.setTenantPermission(20);
                mapTrack = db.getMapObject(AppTrack.class, mapTrackId);
            }

            if (mapTrack == null) {
                mapTrack = new AppTrack();
                mapTrack.setTenant(mapCode);
                mapTrack.setLabel(name);
                mapTrack.setColor(color);
                mapTrack.setPattern("solid");
                mapTrack.setWeight(2F);
                mapTrack.setStrokeOpacity(100F);
                mapTrack.setWay(track.clone());
            }
            return mapTrack;
        } else {
            log.i("No track state found. Assuming we're aborting a newly created track");
            return null;
        }
    }

    /**
     * With no recorded points it returns early and leaves the snapshot in place. The shape is
     * saved and the AppTrack deleted only when mapTrackId is set, and a failure there is reported
     * to metrics with mapTrackId kept. The user track uses the in-memory way, and the snapshot is
     * cleared last.
     */
    public void finalizeTrack(boolean saveAccountTrack) {
        SQLiteDAO db = components.get(SQLiteDAO.class);

        db.open();
        AppTrack mapTrack = getAppTrack(db);
        if(mapTrack == null) {
            db.close();
            return;
        }

        Shape shape = new Shape();
        IJSONObject shapeJSON = mapTrack.toGeoJSON(0L);
        // The incremental and length entries are removed from the geometry before it is turned
        // into a Shape.
        shapeJSON.getJSONObject("geometry").remove("incremental");
        shapeJSON.getJSONObject("geometry").remove("length");

        shape.fromGeoJSON(shapeJSON);
        if(mapTrackId != null) {
            try {
                ShapeService shapeService = components.get(ShapeService.class);
                shapeService.save(shape);
                AppTrackService mapTrackService = components.get(AppTrackService.class);
                mapTrackService.delete(mapTrackId);
                mapTrackId = null;
            } catch (Exception e) {
                metrics.log("Error converting track to line");
                metrics.logException(e);
            }
        }
        if(saveAccountTrack) {
            UserTrack userTrack = new UserTrack();
            userTrack.setAccount(db.getOfflineAccount());
            userTrack.setTitle(name);
            userTrack.setWay(track);
            userTrack.setState(AccountObject.State.PENDING);
            RequestProperties.setActingAccount(db.getOfflineAccount());
            UserTrackService userTrackService = components.get(UserTrackService.class);
            userTrackService.create(userTrack, db.getOfflineAccount());
        }

        db.putSetting(RECOVER_TRACK_KEY, null);
        db.close();
    }

    /**
     * Gives the time of the last recovered point, or null if a recording already started in this
     * process, no snapshot exists, or its stored AppTrack is gone. A snapshot with a mapTrackId is
     * read from the stored track, which holds the merged points, rather than from the snapshot's
     * own way.
     */
    public static Long getRecoveryLastTime(SQLiteDAO db) {
        if(hasStarted) return null;
        db.open();
        String recoverJSON = db.getSetting(RECOVER_TRACK_KEY);
        if(recoverJSON == null) {
            db.close();
            return null;
        } else {
            IJSONObject save = RuntimeProperties.getJSONProvider().getJSONObject(recoverJSON);
            Way track;
            String mapTrackId = save.getString("mapTrackId");
            if(mapTrackId != null) {
                String mapCode = save.getString("mapCode");
                RequestProperties.setTenant(mapCode);
                RequestProperties.setTenantPermission(20);
                AppTrack mapTrack = db.getMapObject(AppTrack.class, mapTrackId);
                if(mapTrack == null) {
                    db.close();
                    return null;
                }
                track = mapTrack.getWay();
            } else {
                track = new Way();
                track.fromGeoJSON(save.getJSONObject("track"));
            }
            if(track == null) {
                db.close();
                return null;
            }

            double[][] points = track.getLatLngCoordinates();
            // Index 3 of a coordinate row is the point time.
            Long lastTime = (long)points[points.length - 1][3];
            db.close();
            return lastTime;
        }
    }

    /**
     * Overwrites the previous snapshot. Map code and track id are included only once the track has
     * been stored, so a recovered recorder without them has nothing in the map to convert.
     */
    private void saveRecoveryData() {
        IJSONObject saveJSON = RuntimeProperties.getJSONProvider().getJSONObject();
        saveJSON.put("name", name);
        saveJSON.put("color", color);
        if(mapTrackId != null) {
            saveJSON.put("mapCode", mapCode);
            saveJSON.put("mapTrackId", mapTrackId);
        }
        saveJSON.put("track", track.toGeoJSON());
        SQLiteDAO db = components.get(SQLiteDAO.class);
        db.open();
        db.putSetting(RECOVER_TRACK_KEY, saveJSON.toString());
        db.close();
    }

    /**
     * Rebuilds the recorder from the snapshot and finalizes it without a user track; discarding
     * and saving differ only in that flag.
     */
    public static void discardRecoveredTrack(ComponentMap components) {
        TrackRecorder recoveryTrackRecorder = getRecoveryRecorder(components);
        if(recoveryTrackRecorder != null) recoveryTrackRecorder.finalizeTrack(false);
    }

    public static void saveRecoveredTrack(ComponentMap components) {
        TrackRecorder recoveryTrackRecorder = getRecoveryRecorder(components);
        if(recoveryTrackRecorder != null) recoveryTrackRecorder.finalizeTrack(true);
    }

    /**
     * Returns null when there is no snapshot or the recovered way has no coordinates. Otherwise it
     * returns a recorder carrying the snapshot's map code, track id, name, color and points.
     */
    public static TrackRecorder getRecoveryRecorder(ComponentMap components) {

        TrackRecorder recorder = new TrackRecorder(components, components.get(ILogFactory.class).getLogger("TrackRecorder"));
        SQLiteDAO db = components.get(SQLiteDAO.class);
        db.open();
        String recoverJSON = db.getSetting(RECOVER_TRACK_KEY);
        if(recoverJSON == null) {
            db.close();
            return null;
        } else {
            IJSONObject recover = RuntimeProperties.getJSONProvider().getJSONObject(recoverJSON);
            recorder.mapCode = recover.getString("mapCode");
            recorder.mapTrackId = recover.getString("mapTrackId");

            recorder.name = recover.getString("name");
            recorder.color = recover.getString("color");
            IJSONObject trackJSON = recover.getJSONObject("track");
            if(trackJSON != null) {
                recorder.track.fromGeoJSON(trackJSON);
            }

            if (recorder.track == null || recorder.track.getLatLngCoordinates() == null) {
                recorder.log.w("Didn't find track data in recovered track " + recoverJSON);
                db.close();
                return null;
            } else {
                db.close();
                return recorder;
            }

        }


    }

    /**
     * A null or whitespace-only name is replaced by the current local time in the yyyy-MM-dd HH:mm
     * pattern of the default locale.
     */
    private String ensureNotEmpty(String name) {
        if(name == null || name.trim().length() == 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            Date currentDate = new Date(System.currentTimeMillis());
            return dateFormat.format(currentDate);
        }
        return name;
    }

}
