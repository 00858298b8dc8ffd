/*
 * Serializable holder for one push notification's title, content and string extras, plus a flag
 * recording whether it was clicked; the fields are public and also reachable through accessors.
 */
package com.nordevan.lgd.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PushMessageBean implements Serializable {
    public String title = "";
    public String content = "";
    public Map<String, String> extra = new HashMap<>();
    public boolean isClick = false;

    /**
     * Assigns extra as given, so passing null here replaces the empty default map, unlike
     * setExtra.
     */
    public PushMessageBean(String title, String content, Map<String, String> extra) {
        this.title = title;
        this.content = content;
        this.extra = extra;
    }

    public String getContent() {
        return content;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    public String getTitle() {
        return title;
    }

    public boolean isClick() {
        return isClick;
    }

    public void setClick(boolean click) {
        isClick = click;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setExtra(Map<String, String> extra) {
        // A null argument is ignored and the current map is kept.
        if (extra != null) this.extra = extra;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
