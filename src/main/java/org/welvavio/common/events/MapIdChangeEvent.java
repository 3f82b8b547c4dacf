/*
 * Carries an old and a new map id as one immutable event.
 */
package org.welvavio.common.events;

public class MapIdChangeEvent {

  public final String oldId;
  public final String newId;

  public MapIdChangeEvent(String oldId, String newId) {
    this.oldId = oldId;
    this.newId = newId;
  }
}
