package com.cyrifen.objects;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class InviteDetails {

    public static InviteDetails create(String eventPublicId, String userId, String invitePublicId) {
        return new AutoValue_InviteDetails(eventPublicId, userId, invitePublicId);
    }

    public abstract String eventPublicId();
    public abstract String userId();
    public abstract String invitePublicId();
}
