/*
 * Network source ident that holds a record string, a channel index, a version, device info and a
 * channel group, and is compared through isSameIdent.
 */
package smart.com;

public class SourceIdentNet extends SourceIdent {
	private String deviceInfo;
	private String mRecord=null;
	private byte[] mChannelGroupIndex;
	
	public byte[] getChannelGroupIdex() {
		return mChannelGroupIndex;
	}

	private byte   mChanIndex=0;
	private int Version=1;
	
	protected SourceIdentNet(){
		
	}
	
	protected SourceIdentNet(String record,byte nChannelIndex) {
		if (record==null){
			mRecord=new String();
		}else{
			mRecord=new String(record);
		}
		// Negative channels become 0, and since (byte)200 is -56, it also becomes 0.
		mChanIndex=(nChannelIndex<0)?(byte)0:nChannelIndex;
	}	
	
	protected void copy(SourceIdent obj) {
		super.copy(obj);
		
		// obj must be a SourceIdentNet with a non-null record, or the cast or the string copy
		// throws.
		SourceIdentNet objNet=(SourceIdentNet)obj;
		mRecord =new String(objNet.mRecord);	
	}
	
	@Override
	public void setChannelGroupIndex(byte[] channelGroupIdex) {
		// The array is kept by reference, not copied.
		mChannelGroupIndex = channelGroupIdex;
	}
	

	@Override
	public byte getChanIndex() {
		return mChanIndex;
	}
	
	public void setChanIndex(byte chanIndex) {
		// Unlike the constructor, this does not clamp negative values.
		mChanIndex=chanIndex;
	}
	
	@Override
	public int getVersion() {
		return Version;
	}
	
	@Override
	public void setVersion(int ver) {
		Version = ver;
	}

	@Override
	public String getDeviceInfo() {
		return deviceInfo;
	}

	@Override
	public void setDeviceInfo(String deviceServer) {
		this.deviceInfo=deviceServer;
	}

	/**
	 * Matches objects of the same class whose records are equal ignoring case and whose versions
	 * are equal and not zero; versions 1 and 2 also need equal channels. For example, CamA and
	 * cama, both on channel 2 with version 1, match. Device info and the channel group are not
	 * compared.
	 */
	@Override
	public boolean isSameIdent(Object obj) {
		if (this==obj) {
    		return true;
    	}
    	
    	if (obj==null || obj.getClass()!=getClass()){
    		return false;
    	}
    	
    	SourceIdentNet other=(SourceIdentNet) obj;
    	
    	if(!other.mRecord.equalsIgnoreCase(mRecord)){
    		return false;
    	}
    	
    	if (other.Version != Version||Version==0){
    		return false;
    	}else{
    		if (Version==1){
    			if(other.mChanIndex !=mChanIndex){
        			return false;
        		}
    		}else if (Version==2){
    			if(other.mChanIndex !=mChanIndex){
        			return false;
        		}
    		}
    		
    	}
		return true;
	}
	
}
