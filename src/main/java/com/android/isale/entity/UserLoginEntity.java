/*
 * A Serializable pair of strings, atype and aliasType, each read and written through a plain
 * getter and setter.
 */
package com.android.isale.entity;

import java.io.Serializable;

public class UserLoginEntity implements Serializable {

    private String atype;

    private String aliasType;

    public String getAtype() {
        return atype;
    }

    public void setAtype(String atype) {
        this.atype = atype;
    }

    public String getAliasType() {
        return aliasType;
    }

    public void setAliasType(String aliasType) {
        this.aliasType = aliasType;
    }
}
