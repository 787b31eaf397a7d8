/*
 * Holds the c5Name, login and name values of the login reply's userDto; LocalUserDomain keeps the
 * same three names as columns.
 */
package com.android.isale.entity;

/** The userDto of the login reply. */
public class InfoEntity {

    private String c5Name;

    private String login;

    private String name;

    public String getC5Name() {
        return c5Name;
    }

    public void setC5Name(String c5Name) {
        this.c5Name = c5Name;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
