/*
 * Tracks which map is open, either a saved map by id, an unsaved draft with its state JSON, or a
 * clean start, along with its view config JSON. This is kept across restarts in four SQLiteDAO
 * settings. getStartupMap restores the open map, switchToMap records a new id and reloads, and
 * processClose clears the current entry and returns an instance without an id. saveDraftState and
 * saveViewConfig write settings and update this instance in place. Each method opens and closes
 * the dao itself, except clearAccount.
 */
package org.welvavio.mobile.model;

import org.apache.commons.lang.StringUtils;
import org.welvavio.base.util.Hash;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;

public class OpenMapOptions {
    /**
     * Null for drafts and clean starts; switching maps always yields a new instance.
     */
    private final String mapId;

    private String state;
    private String viewConfigJson;

    private static final String CURRENT_MAP = "current_map";
    //This is the config for the draft, before it is saved.
    // We keep it as a separate setting, so that a new draft doesn't overwrite the settings for a saved map
    private static final String DRAFT_MAP = "draft_map";
    private static final String DRAFT_VIEW_CONFIG = "draft_view_config";
    private static final String MAP_VIEW_CONFIGS = "map_view_configs";

    private static final int MAP_VIEWS_LIST_SIZE = 10;

    public static final OpenMapOptions initial = new OpenMapOptions(null, null, "{}");

    private OpenMapOptions(String mapId, String state, String viewConfigJson) {
        this.mapId = mapId;
        this.state = state;
        this.viewConfigJson = viewConfigJson;
    }

    public String getId() {
        return mapId;
    }

    /**
     * A saved map gives /m/ plus its id, a non-null state gives /map.html?draft=1, and otherwise a
     * fresh UUID is used on each call; a view config {"hash":"x"} for map AB12 yields /m/AB12#x.
     */
    public String getUrl() {
        String hash;
        IJSONObject viewConfig = RuntimeProperties.getJSONProvider().getJSONObject(viewConfigJson);
        String url = "/map.html?draft=" + Hash.getUUID();
        if (mapId != null) {
            url = "/m/" + mapId;
        } else if (state != null) {
            url = "/map.html?draft=1";
        }
        hash = (viewConfig == null) ? "" : viewConfig.getString("hash", "");

        url += (hash != null && hash.length() > 0 ? "#" + hash : "");

        return url;
    }

    public String getHash() {
        IJSONObject viewConfig = RuntimeProperties.getJSONProvider().getJSONObject(viewConfigJson);
        String hash = (viewConfig != null) ? viewConfig.getString("hash", "") : "";
        return hash;
    }

    /**
     * The id takes priority over state, and a null or empty state counts as CLEAN, although getUrl
     * treats an empty non-null state as a draft.
     */
    public DraftMode getDraftMode() {
        return (mapId != null) ? DraftMode.SAVED :
                ( StringUtils.isEmpty(state) ? DraftMode.CLEAN : DraftMode.DRAFT);
    }

    public String getDraftMap() {
        return state;
    }

    public enum DraftMode {
        CLEAN,
        DRAFT,
        SAVED
    }

    public String getIdString() {
        return mapId == null ? "{draft}" : mapId;
    }

    /**
     * Does nothing for saved maps; otherwise it stores the state and keeps it here, so a non-empty
     * state moves getDraftMode from CLEAN to DRAFT.
     */
    public OpenMapOptions saveDraftState(String stateJson, SQLiteDAO dao) {
        if (mapId != null) {
            return this;
        }
        dao.open();
        dao.putSetting(DRAFT_MAP, stateJson);
        state = stateJson;
        dao.close();
        return this;
    }

    /**
     * Drafts keep one view config under DRAFT_VIEW_CONFIG, while saved maps keep a
     * most-recent-first list of id and json pairs.
     */
    public OpenMapOptions saveViewConfig(String payloadJson, SQLiteDAO dao) {
        dao.open();
        if (mapId == null) {
            dao.putSetting(DRAFT_VIEW_CONFIG, payloadJson);
        }
        else {
            IJSONArray viewArray;
            IJSONArray newArray = RuntimeProperties.getJSONProvider().getJSONArray();
            IJSONObject element = RuntimeProperties.getJSONProvider().getJSONObject();
            element.put("id", mapId);
            element.put("json", payloadJson);
            newArray.add(element);
            try {
                // An unreadable stored list is replaced by an empty one, so older entries are
                // dropped.
                viewArray = RuntimeProperties.getJSONProvider().getJSONArray(dao.getSetting(MAP_VIEW_CONFIGS, "[]"));
            } catch (Exception e) {
                viewArray = RuntimeProperties.getJSONProvider().getJSONArray();
            }
            // Only the first nine old entries are read, and any with this id are dropped, so the
            // list holds at most ten; saving A over [B, A, C] gives [A, B, C].
            for (int i = 0; i < Math.min(MAP_VIEWS_LIST_SIZE - 1, viewArray.size()); i++) {
                if (!viewArray.getJSONObject(i).getString("id", "").equals(mapId)){
                    newArray.add(viewArray.getJSONObject(i));
                }
            }
            System.out.println("New maps viewconfigs = " + newArray.toString());
            dao.putSetting(MAP_VIEW_CONFIGS, newArray.toString());
        }
        dao.close();
        // Set after the write so that getUrl and getHash use the new config.
        viewConfigJson = payloadJson;
        return this;
    }

