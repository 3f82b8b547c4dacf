/*
 * Presenter that shows one base64-encoded image with an optional share action. "start" reads the
 * title, file name, file type, image data and share flag from its payload and keeps them in
 * fields. SHARE and CLOSE later use those fields, so "start" has to be dispatched first.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.mobile.MobileApp;

public class ImagePresenter extends BasePresenter<ImagePresenter.View> {

    public static class Actions extends BasePresenter.Actions {
        public static final String SHARE = "image/share";
        public static final String CLOSE = "image/close";
    }


    public interface View extends BaseView {
        void setTitle(CharSequence title);
        boolean displayImage(String b64Image);
        void updateMenuActions(int actions);
        boolean doShare(String filename, String filetype, String b64Image);
    }

    /**
     * Bit flag passed to updateMenuActions; 0 means no menu actions.
     */
    public static final int ACTIONS_SHARE = 0x00000001;

    private boolean allowShare;
    private String title;
    private String filename;
    private String filetype;
    private String b64Image;

    private ImagePresenter(MobileApp app, View view, Scheduler mainThread, ILogger log) {
        super(app, view, mainThread, log);
    }

    @Override
    public void dispatchAction(String action, String payloadJson, int triggerId) {
        switch (action) {
            case "start":
                IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);

                title = payload.getString("title");
                filename = payload.getString("filename");
                filetype = payload.getString("filetype");
                b64Image = payload.getString("b64Image");
                // Sharing is allowed unless the payload sets allowShare to false.
                allowShare = payload.getBoolean("allowShare",true);

                view.setTitle(title);
                view.updateMenuActions((allowShare ? ACTIONS_SHARE : 0));

                // If rendering fails, the alert's action is "finish", so dismissing it ends the
                // screen.
                if (!view.displayImage(b64Image)) {
                    view.showAlert("Unable to render QR Code","finish","");
                }
                break;
            case Actions.SHARE:
                // Shares the values stored by "start"; if the view reports failure, an alert is
                // shown that finishes the screen.
                if (!view.doShare(filename, filetype, b64Image)) {
                    view.showAlert("Unable to share QR Code", "finish", "");
                }
                break;
            case Actions.CLOSE:
                // Delegates to the base class "finish" handling with an empty payload and trigger
                // id 0.
                super.dispatchAction("finish", "", 0);
                break;
            default:
                super.dispatchAction(action, payloadJson, triggerId);
        }
    }

    public static ImagePresenter create(MobileApp app, View view, Scheduler uiThread, ILogFactory logFactory) {
        ImagePresenter presenter = new ImagePresenter(app, view, uiThread, logFactory.getLogger("ImageP"));
        return presenter;
    }
}
