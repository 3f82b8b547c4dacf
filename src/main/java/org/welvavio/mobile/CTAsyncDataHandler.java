/*
 * Base for background jobs that run on an AsyncTask with the common DAO open and the offline
 * account set as the acting account. Subclasses put their work in handle, and doInBackground
 * restores both afterwards.
 */
package org.welvavio.mobile;

import android.os.AsyncTask;

import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.ComponentMap;

public abstract class CTAsyncDataHandler extends AsyncTask<Void, Void, Void> implements CTAndroidHandler {

    protected ComponentMap components;

    public CTAsyncDataHandler(ComponentMap components) {
        this.components = components;
    }

    @Override
    public void exec() {
        // Follows AsyncTask rules, so each instance can be started once; a second exec on the same
        // instance throws IllegalStateException.
        super.execute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        ICommonDAO dao = components.get(ICommonDAO.class);
        // open is called before the try, so a failing open skips the cleanup. Once it succeeds,
        // the DAO is closed and the acting account cleared even if handle throws.
        dao.open();
        try {
            RequestProperties.setActingAccount(dao.getOfflineAccount());
            handle();
        } finally {
            dao.close();
            RequestProperties.setActingAccount(null);
        }
        return null;
    }

    protected abstract void handle();

}
