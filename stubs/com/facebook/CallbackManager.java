// Stand-in for the Facebook SDK, a sign-in service not rebuilt here. The stand-in sign-in starts
// no activity, so no activity result is ever meant for it.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
