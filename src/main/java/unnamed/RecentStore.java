/*
 * Two parallel string arrays of 15 slots with a use count; the owner argument is not kept.
 */
package unnamed;

public final class RecentStore   
{                                
    public String[] keys;        
    public String[] values;      
    public int count;            
    
    public RecentStore(final NewsData owner) {
        this.count = 0;
        this.keys = new String[15];
        this.values = new String[15];
    }
}
