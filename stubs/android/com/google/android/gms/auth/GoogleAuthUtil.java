/*
 * Stand-in for Google sign-in (play-services-auth's GoogleAuthUtil), which needs Google Play
 * services on a device. getToken hands out a bearer token for the chosen account: "signin." and
 * the account name. The stand-in YouTube API (stubs/servers) accepts it for accounts it knows.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static final String TOKEN_PREFIX = "signin.";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("No account chosen");
        }
        return TOKEN_PREFIX + accountName;
    }

    public static void invalidateToken(Context context, String token) {
    }
}
