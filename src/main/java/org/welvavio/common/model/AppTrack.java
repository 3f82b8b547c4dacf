/*
 * Concrete persisted entity for ActiveTrack, adding no fields or behaviour.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;

@Entity
public class AppTrack extends ActiveTrack {

}
