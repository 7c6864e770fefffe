/*
 * Holds a label, a link, and up to ten label/value pairs; count gives the number in use.
 */
package unnamed;

public final class ConfigEntry {
	
	public String label=null;
	public String url=null;
	
	public int count=0;
	public String[] labels=new String[10];
	public String[] values=new String[10];
	
	public ConfigEntry(ListState at) {

	}
}
