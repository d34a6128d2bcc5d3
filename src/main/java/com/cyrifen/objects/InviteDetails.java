/*
 * Immutable value tying a user to an event and, optionally, an invite; callers build it through
 * create, which feeds AutoValue's generated subclass.
 */
package com.cyrifen.objects;

import android.support.annotation.Nullable;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class InviteDetails {

    public static InviteDetails create(String eventPublicId, String userId, String invitePublicId) {
        return new AutoValue_InviteDetails(eventPublicId, userId, invitePublicId);
    }

    public abstract String eventPublicId();
    public abstract String userId();
    /**
     * Only this property may be null; the generated constructor throws NullPointerException if
     * eventPublicId or userId is null.
     */
    @Nullable
    public abstract String invitePublicId();
}
