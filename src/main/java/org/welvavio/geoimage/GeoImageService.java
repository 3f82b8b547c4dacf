/*
 * Manages geo images for an account: lists the images known to it, queues their tile files for
 * download, reports each image's local status and deletes local files. getList merges three
 * sources keyed by backend image id, in this order: user images, images attached to maps, then
 * coverage sources with no local record. It then sorts the entries for display. queueDownloads
 * fetches from the API and caches the metadata of any image missing from the local store. Both
 * methods close the DAO before handing off to other services.
 */
package org.welvavio.geoimage;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welvavio.base.mapping.MapSource;
import org.welvavio.base.util.ApiServices;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.ClientRequestHandler;
import org.welvavio.common.model.BackendGeoImage;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.MapGeoImage;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserGeoImage;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.NetworkFailureException;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.offline.TileDownloader;
import org.welvavio.offline.model.Download;
import org.welvavio.offline.model.DownloadFileSize;
import org.welvavio.offline.model.DownloadUpdate;

public class GeoImageService {
  
  private final ClientRequestHandler clientRequestHandler;
  private final IAPIClientProvider apiClientProvider;
  private final SQLiteDAO dao;
  private final TileDownloader tileDownloader;
  private final LocalTileProvider localTiles;
  private final MetricReporting metrics;

  public GeoImageService(ClientRequestHandler clientRequestHandler, IAPIClientProvider apiClientProvider, SQLiteDAO dao, TileDownloader tileDownloader, LocalTileProvider localTiles, MetricReporting metrics) {
    this.clientRequestHandler = clientRequestHandler;
    this.apiClientProvider = apiClientProvider;
    this.dao = dao;
    this.tileDownloader = tileDownloader;
    this.localTiles = localTiles;
    this.metrics = metrics;
  }

