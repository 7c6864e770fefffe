/*
 * Declares priority, dismissal, image and close callbacks for implementers.
 */
package unnamed;

public interface Lifecycle2 {

   public abstract int getPriority();

   public abstract void dismiss();

   public abstract void setImage(Picture picture);

   public abstract void onClose();
}
