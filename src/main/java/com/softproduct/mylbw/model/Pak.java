package com.softproduct.mylbw.model;

import org.json.JSONObject;

/**
 * A PAK (licence code) of this installation, with its state as the server reports it.
 */
public class Pak {
    private String login;
    private String password;
    /**
     * fromJson never reads this or the password; both stay null after parsing.
     */
    private String error;
    private boolean reader;
    private boolean blocked;
    private boolean valid;
    private boolean activated;

    public Pak() {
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

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public boolean isReader() {
        return reader;
    }

    public void setReader(boolean reader) {
        this.reader = reader;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    /** Fills the fields from a PakJson object (login, reader, blocked, valid, activated). */
    public static Pak fromJson(JSONObject json) {
        // Only login and the four flags are read; a missing flag gives false.
        Pak pak = new Pak();
        // A missing key or JSON null gives null, not "" or "null".
        pak.setLogin(json.isNull("login") ? null : json.optString("login"));
        pak.setReader(json.optBoolean("reader"));
        pak.setBlocked(json.optBoolean("blocked"));
        pak.setValid(json.optBoolean("valid"));
        pak.setActivated(json.optBoolean("activated"));
        return pak;
    }
}
