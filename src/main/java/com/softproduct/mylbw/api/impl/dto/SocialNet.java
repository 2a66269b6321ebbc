package com.softproduct.mylbw.api.impl.dto;

/**
 * The ways of signing in a reader: NONE is login and password, OPEN_ID an OpenID provider, RABRS the RABRS web
 * sign-in, the others social networks.
 */
public enum SocialNet {
    /**
     * createFromExternalValue matches these names without case, so renaming a constant changes
     * which values it accepts.
     */
    NONE,
    FACEBOOK,
    TWITTER,
    GOOGLEPLUS,
    OPEN_ID,
    RABRS
}
