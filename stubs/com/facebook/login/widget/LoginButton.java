// Stand-in for the Facebook SDK, a sign-in service not rebuilt here: a click signs in at once
// with a token made up on this machine, and reports it to the registered callback. The button
// shows its own placeholder mark (stubs/res), and its own word where it is given no text.
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.R;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.login_button_mark, 0, 0, 0);
        setOnClickListener(v -> {
            AccessToken accessToken = new AccessToken("local-test-token");
            AccessToken.setCurrentAccessToken(accessToken);
            if (callback != null) {
                callback.onSuccess(new LoginResult(accessToken));
            }
        });
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(TextUtils.isEmpty(text) ? getContext().getString(R.string.login_button_text) : text, type);
    }

    // The stand-in sign-in grants every permission and starts no activity, so the permissions
    // and the fragment that would receive its result are not needed.
    public void setReadPermissions(String... permissions) {
    }

    public void setFragment(Fragment fragment) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
