/*
 * Serializable holder for one size value, kept as text, taken from the "fsize" key of a version's
 * nested binary object.
 */
package com.android.isale.entity;

import java.io.Serializable;

public class BinaryEntity implements Serializable {

	private static final long serialVersionUID = -316201071930356518L;
	private String fsize;
	
	public String getFsize() {
		return fsize;
	}
	public void setFsize(String fsize) {
		this.fsize = fsize;
	}
	
	
}
