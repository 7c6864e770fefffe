/*
 * Callback contract through which a ProfileUpdater reports being selected or having its string
 * value changed.
 */
package unnamed;

public interface ActionHandler {
	public abstract void onItemSelected(ProfileUpdater source);
	public abstract void onItemChanged(ProfileUpdater source, String value);
}
