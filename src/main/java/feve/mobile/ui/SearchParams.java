/*
 * Holds a search name and a search date whose time of day is reset to midnight when it is set.
 */
package feve.mobile.ui;

import java.util.Date;

public class SearchParams {
	String name;
	Date date;
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setDate(Date date) {
		// The caller's Date object is stored and then changed in place, and a null date fails on
		// the next line.
		this.date=date;
		this.date.setHours(0);
		this.date.setMinutes(0);
		this.date.setSeconds(0);
	}
	
	public Date getDate() {
		return this.date;
	}
}
