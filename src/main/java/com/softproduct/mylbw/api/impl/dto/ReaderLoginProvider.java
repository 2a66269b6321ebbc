package com.softproduct.mylbw.api.impl.dto;

/**
 * How a reader signs in: with a login and password ({@link SocialNet#NONE}), a social network, or an
 * OpenID provider (OPEN_ID with its provider id).
 */
public class ReaderLoginProvider {
    private SocialNet type;
    /**
     * Set only by the String constructor, which also makes the type OPEN_ID; the other
     * constructors leave it null.
     */
    private String providerId;

    public ReaderLoginProvider() {
    }

    /** An OpenID provider. */
    public ReaderLoginProvider(String providerId) {
        this.type = SocialNet.OPEN_ID;
        this.providerId = providerId;
    }

    public ReaderLoginProvider(SocialNet type) {
        this.type = type;
    }

    public SocialNet getType() {
        return type;
    }

    public void setType(SocialNet type) {
        this.type = type;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    /**
     * Reads the provider from its external value: null or empty is NONE, the name of a SocialNet (any case) is
     * that network, any other value is the id of an OpenID provider.
     */
    public static ReaderLoginProvider createFromExternalValue(String value) {
        if (value == null || value.isEmpty()) {
            return new ReaderLoginProvider(SocialNet.NONE);
        }
        // Network names are tried before the OpenID fallback. An OpenID provider whose id equals a
        // network name, such as "twitter", is read as that network. The value "open_id" gives
        // OPEN_ID with a null provider id.
        for (SocialNet net : SocialNet.values()) {
            if (net.name().equalsIgnoreCase(value)) {
                return new ReaderLoginProvider(net);
            }
        }
        // The id is kept in the case given; only network names are matched without case.
        return new ReaderLoginProvider(value);
    }
}
