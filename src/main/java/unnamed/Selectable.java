/*
 * Contract for items that can be marked selected and report a label.
 */
package unnamed;

//可选择
public interface Selectable {

   public abstract void setSelected(boolean selected);

   public abstract String getLabel();
}
