/*
 * Serializable holder for the download token that JsonUpdate fills in from an update response.
 */
package com.android.isale.entity;

import java.io.Serializable;

public class NetVersionForUpadate implements Serializable {
	
	private static final long serialVersionUID = 7094617548521776441L;
	
	private String download_token;

	public String getDownload_token() {
		return download_token;
	}

	public void setDownload_token(String download_token) {
		this.download_token = download_token;
	}
}
