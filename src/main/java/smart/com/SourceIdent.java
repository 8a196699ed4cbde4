/*
 * Identifies a video source by its record name. The base accessors return default values that
 * SourceIdentNet overrides, and the static factories build net idents.
 */
package smart.com;

public class SourceIdent {

	public boolean isNet(){
		return (this instanceof SourceIdentNet);
	}
	
	private String mRecordName=null;
	
	public String getTitle(){
		return mRecordName;
	}
	
	public void setRecordName(String recordName){
		// Stores a copy of the name, and recordName must not be null.
		mRecordName=new String(recordName);
	}
	
	public String getRecordName(){
		return mRecordName;
	}
	
	protected void copy(SourceIdent ident){
		if (ident.mRecordName!=null){
			mRecordName=new String(ident.mRecordName);
		}
		else{
			mRecordName=null;
		}
	}
	
	
	/**
	 * A null or empty record gives null, and the constructor clamps a negative channel to 0.
	 */
	public static SourceIdent createSourceIdent(String record,byte nChannelIdex){
		if ((record==null)||(record.length()==0)) return null;
		
		return new SourceIdentNet(record,nChannelIdex);
	}
	
	
	public static SourceIdent createSourceIdent(String filePathName){
		return null;
	}
	
	
	/**
	 * The result keeps obj's names but gets the new channel. Its version returns to 1, and its
	 * device info and channel group stay unset, because copy does not carry them over.
	 */
	public static SourceIdentNet createSourceIdent(SourceIdentNet obj,byte newChanIndex){
		SourceIdentNet ident=new SourceIdentNet();
		
		ident.copy(obj);
		ident.setChanIndex(newChanIndex);
		
		return ident;
	}
	
	
	public boolean isSameIdent(Object obj){
		return false;
	}
	
	public int getVersion(){
		return 0;
	}
	
	public void setVersion(int ver){
		
	}
	
	
	public byte getChanIndex(){
		return 0;
	}
	
	public String getDeviceInfo() {
		return null;
	}

	public void setDeviceInfo(String deviceServer) {
		
	}

	public void setChannelGroupIndex(byte[] channelGroupIdex) {
	}

	public byte[] getChannelGroupIdex() {
		return null;
	}

}
