/*
 * Serializable push record that adds a push id and a device udid to the fields it inherits from
 * PushRecordBean, with plain getters and setters.
 */
package com.nordevan.lgd.bean;

import java.io.Serializable;

public class JinPushRecordBean extends PushRecordBean implements Serializable {
    private String j_push_id;
    private String udid;

    public String getJ_push_id() {
        return j_push_id;
    }

    public String getUdid() {
        return udid;
    }

    public void setJ_push_id(String j_push_id) {
        this.j_push_id = j_push_id;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }
}
