/*
 * Serves map pages and map data for collaborative maps, leaving subclasses to customize creation
 * and display through two callbacks. processShowMapRequest renders the untenanted map from a
 * one-time session state. processShowCollabMapRequest relies on a tenant already set in
 * RequestProperties and chooses among GPX, KML and JSON downloads or the web page.
 * handleCreateMapRequest builds a new map, lets the subclass adjust it, creates it through
 * CollaborativeMapService, sets up session permissions, stores the posted state and redirects.
 * Import and export convert between GeoJSON and GPX or KML through GPXProvider, with ExportFile
 * carrying the result.
 */
package org.welvavio.common.admin;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.welvavio.Format;
import org.welvavio.base.gpx.GPXProvider;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.base.util.URLRequestProvider;
import org.welvavio.common.UserDataService;
import org.welvavio.common.acctobject.CollaborativeMapService;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.mapobject.DataManager;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.request.BaseRequestHandler;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ResourceProvider;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Generic handling of Collaborative Map requests. Subclasses supply the create and show callbacks.
 */
public abstract class CollaborativeMapHandler extends BaseRequestHandler {

  /**
   * Runs after the request fields are copied onto the map and before
   * CollaborativeMapService.create, so changes made here are persisted.
   */
  protected abstract void handleCreateMapRequestCallback(HttpServletRequest request, CollaborativeMap collabMap);
  /**
   * Receives a null tenant from processShowMapRequest. For collaborative maps it runs before the
   * format switch, so it also runs for file downloads.
   */
  protected abstract void handleShowMapRequestCallback(HttpServletRequest request, Map<String, Object> map, CollaborativeMap tenant);

  @Autowired
  protected URLRequestProvider requestProvider;

  @Autowired
  private UserDataService userDataService;

  protected Logger logger = Logger.getLogger(CollaborativeMapHandler.class);

  @Autowired
  protected ICommonDAO dao;
  
  @Autowired
  protected DataManager manager;

  @Autowired
  private GPXProvider gpxProvider;

  @Autowired
  private ResourceProvider resourceProvider;

  @Autowired
  protected AdminService admin;

  @Autowired
  CollaborativeMapService collaborativeMapService;

  public CollaborativeMapHandler() {
    super();
  }
  
  /**
   * This constructor leaves requestProvider and userDataService unset, since neither is read from
   * the ComponentMap.
   */
  CollaborativeMapHandler(ComponentMap components) {
    this.dao = components.get(ICommonDAO.class);
    this.manager = components.get(DataManager.class);
    this.gpxProvider = components.get(GPXProvider.class);
    this.resourceProvider = components.get(ResourceProvider.class);
    this.admin = components.get(AdminService.class);
    this.collaborativeMapService = components.get(CollaborativeMapService.class);
  }

  public Pair<String, Map<String,Object>> processShowMapRequest(HttpServletRequest request) {
    Map<String,Object> map = new HashMap<String,Object>();
    // Clears the request tenant and the session's "tenantid", so the plain map page is not bound
    // to a previously opened collaborative map.
    RequestProperties.setTenant(null);
    HttpSession session = request.getSession(true);
    session.removeAttribute("tenantid");
    String clientState = (String) session.getAttribute("client_state");
    if (clientState != null) {
      // The saved state is used once: it is removed from the session before being sent as the
      // preload.
      request.getSession().removeAttribute("client_state");
      IJSONObject preload = RuntimeProperties.getJSONProvider().getJSONObject();
      preload.put("timestamp", System.currentTimeMillis());
      preload.put("state", RuntimeProperties.getJSONProvider().getJSONObject(clientState));
      map.put("preload", preload);
    }
    handleShowMapRequestCallback(request, map, null);
    return new Pair<String, Map<String,Object>>("/map", map);
  }

