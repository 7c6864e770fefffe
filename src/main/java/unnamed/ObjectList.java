/*
 * A growable object array that starts with five slots and grows by five; index checks throw the
 * shared Exceptions.indexOutOfBounds, and lookups compare by identity.
 */
package unnamed;

public final class ObjectList{

    private Object items[];
    private int size;
    private Class itemClass;
    
     public ObjectList(){
        items = new Object[5];
        size = 0;
        itemClass = null;
    }
     
     public final int size(){
         return size;
     }
     
     /**
      * When full, copies into an array five slots larger, so the second test then always passes.
      */
     public final void add(Object obj){
         if(size >= items.length){
             Object[] new_items = new Object[items.length + 5];
             System.arraycopy(items, 0, new_items, 0, items.length);
             items = new_items;
         }
         if(size < items.length){
             items[size] = obj;
             size++;
         }
     }
     
     /**
      * Accepts 0 through size, where size appends. Always builds a new array, five slots larger
      * only when full. Example: size 5 and capacity 5, insert at 2 gives capacity 10, keeps items
      * 0-1, puts obj at 2 and shifts old 2-4 to 3-5.
      */
     public final void insert(Object obj, int i){
         if(i < 0 || i > size)
             throw Exceptions.indexOutOfBounds;
         Object[] new_items;
         if(size >= items.length)
             new_items = new Object[items.length + 5];
         else
             new_items = new Object[items.length];
         if(i != 0)
             System.arraycopy(items, 0, new_items, 0, i);
         new_items[i] = obj;
         if(items.length > i)
             System.arraycopy(items, i, new_items, i + 1, size - i);
         items = new_items;
         size++;
     }
     
     public final void set(Object obj, int i){
         if(i < 0 || i >= size)
             throw Exceptions.indexOutOfBounds;
         else
             items[i] = obj;
     }
     
     /**
      * Removes only the first match, found with ==, not equals.
      */
     public final boolean remove(Object obj){
         boolean flag = false;
         int i = indexOf(obj);
         
         if(i != -1){
             flag = true;
             removeAt(i);
         }
         return flag;
     }
     
     public final void removeAt(int i){
         if(i < 0 || i >= size)
             throw Exceptions.indexOutOfBounds;
         for(int j = i; j < size - 1; j++)
             items[j] = items[j + 1];
             
         size--;
         // Nulls the freed last slot so the array keeps no stale reference.
         items[size] = null;
     }
     
     public final Object get(int i){
         if(i < 0 || i >= size)
             throw Exceptions.indexOutOfBounds;
         else
             return items[i];
     }
     
     public final int indexOf(Object obj){
         int i;
         for(i = 0; i < size && items[i] != obj; i++);
         if(i >= size)
             i = -1;
         return i;
     }

     /**
      * Keeps the current capacity.
      */
     public final void clear(){
         for(int i = 0; i < size; i++)
             items[i] = null;
     
         size = 0;
     }
     
}
