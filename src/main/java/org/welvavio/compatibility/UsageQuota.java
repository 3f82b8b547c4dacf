/*
 * Holds a labelled quota of total and used amounts, fixed at construction, plus a pending amount
 * that, like the label, can be changed later.
 */
package org.welvavio.compatibility;

public class UsageQuota {
	
	private long total;
	private long used;
	private String label;
	private long pending;

	public UsageQuota(String label, long total, long used) {
		// Pending defaults to zero.
		this(label, total, used, 0L);
	}

	public UsageQuota(String label, long total, long used, long pending) {
		this.total = total;
		this.used = used;
		this.label = label;
		this.pending = pending;
	}
	
	public long getTotal() {
		return total;
	}
	
	public long getUsed() {
		return used;
	}
	
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label =  label;
	}

	public long getPending() {
		return pending;
	}

	public void setPending(long pending) {
		this.pending = pending;
	}
}
