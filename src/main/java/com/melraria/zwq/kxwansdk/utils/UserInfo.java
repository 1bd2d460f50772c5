/*
 * Holds one saved account: game id, login name, uid and key. KxwServiceAccountActivity finds an
 * entry by login name and game id to read its key, and the tests build one per login for
 * KxwBaseActivity.addUser.
 */
package com.melraria.zwq.kxwansdk.utils;

import java.io.Serializable;

public class UserInfo implements Serializable {
    private String gid;
    private String loginName;
    private String uid;
    private String key;

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
