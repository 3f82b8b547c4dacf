/*
 * Stores a per-account map output request keyed by a code, with all its settings held as one JSON
 * text in parameters, and converts that flat form to and from a structured GeoJSON properties
 * form. On output, toGeoJSON(true) parses parameters again and expands it into mapState, grids,
 * cfg flags and a pages array. On input, updateFromFullGeoJSON and fromJSONProperties both go
 * through setParametersFromProperties, which flattens the same properties back into keyed strings
 * such as grids, cfg, pageSizeN and bboxN. getStateAsFeatureCollection turns an older map state
 * that holds Marker and Shape arrays into a FeatureCollection. The plain toJSONProperties form
 * carries only title and expires.
 */
package org.welvavio.common.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class PDFLink extends AccountObject {

	private String title;
	private String parameters;
	private byte[][] corners;
	private String code;
	private Long expires;
	private AccountObject.State state;
	/**
	 * Optional; getTimestamp falls back to the update time in epoch milliseconds while this is
	 * null.
	 */
	private Long timestamp;
	private Date updatedDate;
	private UserAccount account;
	
	/**
	 * Builds one feature per Marker and Shape entry by round-tripping each entry through the model
	 * class, so the output features take the shape that Marker and Shape produce.
	 */
	public static IJSONObject getStateAsFeatureCollection(IJSONObject state) {
		// A state already in FeatureCollection form is returned as the same object, unconverted.
		if("FeatureCollection".equals(state.getString("type"))) return state;
		IJSONArray features = RuntimeProperties.getJSONProvider().getJSONArray();
		IJSONArray markers = state.getJSONArray("Marker");
		if(markers != null) {
			for(int i = 0; i < markers.size(); i++) {
				IJSONObject jsobj = markers.getJSONObject(i);
				IJSONObject markerProperties = RuntimeProperties.getJSONProvider().getJSONObject();
				// Attaches a new properties object to the caller's marker entry, so the input
				// state is changed; url is copied in as symbol and label unchanged before the
				// entry is parsed as a Marker.
				jsobj.put("properties", markerProperties);
				if(jsobj.has("url", true)) markerProperties.put("symbol", jsobj.getString("url"));
				if(jsobj.has("label", false)) markerProperties.put("label", jsobj.getString("label"));
				Marker marker = new Marker();
				marker.fromGeoJSON(jsobj);
				features.add(marker.toGeoJSON());
			}
		}
		IJSONArray shapes = state.getJSONArray("Shape");
		if(shapes != null) {
			for(int i = 0; i < shapes.size(); i++) {
				IJSONObject jsobj = shapes.getJSONObject(i);
				IJSONObject shapeProperties = RuntimeProperties.getJSONProvider().getJSONObject();
				// Also attaches properties to the input shape; label, color, weight, strokeOpacity
				// and fill are keys that Shape.fromJSONProperties also reads, with strokeOpacity
				// and fill on its 0–100 scale.
				jsobj.put("properties", shapeProperties);
				if(jsobj.has("label", false)) shapeProperties.put("label", jsobj.getString("label"));
				if(jsobj.has("color", true)) shapeProperties.put("color", jsobj.getString("color"));
				if(jsobj.has("weight", true)) shapeProperties.put("weight", jsobj.getFloat("weight"));
				if(jsobj.has("strokeOpacity", true)) shapeProperties.put("strokeOpacity", jsobj.getFloat("strokeOpacity"));
				if(jsobj.has("fill", true)) shapeProperties.put("fill", jsobj.getFloat("fill"));
				Shape shape = new Shape();
				shape.fromGeoJSON(jsobj);
				features.add(shape.toGeoJSON());
			}
		}
		// A missing Marker or Shape array adds no features, so a state with neither gives an empty
		// FeatureCollection.
		IJSONObject collection = RuntimeProperties.getJSONProvider().getJSONObject();
		collection.put("type", "FeatureCollection");
		collection.put("features", features);
		return collection;		
	}
	
	@Override
	public IJSONObject toGeoJSON(boolean full) {
		IJSONObject json = super.toGeoJSON(full);
		if(full && this.getParameters() != null) {
			IJSONObject properties = json.getJSONObject("properties");
			IJSONObject parameters = RuntimeProperties.getJSONProvider().getJSONObject(this.getParameters());
			IJSONObject state = parameters.getJSONObject("state");
			properties.put("mapState", PDFLink.getStateAsFeatureCollection(state));
			properties.put("datum", parameters.getString("datum"));
			properties.put("dpi", parameters.getString("dpi"));
			// A stored grids value of utm,x with gridsize 500 becomes ["utm@500", "x"]; only utm
			// takes the size, and splitting an empty string gives one empty entry that the length
			// check drops.
			String[] grids = parameters.getString("grids", "").split(",");
			IJSONArray jsGrids = RuntimeProperties.getJSONProvider().getJSONArray();
			for(String gridstr : grids) {
				if("utm".equals(gridstr) && parameters.has("gridsize", true)) {
					gridstr = gridstr + "@" + parameters.getString("gridsize");
				}
				if(gridstr.length() > 0) jsGrids.add(gridstr);
			}
			properties.put("grids", jsGrids);
			properties.put("qrcode", parameters.getString("qrcode"));
			properties.put("layer", parameters.getString("layer"));
			// cfg is a comma list of key_value pairs, e.g. label_true,poly_true,markupsize_3 gives
			// fillPolygons true and markupSize 3; other keys such as label are ignored.
			String[] parts = parameters.getString("cfg", "").split(",");
			for(String s : parts) {
				try {
					String[] subparts = s.split("_");
					if("poly".equals(subparts[0])) {
						properties.put("fillPolygons", Boolean.parseBoolean(subparts[1]));
					} else if("markupsize".equals(subparts[0])) {
						properties.put("markupSize", Integer.parseInt(subparts[1]));
					} else if("overview".equals(subparts[0])) {
						properties.put("showOverview", Boolean.parseBoolean(subparts[1]));
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			IJSONArray pages = RuntimeProperties.getJSONProvider().getJSONArray();
			int i = 0;
			// Pages are numbered by key suffix: page 0 uses bbox and pageSize, page 1 bbox1 and
			// pageSize1, and so on; the loop stops at the first missing bbox, so a gap ends the
			// list.
			while(parameters.has("bbox" + (i == 0 ? "" : i), true)) {
				String suffix = i == 0 ? "" : i + "";
				IJSONObject page = RuntimeProperties.getJSONProvider().getJSONObject();
				// pageSize holds width,height and bbox holds four comma-separated numbers;
				// imgSize, written by setParametersFromProperties, is not read back here.
				String[] pageSize = parameters.getString("pageSize" + suffix, "").split(",");
				IJSONArray jsPageSize = RuntimeProperties.getJSONProvider().getJSONArray();
				jsPageSize.add(Float.parseFloat(pageSize[0]));
				jsPageSize.add(Float.parseFloat(pageSize[1]));
				page.put("size", jsPageSize);
				String[] bbox = parameters.getString("bbox" + suffix).split(",");
				IJSONArray jsBbox = RuntimeProperties.getJSONProvider().getJSONArray();
				jsBbox.add(Double.parseDouble(bbox[0]));
				jsBbox.add(Double.parseDouble(bbox[1]));
				jsBbox.add(Double.parseDouble(bbox[2]));
				jsBbox.add(Double.parseDouble(bbox[3]));
				page.put("bbox", jsBbox);
				pages.add(page);
				i = i + 1;
			}
			properties.put("pages", pages);
		}
		return json;
	}

	/**
	 * Does nothing unless properties holds mapState; then it replaces parameters as a whole, so
	 * keys that are not rebuilt here are dropped, e.g. gridsize when no grid carries an @ size.
	 */
	private void setParametersFromProperties(IJSONObject properties) {
		// Default handed to getBoolean for the two flags.
		Boolean b = false;
		if(properties.has("mapState", false)) {
			IJSONObject parameters = RuntimeProperties.getJSONProvider().getJSONObject();
			parameters.put("state", properties.getJSONObject("mapState"));
			parameters.put("datum", properties.getString("datum"));
			parameters.put("qrcode", properties.getString("qrcode"));
			parameters.put("layer", properties.getString("layer"));
			parameters.put("title", properties.getString("title"));
			parameters.put("dpi", properties.getString("dpi"));
			// cfg always starts with label_true; e.g. fillPolygons true and markupSize 3 give
			// label_true,poly_true,markupsize_3.
			String cfg = "label_true";
			if(properties.has("fillPolygons", true)) cfg = cfg + ",poly_" + properties.getBoolean("fillPolygons", b).toString().toLowerCase();
			if(properties.has("markupSize", true)) cfg = cfg + ",markupsize_" + properties.getInteger("markupSize");
			if(properties.has("showOverview", true)) cfg = cfg + ",overview_" + properties.getBoolean("showOverview", b).toString().toLowerCase();
			parameters.put("cfg", cfg);
			int gridcount = 0;
			IJSONArray grids = properties.getJSONArray("grids");
			if(grids != null) {
				gridcount = grids.size();
				StringBuilder gridstr = new StringBuilder();
				for(int i = 0 ; i < grids.size(); i++) {
					String grid = grids.getString(i);
					// Only an @ after the first character splits off a size, e.g. utm@500 stores
					// gridsize 500 and grid utm; with several sized grids the last size wins.
					if(grid.indexOf("@") > 0) {
						String[] parts = grid.split("@");
						parameters.put("gridsize", parts[1]);
						grid = parts[0];
					}
					gridstr.append(gridstr.length() > 0 ? "," : "");
					gridstr.append(grid);
				}
				parameters.put("grids", gridstr.toString());
			}
			IJSONArray pages = properties.getJSONArray("pages");
			int i = 0;
			if(pages != null) {
				// Each grid widens the margin by 0.25 on both axes; with two grids the margin is
				// 1.5 by 2.25, so a page of 8.5,11 gets imgSize 7.0,8.75.
				double[] margin = new double[] {1d + gridcount * 0.25d, 1.75d + gridcount * 0.25d};
				while(i < pages.size()) {
					String suffix = i == 0 ? "" : i + "";
					IJSONObject page = pages.getJSONObject(i);
					IJSONArray size = page.getJSONArray("size");
					parameters.put("pageSize" + suffix, size.getDouble(0) + "," + size.getDouble(1));
					parameters.put("imgSize" + suffix, (size.getDouble(0) - margin[0]) + "," + (size.getDouble(1) - margin[1]));
					IJSONArray bbox = page.getJSONArray("bbox");
					parameters.put("bbox" + suffix, bbox.getDouble(0) + "," + bbox.getDouble(1) + "," + bbox.getDouble(2) + "," + bbox.getDouble(3));
					i++;
				}				
			}
			// Set through setParameters, so the text is trimmed just as any other assignment would
			// be.
			this.setParameters(parameters.toString());
		}		
		
	}

	@Override
	protected void updateFromFullGeoJSON(IJSONObject full) {
		super.updateFromFullGeoJSON(full);
		if(full.has("properties", true)) {
			setParametersFromProperties(full.getJSONObject("properties"));
		}
	}

	@Override
	public void fromJSONProperties(IJSONObject properties) {		
		// Title and expires are always set; parameters change only if the same properties also
		// hold mapState.
		super.fromJSONProperties(properties);
		this.setTitle(properties.getString("title"));
		this.setExpires(properties.getLong("expires"));
		setParametersFromProperties(properties);
	}
	
	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject properties = super.toJSONProperties();
		properties.put("title", title);
		properties.put("expires", this.getExpires());
		return properties;
	}

	/**
	 * NotFoundAction.IGNORE loads a missing referenced account as null instead of failing.
	 */
	@NotFound(action=NotFoundAction.IGNORE)
	@ManyToOne
	public UserAccount getAccount() {
		return account;
	}

	public void setAccount(UserAccount account) {
		this.account = account;
	}

	/**
	 * The code is the primary key, stored in a column named name.
	 */
	@Column(name="name") @Id
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setTitle(String title) {
		// An empty title is stored as null, so an empty title and no title read the same.
		this.title = (title != null && title.length() == 0) ? null : title;
	}

	public String getTitle() {
		return title;
	}

	public void setParameters(String parameters) {
		clearFullAttrs();	// invalidate the cached attributes
		this.parameters = (parameters == null) ? null : parameters.trim();
	}

	@Lob
	public String getParameters() {
		// updateFromFullAttrs runs before every read of the field, including the reads made by
		// toGeoJSON.
		updateFromFullAttrs();
		return parameters;
	}

	@Column(name="updated")
	public Date getUpdatedDate() {
		return updatedDate;
	}

	public void setUpdatedDate(Date updatedDate) {
		this.updatedDate = updatedDate;
	}
	
	public Long getExpires() {
		return expires;
	}

	public void setExpires(Long expires) {
		this.expires = expires;
	}

	@Lob
	public byte[][] getCorners() {
		return corners;
	}

	public void setCorners(byte[][] corners) {
		this.corners = corners;
	}

	public @Transient Long getUpdated() {
		if(updatedDate == null) return 0L;
		return updatedDate.getTime();
	}
	
	public void setUpdated(Long updated) {
		updatedDate = new Date(updated);
	}
		
	public Long getTimestamp() {
		// Falls back to getUpdated, so with neither value set the result is 0.
		if(timestamp == null) return getUpdated();
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public AccountObject.State getState() {
		// A null state reads as UNSYNCED.
		if(state == null) return AccountObject.State.UNSYNCED;
		return state;
	}

	public void setState(AccountObject.State state) {
		this.state = state;
	}

	

}
