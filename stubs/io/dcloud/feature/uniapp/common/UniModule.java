// Stand-in for the uni-app host's SDK, which no registry serves: written from MainModule's use only.
// The host creates the module and sets mWXSDKInstance before it calls any JS method.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniModule {
    public Instance mWXSDKInstance;

    /** What the host hands each module: the page's instance, around the app's Context. */
    public static class Instance {
        private final Context context;

        public Instance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
