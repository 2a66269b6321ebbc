package com.softproduct.mylbw.api.impl.dto;

/**
 * The credentials of a reader login attempt; {@link #getSocnet()} is the provider's external value
 * (see ReaderLoginProvider.createFromExternalValue).
 */
public class ReaderLoginDTO {
    private String login;
    private String password;
    private String socnet;

    public ReaderLoginDTO() {
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Null or empty means login and password; a SocialNet name in any case picks that network; any
     * other value is an OpenID provider id.
     */
    public String getSocnet() {
        return socnet;
    }

    public void setSocnet(String socnet) {
        this.socnet = socnet;
    }
}
