package com.galtevio.invite;

/**
 * Whether this build offers invites: the chat's invite button and eligibility check, and the
 * invite reminder notification.
 */
public class InviteEnabled {

    private static final boolean INVITE_ENABLED = true;

    public static boolean isInviteEnabled() {
        return INVITE_ENABLED;
    }
}
