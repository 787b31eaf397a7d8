/*
 * Row type of the module table, with one object per app module: a String key id, display names,
 * icon, URL, parent id, launch target and the integer type, show_type and is_new fields. id,
 * cname, name, icon, url and type have both getters and setters; parent_id, package_name,
 * activity_name, andriod_url and is_new have only getters; show_type has neither.
 */
package com.android.isale.domain;

import com.leaf.library.db.annotation.Column;
import com.leaf.library.db.annotation.Key;
import com.leaf.library.db.annotation.Table;

/** A module of the login reply's appList; field names are its JSON keys and its columns. */
@Table(name = "module")
public class ModuleDomain {

    /**
     * The key comes with the data and has no autoIncrease flag, so two modules with the same id
     * map to the same row.
     */
    @Key
    @Column
    private String id;

    @Column
    private String cname;

    @Column
    private String name;

    @Column
    private String icon;

    @Column
    private String url;

    /**
     * type, show_type and is_new are primitive ints, so a value that was never set reads as 0
     * rather than null.
     */
    @Column
    private int type;

    @Column
    private String parent_id;

    @Column
    private String package_name;

    @Column
    private String activity_name;

    @Column
    private String andriod_url;

    @Column
    private int show_type;

    @Column
    private int is_new;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getParent_id() {
        return parent_id;
    }

    public String getPackage_name() {
        return package_name;
    }

    public String getActivity_name() {
        return activity_name;
    }

    public String getAndriod_url() {
        return andriod_url;
    }

    public int getIs_new() {
        return is_new;
    }
}
