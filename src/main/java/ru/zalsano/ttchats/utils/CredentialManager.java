/*
 * Keeps one shared CredentialManager, created lazily on the first getInstance call, which holds a
 * GoogleAccountCredential so other code can store it once with setCredential and read it back
 * later.
 */
package ru.zalsano.ttchats.utils;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

public class CredentialManager {
    private GoogleAccountCredential mCredential;
    private static CredentialManager mCredentialManager;

    public static CredentialManager getInstance(){
        if(mCredentialManager == null){
            synchronized (CredentialManager.class) {
                mCredentialManager = new CredentialManager();
            }
        }
        return mCredentialManager;
    }

    public GoogleAccountCredential getCredential() {
        // Returns null until setCredential has been called.
        return mCredential;
    }

    public void setCredential(GoogleAccountCredential credential) {
        mCredential = credential;
    }
}
