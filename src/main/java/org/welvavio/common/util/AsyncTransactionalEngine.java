/*
 * Base for named worker threads whose subclasses implement doRun and bracket their DAO work with
 * beginTransaction and closeTransaction; setDao must come first, or those calls throw
 * NullPointerException.
 */
package org.welvavio.common.util;

import org.welvavio.common.dao.ICommonDAO;

public abstract class AsyncTransactionalEngine extends Thread {
	protected ICommonDAO dao;
	
	public AsyncTransactionalEngine(String name) {
		super(name);
	}

	protected void beginTransaction() {
		dao.open();
	}
	
	protected void closeTransaction() {
		dao.close();
	}
	
	public void setDao(ICommonDAO dao) {
		this.dao = dao;
	}
	
	public static enum Status { RUNNING, ERROR, EXPIRED }
	
	@Override
	public void run() {
		doRun();
	}
	
	protected abstract void doRun();
}
