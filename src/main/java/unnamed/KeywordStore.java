/*
 * Persists keyword/description string pairs as one binary record through WebUtils and rebuilds
 * them from a named record. Both directions use the same layout: an int count, then count pairs of
 * modified-UTF strings, keyword before description.
 */
package unnamed;

import com.pellanex.xbrowser.WebUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class KeywordStore   
{                                 
    /**
     * Parallel to descriptions: index i of both arrays forms one pair, and count says how many
     * leading slots are in use.
     */
    public String[] keywords;     
    public String[] descriptions; 
    public int count;             
    
    public final void save() {
        try {
           
           ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
           DataOutputStream datastream = new DataOutputStream(bytestream);

           datastream.writeInt(count);
           
                for (int i = 0; i < count; i++) {
                    // Null entries are written as empty strings, and load keeps them as empty
                    // strings rather than null.
                    datastream.writeUTF((null == keywords[i]) ? "" : keywords[i]);
                    datastream.writeUTF((null == descriptions[i]) ? "" : descriptions[i]);
                }

                WebUtils.writeRecord("keyword.profile", bytestream.toByteArray(), true);
                return;
            }

            catch (Exception e) {
                e.printStackTrace();
                return;
            }
        
    }
    
    public static KeywordStore load(String param) {
        try {
            byte[] data = WebUtils.readRecord(param, false);
            if (null == data) {
                return null;
            }
            final KeywordStore result = new KeywordStore();
            final ByteArrayInputStream input = new ByteArrayInputStream(data);
            final DataInputStream datainput = new DataInputStream(input);
            // The constructor gives the arrays 10 slots, so a stored count above 10 ends in the
            // catch below with a null result.
            result.count = datainput.readInt();
            for (int i = 0; i < result.count; ++i) {
                result.keywords[i] = datainput.readUTF();
                result.descriptions[i] = datainput.readUTF();
            }
            System.gc();
            return result;
        }catch (final Exception e2) {
            
            return null;
        }
       
    }


	public  KeywordStore()   
      
    {
        this.count = 0;
        this.keywords = new String[10];
        this.descriptions = new String[10];
    }
}
