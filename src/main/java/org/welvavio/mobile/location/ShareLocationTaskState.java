/*
 * Location task state carrying the share's name, colour and recipients; copyTo passes the
 * recipients array by reference rather than copying it.
 */
package org.welvavio.mobile.location;

public class ShareLocationTaskState extends LocationTaskState {
	public String name;
	public String[] recipients;
	public String color;

	@Override
	public <T extends LocationTaskState> T copyTo(T target) {
		super.copyTo(target);
		ShareLocationTaskState t = (ShareLocationTaskState) target;
		t.name = name;
		t.recipients = recipients;
		t.color = color;
		return target;
	}
}
