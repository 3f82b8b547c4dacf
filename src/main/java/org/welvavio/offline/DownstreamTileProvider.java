/*
 * Serves map tiles by trying local and cached sources before fetching from the upstream server.
 * Fetched bytes are cached under the unsigned URL. init must run after the dependencies are set:
 * it centres the default map on the local tile bounds and loads the offline account's credentials,
 * which getRemoteImageBytes uses to sign upstream URLs. Local tiles come from LocalTileProvider
 * keyed by source alias and config, and its map sources are merged with those from properties.
 */
package org.welvavio.offline;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.welvavio.base.IOExceptionable;
import org.welvavio.base.Nullable;
import org.welvavio.base.mapping.LayerManager;
import org.welvavio.base.mapping.MapSource;
import org.welvavio.base.mapping.TileProvider;
import org.welvavio.base.util.Hash;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.LocalTileProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DownstreamTileProvider extends TileProvider {

	/**
	 * Set by setAuth from the offline account. Both are null when there is none, which turns off
	 * URL signing.
	 */
	private String authId;
	private String authKey;

	@Autowired
	private LocalTileProvider localTileProvider;

	@Autowired
	private ICommonDAO dao;

	public DownstreamTileProvider() {

	}

	public DownstreamTileProvider(ComponentMap components) {
		super(components);
		this.localTileProvider = components.get(LocalTileProvider.class);
		this.dao = components.get(ICommonDAO.class);
		init();
	}

	/**
	 * Centres the client map on the local bounds and picks a zoom from their larger span. For
	 * bounds {40, -75, 46, -70}: lat 43, lng -72.5, spread max(6, 5) = 6, which is over 5 but not
	 * over 10, so zoom 8. Nothing is set when the bounds are null.
	 */
	private void initBounds() {
		double[] bounds = localTileProvider.getBounds();
		if(bounds != null) {
			RuntimeProperties.getClientProperties().put("map_default_lat", (bounds[0] + bounds[2])/2.0);
			RuntimeProperties.getClientProperties().put("map_default_lng", (bounds[1] + bounds[3])/2.0);
			double spread = Math.max((bounds[2] - bounds[0]), (bounds[3] - bounds[1]));
			if(spread > 10.0) {
				RuntimeProperties.getClientProperties().put("map_default_zoom", 7);
			} else if(spread > 5.0) {
				RuntimeProperties.getClientProperties().put("map_default_zoom", 8);
			} else {
				RuntimeProperties.getClientProperties().put("map_default_zoom", 9);
			}
		}
	}

	@Override
    protected void init() {
		super.init();
		initBounds();
    	// setAuth reads the account through the DAO, so the DAO is opened just before it and
    	// closed just after.
    	dao.open();
    	setAuth();
    	dao.close();
    }

	@Override
	protected List<MapSource> getMapSources() {
		List<MapSource> sources = LayerManager.getMapSourcesFromProperties();
		sources.addAll(localTileProvider.getMapSources());
		return LayerManager.cleanMapSources(sources);
	}

	public IJSONObject getLocalCoverage() {
		return localTileProvider.getCoverage();
	}

	@Override
	protected TileImage getLocallyStoredTile(MapSource source, String cfg, int z, int x, int y, float scale, boolean hidpi, String key) {
		String name = source.getAlias();
		if(cfg != null) name += "_" + cfg;
		byte[] bytes = localTileProvider.get(name, z, x, y);
		if(bytes != null) {
			TileImage image = imageProvider.getTile(bytes);
			if(!source.isData()) super.putInCache(key, image, null);
			return image;
		}
		return null;
	}

	public void setAuth() {
		UserAccount account = dao.getOfflineAccount();
        if (account != null) {
            authId = account.getAuthId();
            authKey = account.getAuthKey();
        } else {
            authId = null;
            authKey = null;
        }
	}

	/**
	 * Writes to the local cache on the IO scheduler without waiting. Errors are swallowed by
	 * onErrorComplete, so a failed write never reaches the caller.
	 */
	private void putInLocalCacheAsync(String url, byte[] bytes) {
		Completable.fromRunnable(new Runnable() {
			@Override
			public void run() {
				localTileProvider.putInCache(url, bytes);
			}
		})
		.onErrorComplete()
		.subscribeOn(Schedulers.io()).subscribe();
	}

	@Override
	protected byte[] getRemoteImageBytes(String url, int limit, boolean cache, boolean localOnly) throws IOException {
		if(cache) {
			Nullable<Serializable> requestCached = requestProvider.getRemoteBytesFromCache(url);
			if(requestCached != null) {
				if(requestCached.get() instanceof IOException) {
					throw (IOException) requestCached.get();
				}
				return (byte[]) requestCached.get();
			}
			Nullable<byte[]> localCached = localTileProvider.getFromCache(url);
			if(localCached != null) {
				requestProvider.setRemoteBytesInCache(url, localCached.get());
				return localCached.get();
			}

		}

		if(localOnly) {
			return null;
		}

		String originalUrl = url;
		// A "{U}" prefix means the upstream server. With credentials, the path without its query
		// is signed with GET, an expiry five minutes ahead and an empty payload. For example,
		// "{U}/t/1/2.png?f=png" with a server ending in "/" becomes path "t/1/2.png" with "f=png&"
		// kept ahead of the json, id, expires and signature parameters.
		if(authId != null && url.indexOf("{U}") == 0) {
            url = url.substring(3);
            String server = RuntimeProperties.getUpstreamServer();
            if(url.startsWith("/") && server.endsWith("/")) {
                url = url.substring(1);
            }
            String parameters = "";
            if(url.indexOf("?") > 0) {
                parameters = url.substring(url.indexOf("?") + 1) + "&";
                url = url.substring(0, url.indexOf("?"));
            }
            String strPayload = "";
            Long expires = System.currentTimeMillis() + 300000;
            String signature = Hash.apiSign(authKey, "GET", url, expires, strPayload);
            parameters += "json=" + RequestUtil.encodeURIComponent(strPayload) + "&id=" + RequestUtil.encodeURIComponent(authId) + "&expires=" + RequestUtil.encodeURIComponent(Long.toString(expires)) + "&signature=" + RequestUtil.encodeURIComponent(signature);
            url = server + url + "?" + parameters;
		} else if(url.indexOf("{U}") == 0) {
			// Without credentials the prefix is only swapped for the server address, with no
			// signature.
			url = RuntimeProperties.getUpstreamServer() + url.substring(3);
		}

		// Caching uses originalUrl, so the signed URL's changing expiry does not split cache
		// entries. Only successful fetches are cached. Any error, including the 10-second timeout,
		// becomes an IOExceptionable holding "Error fetching URL", which get() unwraps.
		final String furl = url;
		return Single.fromCallable(new Callable<IOExceptionable<byte[]>>() {
			@Override
			public IOExceptionable<byte[]> call() throws IOException {
				byte[] bytes = requestProvider.getRemoteBytes(furl, limit, false);
				if(cache) {
					requestProvider.setRemoteBytesInCache(originalUrl, bytes);
					putInLocalCacheAsync(originalUrl, bytes);
				}
				return new IOExceptionable<>(bytes);
			}
		}).subscribeOn(Schedulers.io()).timeout(10000, TimeUnit.MILLISECONDS).onErrorReturnItem(new IOExceptionable<>(new IOException("Error fetching URL"))).blockingGet().get();
	}
}
