/*
 * Adapts the generic account-object service to UserGeoImage, keeping the images in the account's
 * geo-image set. Creating an image first resolves its backend image from the stored id and
 * attaches it, then hands over to the base create.
 */
package org.welvavio.common.acctobject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.welvavio.common.model.BackendGeoImage;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserGeoImage;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class UserGeoImageService extends AccountObjectService<UserGeoImage> {

	public UserGeoImageService() {
		super(UserGeoImage.class);
	}

	public UserGeoImageService(ComponentMap components) {
		super(UserGeoImage.class, components);
	}

	public int getCodeSize() {
		return 12;
	}

	public Collection<UserGeoImage> getCollection(UserAccount account) {
		// The set is created on first access, so callers can always add to the returned
		// collection; it is the account's own set, not a copy.
		if (account.getGeoImages() == null) account.setGeoImages(new HashSet<UserGeoImage>());
		return account.getGeoImages();
	}

	public void setCollection(UserAccount account, Collection<UserGeoImage> collection) {
		// Any collection that is not a Set is ignored, and the account keeps its previous images.
		if (collection instanceof Set) {
			account.setGeoImages((Set<UserGeoImage>) collection);
		}
	}
	
	public void create(UserGeoImage updated, UserAccount targetAccount) {
		// The backend image must be attached before the base create runs, so the created object
		// carries the resolved reference rather than only its id.
		BackendGeoImage backendImage = dao.getGenericObject(BackendGeoImage.class, updated.getBackendImageId());
		updated.setBackendImage(backendImage);
		super.create(updated, targetAccount);
	}

}
