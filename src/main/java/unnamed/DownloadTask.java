/*
 * Downloads one HTTP resource into a device file. It splits the file into byte-range slices,
 * fetches them in parallel over connections from the shared ChannelPool, and records progress in a
 * ".cfg" metadata file so a stopped transfer can continue. The constructor opens the files and
 * reports a state code; resume then either probes the server or requests the slices still missing.
 * The pool calls back onHeaders, onData, onComplete and onStatus, which size the file, write each
 * chunk at its slice offset, hand freed connections to the next unfinished slice and finish or
 * fail the task, informing the DownloadManager listener. A connection and its slice are paired
 * through the index and lastIndex values recorded on both.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class DownloadTask{
//////////////////////////////////////////////////////////////////////////
	/*the connects require*/
	private boolean failed;
	/**
	 * Shared pool that opens, stops and releases the numbered HTTP connections used for every
	 * request.
	 */
	private ChannelPool requester;
	/**
	 * True while the ranged GET from sendRequest(true) is pending; onHeaders then reads the size
	 * from Content-Range, and onStatus or cancel fall back to a HEAD request.
	 */
	private boolean probing;
	/**
	 * Whether the server accepts byte ranges; only then are several slices built and each one sent
	 * its own Range header.
	 */
	private boolean acceptsRanges;
	
	/**
	 * Copy of the constructor's reset flag; when set, onHeaders derives a new file name from the
	 * response even though a save path exists.
	 */
	private boolean skipResume;
	/**
	 * Fixed to true in prepare, so the User-Agent header built in sendRequest and
	 * requestMissingSlices is never sent.
	 */
	private boolean omitUserAgent;
	/*download parameter*/
	private String originalUrl;	
	/**
	 * URL used for every request; onHeaders replaces it with the URL the pool reports, while
	 * originalUrl stays as the key written to the metadata.
	 */
	private String currentUrl;
	private String referer;	
	
	/**
	 * 0 until headers are read, -1 when the length is unknown or chunked, otherwise the size in
	 * bytes.
	 */
	private long totalLength;
	private long downloadedBytes;
	/**
	 * Size of each ranged slice in bytes; buildSlices divides by it, so it must be positive when
	 * ranges are used.
	 */
	private long sliceLength;
	/**
	 * True when prepareFile returned state 2 (no usable metadata), meaning headers still have to
	 * be fetched and parsed; onHeaders clears it on its first parse.
	 */
	private boolean resumable;
	
	/**
	 * Starts true and is cleared only by resume; completed is set only from outside through
	 * setCompleted.
	 */
	private boolean stopped;
	private boolean completed;
	
	/**
	 * The data file and its sidecar (the save path plus ".cfg") are opened together by prepareFile
	 * and closed together.
	 */
	private FileConnection dataFile = null;
	private FileConnection metaFile = null;
	private String savePath;
	
	/*estimate speed variables*/
	private long startTime;
	/**
	 * Time of the last updateSpeed pass; a second pass in the same millisecond returns early.
	 */
	private long lastTickTime;
	private long sessionBytes;
	private long speed;
	/**
	 * Set by stop so the next updateSpeed restarts the timing base and session count.
	 */
	private boolean speedReset;
	/**
	 * Five-slot ring of recent chunks: each entry's time field holds a chunk size in bytes and its
	 * total field the millisecond it arrived.
	 */
	private TimeCounter[] speedSamples;
	/**
	 * -1 until the first chunk; onData advances it modulo five before writing a sample.
	 */
	private int sampleIndex;
///////////////////////////////////////////////////////////////////////////
	/* watchdog variable */
	private RefreshTask watchdog;
	/**
	 * Watchdog ticks since the last header, data or completion callback; onTimeout fails the task
	 * once it passes 5.
	 */
	private int stallCount;
	private Timer timer;

	/**
	 * TimingState entries, one per byte range: startTime and endTime are the inclusive first and
	 * last byte, elapsed the next file offset to write, paused marks a finished range and running
	 * a range with a live request.
	 */
	private Vector slices;
	/**
	 * ConfigHolder entries, one per allowed parallel connection; enabled means the connection is
	 * free to take a slice.
	 */
	private Vector connections;
	private DownloadManager listener;