  public Pair<String, Map<String,Object>> processShowCollabMapRequest(HttpServletRequest request, HttpServletResponse response, String tid) {
    // Access is judged from the tenant already set on the request; tid is used only to tell 403
    // from 404. An existing map gets 403, and an unknown id gets the 404 page.
    if (RequestProperties.getTenant() == null) {
      if (dao.getAccountObject(CollaborativeMap.class, tid) != null) {
        // the map exists, but we are not authorized to see it
        response.setStatus(403);
      } else {
        send404ErrorPage(response);
      }
      return null;
    }
    
    Format format;
    if (request.getParameter("format") != null) {
      // The parameter is upper-cased and passed to valueOf, so "gpx" selects GPX. A name outside
      // Format throws IllegalArgumentException.
      format = Format.valueOf(request.getParameter("format").toUpperCase());
    } else {
      format = Format.WEB;
    }

    String agent = request.getHeader("User-Agent");
    // For Google Earth KML polling, the session keeps the last fetch time per tenant. Suppose a
    // fetch at time t is followed by one at t+5s, and no map objects were deleted or updated since
    // t. That second fetch gets 304 and a new timestamp. Once 20000 ms have passed, the full KML
    // is always sent.
    if (format == Format.KML && agent != null && agent.indexOf("GoogleEarth") >= 0) {
      HttpSession session = request.getSession(true);
      if (session.getAttribute("earthinfo") == null) {
        session.setAttribute("earthinfo", new HashMap<String,Long>());
      }
      @SuppressWarnings("unchecked")
      Map<String,Long> info = (HashMap<String,Long>) session.getAttribute("earthinfo");
      if (info.containsKey(RequestProperties.getTenant())) {
        Long time = info.get(RequestProperties.getTenant());
        if (System.currentTimeMillis() - time < 20000) {
          boolean modified = (dao.hasMapObjectsDeletedSince(time) || dao.hasMapObjectsUpdatedSince(time));
          if(!modified) {
            info.put(RequestProperties.getTenant(), System.currentTimeMillis());
            response.setStatus(304);
            return null;
          }
        }
      }
      info.put(RequestProperties.getTenant(), System.currentTimeMillis());
    }
    
    CollaborativeMap tenant = dao.getAccountObject(CollaborativeMap.class, RequestProperties.getTenant());
    // The download filename is the description, or the map code when the description is null or
    // empty.
    String filename = RequestUtil.encodeAttachmentFilename(tenant.getDescription() == null || tenant.getDescription().length() == 0 ? tenant.getCode() : tenant.getDescription());
    
    Map<String,Object> map = new HashMap<String,Object>();
    handleShowMapRequestCallback(request, map, tenant);
    switch(format) {
    case GPX:
      response.setHeader("Content-Disposition", "attachment; filename=" + filename + ".gpx");
      // GPX, KML and JSON all export the same toGeoJSON(fromDB()) state. GPX and KML are converted
      // by gpxProvider.
      writeString(response, gpxProvider.toGPX(manager.toGeoJSON(manager.fromDB())));
      return null;
    case KML:
      response.setHeader("Content-Disposition", "attachment; filename=" + filename + ".kml");
      response.setHeader("Content-Type", "application/vnd.google-earth.kml+xml");
      writeString(response, gpxProvider.toKML(manager.toGeoJSON(manager.fromDB())));
      return null;
    case JSON:
      sendJSON(response, manager.toGeoJSON(manager.fromDB()));
      return null;
    // WEB, and any other Format value, renders the page with the current state and the tenant's
    // MapConfig parsed from its stored text.
    default:
      IJSONObject preload = RuntimeProperties.getJSONProvider().getJSONObject();
      preload.put("timestamp", System.currentTimeMillis());
      preload.put("state", manager.toGeoJSON(manager.fromDB()));
      preload.put("MapConfig", RuntimeProperties.getJSONProvider().getJSONObject(tenant.getMapConfig()));
      map.put("preload", preload);
      map.put("tenant", tenant);
    }
    return new Pair<String,Map<String,Object>>("/collabmap", map);
  }

