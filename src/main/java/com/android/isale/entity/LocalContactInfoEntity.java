/*
 * Serializable record of one local contact: name, PY, number, FisrtSpell and ID, all strings with
 * matching getters and setters.
 */
package com.android.isale.entity;

import java.io.Serializable;

public class LocalContactInfoEntity implements Serializable {

	private static final long serialVersionUID = -8816882389340911472L;

	/**
	 * The fields are public, so callers can bypass the setters. Both paths read and write the same
	 * state.
	 */
	public String Name;
	public String PY;
	public String Number;
	public String FisrtSpell;
	public String ID;
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getPY() {
		return PY;
	}
	public void setPY(String pY) {
		PY = pY;
	}
	public String getNumber() {
		return Number;
	}
	public void setNumber(String number) {
		Number = number;
	}
	public String getFisrtSpell() {
		return FisrtSpell;
	}
	public void setFisrtSpell(String fisrtSpell) {
		FisrtSpell = fisrtSpell;
	}
	public String getID() {
		return ID;
	}
	public void setID(String iD) {
		ID = iD;
	}
	
	
}
