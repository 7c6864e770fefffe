/*
 * Restores a saved news snapshot from the X_NEWS_DATA record. The record holds count-prefixed top
 * news title/url pairs, then the headline, summary and source strings, then count-prefixed local
 * and hot news pairs. Returns null when the record is absent or any read fails.
 */
package unnamed;

import com.pellanex.xbrowser.WebUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class NewsData {
	
	public String headline = null;
	public String summary = null;
	public String source = null;
	public TextBuffer topNews = new TextBuffer(this);
	public RecentStore localNews = new RecentStore(this);
	public StringTable hotNews = new StringTable(this);
	
	/**
	 * Loads the news data from the record store.
	 *
	 */
	public static NewsData load(){
		NewsData data=null;
		byte[] buf=null;
		ByteArrayInputStream bi;
		DataInputStream dis;
		int i=0;
		try {
			buf=WebUtils.readRecord("X_NEWS_DATA", false);
			if(null==buf){
				return null;
			}
			data=new NewsData();
			bi=new ByteArrayInputStream(buf);
			dis=new DataInputStream(bi);
			// Stored counts are used as read. A count larger than the target arrays throws, and
			// the catch below turns that into a null result.
			data.topNews.count=dis.readInt();
			
			for(i=0;i<data.topNews.count;i++){
				data.topNews.titles[i]=dis.readUTF();
				data.topNews.urls[i]=dis.readUTF();
			}
			data.headline=dis.readUTF();
			data.summary=dis.readUTF();
			data.source=dis.readUTF();
			
			data.localNews.count=dis.readInt();
			for(i=0;i<data.localNews.count;i++){
				data.localNews.keys[i]=dis.readUTF();
				data.localNews.values[i]=dis.readUTF();
			}
			data.hotNews.count=dis.readInt();
			for(i=0;i<data.hotNews.count;i++){
				data.hotNews.names[i]=dis.readUTF();
				data.hotNews.values[i]=dis.readUTF();
			}
			System.gc();
		} catch (Exception e) {
			data=null;
		}
		return data;
	}
}
