package com.nordevan.lgd.bean;

import java.io.Serializable;

/**
 * A push platform's name and the registration id it handed out. It travels in an Intent extra
 * and is cached as Gson JSON.
 */
public class PushPlatformRegIdBean implements Serializable {
    private String platform;
    private String regId;

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getRegId() {
        return regId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    @Override
    public String toString() {
        return "PushPlatformRegIdBean{platform=" + platform + ", regId=" + regId + "}";
    }
}
