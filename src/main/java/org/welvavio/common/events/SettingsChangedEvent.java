/*
 * Marker event with no fields, so only its type carries meaning.
 */
package org.welvavio.common.events;

public class SettingsChangedEvent {

}
