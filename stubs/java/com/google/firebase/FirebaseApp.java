/*
 * Stand-in for Firebase (com.google.firebase:firebase-common), which is not served here. It keeps
 * what it is told in memory (the data collection flag) and sends nothing anywhere.
 */
package com.google.firebase;

public class FirebaseApp {
    private static final FirebaseApp INSTANCE = new FirebaseApp();

    private volatile boolean dataCollectionDefaultEnabled = true;

    public static FirebaseApp getInstance() {
        return INSTANCE;
    }

    public boolean isDataCollectionDefaultEnabled() {
        return dataCollectionDefaultEnabled;
    }

    /**
     * Null clears the choice, which leaves collection on, as Firebase does without a manifest flag.
     */
    public void setDataCollectionDefaultEnabled(Boolean enabled) {
        dataCollectionDefaultEnabled = enabled == null || enabled;
    }
}
