/*
 * Operations that shared code asks of a platform screen: closing it, alert, confirm and password
 * dialogs, a waiting indicator, location and camera permission checks and requests, launching
 * another screen, and keeping the display awake.
 */
package org.welvavio.compatibility;

public interface BaseView {
    void finish();
    void finish(String title, String message);
    void showAlert(String body);
    void showAlert(String msg, String title, String buttonText);
    void showConfirm(String title, String msg, String positiveButton);
    void showConfirm(String title, String msg, String positiveButton, String negativeButton);
    void showPasswordPrompt(String title, String msg, String button);
    void showWaitingWithoutStackControl(String msg, String title, String cancelButton, boolean exitOnCancel, boolean cancelable);
    boolean getLocationPermission();
    void requestLocationPermission(String callbackMethod);

    /**
     * The target is named by URL and class name, and its argument is passed as a serialized
     * string; the four-argument form adds an id.
     */
    void launch(String url, String className, String serializedObject);
    void launch(String url, String className, String serializedObject, String id);
    void dismissWaiting();
    void keepScreenOn(boolean enable);
    
    boolean getCameraPermission();
    void requestCameraPermission();
}
