/*
 * Three key callbacks; the implementations shown return whether they consumed the key.
 */
package unnamed;

public interface KeyHandler {
	boolean onKeyPress(int keyCode);

	boolean onKeyUp(int keyCode);

	boolean onKeyDown(int keyCode);
}
