/*
 * Declares the show, hide, enter and leave hooks that BaseWidget implements.
 */
package unnamed;

public interface Lifecycle{
    
    public void onShow();
    public void onHide();
    public void onEnter();
    public void onLeave();
    
}
