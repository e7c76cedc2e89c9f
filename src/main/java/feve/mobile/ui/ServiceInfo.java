package feve.mobile.ui;

/**
 * Defaults: code 0, label and value "0", the other strings empty.
 */
public class ServiceInfo{

	public int code = 0;
	public String label = "0";
	public String notes = "";
	public String value = "0";
	public String extra = "";
	public String status = "";
}
