/*
 * Persisted icon image owned by a user account; its raw bytes are stored as a large object and
 * exchanged as Base64 text in JSON. fromJSONProperties and toJSONProperties map the title, size,
 * flags and anchor to and from property keys, and toGeoJSON adds the image data only for a full
 * export. Several getters replace missing values with defaults: the anchor becomes the centre,
 * updated becomes zero, the timestamp falls back to updated and the state to UNSYNCED. Format and
 * target are marked transient, so they live in memory only.
 */
package org.welvavio.common.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.apache.log4j.Logger;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.util.Base64;
import org.welvavio.base.util.Base64DecoderException;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

@Entity 
public class Icon extends AccountObject {

	private static Logger logger = Logger.getLogger(Icon.class);

	private UserAccount account;

	public Icon() {}

	/**
	 * Builds an icon in code: the two anchor values form the anchor pair, and format and target
	 * are kept only in memory.
	 */
	public Icon(String code, String description, int size, boolean rotatable, boolean colorable, double anchor_x, double anchor_y, String format, float[] target) {
		setCode(code);
		this.description = description;
		this.size = size;
		this.rotatable = rotatable;
		this.colorable = colorable;
		this.anchor = new double[] { anchor_x, anchor_y };
		this.format = format;
		this.target = target;
	}
	
	@Override
	public IJSONObject toGeoJSON(boolean full) {
		IJSONObject json = super.toGeoJSON(full);
		// The data is placed inside the existing properties object of the superclass JSON, so that
		// object must already be present.
		if(full) {
			json.getJSONObject("properties").put("data", getBase64Data());
		}
		return json;
	}


	/**
	 * Fills the icon from JSON properties; any values the properties lack get the defaults applied
	 * in fromJSONProperties.
	 */
	public Icon(IJSONObject properties) {
		fromJSONProperties(properties);
	}

	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		// The description is read from "title", the key toJSONProperties writes. Missing flags
		// default to false and a missing size to 16.
		this.setDescription(properties.getString("title"));
		setRotatable(properties.getBoolean("rotatable", false));
		setColorable(properties.getBoolean("colorable", false));
		this.setSize(properties.getInteger("size", 16));
		IJSONArray jsanchor = properties.getJSONArray("anchor");
		if(jsanchor != null) {
			// Only the first two entries are used, as the x and y of the anchor.
			this.setAnchor(new double[] { jsanchor.getDouble(0), jsanchor.getDouble(1) });
		}
		// The image bytes are replaced only when a data entry is present; otherwise the existing
		// bytes are kept.
		if(properties.has("data", true)) {
			this.setBase64Data(properties.getString("data"));
		}
	}

	public IJSONObject toJSONProperties() {
		IJSONObject properties = super.toJSONProperties();
		// The code is exported under id, while the database key is pk and is not written here.
		properties.put("id", getCode());
		properties.put("title", description);
		properties.put("rotatable", rotatable);
		properties.put("colorable", colorable);
		properties.put("size", size);
		// A null anchor is left out here, even though getAnchor would report the centre.
		if(anchor != null) {
			IJSONArray jsanchor = RuntimeProperties.getJSONProvider().getJSONArray();
			for(double d : anchor) {
				jsanchor.add(d);
			}
			properties.put("anchor", jsanchor);
		}
		return properties;
	}

	@ManyToOne
	@NotFound(action=NotFoundAction.IGNORE)	
	public UserAccount getAccount() {
		return account;
	}

	public void setAccount(UserAccount account) {
		this.account = account;
	}

	private Long pk;

	@GeneratedValue(generator = "generator")
	@Id
	@GenericGenerator(name = "generator", strategy = "increment")
	public Long getPk() {
		return pk;
	}

	public void setPk(Long pk) {
		this.pk = pk;
	}

	private String code;

	/**
	 * The code is stored in the column called name.
	 */
	@Column(name="name")
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	private String format;

	private String description;

	private Boolean rotatable = Boolean.FALSE;

	private Boolean colorable = Boolean.FALSE;

	private int size;

	private double[] anchor;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isRotatable() {
		return rotatable;
	}

	public void setRotatable(boolean rotatable) {
		this.rotatable = rotatable;
	}

	public boolean isColorable() {
		return colorable;
	}

	public void setColorable(boolean colorable) {
		this.colorable = colorable;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public double[] getAnchor() {
		// A missing anchor reads as the centre {0.5, 0.5}, while the stored field stays null.
		return anchor == null ? new double[] { .5, .5 } : anchor;
	}

	public void setAnchor(double[] anchor) {
		this.anchor = anchor;
	}

	private byte[] data;

	@Lob
	public byte[] getData() {
		return data;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}
	
	@Transient
	public String getBase64Data() {
		if(data == null) {
			return null;
		}
		// Encodes on every call; null data gives null, so a full toGeoJSON then writes a null data
		// entry.
		return Base64.encode(data);
	}
	
	public void setBase64Data(String base64) {
		if(base64 == null) {
			return;
		}
		// Invalid text leaves the previous bytes unchanged and is only logged.
		try {
			data = Base64.decode(base64);
		} catch (Base64DecoderException e) {
			Icon.logger.warn("invalid Base64 icon data: " + base64);
		}
	}

	private Long updated;
	
	public Long getUpdated() { return updated == null ? 0l : updated; }
	public void setUpdated(Long updated) { this.updated = updated; }
	
	private Long timestamp;
	
	public Long getTimestamp() {
		// Example: with timestamp null and updated 500 the result is 500; with both null it is 0.
		return timestamp == null ? getUpdated() : timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
	
	private State state;
	
	/**
	 * An unset state reads as UNSYNCED.
	 */
	public State getState() { return state == null ? State.UNSYNCED : state; }
	public void setState(AccountObject.State state) { this.state = state; }
	
	public void setFormat(String format) { this.format = format; }
	@Transient
	public String getFormat() { return format; }
	
	private float[] target;
	
	@Transient
	public float[] getTarget() { return target; }
	
	
}
