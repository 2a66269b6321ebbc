package com.softproduct.mylbw.model;

/**
 * An annotation group. A new group gets its uuid from the store's createGroup (setUuid);
 * {@link #isNew()} is true while it is not yet on the server.
 */
public class Group {
    private String uuid;
    private String name;
    /**
     * master, personal and shared are independent flags; nothing here keeps them mutually
     * exclusive.
     */
    private boolean master;
    private boolean personal;
    private boolean shared;
    private String shareName;
    /**
     * Set by the caller; nothing in this class clears it once the group is on the server.
     */
    private boolean isNew;

    public Group() {
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMaster() {
        return master;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    public boolean isPersonal() {
        return personal;
    }

    public void setPersonal(boolean personal) {
        this.personal = personal;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public String getShareName() {
        return shareName;
    }

    public void setShareName(String shareName) {
        this.shareName = shareName;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }
}
