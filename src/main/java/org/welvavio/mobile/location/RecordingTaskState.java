/*
 * Recording task state carrying the track's map code, names, colour, visibility flag and recorded
 * geometry, all copied field by field in copyTo.
 */
package org.welvavio.mobile.location;

import org.welvavio.base.json.IGeoJSONSource;
import org.welvavio.base.model.Way;

public class RecordingTaskState extends LocationHeadingTaskState {

	public String mapCode = null;
	public String mapName = null;
	public String trackName = null;
	public String trackColor = null;
	public boolean show = true;
	/**
	 * Starts as an empty Way, so track is non-null before any point arrives.
	 */
	public IGeoJSONSource track = new Way();

	public RecordingTaskState() {
		super();
	}

	public RecordingTaskState(LocationTask.Status initialState) {
		super();
		status = initialState;
	}

	@Override
	public <T extends LocationTaskState> T copyTo(T target) {
		super.copyTo(target);
		RecordingTaskState t = (RecordingTaskState) target;
		t.mapCode = mapCode;
		t.mapName = mapName;
		t.trackName = trackName;
		t.trackColor = trackColor;
		t.show = show;
		// Shared by reference, not cloned.
		t.track = track;
		return target;
	}
}
