// Stand-in for Google Play services' InstanceID: hands out a new random push token on each
// call, as a refreshed registration would.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final InstanceID INSTANCE = new InstanceID();

    public static InstanceID getInstance(Context context) {
        return INSTANCE;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        return getToken(authorizedEntity, scope, null);
    }

    /**
     * Returns a new token for the sender (authorizedEntity) and scope.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("No sender id");
        }
        return UUID.randomUUID().toString();
    }
}
