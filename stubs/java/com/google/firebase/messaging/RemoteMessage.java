// Stand-in for Firebase's RemoteMessage: the message bundle and its data map, built once by whoever reads it
// first. Java, so the map keeps platform types as the calling code expects.
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.Map;

public class RemoteMessage {
    public final Bundle bundle;
    /**
     * Null until assigned here; Firebase's getData builds the map from the bundle itself.
     */
    public Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
