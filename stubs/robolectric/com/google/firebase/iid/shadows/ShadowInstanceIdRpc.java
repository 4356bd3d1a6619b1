// Robolectric-side stand-in of the device: on a real phone Google Play services answers the push
// token request that firebase-iid sends it (its package-private class zzau in 20.1.5, which asks
// the Play services app over Intents and Messengers); the Robolectric device has no such app, so the
// request would fail with MISSING_INSTANCEID_SERVICE. Tests that fetch a token register this shadow
// (@Config(shadows = ShadowInstanceIdRpc.class)); it answers as Play services does, with a new token
// for the app's instance id (the request's "appid").
package com.google.firebase.iid.shadows;

import android.os.Bundle;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.firebase.iid.zzau")
public class ShadowInstanceIdRpc {
    @Implementation
    protected Bundle zza(Bundle request) {
        Bundle response = new Bundle();
        response.putString("registration_id", request.getString("appid") + ":" + UUID.randomUUID());
        return response;
    }
}
