/*
 * Entry point for location features. It reports GPS and compass availability, streams compass
 * headings and service status updates, and starts task objects for recording, showing, marking,
 * sharing and navigating. getTask and getTasks look tasks up by class.
 */
package org.welvavio.mobile.location;

import io.reactivex.Observable;

import java.util.List;

import org.welvavio.compatibility.IJSONObject;

/**
 * Background location and sensor tracking
 */
public interface LocationService {
    Observable<ServiceUpdate> getServiceUpdates();

    boolean hasGps();
    boolean hasCompass();
    Observable<HeadingState> getHeadingUpdates();

    RecordingTask startRecording(String name, String folderId, String trackId, boolean requestDisclosure);
    RecordingTask startRecording(TrackRecorder recorder, boolean requestDisclosure);
    ShowLocationTask startShowLocation(boolean requestDisclosure);
    MarkerAtLocationTask startMarkerAtLocation();
    ShareLocationTask startSharing(String title, String link, String[] recipientIds);
    NavigateTask startNavigation(IJSONObject track, boolean requestDisclosure);

    <T extends LocationTask> T getTask(Class<T> taskClass);
    <T extends LocationTask> List<T> getTasks(Class<T> taskClass);

    /**
     * Status message sent on getServiceUpdates and tagged with one of the update types; only code
     * in this package can create one.
     */
    class ServiceUpdate {
        public final ServiceUpdateType type;
        public final String message;
        ServiceUpdate(ServiceUpdateType type, String message) {
            this.type = type;
            this.message = message;
        }
    }
    enum ServiceUpdateType {
        GPS_FINISHED,
        GPS_FAULTED
    }
}