    public OpenMapOptions switchToMap(String mapId, SQLiteDAO dao, MetricReporting metrics){
        if(mapId == null) {
            throw new IllegalArgumentException("mapId is null. Use processClose() instead");
        }
        // Ids are stored and matched in upper case, so ab12 and AB12 select the same view config
        // entry.
        String mSafeMapId = mapId.toUpperCase();
        dao.open();
        dao.putSetting(CURRENT_MAP, mSafeMapId);
        dao.close();
        return getMapOptions(mSafeMapId, dao, metrics);
    }

    /**
     * Closing a draft removes its stored state but keeps this view config, giving a clean
     * instance. Closing a saved map clears the current map and brings back any stored draft state
     * and draft view config.
     */
    public OpenMapOptions processClose(SQLiteDAO dao){
        String newViewConfig = viewConfigJson;
        String newDraftState = null;
        dao.open();
        if (mapId == null) {
            dao.putSetting(DRAFT_MAP, null);
        }
        else{
            dao.putSetting(CURRENT_MAP, null);
            newViewConfig = dao.getSetting(DRAFT_VIEW_CONFIG);
            newDraftState = dao.getSetting(DRAFT_MAP);
        }
        dao.close();
        return new OpenMapOptions(null, newDraftState, newViewConfig);
    }

    /**
     * Opens the dao before reading CURRENT_MAP; getMapOptions then opens it again and closes it
     * once.
     */
    public static OpenMapOptions getStartupMap(SQLiteDAO dao, MetricReporting metrics) {
        String openMapId;
        dao.open();
        openMapId = dao.getSetting(CURRENT_MAP);
        return getMapOptions(openMapId, dao, metrics);
    }

    private static OpenMapOptions getMapOptions(String openMapId, SQLiteDAO dao, MetricReporting metrics) {
        String viewConfigJson;
        IJSONArray viewConfigArray;
        OpenMapOptions res;
        dao.open();
        if (openMapId != null) {
            viewConfigJson = "{}";
            viewConfigArray = RuntimeProperties.getJSONProvider()
                    .getJSONArray(dao.getSetting(MAP_VIEW_CONFIGS, "[]"));
            // The first entry whose id matches supplies the view config; with no match it stays
            // {}.
            for (int i = 0; i < viewConfigArray.size(); i++) {
                IJSONObject viewConfigElement = viewConfigArray.getJSONObject(i);
                if (viewConfigElement.getString("id", "").equals(openMapId)){
                    viewConfigJson = viewConfigElement.getString("json", "{}");
                    break;
                }
            }
            res = new OpenMapOptions(openMapId, null, viewConfigJson);
        }
        else {
            String draftState = null;
            try {
                draftState = dao.getSetting(DRAFT_MAP);
            } catch (Exception e){
                // A failed read is logged and treated as no draft, so a clean instance results.
                metrics.log("Failed to read draft map");
                metrics.logException(e);
            }
            if (draftState != null) {
                viewConfigJson = dao.getSetting(DRAFT_VIEW_CONFIG);
                res = new OpenMapOptions(null, draftState, viewConfigJson);
            }
            else {
                res = new OpenMapOptions(null, null, "{}");

            }
        }
        dao.close();
        return res;
    }

    /**
     * Clears the current map and the per-map view configs but leaves the draft keys, and does not
     * open or close the dao itself.
     */
    public static void clearAccount(SQLiteDAO dao) {
        dao.putSetting(CURRENT_MAP, null);
        dao.putSetting(MAP_VIEW_CONFIGS, null);
    }

    public static void reset(SQLiteDAO dao) {
        dao.open();
        dao.putSetting(CURRENT_MAP, null);
        dao.putSetting(DRAFT_MAP, null);
        dao.putSetting(DRAFT_VIEW_CONFIG, null);
        dao.putSetting(MAP_VIEW_CONFIGS, null);
        dao.close();
    }
}
