/*
 * Row type of the local_user table, with one object per account that has logged in on this device,
 * holding credentials, profile names and the last login time. LocalUserDao looks rows up by
 * account and orders them by a last_login_date column to find the latest user. Most fields have
 * both a getter and a setter, but staffAliasId has only a getter and logout has only a setter.
 */
package com.android.isale.domain;

import com.leaf.library.db.annotation.Column;
import com.leaf.library.db.annotation.Key;
import com.leaf.library.db.annotation.Table;
import java.util.Date;

/** A user who logged in on this device. */
@Table(name = "local_user")
public class LocalUserDomain {

    /**
     * Marked autoIncrease, unlike the String keys of the other domains, and boxed so that it can
     * stay null on an object that has not been stored yet.
     */
    @Key(autoIncrease = true)
    @Column
    private Integer id;

    /**
     * LocalUserDao.findLocalUserDomain matches rows on this value and keeps only the first match,
     * so each account is expected to have a single row.
     */
    @Column
    private String account;

    @Column
    private String password;

    @Column
    private String handPass;

    @Column
    private String staffAliasId;

    /**
     * Boxed Integer, so it is null until setLogout is called, rather than defaulting to 0.
     */
    @Column
    private Integer logout;

    @Column
    private String c5Name;

    @Column
    private String login;

    @Column
    private String name;

    @Column
    private String channelNumber;

    @Column
    private String c3Code;

    /**
     * The latest login time; LocalUserDao.getLastUser sorts by a last_login_date column in
     * descending order and takes one row, so the newest value decides which user counts as last.
     */
    @Column
    private Date lastLoginDate;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getHandPass() {
        return handPass;
    }

    public void setHandPass(String handPass) {
        this.handPass = handPass;
    }

    public String getStaffAliasId() {
        return staffAliasId;
    }

    public void setLogout(Integer logout) {
        this.logout = logout;
    }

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

    public String getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(String channelNumber) {
        this.channelNumber = channelNumber;
    }

    public String getC3Code() {
        return c3Code;
    }

    public void setC3Code(String c3Code) {
        this.c3Code = c3Code;
    }

    public Date getLastLoginDate() {
        return lastLoginDate;
    }

    public void setLastLoginDate(Date lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }
}
