/*
 * Records a usage counter per account and type over an aggregation period, holding a count or sum
 * in value. Callers add to it with increment, and isFlushable reports when the total has reached
 * the threshold set for its type.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class UserStat implements IGeoJSONSerializable {
	public static final int DATA_DOWNLOAD_BYTES = 0;
	public static final int SUPEROVERLAY_REQUESTS = 1;
	public static final int WMS_REQUESTS = 2;
	public static final int WMTS_REQUESTS = 3;

	/**
	 * Indexed by the type constants, so each type must be 0 to 3; DATA_DOWNLOAD_BYTES flushes at 1
	 * and WMS_REQUESTS at 10.
	 */
	private static final long[] FLUSH_THRESHOLD = {1, 100, 10, 100};

	private Long pk;
	private UserAccount account;
	private int type; // one of the type constants above
	private Long start; // used to aggregate events: start date of the period where events are aggregated
	private Long duration; // used to aggregate events: duration of the period where events are aggregated
	private Long value; // count or sum of values

	public UserStat() {
		super();
	}

	@GeneratedValue(generator="generator")
	@Id
	@GenericGenerator(name="generator", strategy="increment")
	public Long getPk() {
		return pk;
	}

	public void setPk(Long pk) {
		this.pk = pk;
	}

	@ManyToOne
	@NotFound(action= NotFoundAction.IGNORE)
	public UserAccount getAccount() {
		return account;
	}

	public void setAccount(UserAccount account) {
		this.account = account;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Long getStart() {
		return start;
	}

	public void setStart(Long start) {
		this.start = start;
	}

	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public Long getValue() {
		// Null reads as 0, so a new statistic can be incremented directly.
		return value == null ? 0 : value;
	}

	public void setValue(Long value) {
		this.value = value;
	}

	@Transient
	public boolean isFlushable() {
		// E.g. a WMS_REQUESTS stat with value 9 is not flushable, but with 10 it is; a type
		// outside 0 to 3 throws ArrayIndexOutOfBoundsException.
		return getValue() >= FLUSH_THRESHOLD[getType()];
	}

	@Override
	public void fromGeoJSON(IJSONObject json) {}

	@Override
	public IJSONObject toGeoJSON() {
		return null;
	}

    public void increment(Long value) {
		// Adds to the current total, treating an unset value as 0, so incrementing a fresh stat by
		// 5 gives 5.
		setValue(getValue() + value);
    }
}
