/*
 * Plain aggregate of a user's channel number, c3Code, a list of AppEntity and one InfoEntity, with
 * getters and setters that perform no checks.
 */
package com.android.isale.entity;

import java.util.List;

public class UserInfoEntity {
	private String channelNumber;
	private List<AppEntity> appList;
	private InfoEntity userDto;
	private String c3Code;
	
	public String getChannelNumber() {
		return channelNumber;
	}
	public void setChannelNumber(String channelNumber) {
		this.channelNumber = channelNumber;
	}
	public List<AppEntity> getAppList() {
		return appList;
	}
	/**
	 * The list reference is stored as given, so later changes made by the caller show through
	 * getAppList.
	 */
	public void setAppList(List<AppEntity> appList) {
		this.appList = appList;
	}
	public InfoEntity getUserDto() {
		return userDto;
	}
	public void setUserDto(InfoEntity userDto) {
		this.userDto = userDto;
	}
	public String getC3Code() {
		return c3Code;
	}
	public void setC3Code(String c3Code) {
		this.c3Code = c3Code;
	}

}
