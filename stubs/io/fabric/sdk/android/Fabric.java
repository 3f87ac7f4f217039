// Stand-in for Fabric: starts the app's kits; the stand-in kits need no start-up work, so it does
// nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
