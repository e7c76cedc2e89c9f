package feve.mobile.ui;

/**
 * One stored search. Defaults: id 0, originId and destinationId "0", the other strings empty.
 */
public class ServiceInfo{

	public int id = 0;
	public String originId = "0";
	public String originName = "";
	public String destinationId = "0";
	public String destinationName = "";
	public String description = "";
}