///////////////////////////////////////////////////////////////////////////
	public void setListener(DownloadManager listener){
		this.listener=listener;
	}
	public long getSpeed(){
		return speed;
	}	
	public long getTotalLength(){
		return totalLength;
	}
	public long getDownloadedBytes(){
		return downloadedBytes;
	}
	/**
	 * Percent done from the byte counters, 0 while the length is unknown (0 or -1); for example
	 * 512 of 2048 bytes gives 25.
	 */
	public int getProgress(){		
		int value=0;
		if(totalLength<=0){			
			return 0;
		}
		value=(int)((downloadedBytes*100)/totalLength);		
		return value;
	}	
	public String getOriginalUrl(){
		return originalUrl;
	}

	
	public String getSavePath(){
		return savePath;
	}
	
	/**
	 * Codes: 0 running, 1 completed, 2 stopped, 3 failed; a running task reports 0 even if failed
	 * or completed is set.
	 */
	public int getState(){
		int value=0;
		if(!stopped){
			value=0;//download
		}else if(completed){
			value=1;//completed
		}else if(failed){
			value=3;//failed
		}else{
			value=2;//stop
		}
		return value;
	}
	public boolean isRunning(){
		if(!stopped){
			return true;
		}
		return false;
	}
	public void setCompleted(boolean completed){
		this.completed=completed;		
	}
	public boolean isCompleted(){
		return completed;
	}

	
	/**
	 * Returns the prepareFile state through result[0], which needs at least one element: 0 failed,
	 * 1 metadata restored, 2 fresh download needing headers.
	 */
	public DownloadTask(int[] result,
					String url,
					String referer,
					String fileName,
					boolean reset,
					int threads,
					int sliceLength){
		result[0]=prepare(url,referer,fileName,reset,threads,sliceLength);
	}
	/**
	 * Resets every field, creates max idle connection holders and opens the target files without
	 * creating them (capacity 0, linked false); the file state decides resumable.
	 */
	private synchronized int prepare(String url,String referer,String fileName,boolean reset,int max,int sliceSize){
		failed=false;
		requester=ChannelPool.getInstance();		
		omitUserAgent=true;
		skipResume=reset;
		
		listener=null;
		currentUrl=url;
		originalUrl=url;
		this.referer=referer;
		totalLength=0;
		sliceLength=sliceSize;
		acceptsRanges=false;
		
		startTime=lastTickTime=System.currentTimeMillis();
		downloadedBytes=0;
		sessionBytes=0;
		
		watchdog=null;
		stallCount=0;
		timer=new Timer();
		
		sampleIndex=-1;
		speedSamples=new TimeCounter[5];
		for(int i=0;i < 5;i++){
			speedSamples[i]=new TimeCounter();
			speedSamples[i].total=speedSamples[i].time=0;
		}
		
		speedReset=true;
		speed=0;
		savePath=null;
		
		stopped=true;
		completed=false;		
		
		slices=new Vector();
		connections=new Vector();
		// Holders start with index -1, meaning no pool connection has been assigned yet.
		for(int i=0;i < max;i++){
			ConfigHolder holder=new ConfigHolder();
			holder.settings.index=holder.settings.lastIndex=-1;
			holder.enabled=true;
			connections.addElement(holder);
		}
		
		probing=false;
		// State 1 means loadMetadata restored the slices, so no header round trip is needed; state
		// 2 means size and range support are still unknown.
		int fileState=prepareFile(fileName,0,false);
		if(1==fileState){
			resumable=false;
		}else if(2==fileState){
			resumable=true;
		}else{
			resumable=false;
		}
		return fileState;
	}
	/**
	 * Final teardown: once timer.cancel runs the Timer rejects new tasks, so resume must not
	 * follow release.
	 */
	public synchronized void release(){
		if(null != watchdog){
			watchdog.cancel();
			watchdog=null;
		}
		timer.cancel();
		try{
			if(null != dataFile&&dataFile.isOpen()){
				dataFile.close();
				dataFile=null;
			}
			// Metadata is written after the data file closes but before metaFile closes, since
			// saveMetadata needs an open metaFile.
			saveMetadata();
			if(null != metaFile&&metaFile.isOpen()){
				metaFile.close();
				metaFile=null;
			}
		}catch(Exception e){

		}finally{
			dataFile=null;
			metaFile=null;
		}
		
		// Each holder's connection is stopped and its pool slot returned before both lists are
		// cleared.
		for(int i=0;i < connections.size();i++){
			ConfigHolder holder=((ConfigHolder)connections.elementAt(i));
			if(null != holder){	
					requester.stop(holder.settings);
					requester.release(holder.settings.index);				
			}			
		}
		
		connections.removeAllElements();
		slices.removeAllElements();
	}
	/**
	 * Starts the watchdog with a 20 second delay and period, then either probes the server (fresh
	 * file, size unknown) or requests every unfinished slice.
	 */
	public synchronized void resume(){
		failed=false;
		stopped=false;
		stallCount=0;	
		watchdog=new RefreshTask(this);
		timer.schedule(watchdog,20000L,20000L);
		
		// With totalLength 0 and resumable false nothing is requested here.
		if(totalLength==0){
			if(resumable){
				sendRequest(true);					
			}
		}else{
			requestMissingSlices();
		}		
	}
	/**
	 * Halts every connection, marks all holders free and all slices idle so a later resume can
	 * reassign them, then persists progress.
	 */
	public boolean stop(){
		failed=false;
		stopped=true;
		speedReset=true;
		if(null != watchdog){
			watchdog.cancel();
			watchdog=null;
		}		
		for(int i=0;i < connections.size();i++){
			ConfigHolder holder=(ConfigHolder)(connections.elementAt(i));
			requester.stop(holder.settings);	
			holder.enabled=true;
		}	
		for(int i=0;i < slices.size();i++){
			TimingState range=((TimingState)slices.elementAt(i));
			range.running=false;			
		}
		saveMetadata();
		return true;
	}
	/*sendRequest*/
	private synchronized boolean sendRequest(boolean probe){
		if(null == currentUrl||"".equals(currentUrl)){
			return false;
		}
		// Clears size and speed so onHeaders starts from a blank state.
		acceptsRanges=false;
		totalLength=0;
		sessionBytes=0;
		speed=0;
		boolean code=false;
		
		KeyValuePair ieHeader=new KeyValuePair("User-Agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)");
		
		if(probe){
			probing=true;
			KeyValuePair rangeHeader=new KeyValuePair("Range","bytes=0-1");
			if(null != referer&&referer.length() > 7){
				KeyValuePair refererHeader=new KeyValuePair("Referer",referer);
				if(omitUserAgent){
					code=requester.start(((ConfigHolder)connections.firstElement()).settings,currentUrl,"Get",new KeyValuePair[] { rangeHeader,refererHeader },null,this);
				}else{
					code=requester.start(((ConfigHolder)connections.firstElement()).settings,currentUrl,"Get",new KeyValuePair[] { rangeHeader,refererHeader,ieHeader },null,this);
				}
			}else{
				if(omitUserAgent){
					code=requester.start(((ConfigHolder)connections.firstElement()).settings,currentUrl,"Get",new KeyValuePair[] { rangeHeader },null,this);
				}else{
					code=requester.start(((ConfigHolder)connections.firstElement()).settings,currentUrl,"Get",new KeyValuePair[] { rangeHeader,ieHeader },null,this);
				}
			}
		}else{
			probing=false;
			if(null != referer&&referer.length() > 7){
				KeyValuePair refererHeader=new KeyValuePair("Referer",referer);
				if(omitUserAgent){
					code=requester.start(((ConfigHolder)connections.firstElement()).settings,currentUrl,"Head",new KeyValuePair[] {refererHeader },null,this);
				}else{
					code=requester.start(((ConfigHolder)connections.firstElement()).settings,currentUrl,"Head",new KeyValuePair[] { refererHeader,ieHeader },null,this);
				}
			}else{
				if(omitUserAgent){
					code=requester.start(((ConfigHolder)connections.firstElement()).settings,currentUrl,"Head",null,null,this);
				}else{
					code=requester.start(((ConfigHolder)connections.firstElement()).settings,currentUrl,"Head",new KeyValuePair[] { ieHeader },null,this);
				}
			}
		}
		if(!code){
			return false;
		}
		return true;
	}
	/**
	 * Sanitizes the file name, opens the data and .cfg files and returns 0 on failure, 1 when
	 * matching metadata was loaded or 2 for a fresh start. With linked set it also creates both
	 * files and fills the data file with capacity zero bytes.
	 */
	private synchronized int prepareFile(String savePath,long capacity,boolean linked){
		int fileState=0;
		if(null == savePath){
			failed=true;
			return fileState;
		}
		int slash=savePath.lastIndexOf('/');
		// The path needs a slash that is neither the first nor the last character, so both a
		// directory part and a name exist.
		if(slash <= 0||slash >= savePath.length() - 1){
			failed=true;
			return fileState;
		}
		// Only the part after the last slash is sanitized; each reserved character becomes '_', so
		// "a?b.zip" is saved as "a_b.zip".
		String directory=savePath.substring(slash+1,savePath.length());
		
		directory=directory.replace('\\','_');
		directory=directory.replace('/','_');
		directory=directory.replace(':','_');
		directory=directory.replace('*','_');
		directory=directory.replace('?','_');
		directory=directory.replace('"','_');
		directory=directory.replace('<','_');
		directory=directory.replace('>','_');
		directory=directory.replace('|','_');
		
		savePath=savePath.substring(0,slash+1)+directory;
		this.savePath=savePath;
			
		String saveName=null;
		String savePostfix=null;
		String path=savePath;
		// Splits at the last dot for numbering: "clip.mp4" yields name "clip" and postfix "mp4"; a
		// path without a usable dot gets an empty postfix.
		int separator=path.lastIndexOf('.');
		if(separator > 0&&separator < path.length() - 1){
			saveName=path.substring(0,separator);
			savePostfix=path.substring(separator+1,path.length());
		}else{
			saveName=path;
			savePostfix="";
		}
		String metaName=savePath+".cfg";		
		try{
			//close previous
			if(null != dataFile){
				if(dataFile.isOpen()){
					dataFile.close();
				}
				dataFile=null;
			}
			if(null != metaFile){
				if(metaFile.isOpen()){
					metaFile.close();
				}
				metaFile=null;
			}
			//open file
			try{
				dataFile=(FileConnection)Connector.open(savePath,Connector.READ_WRITE);
				metaFile=(FileConnection)Connector.open(metaName,Connector.READ_WRITE);
			}catch(Exception e){
				
			}			
			
			/*determine file state*/
			boolean verify=false;
			// The pair belongs to this download only when the saved URL matches originalUrl,
			// ignoring case.
			if(metaFile.exists()){
				String verifyUrl=readSavedUrl();
				if(null != verifyUrl&&verifyUrl.length() > 0){
					if(verifyUrl.equalsIgnoreCase(originalUrl)){						
						verify=true;
					}
				}
			}			
			//existing files that do not belong to this download: pick a free numbered name
			if(((dataFile.exists()&&!metaFile.exists()))||(!dataFile.exists()&&metaFile.exists())||(dataFile.exists()&&metaFile.exists()&&!verify)){
				// Tries name(1).ext up to name(99).ext and keeps the first number for which
				// neither file exists; a taken "clip.mp4" becomes "clip(1).mp4".
				int count=1;
				for(;count < 100;count++){
					if(!"".equals(savePostfix)){
						savePath=saveName+"("+Integer.toString(count)+")"+"."+savePostfix;
					}else{
						savePath=saveName+"("+Integer.toString(count)+")";
					}
					metaName=savePath+".cfg";
					dataFile.close();
					dataFile=null;
					metaFile.close();
					metaFile=null;
					dataFile=(FileConnection)Connector.open(savePath,Connector.READ_WRITE);
					metaFile=(FileConnection)Connector.open(metaName,Connector.READ_WRITE);
					if(!dataFile.exists()&&!metaFile.exists()){
						break;
					}	
				}
				// All 99 numbers are taken: both files are closed and the task fails with state 0.
				if(dataFile.exists()||metaFile.exists()){
					dataFile.close();
					metaFile.close();
					failed=true;
					return fileState; 
				}
				// this.savePath gets the same numbered form so getSavePath and later calls use the
				// new name.
				int separatorCnt=this.savePath.lastIndexOf('.');
				if(separatorCnt > 0&&separatorCnt < savePath.length() - 1){
					this.savePath=this.savePath.substring(0,separatorCnt)+"("+Integer.toString(count)+")."+this.savePath.substring(separatorCnt+1,this.savePath.length());
				}else{
					this.savePath=this.savePath+"("+Integer.toString(count)+")";
				}
				
				// Files are created on disk only when linked is set, as onHeaders does once the
				// size is known.
				if(linked){
					dataFile.create();
					metaFile.create();
					OutputStream output=dataFile.openOutputStream();
					byte[] back=new byte[1024];
					// Preallocation writes zero blocks of up to 1024 bytes. For example, a
					// capacity of 2500 gives 2500 bytes; a capacity of 0 or -1 writes nothing.
					for(;capacity > 0;capacity-=1024){
						output.write(back,0,(int)Math.min(capacity,1024L));
					}
					output.flush();
					output.close();
					back=null;
					System.gc();
				}
				// A renamed file is always a fresh start.
				fileState=2;
			}else if(!dataFile.exists()&&!metaFile.exists()){
				//create new file
				if(linked){
					dataFile.create();
					metaFile.create();
					OutputStream output=dataFile.openOutputStream();
					byte[] back=new byte[1024];
					for(;capacity > 0;capacity-=1024){
						output.write(back,0,(int)Math.min(capacity,1024L));
					}
					output.flush();
					output.close();
					back=null;
					System.gc();
				}
				fileState=2;
			}else if(loadMetadata()){
				fileState=1;
			}else{
				fileState=2;
			}
		}catch(Exception e){
			try{
				if(null != dataFile&&dataFile.isOpen()){
					dataFile.close();
				}
				dataFile=null;
			}catch(Exception ex){
				
			}			
			try{
				if(null != metaFile&&metaFile.isOpen()){
					metaFile.close();
				}
				metaFile=null;
			}catch(Exception ex){
				
			}			
			failed=true;
			return 0;
		}
		// The listener is notified only on the path without an exception.
		if(null != listener){
			listener.onTaskChanged(this);
		}
		if(0==fileState){
			failed=true;
		}
		return fileState;
	}
	/**
	 * Replaces all slices using totalLength and sliceLength. With ranges and a known size, e.g.
	 * 2500 bytes in 1024-byte slices, it yields 0-1023, 1024-2047 and a remainder slice 2048-2499,
	 * each with elapsed at its start and no connection.
	 */
	private synchronized boolean buildSlices(){
		slices.removeAllElements();
		if(acceptsRanges&&totalLength>0){
			int i=0;
			int number=(int)(totalLength/sliceLength);
			for(i=0;i<number;i++){
				TimingState range=new TimingState();
				if(null == range){
					return false;
				}
				range.startTime=i*sliceLength;
				range.endTime=(i+1)*sliceLength-1;
				range.elapsed=i*sliceLength;
				range.paused=false;
				range.running=false;
				range.timer.index=range.timer.lastIndex=-1;
				slices.addElement(range);
			}
			if(totalLength%sliceLength>0){
				TimingState range=new TimingState();
				if(null==range){
					return false;
				}
				range.startTime=i*sliceLength;
				range.endTime=(i)*sliceLength+totalLength%sliceLength-1;
				range.elapsed=i*sliceLength;
				range.paused=false;
				range.running=false;
				range.timer.index=range.timer.lastIndex=-1;
				slices.addElement(range);
			}			
		}else{
			// Without ranges or a known size there is one slice. For an unknown length (-1) its
			// end is -2 until onComplete sets it from elapsed.
			acceptsRanges=false;
			TimingState range=new TimingState();
			if(null == range){
				return false;
			}
			
			range.startTime=0;
			range.endTime=totalLength-1;
			range.elapsed=0;
			range.paused=false;
			range.running=false;
			range.timer.index=range.timer.lastIndex=-1;
			slices.addElement(range);
		}
		return true;
	}
	/**
	 * Writes the text record that loadMetadata and readSavedUrl parse: URL, Range (1 or 0),
	 * TotalLength and SliceLen lines, then "Slice:" and one start/end/elapsed line per slice such
	 * as "0/1023/512". Returns false when metaFile is closed, no slices exist or writing fails.
	 */
	private synchronized boolean saveMetadata(){
		if(null == metaFile||!metaFile.isOpen()){
			return false;
		}
		if(slices.size()==0){
			return false;
		}
		StringBuffer meta=new StringBuffer();
		meta.append("URL:");
		meta.append(null == originalUrl?"":originalUrl);
		meta.append("\n");
		
		meta.append("Range:");
		meta.append(acceptsRanges?1:0);
		meta.append("\n");
		
		meta.append("TotalLength:");
		meta.append(totalLength);
		meta.append("\n");
		
		meta.append("SliceLen:");
		meta.append(sliceLength);
		meta.append("\n");
		
		meta.append("Slice:");
		meta.append("\n");
		for(int i=0;i<slices.size();i++){
			TimingState item=(TimingState)(slices.elementAt(i));
			meta.append(item.startTime);
			meta.append("/");
			meta.append(item.endTime);
			meta.append("/");
			meta.append(item.elapsed);
			meta.append("\n");
		}
		// The final newline leaves an empty line, which ends the slice loop in loadMetadata.
		meta.append("\n");
		
		try{			
			OutputStream output=metaFile.openOutputStream();
			DataOutputStream dos=new DataOutputStream(output);
			String descri=meta.toString();
			dos.write(descri.getBytes(),0,descri.getBytes().length);
			dos.flush();
			dos.close();
			dos=null;
			output.close();
			output=null;
		}catch(Exception e){
			return false;
		}
		return true;
	}
	/* operate on metafile */
	private synchronized String readSavedUrl(){
		if(null == metaFile||!metaFile.isOpen()){
			return null;
		}
		try{
			long metaSize=0;
			if((metaSize=metaFile.fileSize())>1048576L||(metaSize<=0)){
				return null;
			}	
			int i=0;
			int length=0;
			byte[] back=new byte [1024];
			StringBuffer inf=new StringBuffer();	
			InputStream input=metaFile.openInputStream();
			DataInputStream dis=new DataInputStream(input);	
			// The file is read in 1024-byte chunks into one string before parsing.
			while((i=dis.read(back))>0){
				length+=i;
				inf.append(new String(back));
			}
			dis.close();
			dis=null;
			input.close();
			input=null;
			if(length==0){
				return null;
			}
			String parse=inf.toString();
			if(parse.indexOf("URL:")<0){
				return null;
			}			
			int start=0;
			int end=0;
			if((end=parse.indexOf("URL:"))>=0&&(start=parse.indexOf("\n",end))>0){
				return parse.substring(end+"URL:".length(),start);
			}
		}catch(Exception e){
			return null;
		}
		return null;
	}
	/**
	 * Restores acceptsRanges, totalLength, sliceLength and the slices from the metadata, adding
	 * each slice's written bytes to downloadedBytes. Every key must be present, and a number that
	 * Integer.parseInt rejects makes it return false.
	 */
	private synchronized boolean loadMetadata(){
		if(null == metaFile||!metaFile.isOpen()){
			return false;
		}
		try{
			long metaSize=0;
			if((metaSize=metaFile.fileSize())>1048576L||(metaSize<=0)){
				return false;
			}	
			int i=0;
			int length=0;
			byte[] back=new byte [1024];
			StringBuffer inf=new StringBuffer();	
			InputStream input=metaFile.openInputStream();
			DataInputStream dis=new DataInputStream(input);	
			while((i=dis.read(back))>0){
				length+=i;
				inf.append(new String(back));
			}
			dis.close();
			dis=null;
			input.close();
			input=null;
			if(length==0){
				return false;
			}
			String parse=inf.toString();
			if(parse.indexOf("URL:")<0){
				return false;
			}
			if(parse.indexOf("Range:")<0){
				return false;
			}
			if(parse.indexOf("TotalLength:")<0){
				return false;
			}
			if(parse.indexOf("SliceLen:")<0){
				return false;
			}
			if(parse.indexOf("Slice:")<0){
				return false;
			}
			int start=0;
			int end=0;
			acceptsRanges=false;
			totalLength=0;
			slices.removeAllElements();
			if((end=parse.indexOf("Range:"))>=0&&(start=parse.indexOf("\n",end))>0){
				acceptsRanges=parse.substring(end+"Range:".length(),start).equalsIgnoreCase("1");
			}			
			if((end=parse.indexOf("TotalLength:"))>=0&&(start=parse.indexOf("\n",end))>0){
				totalLength=Integer.parseInt(parse.substring(end+"TotalLength:".length(),start));
			}
			if((end=parse.indexOf("SliceLen:"))>=0&&(start=parse.indexOf("\n",end))>0){
				sliceLength=Integer.parseInt(parse.substring(end+"SliceLen:".length(),start));
			}	
			int startIndex=parse.indexOf("Slice:");
			end=parse.indexOf("\n",startIndex);
			// Slice lines are read only when "Slice:" is directly followed by a newline.
			if((end=parse.indexOf("Slice:"))>=0&&parse.indexOf("\n",end)==end+"Slice:".length()){
				startIndex=end+"Slice:".length()+1;
				// Loops while the next newline lies beyond the line start, so the empty line
				// written last stops it.
				while((end=parse.indexOf("\n",startIndex))>startIndex){
					int middle1=parse.indexOf("/",startIndex);
					int middle2=parse.indexOf("/",middle1+"/".length());
					start=parse.indexOf("\n",middle2+"/".length());
					String pointStart=parse.substring(startIndex,middle1);
					String pointEnd=parse.substring(middle1+"/".length(),middle2);
					String dataseek=parse.substring(middle2+"/".length(),start);
					
					TimingState slice=new TimingState();
					slice.startTime=Integer.parseInt(pointStart);
					slice.endTime=Integer.parseInt(pointEnd);
					slice.elapsed=Integer.parseInt(dataseek);
					// Bytes already written are elapsed minus start; for "1024/2047/1500" that is
					// 476.
					downloadedBytes+=(slice.elapsed-slice.startTime);
					// A slice is finished when elapsed is one past its end, as in "0/1023/1024".
					slice.paused=(slice.elapsed==slice.endTime+1);
					slice.running=false;
					slice.timer.lastIndex=slice.timer.index=-1;
					slices.addElement(slice);
					startIndex+=end-startIndex+"\n".length();
				}
			}				
			if(downloadedBytes>0&&totalLength>0&&downloadedBytes>=totalLength){				
				// A fully written file is completed at once; the (-1,-1) pair matches the first
				// slice and holder, whose indices are still -1.
				onComplete(-1,-1);
			}
		}catch(Exception e){
			return false;
		}	
		
		return true;
	}
	/**
	 * Gives each free connection one slice that is neither finished nor running, in slice order,
	 * and stops when the free connections run out.
	 */
	private synchronized void requestMissingSlices(){
		if(stopped||null==currentUrl){
			return;
		}
		//restart all slices from their beginning
		if(!acceptsRanges||-1==totalLength){	
			// Without ranges a partial write cannot be continued, so the counters and every
			// slice's write offset go back to the start.
			downloadedBytes=0;
			sessionBytes=0;
			for(int i=0;i<slices.size();i++){
				TimingState range=null;
				if((range=(TimingState)slices.elementAt(i))!=null){
					range.elapsed=range.startTime;
				}
			}
		}	
		//available connections
		Vector holdlerList=new Vector();
		for(int i=0;i<connections.size();i++){
			ConfigHolder holder=null;
			if((holder=(ConfigHolder)(connections.elementAt(i))).enabled){
				holdlerList.addElement(holder);
			}
		}
		if(holdlerList.size()<=0){
			return;
		}
		//request part of missing slices.
		KeyValuePair ieHeader=new KeyValuePair("User-Agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)");
		for(int i=0;i<slices.size();i++){
			TimingState range=(TimingState)slices.elementAt(i);
			if(0==holdlerList.size()){
				break;
			}				
			if(range.paused||range.running){
				continue;
			}
			StringBuffer rangeVal=new StringBuffer();
			rangeVal.append("bytes=");
			rangeVal.append(range.elapsed);
			rangeVal.append("-");
			rangeVal.append(range.endTime);
			// The Range value is bytes=elapsed-endTime, e.g. bytes=1500-2047 for a slice written
			// up to byte 1499; it is sent only with ranges and a known size.
			ConfigHolder holder=(ConfigHolder)holdlerList.firstElement();
			KeyValuePair rangeHeader=new KeyValuePair("Range",rangeVal.toString());
			boolean result=false;
			if(omitUserAgent){
				result=requester.start(holder.settings,currentUrl,"GET",acceptsRanges&&totalLength>0?(new KeyValuePair []{rangeHeader}):null,null,this);
			}else{
				result=requester.start(holder.settings,currentUrl,"GET",acceptsRanges&&totalLength>0?(new KeyValuePair []{rangeHeader,ieHeader}):null,null,this);
			}
			if(result){
				// The connection's index pair is copied into the slice so onData, onComplete and
				// onStatus can find it.
				range.running=true;
				range.timer.index=holder.settings.index;
				range.timer.lastIndex=holder.settings.lastIndex;
				holder.enabled=false;
			}
			// The holder leaves the candidate list even when start fails, so that slice waits for
			// a later pass while the next slice tries the next connection.
			holdlerList.removeElementAt(0);	
		}
	}
	/**
	 * Derives bytes per second from the sample ring: bytes in all five slots divided by the time
	 * since the oldest sample. Five 1000-byte samples with the oldest 2000 ms ago give
	 * 5000*1000/2000 = 2500.
	 */
	private synchronized void updateSpeed(){
		if(speedReset){
			speedReset=false;
			startTime=lastTickTime=System.currentTimeMillis();
			sessionBytes=0;
		}
		long currentTime=System.currentTimeMillis();
		long tickTime=currentTime-lastTickTime;
		if(0==tickTime){
			return;
		}
		lastTickTime=currentTime;
		if(sampleIndex>4||sampleIndex<0){
			speed=0;
			return;
		}
		long sampleTick=0;	
		long totalBytes=0;
		for(int i=0;i<5;i++){
			totalBytes+=speedSamples[i].time;
		}
		long oldTime=0;
		// The slot after sampleIndex holds the oldest sample once the ring is full; before that it
		// is still empty and slot 0 is the oldest.
		if(0==speedSamples[(sampleIndex+1)%5].total){
			oldTime=currentTime-speedSamples[0].total;
		}else{
			oldTime=currentTime-speedSamples[(sampleIndex+1)%5].total;
		}
		
		// If the oldest sample is over 5 seconds old the speed drops to 0 rather than averaging
		// stale data.
		if(oldTime>5000L){
			speed=0;
			return;
		}
		if(oldTime>0){
			speed=(totalBytes*1000/oldTime);
		}	
	}
