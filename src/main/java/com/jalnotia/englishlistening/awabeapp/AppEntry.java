package com.jalnotia.englishlistening.awabeapp;

import java.io.Serializable;

/**
 * One app of the "other apps" list, read from the app-list database (table app) and passed to
 * the promotion dialogs as an Intent extra.
 */
public class AppEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String des;
    private String icon;
    private String linkIcon;
    private String strpackage;

    public AppEntry() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLinkIcon() {
        return linkIcon;
    }

    public void setLinkIcon(String linkIcon) {
        this.linkIcon = linkIcon;
    }

    public String getStrpackage() {
        return strpackage;
    }

    public void setStrpackage(String strpackage) {
        this.strpackage = strpackage;
    }
}
