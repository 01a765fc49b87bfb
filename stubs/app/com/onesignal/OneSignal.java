// Stand-in for the OneSignal push SDK, which no registry here serves and which is not rebuilt: it
// holds just the two calls that MailTrashApplication.onCreate makes, and they do nothing.
package com.onesignal;

import android.content.Context;

public class OneSignal {

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {
        public void init() {
        }
    }
}