//////////////////////////////////////////////////////////////////////////
	public synchronized boolean onHeaders(int code,Hashtable headers,String finariUrl){
		stallCount=0;
		if(!resumable){
			if(slices.size()>1){
				if(code<300&&code!=206){
					stop();
					acceptsRanges=false;
					buildSlices();
					saveMetadata();
					resume();
					return false;
				}
			}			
			return true;
		}
		resumable=false;
		acceptsRanges=false;
		// -1 remains when no length header is found.
		totalLength=-1;
		
		boolean compressed=false;
		String disposition=null;
		Enumeration keys=headers.keys();	
		while(keys.hasMoreElements()){
			String key=(String)(keys.nextElement());
			String value=(String)(headers.get(key));
			int start=-1;
			int end=-1;			
			if(key.equalsIgnoreCase("Content-Disposition")){
				if((start=value.indexOf("filename=\""))>=0){
					value=value.substring(start+10);
					if((end=value.indexOf('\"'))>0){
						value=value.substring(0, end);
						disposition=fileNameOnly(value);
					}
				}
			}
			// gzip turns ranges off in either Hashtable order: after Accept-Ranges it clears the
			// flag, before it the compressed check blocks it.
			if(key.equalsIgnoreCase("Content-Encoding")){
				if(value.equalsIgnoreCase("gzip")){
					compressed=true;
					acceptsRanges=false;
				}
			}
			if(key.equalsIgnoreCase("Accept-Ranges")){
				if(value.equalsIgnoreCase("bytes")){
					if(!compressed){
						acceptsRanges=true;
						continue;
					}
				}
				
			}
			if(key.equalsIgnoreCase("Transfer-Encoding")){
				if(value.equalsIgnoreCase("chunked")){
					totalLength=-1;
					continue;
				}
				
			}
			// For the 206 probe reply the size comes from Content-Range, e.g. "bytes 0-1/5000"
			// gives 5000, and Content-Length (2 here) is ignored.
			if(probing&&code==206){			
				if(key.equalsIgnoreCase("Content-Range")){
					if((start=value.indexOf('/'))>=0&&start<value.length()-1){
						String length=value.substring(start+1);
						totalLength=Integer.parseInt(length);
					}
				}
			}else if(key.equalsIgnoreCase("Content-Length")){
				totalLength=Integer.parseInt(value);
			}
		}
		
		// A non-null URL from the pool replaces currentUrl; only then is the file prepared, under
		// a new name when skipResume is set or no path is known, otherwise at the existing path.
		if(finariUrl!=null){
			currentUrl=finariUrl;
			if(skipResume||null==savePath){	
				String originalFile=CookieHttpClient.decodeUrl(finariUrl);
				String urlName=null;
				int urlLength=originalFile.length();
				int begin=0;
				int end=0;
				
				// The name is taken after the last slash (or a later backslash), cut at '?', then
				// after a first '&' and '='; "host/dl/id=5&name=a.zip" gives "a.zip". An unusable
				// name falls back to "index.htm".
				if((begin=originalFile.indexOf("http://"))==0){
					originalFile=originalFile.substring(7);
					urlLength=originalFile.length();
					end=originalFile.lastIndexOf('/');
				}else{
					end=originalFile.lastIndexOf('/');
				}
				if((begin=originalFile.indexOf('\\'))>=0&&(-1==end||begin>end)){
					end=begin;
				}
				if(-1!=end&&urlLength-1!=end){
					urlName=originalFile.substring(end+1);
					if((begin=urlName.indexOf('?'))>0){
						urlName=urlName.substring(0,begin);
					}
					if((begin=urlName.indexOf('&'))>0&&begin<urlName.length()-1){
						urlName=urlName.substring(begin+1);
					}
					if((begin=urlName.indexOf('='))>0&&begin<urlName.length()-1){
						urlName=urlName.substring(begin+1);
					}
					urlName=fileNameOnly(urlName);
					if(null==urlName){
						urlName="index.htm";
					}
				}else{
					urlName="index.htm";
				}
				if(null!=listener){
					// A Content-Disposition name wins over the URL name; the listener's directory
					// is prepended and the file is preallocated to totalLength.
					int fileState=prepareFile((null!=disposition)?(listener.getDirectory()+disposition):(listener.getDirectory()+urlName),totalLength,true);			
					if(0==fileState){
						listener.onTaskFailed(this,1);
						return false;
					}
				}
			}else{
				//reuse the known save path
				if(null!=listener&&0==prepareFile(savePath,totalLength,true)){
					listener.onTaskFailed(this,1);
					return false;
				}
			}			
		}
		buildSlices();
		saveMetadata();
		requestMissingSlices();		
		return false;
	}
	/**
	 * Keeps only the text after the last slash or backslash and returns null for an empty, "." or
	 * ".." result; "../x/a.zip" gives "a.zip".
	 */
	private static String fileNameOnly(String name){
		int cut=Math.max(name.lastIndexOf('/'),name.lastIndexOf('\\'));
		if(cut>=0){
			name=name.substring(cut+1);
		}
		if(name.length()==0||".".equals(name)||"..".equals(name)){
			return null;
		}
		return name;
	}
	/**
	 * Writes one received chunk at the matching slice's write offset, then advances the counters
	 * and speed samples. Chunks with an index outside 0-19, no bytes or no matching slice are
	 * dropped.
	 */
	public synchronized void onData(byte[] data,int size,int index,int lastIndex){
		try{
			stallCount=0;
			if(index<0||index>=20||size<=0){
				return;
			}		
			TimingState slice=null;
			for(int i=0;i<slices.size();i++){
				TimingState range=(TimingState)(slices.elementAt(i));
				if(range.timer.index==index&&range.timer.lastIndex==lastIndex){
					slice=range;
					break;
				}
			}
			if(slice==null){
				return;
			}
			if(null != dataFile){
				if(dataFile.isOpen()){
					long fileSize=dataFile.fileSize();
					// With an unknown length the file may end before the write does, so it is
					// first extended by appending bytes from data; a 1000-byte file with elapsed
					// 1000 and size 500 gets 500 bytes appended, then overwritten at offset 1000.
					if(fileSize<size+slice.elapsed&&-1==totalLength){
						OutputStream output=null;
						long free=size+slice.elapsed-fileSize;
						while(free>0){
							output=dataFile.openOutputStream(dataFile.fileSize());						
							long field=data.length>free?free:data.length;
							output.write(data,0,(int)field);
							free-=field;
							output.flush();
							output.close();
							output=null;
						}
					}	
					OutputStream output=dataFile.openOutputStream(slice.elapsed);
					output.write(data,0,size);
					output.flush();
					output.close();
					output=null;					
				}
			}			
			slice.elapsed+=size;
			downloadedBytes+=size;
			sessionBytes+=size;		
			sampleIndex++;
			if(sampleIndex>4||sampleIndex<0){
				sampleIndex=0;
			}
			speedSamples[sampleIndex].time=size;
			speedSamples[sampleIndex].total=System.currentTimeMillis();
			updateSpeed();
			if(null != listener){
				listener.onTaskUpdated(this);
			}
		}catch(Exception e){
			e.printStackTrace();
			onStatus(2,index,lastIndex);
		}
		
	}
	/**
	 * Runs when a connection's response ends: marks its slice finished or idle and frees the
	 * holder. It then finishes the task, treats an empty transfer as an error, or saves progress
	 * and requests the remaining slices.
	 */
	public synchronized void onComplete(int index,int lastIndex){
		stallCount=0;
		for(int i=0;i<slices.size();i++){
			TimingState range=((TimingState)slices.elementAt(i));
			if(range.timer.index==index&&range.timer.lastIndex==lastIndex){
				// A slice with a negative end (unknown length gives -2) is always finished and
				// gets its end set to elapsed; otherwise it is finished only when elapsed has
				// passed endTime.
				range.paused=range.endTime<0||range.elapsed>range.endTime;
				range.running=false;
				range.timer.index=range.timer.lastIndex=-1;
				if(range.endTime<0){
					range.endTime=range.elapsed;
				}
				break;
			}
		}
		
		for(int i=0;i<connections.size();i++){
			ConfigHolder holder=(ConfigHolder)connections.elementAt(i);
			if(holder.settings.index==index&&holder.settings.lastIndex==lastIndex){
				holder.enabled=true;
				break;
			}
		}		
		// Done when every byte of a known size arrived or the size was unknown; the size becomes
		// the byte count and the metadata file is deleted.
		if((downloadedBytes==totalLength&&totalLength>0)||(totalLength==-1)){			
			totalLength=downloadedBytes;
			try{
				if(null != dataFile&&dataFile.isOpen()){
					dataFile.close();
				}
				dataFile=null;
			}catch(Exception e){
				e.printStackTrace();			
			}
			try{
				if(null != metaFile&&metaFile.isOpen()){
					metaFile.delete();
					metaFile.close();
				}
				metaFile=null;
			}catch(Exception e){
					e.printStackTrace();		
			}
			stop();
			if(null != listener){
				listener.onTaskFinished(this);
			}				
		}else if (downloadedBytes==0){
			onStatus(0,index,lastIndex);
		}else{
			saveMetadata();
			requestMissingSlices();
			if(null != listener){
				listener.onTaskChanged(this);
			}
		}
	}
	/**
	 * If a probe is still pending, abandons it and asks for headers with HEAD instead.
	 */
	public synchronized void cancel(){
		if(resumable&&probing){
			probing=false;
			sendRequest(false);
		}
	}
	/**
	 * Handles a connection error for an index pair. A failed probe falls back to HEAD. With ranges
	 * and a known size the slice and holder are freed, the pool slot released and slices requested
	 * again; otherwise the task stops and reports failure code 0.
	 */
	public synchronized void onStatus(int code ,int index,int lastIndex){
		if(resumable&&probing&&code>0){
			failed=true;
			probing=false;
			sendRequest(false);
			return;			
		}
		if(acceptsRanges&&totalLength!=-1){	
			for(int i=0;i<slices.size();i++){
				TimingState range=((TimingState)slices.elementAt(i));
				if(range.timer.index==index&&range.timer.lastIndex==lastIndex){
					range.running=false;
					range.timer.index=range.timer.lastIndex=-1;
				}
			}	
			for(int i=0;i<connections.size();i++){
				ConfigHolder holder=(ConfigHolder)connections.elementAt(i);
				if(holder.settings.index==index&&holder.settings.lastIndex==lastIndex){
					holder.enabled=true;
					requester.release(index);
					holder.settings.index=holder.settings.lastIndex=-1;
				}
			}
			// totalLength 0 means no headers were parsed: a fresh file asks for them with HEAD, a
			// restored one reloads metadata and continues.
			if(totalLength==0){
				if(resumable){
					sendRequest(false);					
				}else{
					loadMetadata();
					requestMissingSlices();
				}
				return;
			}else{
				requestMissingSlices();
			}
			
		}else{
			stop();
			failed=true;
			if(listener!=null){
				listener.onTaskFailed(this,0);
			}
			
		}
	}
	/**
	 * Counts a watchdog tick; onHeaders, onData and onComplete reset the count, so more than 5
	 * ticks without any of them fail the task with code 2. Otherwise any connection whose time
	 * from requester.getPosition is over 20 seconds old is handled as an error.
	 */
	public void onTimeout(){
		stallCount++;
		if(stallCount>5){
			stop();
			failed=true;
			if(null != watchdog){
				watchdog.cancel();
				watchdog=null;
			}
			if(null != listener){
				listener.onTaskFailed(this,2);
			}
			return;
		}			
		for(int i=0;i<connections.size();i++){
			ConfigHolder holder=null;			
			if((holder=(ConfigHolder)connections.elementAt(i))!=null){				
				long lastTime=requester.getPosition(holder.settings);
				if(lastTime>0&&System.currentTimeMillis()-lastTime>20000L){
					onStatus(2,holder.settings.index,holder.settings.lastIndex);
				}				
			}
		}
	}
}
