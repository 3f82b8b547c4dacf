/*
 * Stores a user account's request for one of the Type upgrades. It holds organisation details, a
 * reason, up to two uploaded images with their names and content types, and archive and approval
 * status. fromJson builds an unsaved request from a JSON string. Both IGeoJSONSerializable methods
 * throw, so this entity cannot go through the GeoJSON path. createdAt is stamped at construction,
 * and the key comes from Hibernate's increment generator.
 */
package org.welvavio.common.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class UserAccountUpgradeRequest implements IGeoJSONSerializable {

	private Long pk;
	/**
	 * Defaults to the construction time in epoch milliseconds. A stored value replaces it when the
	 * row is loaded through setCreatedAt.
	 */
	private Long createdAt = System.currentTimeMillis();
	private UserAccount account;
	private UserAccountUpgradeRequest.Type type;
	private String org;
	private String orgName;
	private String ref;
	private String orgPosition;
	private String reason;
	private String cardExpiration;

	// True if the request has been archived; new requests start out unarchived.
	private boolean archived = false;

	// When the request was archived.
	private Long archivedAt;

	// Whether or not the request was approved.
	private Boolean approved;

	// The primary image and its file name and content type.
	private byte [] image;
	private String imageName;
	private String imageType;

	// The additional image and its file name and content type.
	private byte [] image2;
	private String image2Name;
	private String image2Type;

	/**
	 * Hibernate's increment strategy assigns each new key by counting up from the highest key
	 * already in the table.
	 */
	@GeneratedValue(generator="generator")
	@GenericGenerator(name="generator", strategy="increment")
	@Id
	public Long getPk() {
		return pk;
	}

	public void setPk(Long pk) {
		this.pk = pk;
	}

	public Long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Long createdAt) {
		this.createdAt = createdAt;
	}

	@ManyToOne
	@NotFound(action= NotFoundAction.IGNORE)
	public UserAccount getAccount() {
		return account;
	}

	public void setAccount(UserAccount account) {
		this.account = account;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	@Lob
	public byte[] getImage() {
		return image;
	}

	/**
	 * A null name is returned as the empty string, so callers building a file name never see null.
	 * The content type has no such default.
	 */
	public String getImageName() {
		return imageName == null ? "" : imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getImageType() {
		return imageType;
	}

	public void setImageType(String imageType) {
		this.imageType = imageType;
	}

	public void setImage2(byte[] image2) {
		this.image2 = image2;
	}

	@Lob
	public byte[] getImage2() {
		return image2;
	}

	/**
	 * Same empty-string default as the primary image name.
	 */
	public String getImage2Name() {
		return image2Name == null ? "" : image2Name;
	}

	public void setImage2Name(String image2Name) {
		this.image2Name = image2Name;
	}

	public String getImage2Type() {
		return image2Type;
	}

	public void setImage2Type(String image2Type) {
		this.image2Type = image2Type;
	}

	public UserAccountUpgradeRequest.Type getType() {
		return type;
	}

	public void setType(UserAccountUpgradeRequest.Type type) {
		this.type = type;
	}

	public String getOrg() {
		return org;
	}

	public void setOrg(String org) {
		this.org = org;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public String getOrgPosition() {
		return orgPosition;
	}

	public void setOrgPosition(String orgPosition) {
		this.orgPosition = orgPosition;
	}

	public String getCardExpiration() {
		return cardExpiration;
	}

	public void setCardExpiration(String cardExpiration) {
		this.cardExpiration = cardExpiration;
	}

	@Lob
	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	/**
	 * Mapped as a non-null column, and the primitive field means a new request is never null here
	 * but false.
	 */
	@Column(nullable = false)
	public boolean isArchived() {
		return archived;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public Long getArchivedAt() {
		return archivedAt;
	}

	public void setArchivedAt(Long archivedAt) {
		this.archivedAt = archivedAt;
	}

	/**
	 * Returns the boxed value, so null stays distinct from false. A caller that unboxes it must
	 * check for null first.
	 */
	public Boolean isApproved() {
		return approved;
	}

	public void setApproved(Boolean approved) {
		this.approved = approved;
	}

	/**
	 * Both GeoJSON methods throw UnsupportedOperationException, so requests are built with
	 * fromJson or the setters instead.
	 */
	@Override
	public void fromGeoJSON(IJSONObject json) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IJSONObject toGeoJSON() {
		throw new UnsupportedOperationException();
	}

	public static enum Type {
		FIRST_RESPONDER, GUIDE
	}

	/**
	 * Parses the string with the runtime JSON provider. Input keys are snake_case: for example,
	 * org_name fills orgName and expiration_date fills cardExpiration. The result has no pk,
	 * account or images; the caller sets those before saving.
	 */
	public static UserAccountUpgradeRequest fromJson(String jsonUpgrade) {
		UserAccountUpgradeRequest accountUpgradeRequest = new UserAccountUpgradeRequest();

		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject(jsonUpgrade);

		// First, check the upgrade type.
		Type upgradeType = json.getEnum(Type.class, "type");

		// Without a usable type, no other field is read and the caller gets null instead of a
		// partial request.
		if (upgradeType == null) {
			return null;
		}

		accountUpgradeRequest.setType(upgradeType);

		accountUpgradeRequest.setOrg(json.getString("org"));
		accountUpgradeRequest.setOrgName(json.getString("org_name"));
		accountUpgradeRequest.setReason(json.getString("reason"));
		accountUpgradeRequest.setRef(json.getString("ref"));
		accountUpgradeRequest.setOrgPosition(json.getString("org_position"));
		accountUpgradeRequest.setCardExpiration(json.getString("expiration_date"));

		return accountUpgradeRequest;
	}

	/**
	 * The image arrays print as Java array identities, not their bytes, and the account prints
	 * through its own toString.
	 */
	@Override
	public String toString() {
		return "UserAccountUpgradeRequest{" +
				"pk=" + pk +
				", createdAt=" + createdAt +
				", account=" + account +
				", type=" + type +
				", org='" + org + '\'' +
				", orgName='" + orgName + '\'' +
				", ref='" + ref + '\'' +
				", orgPosition='" + orgPosition + '\'' +
				", reason='" + reason + '\'' +
				", cardExpiration='" + cardExpiration + '\'' +
				", archived=" + archived +
				", archivedAt=" + archivedAt +
				", approved=" + approved +
				", image=" + image +
				", imageName='" + imageName + '\'' +
				", imageType='" + imageType + '\'' +
				", image2=" + image2 +
				", image2Name='" + image2Name + '\'' +
				", image2Type='" + image2Type + '\'' +
				'}';
	}
}
