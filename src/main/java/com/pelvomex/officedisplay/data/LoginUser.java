/*
 * Holds one user's login data as a Serializable bean: user id, name, session id, two password
 * flags and a set of permission flags. Each field is filled through its setter and read back
 * through its matching getter. A new instance starts with null strings and every flag false until
 * it is set.
 */
package com.pelvomex.officedisplay.data;

import java.io.Serializable;

public class LoginUser implements Serializable {
    /**
     * These are instance fields, not static ones, so tag and isDebug are written out with every
     * serialized object.
     */
    private final String tag = this.getClass().getName();
    private final boolean isDebug = false;

    /**
     * Changing this value makes streams written with the old value fail to deserialize with
     * InvalidClassException.
     */
    public static final long serialVersionUID = 1L;
    private String userId;
    private String userName;
    private String userSessionId;
    /**
     * Password state flags, independent of the permission flags below.
     */
    private boolean pwdTimeLimitExceed;
    private boolean pwdSecure;
    /**
     * Per-user permission flags; each is set on its own and stays false unless its setter is
     * called.
     */
    private boolean authCreate;
    private boolean authUpload;
    private boolean authDownload;
    private boolean authReadonly;
    private boolean authFileLink;
    private boolean authGuestFolder;
    private boolean authSharedFolder;
    private boolean admin;
    private boolean license;

    public LoginUser() {
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserSessionId(String userSessionId) {
        this.userSessionId = userSessionId;
    }

    public void setPwdTimeLimitExceed(boolean pwdTimeLimitExceed) {
        this.pwdTimeLimitExceed = pwdTimeLimitExceed;
    }

    public void setPwdSecure(boolean pwdSecure) {
        this.pwdSecure = pwdSecure;
    }

    public void setAuthCreate(boolean authCreate) {
        this.authCreate = authCreate;
    }

    public void setAuthUpload(boolean authUpload) {
        this.authUpload = authUpload;
    }

    public void setAuthDownload(boolean authDownload) {
        this.authDownload = authDownload;
    }

    public void setAuthReadonly(boolean authReadonly) {
        this.authReadonly = authReadonly;
    }

    public void setAuthFileLink(boolean authFileLink) {
        this.authFileLink = authFileLink;
    }

    public void setAuthGuestFolder(boolean authGuestFolder) {
        this.authGuestFolder = authGuestFolder;
    }

    public void setAuthSharedFolder(boolean authSharedFolder) {
        this.authSharedFolder = authSharedFolder;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setLicense(boolean license) {
        this.license = license;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    public boolean getPwdTimeLimitExceed() {
        return pwdTimeLimitExceed;
    }

    public boolean getPwdSecure() {
        return pwdSecure;
    }

    public boolean getAuthCreate() {
        return authCreate;
    }

    public boolean getAuthUpload() {
        return authUpload;
    }

    public boolean getAuthDownload() {
        return authDownload;
    }

    public boolean getAuthReadonly() {
        return authReadonly;
    }

    public boolean getAuthFileLink() {
        return authFileLink;
    }

    public boolean getAuthGuestFolder() {
        return authGuestFolder;
    }

    public boolean getAuthSharedFolder() {
        return authSharedFolder;
    }

    public boolean getAdmin() {
        return admin;
    }

    public boolean getLicense() {
        return license;
    }

    public void log(String text) {
    }
}
