/*
 * Shows one network camera stream inside a view group: it registers itself with EyeSourceMgr as a
 * callback, draws the latest decoded bitmap scaled to fit, and keeps a one-line caption in a child
 * TextView along the bottom. requestSource and stopSource start and end a session, and they share
 * mIdent, mRunning, Version and the stream parameters with the callbacks. onUpdateData pulls the
 * current frame, buffers frames from the last I-frame and feeds the MP4 writer while recording.
 * onUpdateState drives the caption, limited reconnects and protocol-version switches, and
 * onGetStreamInfo supplies the size and frame rate that recording and stop handling depend on.
 * Caption changes from callbacks go through textHandler.
 */
package smart.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import com.video.h264.EyeProtocolParser;
import com.video.h264.GlobalUtil;
import com.video.h264.SqlHelper;

import syririo.mp4.H264HeaderParser;
import syririo.mp4.Mp4Writer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Implementing EyeSourceCallBack lets EyeSourceMgr deliver frames, state changes, stream info and
 * talk responses to this view.
 */
public class EyeVideoView extends ViewGroup implements EyeSourceMgr.EyeSourceCallBack
{
	private EyePadView activity;
	boolean allPlay;
	byte[] channelGroup;
	int dataType;
	private boolean isBitmap; 
	private EyeVideoCallBack listener;
	int streamMode;
	final int socketSucc = 1;
	final int socketErr = 2;//socket异常
	final int socketFoce = 3;
	final int CheckModeFail = 4;
	int getChannelTime = 0;
	/**
	 * The value is 1 or 2 and is switched by the ErrVersion and error handling. Adding or stopping
	 * channel streams works only at 1, and the per-channel frame filter in onUpdateData applies
	 * only at 1.
	 */
	int Version = 1;  //socket版本
	/**
	 * Each automatic reconnect in the error state lowers this by one, and reaching the run state
	 * resets it to 3. At 0 the view stops instead of reconnecting.
	 */
	int MaxConnRetry = 3;//子线程发送数据错误时重新连接次数

	/**
	 * Holds the path returned by createVideoFile; saveVideoEnd uses it to find and free this
	 * recording's slot in GlobalUtil.luxiangFile.
	 */
	String RceordfilePath = "";
	private Bitmap mBitmap = null;//画布
	private String TAG = "EyeVideoView";
	int group = 0;
	private TextView mNoteTextView = null;
	/**
	 * setTextForMoment posts this with a delay to bring back the title after a temporary message,
	 * and setText cancels any pending post so a newer message is not overwritten early.
	 */
	private Runnable mShowTextRunRoutine = new Runnable() { public void run() { setTextRun(); } };

	private SourceIdent mIdent = null;
	/**
	 * Saved when the protocol version changes so rePlay and the re-request can rebuild the source
	 * identity on the current channel.
	 */
	private SourceIdent mIdentCopy = null;
	private boolean mRunning = false;
	/**
	 * Set only when a non-stop remote command is sent, so a Stop command goes out once per started
	 * movement.
	 */
	private boolean mRemoteStart = false;

	
	private Mp4Writer mMp4Writer = null;
	private H264HeaderParser mH264Parser = null;
	
	/**
	 * These three are filled only by onGetStreamInfo. A frame rate of 0 means no stream info has
	 * arrived; a nonzero rate on a VOD stream marks playback as started.
	 */
	private int mStreamWidth = 0;
	private int mStreamHeight = 0;
	private int mStreamFrameRate = 0;
	
	/**
	 * Holds the last I-frame and every frame after it, so a recording can start with a decodable
	 * frame.
	 */
	private LinkedList<EyeFrameData> mMp4Buffer = null;
	
	private FileOutputStream file_out=null;

	private FileOutputStream info_out=null;
	
	public EyeVideoView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		mNoteTextView = new TextView(context);
		addView(mNoteTextView);
		