  /**
   * Returns status 200 with a wrapped array; a null actor is replaced by the offline account.
   */
  public Pair<Integer, IJSONObject> getList(UserAccount actor) {
    HashMap<String, IJSONObject> imagesByBackendId = new HashMap<String, IJSONObject>();
    dao.open();
    if(actor == null) {
      actor = dao.getOfflineAccount();
    }
    // User images are added first, so a map entry for the same backend id only adds its map title
    // to the existing record.
    for(UserGeoImage image : dao.getAccountObjects(UserGeoImage.class)) {
      imagesByBackendId.put(image.getBackendImageId(), jsonFromUserGeoImage(image, actor));
    }
    for(MapGeoImage mapGeoImage : dao.getAllMapObjects(MapGeoImage.class)) {
      if(mapGeoImage.getBackendImageId() == null) continue; // No uploaded image behind this entry, ignore
      String backendImageId = mapGeoImage.getBackendImageId();
      CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, mapGeoImage.getTenant());
      if(map == null) continue; // Map not available, don't show image
      if(!imagesByBackendId.containsKey(backendImageId)) {
        imagesByBackendId.put(backendImageId, jsonFromMapGeoImage(mapGeoImage, map.getAccountId(), actor));
      }
      // Records each map the image appears in as tenant id to map title, so one image can list
      // several maps.
      imagesByBackendId.get(backendImageId).getJSONObject("properties").getJSONObject("maps").put(mapGeoImage.getTenant(), map.getTitle());
    }
    dao.close();
    RequestProperties.setActingAccount(actor);
    // The coverage JSON holds a "sources" object keyed by source name and, at top level, each
    // source's size under the same key.
    IJSONObject coverageJson = (IJSONObject) ((Map) clientRequestHandler.handleDataRequest(null).getSecond()).get("js_coverage");
    IJSONObject sources = coverageJson.getJSONObject("sources");
    for(String key : sources.keySet()) {
      // The id is the text after the first hyphen, so "geoimage-42" gives 42; keys without a
      // hyphen are skipped.
      if(!key.contains("-")) continue; // Not a geo image source
      String id = key.split("-")[1];
      if(imagesByBackendId.containsKey(id)) {
        // Already listed
        continue;
      }
      IJSONObject source = sources.getJSONObject(key);
      // An orphaned image needs a name, a bbox and a size entry; without them it is only logged
      // and left out of the list.
      if(source != null && source.has("name", true) && source.has("bbox", true) && coverageJson.has(key, true)) {
        imagesByBackendId.put(id, jsonFromOrphanedImage(id, source.getString("name"), coverageJson.getLong(key), source.getJSONArray("bbox")));
      } else {
        metrics.log("Missing map source data for orphaned geo image: " + id);
      }
    }
    List<IJSONObject> sortedList = new ArrayList<IJSONObject>(imagesByBackendId.values());
    Collections.sort(sortedList, new GeoImageJsonDisplayComparator());
    IJSONArray array = RuntimeProperties.getJSONProvider().getJSONArray();
    for(IJSONObject imageJson : sortedList) {
      // An image is local when the coverage sources hold its "geoimage-" key. This reads every
      // entry's backendImageId, including the one set for orphans in jsonFromOrphanedImage.
      boolean isLocal = sources.has("geoimage-" + imageJson.getJSONObject("properties").getString("backendImageId"), true);
      imageJson.getJSONObject("properties").put("isLocal", isLocal);
      array.add(imageJson);
    }
    IJSONObject json = ApiServices.wrapArray(array);
    return new Pair<Integer, IJSONObject>(200, json);
  }

  /**
   * Queues the tile file of each listed image for download and returns the current download
   * counts; ids whose metadata is neither stored nor fetchable are skipped.
   */
  public Pair<Integer, IJSONObject> queueDownloads(UserAccount actor, IJSONArray files) {
    dao.open();
    List<DownloadFileSize> downloadList = new ArrayList<DownloadFileSize>();
    try {
      if(actor == null) {
        actor = dao.getOfflineAccount();
      }
      for(int i = 0; i < files.size(); i++) {
        String imageId = files.getString(i);
        BackendGeoImage image = dao.getGenericObject(BackendGeoImage.class, imageId);
        // Fetch and cache as in the tile provider, reusing the DAO session opened above; a network
        // failure is logged and the image skipped.
        if(image == null) {
          try {
            RequestProperties.setActingAccount(actor);
            IJSONObject json = apiClientProvider.request("GET", "/api/v1/geoimage/" + imageId, null);
            if(json != null) {
              image = new BackendGeoImage();
              image.fromGeoJSON(json);
              image.setId(imageId);
              dao.saveGenericObject(image);
            }
          } catch (NetworkFailureException nfe) {
            metrics.logException(nfe);
          }
        }
        if(image == null) continue; // Image data unavailable, skip it
        // Size in megabytes
        int fileSize = (int) (image.getDownloadableSize() / 1024 / 1024);
        downloadList.add(new DownloadFileSize("geoimage-" + imageId + ".mbtiles", fileSize));
      }
    } finally {
      dao.close();
    }
    // Queued after the DAO is closed, under the actor's id.
    tileDownloader.queueDownloads(downloadList, actor.getId());
    return checkDownloads();
  }

  /**
   * A queued download wins over the other states. An image that hasGeoImage reports, but that has
   * no map source for its file, still counts as remote.
   */
  public String getLocalDataStatus(String backendImageId) {
    String fileName = getMBTilesFileName(backendImageId);
    Download queuedDownload = tileDownloader.getQueuedFile(fileName);
    if (queuedDownload != null) {
      return DownloadState.DOWNLOADING;
    }
    if (!localTiles.hasGeoImage("geoimage_" + backendImageId)) {
      return DownloadState.REMOTE;
    }
    MapSource mapSource = localTiles.getMapSourceForFile(fileName);
    return mapSource != null
      ? DownloadState.LOCAL
      : DownloadState.REMOTE;
  }

  /**
   * The size is passed as 0; the file is named from the image id.
   */
  public void deleteLocalData(String backendImageId) {
    List<DownloadFileSize> files = new ArrayList<DownloadFileSize>();
    files.add(new DownloadFileSize(getMBTilesFileName(backendImageId), 0));
    tileDownloader.deleteTiles(files);
  }

  public void deleteLocalData(List<String> backendImageIds) {
    List<DownloadFileSize> files = new ArrayList<DownloadFileSize>();
    for(String backendImageId : backendImageIds) {
      files.add(new DownloadFileSize(getMBTilesFileName(backendImageId), 0));
    }
    tileDownloader.deleteTiles(files);
  }

  public Observable<DownloadUpdate> getDownloadUpdates() {
    return tileDownloader.getUpdates();
  }

  /**
   * Builds a user image entry; "maps" starts empty and getList fills it.
   */
  private IJSONObject jsonFromUserGeoImage(UserGeoImage image, UserAccount actor) {
    IJSONObject json = image.toGeoJSON(true);
    IJSONObject properties = json.getJSONObject("properties");
    properties.put("accountId", image.getAccountId());
    String accountId = image.getAccountId();
    String accountTitle = getAccountTitle(actor, accountId);
    properties.put("accountTitle", accountTitle);
    properties.put("imageType", FrontendGeoImageType.USER);
    properties.put("maps", RuntimeProperties.getJSONProvider().getJSONObject());
    return json;
  }

  /**
   * Returns "Your Account" for the current account's own images, else the other account's handle,
   * or null when that account is not stored locally; accountId must be non-null.
   */
  private String getAccountTitle(UserAccount currentAccount, String accountId) {
    String accountTitle = "Your Account";
    if(!accountId.equals(currentAccount.getId())) {
      UserAccount acct = dao.getAccountById(accountId);
      accountTitle = acct == null ? null : acct.getHandle();
    }
    return accountTitle;
  }

  /**
   * Same fields as a user entry, but the owner is the map's account, not the image's.
   */
  private IJSONObject jsonFromMapGeoImage(MapGeoImage image, String accountId, UserAccount currentAccount) {
    IJSONObject json = image.toGeoJSON();
    IJSONObject properties = json.getJSONObject("properties");
    properties.put("imageType", FrontendGeoImageType.MAP);
    properties.put("accountId", accountId);
    properties.put("accountTitle", getAccountTitle(currentAccount, accountId));
    properties.put("maps", RuntimeProperties.getJSONProvider().getJSONObject());
    return json;
  }

  /**
   * Builds a bare entry for an image known only from coverage data, with no geometry and the
   * coverage size as downloadableSize.
   */
  private IJSONObject jsonFromOrphanedImage(String id, String title, Long size, IJSONArray bbox) {
    IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
    json.put("id", id);
    IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
    properties.put("imageType", FrontendGeoImageType.ORPHANED);
    properties.put("title", title);
    properties.put("backendImageId", id);
    properties.put("downloadableSize", size);
    properties.put("bbox", bbox);
    json.put("properties", properties);
    return json;
  }

  /**
   * blockingFirst waits for the first item of the update stream, then reports the files, bytes and
   * failures left for geo image downloads.
   */
  public Pair<Integer, IJSONObject> checkDownloads() {
    IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
    DownloadUpdate status = tileDownloader.getUpdates().blockingFirst();
    json.put("files", status.getFilesRemaining(Download.TYPE_GEOIMAGE));
    json.put("bytes", status.getBytesRemaining(Download.TYPE_GEOIMAGE));
    json.put("failures", status.getFailureCount(Download.TYPE_GEOIMAGE));
    return new Pair<Integer, IJSONObject>(200, json);
  }

  /**
   * Download and delete use this hyphenated name, while local-tile checks use a "geoimage_" name.
   */
  private static String getMBTilesFileName(String backendImageId) {
    return "geoimage-" + backendImageId + ".mbtiles";
  }

  static class GeoImageJsonDisplayComparator implements Comparator<IJSONObject>{
    // Sort by image type (USER, MAP, ORPHANED), then by title ignoring case
    @Override
    public int compare(IJSONObject a, IJSONObject b) {
      IJSONObject aProps = a.getJSONObject("properties");
      IJSONObject bProps = b.getJSONObject("properties");
      int imageTypeCompare = aProps.getEnum(FrontendGeoImageType.class, "imageType").compareTo(bProps.getEnum(FrontendGeoImageType.class, "imageType"));
      if (imageTypeCompare != 0) {
        return imageTypeCompare;
      }
      // Missing titles compare as empty strings, so they sort ahead of any others.
      return aProps.getString("title", "").compareToIgnoreCase(bProps.getString("title", ""));
    }

  }

  /**
   * Status labels that getLocalDataStatus returns.
   */
  public class DownloadState {
    public static final String REMOTE = "Not saved to device";
    public static final String DOWNLOADING = "Saving to device";
    public static final String LOCAL = "Saved to device";
  }

  /**
   * The declaration order sets the display order that the comparator uses.
   */
  public enum FrontendGeoImageType {
    USER,
    MAP,
    ORPHANED
  }

}