  public void handleCreateMapRequest(HttpServletResponse response, String clientstate, String config, Boolean lockMapConfig, HttpServletRequest request) {
    // Rejects posts to an .html URI before any map is built.
    if (request.getRequestURI().endsWith(".html")) {
      sendError(response, "This looks like an accidental form submission from map.html");
      return;
    }
    
    // An "id" parameter marks a request from a map already being edited, so no new map is created.
    if (request.getParameterMap().containsKey("id")) {
      sendError(response, "It looks like you're already working on a map.");
      return;
    }
    
    CollaborativeMap tenant = new CollaborativeMap();
    tenant.setDescription(request.getParameter("name"));
    tenant.setComments(request.getParameter("comments"));
    tenant.setSharing(CollaborativeMap.Sharing.URL);
    tenant.setMapConfig(config);
    tenant.setCfgLocked(lockMapConfig);
    // New maps are shared by URL and store the runtime mode in lower case.
    tenant.setMode(RuntimeProperties.getMode().toLowerCase());

    UserAccount actingAccount = RequestProperties.getActingAccount();
    UserAccount targetAccount = dao.getAccountById(request.getParameter("accountId"));

    handleCreateMapRequestCallback(request, tenant);

    collaborativeMapService.create(tenant, targetAccount);
    // Session permissions use the new map's code and the acting account's auth result against the
    // target account.
    admin.initPermissions(request.getSession(true), tenant.getCode(), actingAccount.auth(targetAccount));

    // The posted client state is written to the store with the flag true. The redirect takes the
    // tenant from RequestProperties, not from the new map object.
    manager.toDB(manager.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject(clientstate)), true);
    sendRedirect(response, "/m/" + RequestProperties.getTenant());
  }

  /**
   * Without parameters, the export is GPX and named "export".
   */
  public void handleExportRequest(HttpServletResponse response, HttpServletRequest request, String clientstate) {
    String format;
    if (request.getParameter("format") != null) {
      format = request.getParameter("format");
    } else {
      format = "GPX";
    }
    IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject(clientstate);

    String filename;
    if (request.getParameter("filename") != null) {
      filename = request.getParameter("filename");
    } else {
      filename = "export";
    }

    ExportFile export = handleExportRequest(format, filename, json, gpxProvider);
    response.setHeader("Content-Disposition", "attachment; filename=" + RequestUtil.encodeAttachmentFilename(export.filename));
    response.setHeader("Content-Type", export.contentType);
    writeString(response, export.data);
  }

  /**
   * Format matching is case-sensitive. Anything other than "GeoJSON" or "KML", including "kml" or
   * null, gives GPX. A null filename becomes "export", so a KML request yields export.kml.
   */
  public static ExportFile handleExportRequest(String format, String filename, IJSONObject json, GPXProvider gpxProvider) {
    if (filename == null) filename = "export";
    if ("GeoJSON".equals(format)) {
      return export(filename + ".json", "application/vnd.geo+json", json.toString());
    } else if ("KML".equals(format)) {
      return export(filename + ".kml", "application/vnd.google-earth.kml+xml", gpxProvider.toKML(json));
    } else {
      return export(filename + ".gpx", "application/gpx+xml", gpxProvider.toGPX(json));
    }
  }

  /**
   * Gathers the uploads and json into one state, via gpxProvider.toGeoJSON. Each file whose UTF-8
   * text starts with "{" is also parsed as GeoJSON and added. When a tenant is set, the state is
   * deduplicated against the stored objects and a "dupes" count is added if above zero.
   */
  public void handleImportRequest(HttpServletResponse response, String json, Pair<String, byte[]>[] files, boolean frameResponse) {
    IJSONObject jobj;
    try {
      String contents;
      ClientState state = manager.fromGeoJSON(gpxProvider.toGeoJSON(files, json));
      if (files != null) {
        for(int i=0; i<files.length; i++) {
          contents = new String(files[i].getSecond(), "UTF-8");
          if (contents.startsWith("{")) {
            // The provider answers null for text that does not parse.
            IJSONObject parsed = RuntimeProperties.getJSONProvider().getJSONObject(contents);
            if (parsed == null) throw new RuntimeException("Unable to parse " + files[i].getFirst());
            state.addAll(manager.fromGeoJSON(parsed, true));
          }
        }
      }
      int dupes = 0;
      if (RequestProperties.getTenant() != null) {
        dupes = manager.dedupe(state, manager.fromDB());
      }
      jobj = manager.toGeoJSON(state);
      if (dupes > 0) jobj.put("dupes", dupes);
    } catch (Exception e) {
      logger.warn("Exception encountered importing data", e);
      jobj = RuntimeProperties.getJSONProvider().getJSONObject();
      if (e.getMessage() == null) {
        jobj.put("error", "unknown error");
      } else {
        // Failures reply with an "error" key instead of the state. The greedy pattern strips
        // everything up to the last "Exception:", so "java.io.IOException: bad file" becomes " bad
        // file".
        jobj.put("error", e.getMessage().replaceFirst("^.*Exception:", ""));
      }
    }
    sendJSON(response, jobj, frameResponse);
  }

  /**
   * Text export; rawData stays null, so getBytes encodes data.
   */
  public static ExportFile export(String file, String type, String data) {
    return new ExportFile(file, type, data, null);
  }

  public static ExportFile export(String file, String type, byte[] rawData) {
    return new ExportFile(file, type, null, rawData);
  }

  /**
   * Holds either text data or raw bytes, with the filename and content type used for the download
   * headers.
   */
  public static class ExportFile {
    public final String filename;
    public final String contentType;
    public final String data;
    public final byte[] rawData;

    public ExportFile(String name, String type, String data, byte[] rawData) {
      this.filename = name;
      this.contentType = type;
      this.data = data;
      this.rawData = rawData;
    }

    public byte[] getBytes() {
      // Raw bytes win when present. Otherwise the text is encoded with the platform default
      // charset, so data must be non-null in that case.
      return rawData == null ? data.getBytes() : rawData;
    }
  }
}
