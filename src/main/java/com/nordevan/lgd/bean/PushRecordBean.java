package com.nordevan.lgd.bean;

import java.io.Serializable;

/**
 * The device registration record uploaded for push: channel type, app version, device token,
 * device platform, device id and package.
 */
public class PushRecordBean implements Serializable {
    private String ch_type;
    private String app_version;
    private String device_token;
    private String platform;
    private String device_id;
    private String package_id;

    public void setCh_type(String ch_type) {
        this.ch_type = ch_type;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public void setDevice_token(String device_token) {
        this.device_token = device_token;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setPackage_id(String package_id) {
        this.package_id = package_id;
    }
}
