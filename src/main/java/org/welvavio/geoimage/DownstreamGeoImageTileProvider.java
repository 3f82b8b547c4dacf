/*
 * Serves tiles for the "geoimage" source, whose tile key names a backend image and can ask for
 * cropping. Image metadata comes from the local store, or else from the API and is then saved.
 * Tiles come from a downloaded file or from a temporary remote source. Zooms past the image's
 * maximum are enlarged from an ancestor tile, and cropped tiles are masked to the image's
 * neatline.
 */
package org.welvavio.geoimage;

import java.io.IOException;

import org.welvavio.base.mapping.ITileSource;
import org.welvavio.base.mapping.MapSource;
import org.welvavio.base.mapping.TileProvider;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.common.model.BackendGeoImage;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.NetworkFailureException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DownstreamGeoImageTileProvider extends BaseGeoImageTileProvider implements ITileSource, InitializingBean {

	@Autowired
	private ImageProvider imageProvider;

	@Autowired
	private TileProvider tileProvider;

	@Autowired
	private LocalTileProvider localTileProvider;

	@Autowired
	private ICommonDAO dao;

	@Autowired
	IAPIClientProvider api;

	@Autowired
	protected AdminService admin;

	/**
	 * Used by Spring: the fields are injected, then afterPropertiesSet registers the source.
	 */
	public DownstreamGeoImageTileProvider() {}

	/**
	 * Registers the source at once, so the map must already hold a TileProvider.
	 */
	public DownstreamGeoImageTileProvider(ComponentMap components) {
		this.imageProvider = components.get(ImageProvider.class);
		this.tileProvider = components.get(TileProvider.class);
		this.localTileProvider = components.get(LocalTileProvider.class);
		this.dao = components.get(ICommonDAO.class);
		this.api = components.get(IAPIClientProvider.class);
		this.admin = components.get(AdminService.class);
		init();
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		init();
	}

	private void init() {
		tileProvider.addTileSource("geoimage", this);
	}

	@Override
	public TileImage getTile(String source, String tile, boolean hires, int z, int x, int y, float scale, boolean retina) throws IOException {
		if("geoimage".equals(source)) {
			return getGeoImageTile(tile, z, x, y, scale, retina);
		} else {
			return null;
		}
	}

	private TileImage getGeoImageTile(String tile, int z, int x, int y, float scale, boolean retina) throws IOException {
		// Keys split on "-": "abc" is image abc uncropped and "abc-x" is abc cropped. A first
		// chunk shorter than three characters is a prefix, so "g-abc" is uncropped and "g-abc-x"
		// is cropped.
		String[] chunks = tile.split("-");
		boolean isCropped = chunks.length > 1;
		String backendGeoImageId = chunks[0];
		if(chunks.length > 1 && chunks[0].length() < 3) {
			backendGeoImageId = chunks[1];
			isCropped = chunks.length > 2;
		}
		
		BackendGeoImage geoimage = dao.getGenericObject(BackendGeoImage.class, backendGeoImageId);

		// The image is not stored locally, so its metadata is fetched as the offline account and
		// saved. A network failure leaves geoimage null, and the store is closed either way.
		if(geoimage == null) {
			try {
				dao.open();
				RequestProperties.setActingAccount(dao.getOfflineAccount());
				IJSONObject json = api.request("GET", "/api/v1/geoimage/" + backendGeoImageId, null);
				if(json != null) {
					geoimage = new BackendGeoImage();
					geoimage.fromGeoJSON(json);
					geoimage.setId(backendGeoImageId);
					dao.saveGenericObject(geoimage);
				}
			} catch(NetworkFailureException nfe) {
				nfe.printStackTrace();
			} finally {
				dao.close();
			}
		}
		if(geoimage == null) return null;

		int maxZoom = geoimage.getMaxZoom();
		TileImage img;
		// Past the image's max zoom, the ancestor tile at maxZoom is taken and one sub-square of
		// it is enlarged; z=18, maxZoom=16, x=10 gives p=4, ancestor x=2 and offset px=2.
		if(z > maxZoom) {
			int zDelta = z - maxZoom;
			int p = (int) Math.pow(2, zDelta);
			// The recursive call reuses the whole key, so the ancestor tile also comes back
			// cropped when the key asks for it.
			TileImage base = getTile("geoimage", tile, false, maxZoom, (int) Math.floor(x / p), (int) Math.floor(y / p), scale, retina);
			int px = x - (p * (int) Math.floor(x / p));
			int py = y - (p * (int) Math.floor(y / p));
			if(base == null) return null;
			img = tileProvider.zoom(base, zDelta, px, py);
		} else {
			// A downloaded image file is read locally; otherwise a throwaway tile source capped at
			// the image's max zoom fetches the tile remotely.
			if(localTileProvider.hasGeoImage("geoimage_" + backendGeoImageId)) {
				img = new TileImage(imageProvider, localTileProvider.get("geoimage_" + backendGeoImageId, z, x, y));
			} else {
				MapSource s = new MapSource();
				s.setType(MapSource.Type.TILE);
				s.setName("geoimagetmp");
				s.setAlias("geoimagetmp");
				s.setTemplate("{U}/tile/geoimage_{V}/{Z}/{X}/{Y}.png");
				s.setMaxZoom(maxZoom);
				img = tileProvider.getTile(s, backendGeoImageId, z, x, y, scale, retina);
			}
		}
		if(img == null) return null;

		// crop changes the tile in place, so its return value is not needed.
		if(isCropped && geoimage.getNeatline() != null) {
			crop(img, geoimage.getNeatline(), z, x, y);
		}

		return img;
	}
}
