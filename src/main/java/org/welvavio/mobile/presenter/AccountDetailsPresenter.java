/*
 * Drives the account screen. On start it reads the stored offline account on a background thread
 * and shows its email, its last sync time and the upstream server. On sync it first syncs the
 * account through the API client, then shows the refreshed record. Sign-out is staged: each
 * confirmation dialog re-sends the sign-out action with a higher confirmStep, so maybeSignOut
 * skips the checks already accepted before signOut clears account data off the main thread. The
 * draft flag from the start payload and the HTTP status of the last sync are kept in fields that
 * later actions read.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.model.AnyMap;
import org.welvavio.mobile.model.OpenMapOptions;

public class AccountDetailsPresenter extends BasePresenter<AccountDetailsPresenter.View> {
    public interface View extends BaseView {
        void setAccountName(String name);

        void setUpdateTime(String server, long lastSyncTime);

        void setButtonsEnabled(boolean value);

        void gotoSignIn();
    }

    public static class Actions extends BasePresenter.Actions {
        public static final String SYNC = "account:sync";
        public static final String SIGN_OUT = "account:sign_out";
        public static final String SIGN_OUT_CANCEL = "account:sign_out/cancel";
    }

    /**
     * Ordered confirmation stages. A payload's confirmStep means every check up to that value was
     * accepted, so maybeSignOut runs only the checks with a higher value. For example, confirmStep
     * 2 skips the network and draft checks but still checks for pending maps.
     */
    private static final int
        CONFIRM_NONE = 0,
        CONFIRM_NETWORK = 1,
        CONFIRM_DRAFT = 2,
        CONFIRM_PENDING = 3;

    /**
     * HTTP status of the last account sync. The background callable in syncAccount writes it and
     * getThenShowDetails reads it on the main thread. It starts at 200, so the first load shows no
     * error alert.
     */
    private int accountSyncHttpStatus = 200;
    /**
     * Taken from the start payload's "draft" flag. It adds the unsaved-map confirmation to
     * sign-out and makes signOut close the open map first.
     */
    private boolean pendingDraft;

    private AccountDetailsPresenter(MobileApp app, View view, Scheduler mainThread, ILogger log) {
        super(app, view, mainThread, log);
    }

    @Override
    public void dispatchAction(String action, String payloadJson, int triggerId) {
        System.out.println("AccountDetailsPresenter.dispatchAction: " + action + " -- " + payloadJson);
        switch(action) {
            case Actions.START:
                IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
                // A missing "draft" key counts as false. The payload is parsed without the null or
                // empty guard that the SIGN_OUT case applies.
                pendingDraft = payload.getBoolean("draft", false);
                // The initial load only reads the stored account and makes no network call.
                getThenShowDetails(() -> {
                    SQLiteDAO dao = app.getDAO();
                    dao.open();
                    UserAccount account = dao.getOfflineAccount();
                    dao.close();
                    return account;
                });
                break;
            case Actions.SYNC:
                // The buttons stay disabled until getThenShowDetails re-enables them once the sync
                // result reaches the main thread.
                view.setButtonsEnabled(false);
                syncAccount();
                break;
            case Actions.SIGN_OUT:
                // A missing or empty payload, as from the first tap, means CONFIRM_NONE, so every
                // check runs. Confirmation dialogs send back a payload carrying the step that was
                // just accepted.
                int confirmStep = payloadJson != null && payloadJson.length() != 0?
                        RuntimeProperties.getJSONProvider().getJSONObject(payloadJson)
                                .getInteger("confirmStep", CONFIRM_NONE): CONFIRM_NONE;
                maybeSignOut(confirmStep);
                break;
            case Actions.SIGN_OUT_CANCEL:
                // Only the buttons disabled by maybeSignOut are restored. No confirmStep is kept,
                // so the next sign-out starts again from the first check.
                view.setButtonsEnabled(true);
                break;
            default:
                super.dispatchAction(action, payloadJson, triggerId);
        }
    }

    /**
     * Runs updater off the main thread, then fills the view on the main thread. If the stored sync
     * status is 400 or higher it also shows an alert, with the credentials message only for 401.
     * Only syncAccount changes that status, so a failed status is shown again on later loads until
     * a sync returns a status below 400.
     */
    private void getThenShowDetails(Callable<UserAccount> updater) {
        onBackgroundThread(updater, account -> {
            if (view != null) {
                view.setAccountName(account.getEmail());
                if (account.getLastSync() != null) {
                    view.setUpdateTime(RuntimeProperties.getUpstreamServer().replaceFirst("(https|http)://", ""),
                            account.getLastSync());
                }
                view.setButtonsEnabled(true);
            }

            if (view != null && accountSyncHttpStatus >= 400) {
                if (accountSyncHttpStatus == 401) {
                    view.showAlert("Error syncing account -- user credentials may be expired!\n\n" +
                            "When possible log out and resync your desktop instance.\n\n" +
                            "(Internet is required to do so!)"
                    );
                } else {
                    view.showAlert("Error syncing account!");
                }
            }
        });
    }

    private void syncAccount() {
        getThenShowDetails(() -> {
            SQLiteDAO dao = app.getDAO();
            dao.open();
            UserAccount account = dao.getOfflineAccount();
            // The acting account is set only around the API call and is reset to null before
            // returning. The account is read again afterwards so that the view shows what is
            // stored after the sync.
            RequestProperties.setActingAccount(account);
            IAPIClientProvider apiClientProvider = app.getComponents().get(IAPIClientProvider.class);
            accountSyncHttpStatus =
                    (int)apiClientProvider.syncAccount(account, 0L).getSecond();
            account = dao.getOfflineAccount();
            RequestProperties.setActingAccount(null);
            dao.close();
            return account;
        });
    }

    /**
     * Each check that raises a dialog returns early, with the buttons still disabled. The dialog's
     * confirm action re-dispatches SIGN_OUT carrying that check's stage, so the next call resumes
     * after it. signOut runs only when no remaining check stops it.
     */
    private void maybeSignOut(int confirmStep) {
        view.setButtonsEnabled(false);
        IJSONObject confirmPayload = RuntimeProperties.getJSONProvider().getJSONObject();
        if (confirmStep < CONFIRM_NETWORK) {
            IAPIClientProvider apiClient = app.getComponents().get(IAPIClientProvider.class);
            // Any nonzero client status is treated as trouble reaching the upstream server.
            if (apiClient.getStatus() != 0) {
                confirmPayload.put("confirmStep", CONFIRM_NETWORK);
                view.showConfirm("It looks like your device is currently having trouble communicating " +
                        "with " + RuntimeProperties.getUpstreamServer() + ". If you sign out, you may not be able to sign back in. Do you want " +
                        "to continue?",
                        Actions.SIGN_OUT, Actions.SIGN_OUT_CANCEL, confirmPayload.toString());
                return;
            }
        }

        if (confirmStep < CONFIRM_DRAFT && pendingDraft) {
            confirmPayload.put("confirmStep", CONFIRM_DRAFT);
            view.showConfirm("Signing out will lose data on your current map. " +
                            "Do you want to continue without saving?",
                    Actions.SIGN_OUT, Actions.SIGN_OUT_CANCEL, confirmPayload.toString());
            return;
        }
        
        // Collects the titles of maps in PENDING state, using the DAO on the calling thread. For
        // example, pending maps A and B produce "...for your maps: A, B. Do you want to continue
        // without syncing these maps?".
        if (confirmStep < CONFIRM_PENDING) {
            ICommonDAO dao = app.getDAO();
            dao.open();
            UserAccount account = dao.getOfflineAccount();
            List<AnyMap> listMaps = AnyMap.getAllMaps(account);
            List<String> pendingMapTitles = new ArrayList<>();
            for (AnyMap any: listMaps) {
                AccountObject.State state = any.getMap().getState();
                if (state == AccountObject.State.PENDING) {
                    pendingMapTitles.add(any.getMap().getTitle());
                }
            }
            dao.close();
            if (pendingMapTitles.size() > 0) {
                confirmPayload.put("confirmStep", CONFIRM_PENDING);
                String message = "Signing out may lose updated data for your map";
                message += pendingMapTitles.size() > 1? "s: ": ": ";
                message += StringUtils.join(pendingMapTitles, ", ");
                message += ". Do you want to continue without syncing ";
                message += pendingMapTitles.size() > 1? "these maps": "this map";
                message += "?";
                view.showConfirm(message,
                        Actions.SIGN_OUT, Actions.SIGN_OUT_CANCEL, confirmPayload.toString());
                return;
            }
        }

        signOut();
    }

    /**
     * The background part closes any draft, deletes the account through the API client, resets the
     * metrics user id and clears the stored account, tracks and settings, then returns an empty
     * string. On the main thread an empty result leads to sign-in, and any other result re-enables
     * the buttons.
     */
    private void signOut() {
        onBackgroundThread(() -> {
            SQLiteDAO dao = app.getDAO();
            if (pendingDraft) {
                // The draft is closed before dao.open() is called here.
                OpenMapOptions.initial.processClose(dao);
            }
            dao.open();
            UserAccount account = dao.getOfflineAccount();
            RequestProperties.setActingAccount(account);
            IAPIClientProvider apiClientProvider = app.getComponents().get(IAPIClientProvider.class);
            apiClientProvider.deleteAccount(account);
            String userId = "";
            app.getComponents().get(MetricReporting.class).setUserId(userId);

            RequestProperties.setActingAccount(null);
            OpenMapOptions.clearAccount(dao);
            TrackPickerPresenter.clearVisibleTracks(dao);
            dao.clearSettings();
            dao.close();
            return "";
        }, (errorMessage) -> {
            if (view == null) return;
            if(errorMessage.length() == 0) {
                view.gotoSignIn();
            } else {
                view.setButtonsEnabled(true);
            }
        });
    }

    /**
     * The constructor is private, so presenters are built only through this factory, which also
     * creates the tagged logger.
     */
    public static AccountDetailsPresenter create(
            MobileApp app,
            View view,
            Scheduler mainThread,
            ILogFactory logFactory) {
        return new AccountDetailsPresenter(app, view, mainThread, logFactory.getLogger("AccountDetailsP"));
    }


}