		// A ViewGroup skips onDraw by default, and this turns drawing on so the video bitmap is
		// painted.
		setWillNotDraw(false);
	}
	
	public void setContext(EyePadView activity) 
	{
		this.activity=activity;
	}
	
	/**
	 * Places the caption across the full width at the bottom, one line height plus 4 pixels tall.
	 * For example, height 300 and line height 20 give a band from y 276 to 300. It only runs when
	 * the bounds changed.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		if(changed && mNoteTextView != null)
		{
			int h = mNoteTextView.getLineHeight();
			mNoteTextView.layout(0, b-t-h-4, r-l, b-t);
		}
	}

    protected void finalize()
    {
    	stopSource();
    }

    /**
     * The id is a string resource id, and a negative id clears the caption. Any pending title
     * restore is cancelled first, so this message stays until something else replaces it.
     */
    private void setText(int id)
    {
    	if(mNoteTextView != null)
    	{
    		if(!isRunning())
    		{
    			mNoteTextView.setText("");
    		}
    		
    		removeCallbacks(mShowTextRunRoutine);
    		
    		if(id < 0)
    			mNoteTextView.setText("");
    		else
    			mNoteTextView.setText(id);
    	}
    }
    
    public void setGroup(int mGroup){
    	
       this.group=mGroup;
    }
    public int getGroup(){
    	return group;
    }
    
    public String getTextString(){
    	return mNoteTextView.getText().toString();
    }
    /**
     * Builds the title as record name, "-CHn", and "-Recording" while saving. It runs only for a
     * network source that already has a frame; when the view is not running it posts -1 to clear
     * the caption instead.
     */
    public void setTextRun()
    {
    	if(mNoteTextView != null)
    	{
    		if(!isRunning())
    		{
    			textHandler.sendEmptyMessage(-1);
    		}
    		else if(getBitmap() != null)
    		{
    			boolean isNet = mIdent.isNet();
    			
    			if(isNet)
    			{
    				SourceIdentNet ident = (SourceIdentNet)mIdent;
    				String str_name = ident.getRecordName();
    				
    				String text="";
    				String str="";
    				String rec_str="";
    				if(isSavingVideo()){
    				    rec_str="-"+"Recording"; 
    				    }
    				str= "-"+getCH();
    				String str_CH=str+rec_str;
    				String str_CHOLOR =  "..."+str_CH;
    		        // With a null record name the text stays empty, so the width check below is
    		        // never true and the name is never split into characters.
    		        if(str_name != null)
    		        	text=str_name+str_CH;
    		        
    				TextPaint paint = mNoteTextView.getPaint();
    				float size = paint.measureText(text);
    				float myview_size = this.getWidth();
    				float size_chengren = paint.measureText(str_CHOLOR);
    				
    				// When the full title is more than 20 pixels wider than the view, name
    				// characters are copied while their width plus 20 stays under the view width
    				// minus the width of "..." plus the suffix. The suffix is then appended.
    				// Example: view 200, suffix 50 wide, so characters are added until the prefix
    				// reaches about 130 pixels.
    				if(size-20 > myview_size)
    				{
    					char[] str_name_shu = str_name.toCharArray();
       					String added_title ="";	
       					int i = 0;
       					while (((paint.measureText(added_title) + 20) < (myview_size - size_chengren))&&(i < str_name_shu.length)) 
       					{   						
    						added_title=added_title+str_name_shu[i];
    						i++;
    					}
       					
       					added_title = added_title+str_CHOLOR;//带录像的频道号	
       					text = added_title;	
    				}
    			mNoteTextView.setText(text);
    			}
    		}
    	}
    }

	/**
	 * Shows a message now and restores the title after ms milliseconds. If the delayed post cannot
	 * be queued, the restore runs at once.
	 */
	private void setTextForMoment(int id, long ms)
    {
    	if(mNoteTextView != null)
    	{
    		setText(id);
    		
    		boolean suc = false;
			suc = postDelayed(mShowTextRunRoutine, ms);
			if(!suc)
				mShowTextRunRoutine.run();
    	}
    }
 
    /**
     * Returns the caption string id for a movement command. Commands not listed return -1, which
     * the text handler treats as clearing the caption.
     */
    private int getRemoteControlText(EyeRemoteCommand cmd)
    {
    	int id = -1;
    	
		switch(cmd)
		{
			case DirectLeft:
			{
				id = R.string.IDS_Left;
				break;
			}
			
			case DirectRight:
			{
				id = R.string.IDS_Right;
				break;
			}
			
			case DirectUp:
			{
				id = R.string.IDS_Up;
				break;
			}

			case DirectDown:
			{
				id = R.string.IDS_Down;
				break;
			}
			case ApertureInc:
			{
				id = R.string.IDS_OpticalIn;
				break;
			}
			
			case ApertureDec:
			{
				id = R.string.IDS_OpticalOut;
				break;
			}
			
			case FocusInc:
			{
				id = R.string.IDS_FocusOut;
				break;
			}

			case FocusDec:
			{
				id = R.string.IDS_FocusIn;
				break;
			}

			case ZoomIn:
			{
				id = R.string.IDS_ZoomOut;
				break;
			}

			case ZoomOut:
			{
				id = R.string.IDS_ZoomIn;
				break;
			}
		
			default:
			{
				break;
			}
		}
    	
		return id;
    }
		
    public void setIndet(SourceIdent m_Ident)
    {
    	mIdent = m_Ident;
    }
    
    public SourceIdent getIndet()
    {
    	return mIdent;
    }
    
    public boolean isRunning() 
    {
        return mRunning;
    }
    
    protected void setRunning(boolean val)
    {
		mRunning = val;
    }
    
    /**
     * Restarts with the identity saved in mIdentCopy at the current channel and Version. It
     * depends on an earlier version switch having set that copy.
     */
    public void rePlay()
	{
    	SourceIdentNet Ident=SourceIdent.createSourceIdent((SourceIdentNet)mIdentCopy,getChannelId());
    	Ident.setVersion(Version);
    	requestSource(Ident, streamMode, dataType, true, channelGroup, Version,allPlay, listener);
	}

	/**
	 * Entry point for starting a stream; EyeSourceMgr then reports back through the callback
	 * methods below.
	 */
	public void requestSource(SourceIdent mident,int mstreamMode,int mdataType,boolean run, byte[] mchannelGroup,int mVersion,boolean mallPlay,
			EyeVideoCallBack mlistener) 
	{

		// A null identity is ignored before any field changes. From here on, the listener and
		// stream parameters are stored even if a later check rejects the request.
		if(mident == null)
		{
			Log.e("requestSource", "false1");
			return;
		}
		
		this.listener=mlistener;
		streamMode=mstreamMode;
		dataType=mdataType;
		//没有传channelGroup时，用当前通道号生成
		this.channelGroup=mchannelGroup;
		// Without a group, a one-element group is built from the channel index plus 1. For
		// example, index 0 gives {1}.
		if(channelGroup==null)
	    {
	        channelGroup = new byte[]{(byte) (mident.getChanIndex()+1)};
	        mident.setChannelGroupIndex(channelGroup);
	    }
		Version=mVersion;
    	mBitmap=null;
    	allPlay=mallPlay;
    	
    	SqlHelper mHelper= new SqlHelper();
    	// A record name missing from the SqlHelper query stops the request before anything is torn
    	// down or started.
    	if(!mHelper.query(mident.getRecordName())){
    		mHelper.close();
    		return ;
    	}else
    		mHelper.close();
    	
    	// A request for the identity that is already running is ignored, so reconnect paths clear
    	// mRunning before calling here.
    	if(isRunning() && mIdent != null &&  mIdent.equals(mident))
    	{
    		Log.e("requestSource", "false2");
    		return;
    	}
    	Log.e("requestSource", "true");
		// stopSource unregisters and nulls the old mIdent, so it must run before the new identity
		// is stored.
		stopSource();		        		
		setRunning(run);		        		
		mIdent = mident;
		
		((SourceIdentNet)mIdent).setVersion(Version);
					
		EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();		
		srcMgr.requestSource(mIdent, this,streamMode,dataType,Version,channelGroup);
		
		if(activity!=null)
			activity.viewHandler.sendEmptyMessage(1);
		
		// Starts the caption at the connecting message before the manager reports any state.
		onUpdateState(EyeSourceTrans.TransState.TransStateUnconn,0);
		
	}    

	/**
	 * Order matters: recording, talk and audio are shut off while mIdent still names the session,
	 * and only then is the view unregistered and mIdent cleared.
	 */
	public void stopSource() 
	{
		EyeSourceMgr srcMgr = null;

		
		setRunning(false);
		
		if(isSavingVideo())
			saveVideoEnd();
		
		if(getTalk())
			setTalk(false);
		
		if(getAudio())
			setAudio(false);
		
		if(activity!=null)
			activity.viewHandler.sendEmptyMessage(2);

		if(mIdent != null)
		{
			textHandler.sendEmptyMessage(-1);
			srcMgr = EyeSourceMgr.getInstance();
			srcMgr.removeSource(mIdent, this);

			mIdent = null;
		    
			
			// For VOD playback that has received stream info, the last frame stays on screen;
			// otherwise the bitmap is dropped and the view repainted blank.
			if(streamMode != OWSP_StreamType.OWSP_STREAM_VOD || mStreamFrameRate==0)
			{
				mBitmap = null;
				postInvalidate();
				Log.e("eyeVideoView", "stop Socket");
			}
		}
	}
	@Override
	public void onTalkRespone(boolean bTalk) {
		if(activity!=null)
			activity.viewHandler.sendEmptyMessage(1);
	}
	
    public void restartSource() 
    {
		restartSourceImpl(getChannelId());
    }

    /**
     * Rebuilds the identity for the given channel before stopSource clears mIdent, then starts
     * again with the saved stream mode and data type. requestSource later sets the identity's
     * version from Version.
     */
    private void restartSourceImpl(byte chan)
    {
        int streamMode;
		int dataType;
		
		if(mIdent != null)
		{
			SourceIdentNet ident = SourceIdent.createSourceIdent((SourceIdentNet)mIdent, chan);
			ident.setVersion(2);
			streamMode=this.streamMode;
			dataType=this.dataType;
			stopSource();																			
			requestSource(ident,streamMode,dataType,true, channelGroup,Version,allPlay,listener);
		}
    }

    /**
     * Acts only while running on a network source; the streamMode and dataType arguments are used
     * only when a full restart is needed.
     */
    public void requestChanSwitch(byte chanIndex, boolean inGroup, int streamMode, int dataType)
    {
    	EyeSourceMgr srcMgr = null;
    	SourceIdentNet newIdent = null;
    	
    	if(isRunning())
    	{
		    boolean isNet = mIdent.isNet();
			
			if(isNet)
			{
				SourceIdentNet ident = (SourceIdentNet)mIdent;
				byte curChanIndex = ident.getChanIndex();
				byte dstChan = chanIndex;
			
				// Channels form groups of four, and the target keeps the current group. Example:
				// current 5 and chanIndex 2 give group 1, slot 2, target 6.
				if(inGroup)
				{
					//每组4个通道，在当前组内切换
					byte dGrp = (byte)(curChanIndex/4);
					byte gIdx = (byte)(chanIndex % 4);
					dstChan = (byte)(dGrp*4+gIdx);
				}

				if(dstChan != curChanIndex)
				{
					srcMgr = EyeSourceMgr.getInstance();
					newIdent = SourceIdent.createSourceIdent(ident, dstChan);
					boolean ret = srcMgr.searchSource(newIdent);
					boolean nofoce = srcMgr.canChanSwitch(ident, this);
					
					setText(R.string.IDS_ChangeChannel);
					
					// If no transfer already serves the target and the manager allows switching
					// this view's transfer, the channel changes in place. Otherwise the session is
					// stopped and a new one requested.
					if(!ret && nofoce)
						srcMgr.requestChanSwitch(ident, this, dstChan);
					else
					{
						stopSource();																			
						requestSource(newIdent,streamMode,dataType,true,channelGroup,Version,allPlay,listener);
					}
				}
			}
    	}
    }
    
    /**
     * Forwards a channel-group switch to the manager for a running network source and shows the
     * changing-channel caption.
     */
    public void requestChanGroupSwitch(byte[] srcchanIndex, byte[] dstchanIndex)
    {
    	EyeSourceMgr srcMgr = null;
    	
    	if(isRunning())
    	{
		    boolean isNet = mIdent.isNet();
			
			if(isNet)
			{
				SourceIdentNet ident = (SourceIdentNet)mIdent;
				if(srcchanIndex != dstchanIndex)
				{
					srcMgr = EyeSourceMgr.getInstance();
					
					setText(R.string.IDS_ChangeChannel);	
					srcMgr.requestChanGroupSwitch(ident, this, srcchanIndex, dstchanIndex);
				}
			}
    	}
    }
    //打开新通道
    public void requestAddChannelStream(byte[] addChannel,byte dataType){
    	
    	EyeSourceMgr srcMgr = null;

    	// Ignored unless running on a network source with Version 1.
    	if(isRunning())
    	{
		    boolean isNet = mIdent.isNet();
			if(isNet&&Version==1)
			{
				SourceIdentNet ident = (SourceIdentNet)mIdent;
				srcMgr = EyeSourceMgr.getInstance();
			
					srcMgr.requestAddChannelStream(ident, this, addChannel, dataType);
			}
    	}
    }
    //关闭通道
    public void requestStopChannelStream(byte videoChannel,byte audioChannel){
    	
    	EyeSourceMgr srcMgr = null;

    	// Ignored unless running on a network source with Version 1.
    	if(isRunning())
    	{
		    boolean isNet = mIdent.isNet();
			if(isNet&&Version==1)
			{
				SourceIdentNet ident = (SourceIdentNet)mIdent;
				srcMgr = EyeSourceMgr.getInstance();
				
					srcMgr.requestStopChannelStream(ident, this, videoChannel, audioChannel);
			}
    	}
    	
    }
    /**
     * Also pushes the group to the current identity, so a session must exist.
     */
    public void setChannelGroup(byte[] mchannelGroup)
    {
    	channelGroup = mchannelGroup;
    	mIdent.setChannelGroupIndex(channelGroup);
	}
    
    /**
     * Audio and talk state live in EyeSourceMgr and are keyed by this view and its current
     * identity.
     */
    public boolean getAudio()
    {
    	EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
    	return srcMgr.getAudio(mIdent, this);
    }
    
    public boolean setAudio(boolean audio)
    {
    	EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
    	return srcMgr.setAudio(mIdent, this, audio);
    }
    
    public boolean getTalk()
    {
    	EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
    	return srcMgr.getTalk(mIdent, this);
    }
    
    public boolean setTalk(boolean talk)
    {
    	EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
    	return srcMgr.setTalk(mIdent, this, talk);
    }
    
    /**
     * Returns 0 when there is no identity or it is not a network source, which looks the same as
     * channel 0.
     */
    private byte getChannelId()
    {
		byte chan = 0;
		if(mIdent != null)
		{
			boolean isNet = mIdent.isNet();
			if(isNet)
			{
				SourceIdentNet ident = (SourceIdentNet)mIdent;
				chan = ident.getChanIndex();
			}
		}
		
		return chan;
    }
    
    public int getVideoFPS()
    {
    	EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
    	return srcMgr.getVideoFPS(mIdent, this);
    }
    
    /**
     * Ignored while not running. A Stop command goes through remoteControlStop; any other command
     * is sent and its caption is posted through the handler.
     */
    public void remoteControlStart(EyeRemoteCommand cmd)
    {
    	
    	if(isRunning())
    	{
    		if(cmd == EyeRemoteCommand.Stop)
    		{
    			remoteControlStop();
    		}
	    	else
	    	{
				mRemoteStart = true;
				
				EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
				srcMgr.remoteControl(mIdent, this, cmd);	
				
				int id = getRemoteControlText(cmd);
		    	textHandler.sendEmptyMessage(id);
	    	}
        }
    }
    
    /**
     * Sends Stop only if a movement was started, then restores the title.
     */
    public void remoteControlStop()
    {
    	if(isRunning() && mRemoteStart)
    	{
	    	mRemoteStart = false;
	    	
	    	EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
			srcMgr.remoteControl(mIdent, this, EyeRemoteCommand.Stop);
	    	
    		setTextRun();
    	}
    }
    
    public void touchControlStop()
    {
    	if(isRunning() && mRemoteStart)
    	{
    		mRemoteStart = false;
    		EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
			srcMgr.remoteControl(mIdent, this, EyeRemoteCommand.Stop);
    		setTextRun();
    	}
    }
    
    /**
     * Returns false when not running, when external storage is not mounted, when no frame is held,
     * or when creating or writing the file fails.
     */
    public boolean saveImage()
    {
    	boolean sucess = false;
    	
    	if(!isRunning())
    	{
    		sucess = false;
    	}
    	else
    	{
    		String sdStatus = Environment.getExternalStorageState();
    		
    		if(!sdStatus.equals(Environment.MEDIA_MOUNTED))
    		{
    			sucess = false;
    		}
    		
    		else
    		{
        		Bitmap bitmap = null;
        		bitmap = mBitmap;
        		
        		File file = null;
        		String time=null;
        		if(bitmap == null)
        		{
        			sucess = false;
        		}
        		else
        		{
	        		String year=null;
	        		String month=null;
	        		String date=null;
	        		String hour=null;
	        		String minute=null;
	        		String second=null;
	        		FileOutputStream b=null;
	        		// Time.month is zero-based, hence the +1. Each part is padded to two digits,
	        		// so hour 9 and minute 5 become "09" and "05".
	        		Time t = new Time();
	        		t.setToNow();
	        		year=String.valueOf(t.year);        		
	        		if((t.month+1)<10)
	        		{
	        			month="0"+(t.month+1);
	        		}
	        		else
	        			month=String.valueOf(t.month+1);
	        		if(t.monthDay<10)
	        			date="0"+t.monthDay;
	        		else
	        			date=String.valueOf(t.monthDay);
	        		if(t.hour<10)
	        			hour="0"+t.hour;
	        		else
	        			hour=String.valueOf(t.hour);
	        		if(t.minute<10)
	        			minute="0"+t.minute;
	        		else
	        			minute=String.valueOf(t.minute);
	        		if(t.second<10)
	        			second="0"+t.second;
	        		else
	        			second=String.valueOf(t.second);
	        		
	    			time = 
	    				getCH() + "-" + year + "-" + month + "-" + date + "-" + hour + "-" + minute + "-" + second;
	        		String str_name = mIdent.getRecordName();
	        		
			    	// mkdir creates one level, so the parent folder is made before the per-record
			    	// folder.
			    	String file_name="/sdcard/ImageSave/";
					file = new File(file_name);
					if(!file.exists())
					file.mkdir();
	
			    	file_name = "/sdcard/ImageSave/"+str_name+"/";
					file = new File(file_name);
					if(!file.exists())
					file.mkdir();
			    	
					file = new File("/sdcard/ImageSave/"+str_name+"/"+time+".bmp");
					if(!file.exists())
					{
						try {
							file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
							return false;
						}
					}
					try {
						b = new FileOutputStream(file);
						// The frame is encoded as JPEG at quality 100, and on success a save
						// message shows for 3 seconds.
						boolean result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);
						if (result)
						{
				        	b.flush();
						}
						b.close();
					} catch (Exception e) {
			            e.printStackTrace();
			            return false;
			        }
					setTextForMoment(R.string.IDS_FILE,3000);
					sucess=true;
				}
    		}
    	}
		return sucess;
    }
    
    /**
     * Builds "CH" plus the one-based channel, e.g. index 0 gives "CH1". A non-network source also
     * gives "CH1".
     */
    private String getCH(){
    	int CHannle=0;
		if(mIdent.isNet()){			
	        SourceIdentNet netInfo =(SourceIdentNet)mIdent;
	        CHannle=netInfo.getChanIndex();
        }
		String CH="CH";
		CH =CH+(CHannle+1);
    	
    	return CH;
    }
    
    /**
     * 从数据源取当前画面并重绘视图
     */
    private void setBitmap()
    {
    	// isBitmap is set by onUpdateData only for frames of this view's channel. postInvalidate
    	// allows the redraw to be requested from a non-UI thread.
    	if(isBitmap)
    	{
        	EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
        	if(srcMgr == null)
        	{
        		mBitmap = null;
        	}
        	else
        	{
        		EyeSourceTrans trans = srcMgr.searchSource(mIdent, this);
        		
        		if(trans == null)
        		{
        			mBitmap = null;
        		}
        		else
        		{
        			mBitmap = trans.getBitmap();
        			postInvalidate();
        		}
        	}
    	}
    }

    protected Bitmap getBitmap() {
    	return mBitmap;
    }
    
    /**
     * Draws the current or retained frame scaled to fit and centred along the axis with spare
     * room.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {	
    	if((isRunning() || mBitmap != null) && mIdent != null)
    	{
			RectF dstRect = null;

			float left = 0;
			float top = 0;
			float multi = 1.f;
			
			Bitmap bitmap = mBitmap;
			
			if(bitmap != null)
			{
				int width = getWidth();
				int height = getHeight();

				if(width > 0 && height > 0)
				{
					int bw = bitmap.getWidth();
					int bh = bitmap.getHeight();

					// The smaller ratio keeps the whole frame visible. Example: view 800x600 and
					// frame 352x288 give ratios 2.27 and 2.08, so the frame becomes 733x600.
					float multiH = (float)width / bw;
					float multiV = (float)height / bh;
					multi = multiH < multiV ? multiH : multiV;
					float w = bw * multi;
					float h = bh * multi;
				
					float slackH = width / w;
					float slackV = height / h;
					
					// The axis with more slack is centred; the other already fills exactly. In the
					// example, slack 1.09 against 1.0 gives left = (800 - 733) / 2, about 33.
					if(slackH > slackV)
					{
						left = (width - w) / 2;
					}
					else
					{
						top = (height - h) / 2;
					}
					
					dstRect = new RectF(left, top, left + w, top + h);				
					canvas.drawBitmap(bitmap, null, dstRect, null);
					
					super.onDraw(canvas);
				}
				else{
					Log.e("draw Rect ==","null");
				}
			}
    	}
    	
    }
    public boolean isSavingVideo() 
    {
    	boolean isOpen = false;
    	
    	if(mMp4Writer == null)
    		isOpen = false;
    	else
    		isOpen = mMp4Writer.IsOpen();
    	
        return isOpen;
    }
    
    /**
     * Starts MP4 recording. A new file is created, and when Create returns 0 a video track is
     * added using the stream size from onGetStreamInfo.
     */
    public void saveVideoBegin()
    {
    	if(mMp4Writer == null)
    		mMp4Writer = new Mp4Writer();
    	
    	if(mH264Parser == null)
    		mH264Parser = new H264HeaderParser();
    	
    	mH264Parser.Clear();
    	
    	int suc = 0;
    	
    	
    	RceordfilePath = createVideoFile();
    	
    	suc = mMp4Writer.Create(RceordfilePath);
    	if(suc == 0)
    	{
	    	// The frame duration is 1000 divided by the frame rate, e.g. 40 for 25 fps. The fixed
	    	// 66 is used when no frame rate is known, which also avoids dividing by zero.
	    	int duration = 66;
			if(mStreamFrameRate != 0)
				duration = 1000 / mStreamFrameRate;
			
			mMp4Writer.AddVideoTrack(1000, duration, (short)mStreamWidth, (short)mStreamHeight, (byte)0);

			mMp4Writer.BeginWrite();
    	}
    	else
    		return;

		// mMp4Buffer is created by the first onUpdateData, so recording can only begin after a
		// frame has arrived.
		int size = mMp4Buffer.size();
		
		// Replays the buffered frames, which start at the last I-frame, so the file opens on a key
		// frame.
		for(int i=0; i<size; i++)
		{
			EyeFrameData frame = mMp4Buffer.get(i);
			saveVideoData(frame);
		}
		
		// Takes the first empty slot of nine. If none is empty, the path is not registered.
		for(int i=0; i<9; i++)
        {
            if(GlobalUtil.luxiangFile[i].equals(""))
            {
                GlobalUtil.luxiangFile[i] = RceordfilePath;
                break;
            }
        }
		// Refreshes the title so it shows the recording marker.
		setTextRun();
    }
    
    /**
     * Finishes and closes the writer, frees the matching slot, and shows the recording-ended
     * message for 3 seconds.
     */
    public void saveVideoEnd()
    {
    	if(mMp4Writer != null)
    	{
    		mMp4Writer.FinishWrite();
    		mMp4Writer.Close();
    	}
    	
    	if(mH264Parser != null)
    	{
    		mH264Parser.Clear();
    	}
    	for(int i=0; i<9; i++)
        {
        	if(GlobalUtil.luxiangFile[i].endsWith(RceordfilePath))
        	{
        		GlobalUtil.luxiangFile[i] = "";
        		break;
        	}
        }
        setTextForMoment(R.string.luxiangend,3000);
    }
    
	/**
	 * Splits one frame into samples at each 00 00 01 or 00 00 00 01 start code. Each sample keeps
	 * its leading start code, and every sample carries the frame's I-frame flag and timestamp 0.
	 */
	private void saveVideoData(EyeFrameData frame)
    {
		int beginPosition = 0;
		
		byte[] frameBuf = frame.getFrameData();
		int length = frameBuf.length;
		boolean isIFrame = frame.isFrameI();
				
		boolean isNalBeginShort = false;
		boolean isNalBegin = false;
		long timeStamp = 0;
		
		// Scanning starts at 4 so a start code at offset 0 is not a split, and it stops 8 bytes
		// early so the four-byte test stays in bounds. Example: start code, 10 bytes, then a start
		// code at 14 gives a first sample of bytes 0 to 13.
		for(int i=4; i<length-4-4; i++)
		{
			if(frameBuf[i]==0 && frameBuf[i+1]==0 && frameBuf[i+2]==1)
				isNalBeginShort = true;
			else
				isNalBeginShort = false;
			
			if(frameBuf[i]==0 && frameBuf[i+1]==0 && frameBuf[i+2]==0 && frameBuf[i+3]==1)
				isNalBegin = true;
			else
				isNalBegin = false;
			
			if(isNalBeginShort || isNalBegin)
			{
				//save last NAL
				int frameLen = i - beginPosition;
				mMp4Writer.WriteVideoSample(frameBuf, beginPosition, frameLen, timeStamp, isIFrame, false, 1000);
				beginPosition = i;
				
				// Skips past the start code just found so its bytes are not matched again.
				if(isNalBeginShort)
					i += 3;
				else
					i += 4;
			}
		}
		
		// The final piece is always written, with the last-sample flag set to true.
		if(beginPosition < length)
		{
			mMp4Writer.WriteVideoSample(frameBuf, beginPosition, length-beginPosition, timeStamp, isIFrame, true, 1000);
		}
    }
    
	/**
	 * An I-frame empties the list first, so it holds one group of pictures and grows until the
	 * next I-frame.
	 */
	private void updateMp4Buffer(EyeFrameData frame)
	{
		if(mMp4Buffer == null)
			mMp4Buffer = new LinkedList<EyeFrameData>();
		
		if(frame.isFrameI())
		{
			mMp4Buffer.clear();
		}
		
		mMp4Buffer.add(frame);
	}


	@SuppressWarnings("unused")
	private byte[] Bitmap2Bytes(Bitmap bm) 
	{
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    if(bm != null)
	    	bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
	    return baos.toByteArray();
	}
	
	/**
	 * Builds the same channel-and-time name as snapshots and creates the video and info folders.
	 * It returns the MP4 path, or null if any step throws.
	 */
	private String createVideoFile()
	{
		
		String luxiangming=null;
		String file_name="/sdcard/VideoSave/";
		String mfile_name=null;
		String info_name="/sdcard/VideoInfo/";
        String str_name = mIdent.getRecordName();

		String year=null;
		String month=null;
		String date=null;
		String hour=null;
		String minute=null;
		String second=null;
		Time t = new Time();
		
		t.setToNow();
		year=String.valueOf(t.year);
		mfile_name="/sdcard/VideoSave/"+str_name+"/";
		if((t.month+1)<10)
		{
			month="0"+(t.month+1);
		}
		else
			month=String.valueOf(t.month+1);
		if(t.monthDay<10)
			date="0"+t.monthDay;
		else
			date=String.valueOf(t.monthDay);
		if(t.hour<10)
			hour="0"+t.hour;
		else
			hour=String.valueOf(t.hour);
		if(t.minute<10)
			minute="0"+t.minute;
		else
			minute=String.valueOf(t.minute);
		if(t.second<10)
			second="0"+t.second;
		else
			second=String.valueOf(t.second);
		
		String time = 
			getCH() + "-" + year + "-" + month + "-" + date + "-" + hour + "-" + minute + "-" + second;

		File file = null;
		File mfile = null;
		File mmfile =null;
		try{

			file = new File(file_name);
			mfile = new File(mfile_name);
			mmfile = new File(info_name);
	
			if(!file.exists())
			file.mkdir();
			
			if(!mfile.exists())
				mfile.mkdir();
			
			if(!mmfile.exists())
				mmfile.mkdir();
	    	
			mfile = new File("/sdcard/VideoSave/"+str_name+"/"+time+".mp4");
			if(!mfile.exists())
			{
				mfile.createNewFile();
			}
			luxiangming=mfile.getPath();
			
			// Opening and closing the stream leaves an empty MP4 file for Mp4Writer to create
			// into.
			file_out = new FileOutputStream(mfile);		
			file_out.close();
			
			file=new File("/sdcard/VideoInfo/"+time+".lrtIn");
			if(!file.exists())
			{
				file.createNewFile();
			}
			info_out=new FileOutputStream(file);
			
			String infoma=null;
			// The info file gets the current frame rate followed by fixed fields.
			infoma=getVideoFPS() + "|0|0|0|0|91200";
			info_out.write(infoma.getBytes());
			info_out.close();
		}catch(Exception e){
			luxiangming=null;
		}
		return luxiangming;
	}
    
    /**
     * Created with the view, so it runs caption updates on the thread that built the view. A what
     * of 0 rebuilds the title, and any other value goes to setText: -1 clears the caption, and
     * anything else is a string id.
     */
    private Handler textHandler = new Handler()
    {
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		int type = msg.what;
    		if (type == 0) {
    			setTextRun();
    		} else {
    			setText(type);
    		}
    	}
    };

	@Override
	public void onUpdateData(EyeFrameData data)
	{	
		// When multi-stream mode is on at Version 1, only frames whose channel id equals this
		// view's channel plus 1 are used. For example, channel index 2 accepts id 3, and other
		// frames turn off bitmap fetching.
		if(!GlobalUtil.OVSIMoreStream || Version!=1 ||data.getChannelId()==getChannelId()+1)			
		{		
			isBitmap=true;
			setBitmap();
			updateMp4Buffer(data);
	
			if(isSavingVideo())
				saveVideoData(data);
			
			// The title is rebuilt only while the caption is empty or still shows the connecting
			// or changing-channel message, so timed messages are not cut short.
			if(mNoteTextView.getText().toString().equals("")||
					mNoteTextView.getText().toString().equals(getResources().getString(R.string.IDS_ConnectServer))||
					mNoteTextView.getText().toString().equals(getResources().getString(R.string.IDS_ChangeChannel)))
				setTextRun();
		}else
			isBitmap=false;
		
	}
	
	/**
	 * Maps transfer states to captions and decides between giving up, reconnecting and switching
	 * protocol version.
	 */
	@Override
	public void onUpdateState(EyeSourceTrans.TransState state, int errCode)
	{
		Log.i("updata", "state");
		if(mNoteTextView == null)
			return;

		switch(state)
		{
			case TransStateUnconn:
			{
				Log.e("视频", "开始连接服务器");
				textHandler.sendEmptyMessage(R.string.IDS_ConnectServer);
				break;
			}
		
			case TransStateWait:
			{
				Log.e("视频", "连接中");
				textHandler.sendEmptyMessage(-1);
				break;
			}
			case TransStateRun:
			{
				if(mIdent != null)
				{
					MaxConnRetry = 3;
					
					if(getBitmap() != null)
					{
						setTextRun();
					}
				}
				break;
			}
			case TransStateErr:
			{
				Log.e("视频", "中断");
				if(mIdent != null)
				{
					boolean isNet = mIdent.isNet();
					if(isNet)
					{
						//回放断流 不重连
						if((streamMode==OWSP_StreamType.OWSP_STREAM_VOD && mStreamFrameRate!=0)||errCode == 20||errCode == 23||MaxConnRetry<=0){
							// stopSource clears mIdent, so it is saved and put back for later
							// restarts; errCode 23 keeps the session registered.
							if(23!=errCode){
								setRunning(false);
								SourceIdent Ident=mIdent;
								stopSource();
								mIdent=Ident;
							}
							switch(errCode){
								case 17:
								case 18:
								{
									if(streamMode==OWSP_StreamType.OWSP_STREAM_VOD && mStreamFrameRate!=0){
										textHandler.sendEmptyMessage(R.string.record_play_end);
									}else{
										textHandler.sendEmptyMessage(R.string.IDS_ConSerFail);
									}
									break;
								}
								case 19:
								{
									textHandler.sendEmptyMessage(R.string.IDS_ConSerFail);
									break;
								}
								case 20:
								{							
									textHandler.sendEmptyMessage(R.string.IDS_CHECK_FAIL);
									break;
								}
								// Switches to Version 2 and saves the identity copy, but does not
								// reconnect here.
								case 23:
								{	
									Log.i("OldVersion", "new connect:"+getChannelId());
									Version=2;
									mIdentCopy=SourceIdent.createSourceIdent((SourceIdentNet)mIdent,getChannelId());				
									setRunning(false);	
									break;
								}
							}						
						}else{
							Log.e("视频", "重连"+MaxConnRetry);
							// Clearing mRunning first lets requestSource pass its already-running
							// check for the same identity.
							setRunning(false);
							requestSource(mIdent, streamMode, dataType, true, channelGroup,Version,allPlay, listener);
							MaxConnRetry--;
						}
					}
				}				
				break;
			}
			case ChangeChanenlSucc:
			{
				Log.e("updata", "title msg");
				setTextRun();
				break;
			}
			case ErrVersion:
			{
				switch (errCode) {
					case 23:
					{
						Log.i("OldVersion", "new connect:"+getChannelId());
						Version=2;
						mIdentCopy=SourceIdent.createSourceIdent((SourceIdentNet)mIdent,getChannelId());				
						setRunning(false);
						// For a single view it re-requests at once with the new version; in
						// play-all mode the listener restarts every view, so a listener must be
						// set.
						if(!allPlay){
							SourceIdentNet Ident=SourceIdent.createSourceIdent((SourceIdentNet)mIdentCopy,getChannelId());
							Ident.setVersion(Version);
							requestSource(Ident, streamMode, dataType, true, channelGroup,Version,allPlay, listener);						
						}else
							listener.reAllPlay();
						break;
					}
					case 24:
					{
						Log.i("NewVersion", "new connect:"+getChannelId());
						Version=1;
						mIdentCopy=SourceIdent.createSourceIdent((SourceIdentNet)mIdent,getChannelId());				
						setRunning(false);
						if(!allPlay){
							SourceIdentNet Ident=SourceIdent.createSourceIdent((SourceIdentNet)mIdentCopy,getChannelId());
							Ident.setVersion(Version);
							requestSource(Ident, streamMode, dataType, true, channelGroup,Version,allPlay, listener);						
						}else
							listener.reAllPlay();
						break;
					}
					// Only marks the identity as Version 1, without reconnecting.
					case 25:{
						Version=1;
						mIdent.setVersion(Version);
						break;
					}
				}	
			
				break;
			}
			default:
			{
				break;
			}
		}
	}
	
	/**
	 * Stores the size used for the MP4 track and the frame rate used for sample duration and VOD
	 * end handling.
	 */
	@Override
	public void onGetStreamInfo(EyeProtocolParser.StreamDataFormat streamInfo) 
	{
		mStreamWidth = streamInfo.width;
		mStreamHeight = streamInfo.height;
		mStreamFrameRate = streamInfo.framerate;
		Log.e("mStreamWidth", mStreamWidth+"");
		Log.e("mStreamHeight", mStreamHeight+"");
		Log.e("mStreamFrameRate", mStreamFrameRate+"");
	}



	public int getVersion()
	{
		return Version;
	}
	
	/**
	 * Used in play-all mode so the owner restarts every view after a protocol version switch.
	 */
	public interface EyeVideoCallBack {//重新全部播放的回调
		  public void reAllPlay();

	}

}
