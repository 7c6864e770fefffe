/*
 * Pairs a new Cursor of settings with an enabled flag that starts true.
 */
package unnamed;

final class ConfigHolder {
	public Cursor settings;
	public boolean enabled = true;

	public ConfigHolder() {
		settings = new Cursor();
	}
}
