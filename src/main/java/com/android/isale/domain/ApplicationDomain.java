/*
 * Row type of the application table: a String key id plus cname and icon columns, each read and
 * written through a plain getter and setter.
 */
package com.android.isale.domain;

import com.leaf.library.db.annotation.Column;
import com.leaf.library.db.annotation.Key;
import com.leaf.library.db.annotation.Table;

@Table(name = "application")
public class ApplicationDomain {

    /**
     * Declared without autoIncrease, unlike LocalUserDomain's id, so a value is set on the object
     * rather than generated.
     */
    @Key
    @Column
    private String id;

    @Column
    private String cname;

    @Column
    private String icon;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
