/*
 * Holds one device's connection settings as a Serializable object: name, host, port, credentials,
 * channel counts, alarm settings, device id, and verification and version flags. Setters copy
 * non-null strings and store null as null. getHost2 turns a dynamic-DNS style host into a concrete
 * address when ESHIJIE is on. It queries a primary lookup URL chosen by the host's suffix, falls
 * back to a second URL under the rules traced below, and returns the stored host whenever the
 * lookup cannot complete.
 */
package syririo.device;

import android.util.Log;

import com.video.h264.GlobalUtil;

import java.io.IOException;
import java.io.Serializable;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class EyeDeviceInfo implements Serializable 
{

	private String mName = null;
	private String mHost = null;
	private int	 mPort = 0;
	private String mUser = null;
	private String mPassword = null;
	private byte mDefaultChan = 0;
	private byte mChanTotal = 0;
	private int	mAlarmOpen = 0;
	private int mAlarmCount = 0;
	private String mDeviceID = null;
	private int mVeri = 0;							//校验标志。
	private int mVersion = 0;
	
	/**
	 * Strings start empty rather than null, and mDefaultChan keeps its field default of 0. The
	 * assert runs only when assertions are enabled; otherwise a null name fails in new
	 * String(name) with a NullPointerException.
	 */
	public EyeDeviceInfo(String name)
	{
		assert (name != null);
		
		mName = new String(name);
		mHost = new String("");
		mPort = 0;
		mUser = new String("");
		mPassword = new String("");
		mChanTotal = 0;
		mAlarmOpen = 0;
		mAlarmCount = 0;			//默认0个
		mDeviceID = new String("");
		mVeri = 0;							//校验标志。
		mVersion = 0;
	}


	public String getName() {
		return mName;
	}


	public String getHost() {
		return mHost;
	}
	
	/**
	 * Returns mHost unchanged unless ESHIJIE is on and the name fits a lookup rule; in that case
	 * it returns the lookup response body with carriage returns removed. Each request can block
	 * for up to 20 s to connect and 20 s to read, and Android refuses network calls made on the
	 * main thread.
	 */
	public String getHost2() 
	{
		String ret = mHost;
		if(GlobalUtil.ESHIJIE){

		  /*
	       * 1.获取域名头 2.按域名后缀选择主、备查询地址
	       * 3.主地址返回非200时改用备用地址；连接出错时只有不带后缀的域名才改用备用地址
	       */
		   String targetUrl = null;
	       String targetUrl2 = null;
	       String hostPrex = null;
	       boolean needAgain = false;
	       int ix = mHost.indexOf(".");
           if (ix != -1) {
	             hostPrex = mHost.substring(0, ix);
	             String remainString = mHost.substring(ix+1);
	             if (remainString.equals("ddns-a.example")) {
                      targetUrl = "http://www.ddns-a.example/getip.php?name=" + hostPrex;
	                  targetUrl2 = "http://www.ddns-b.example/getip.php?name=" + hostPrex;
                  }  else if (remainString.equals("ddns-b.example")) {
                      targetUrl = "http://www.ddns-b.example/getip.php?name=" + hostPrex;
	                  targetUrl2 = "http://www.ddns-a.example/getip.php?name=" + hostPrex;
                 } else {
                    return ret;
                 }
          } else {
              hostPrex = mHost;
              targetUrl = "http://www.ddns-a.example/getip.php?name=" + hostPrex;
              targetUrl2 = "http://www.ddns-b.example/getip.php?name=" + hostPrex;
	          needAgain = true;
	    }
       Log.e("", "域名头:"+hostPrex);

       HttpResponse response = null;
       HttpClient client = null;
       HttpGet get = new HttpGet(targetUrl);
	   HttpGet get2 = new HttpGet(targetUrl2);
	  
	   boolean bConnectFail = false;
	   // Records which request was in flight, 0 for the primary and 1 for the backup, so the
	   // failure handling below knows whether the backup was already tried.
	   int connectId = 0;
	   try{
	           HttpParams params = new BasicHttpParams();
		       HttpConnectionParams.setConnectionTimeout(params, 20000);
               HttpConnectionParams.setSoTimeout(params, 20000);
		       client = new DefaultHttpClient(params);
		       connectId = 0;
		       response = client.execute(get);
		       // Any status other than 200 from the primary goes straight to the backup, and a
		       // backup status other than 200 returns the raw host.
		       if (response.getStatusLine().getStatusCode() == 200) {
	                ret = EntityUtils.toString(response.getEntity());
                    Log.e("", "http response succ:" + ret);
               } else {
	                connectId = 1;
	                response = client.execute(get2);
	                if (response.getStatusLine().getStatusCode() != 200) {
	                     return mHost;
	                }
	                ret = EntityUtils.toString(response.getEntity());
                    Log.e("", "http response succ:" + ret);
                }
	     } catch (IllegalArgumentException e1){
		     e1.printStackTrace();
		     bConnectFail = true;
	   }catch(ClientProtocolException e1){
		      bConnectFail = true;  
         }catch(IOException e1){
			  bConnectFail = true;
	     }
	   
        if(bConnectFail)
        {
             // An exception on the backup, or on the primary for a host that had a suffix, ends
             // with the raw host; only a bare name without a dot retries the backup after a
             // primary exception.
             if(connectId != 0 || !needAgain)
             {
                  return mHost;
             }
             try{
	              HttpParams params = new BasicHttpParams();
		          HttpConnectionParams.setConnectionTimeout(params, 20000);
                  HttpConnectionParams.setSoTimeout(params, 20000);
		          client = new DefaultHttpClient(params);
		          response = client.execute(get2);
		          if (response.getStatusLine().getStatusCode() != 200) {
                       return mHost;
                  }
	              ret = EntityUtils.toString(response.getEntity());
                  Log.e("", "http response succ:" + ret);
             }catch(Exception e){
                  return mHost;
             }
        }
		 // Only \r is removed; a trailing \n or other whitespace from the response body stays in
		 // the returned host.
		 ret =  ret.replace("\r", "");
		}	
			return ret;	
	}


	/**
	 * A null host is stored as null, and getHost2 then throws at mHost.indexOf while ESHIJIE is
	 * on.
	 */
	public void setHost(String host) {
		if (host != null)
			mHost = new String(host);
		else
			mHost = null;
	}




	public int getPort() {
		return mPort;
	}


	public void setPort(int port) {
		mPort = port;
	}



	public String getUser() {
		return mUser;
	}


	public void setUser(String user) {
		if (user != null)
			mUser = new String(user);
		else
			mUser = null;
	}


	public String getPassword() {
		return mPassword;
	}


	public void setPassword(String password) {
		if (password != null)
			mPassword = new String(password);
		else
			mPassword = null;
	}


	/**
	 * Channel values are bytes, so they range from -128 to 127.
	 */
	public byte getChanDefault() {
		return mDefaultChan;
	}


	public void setChanDefault(byte chanDefault) {
		mDefaultChan = chanDefault;
	}


	public byte getChanTotal() {
		return mChanTotal;
	}


	public void setChanTotal(byte chanTotal) {
		mChanTotal = chanTotal;
	}
	
	public int getAlarmOpen() {
		return mAlarmOpen;
	}
	
	public void setAlarmOpen(int aOpen) {
		mAlarmOpen = aOpen;
	}
	
	public int getAlarmCount() {
		return mAlarmCount;
	}
	
	public void setAlarmCount(int aCount) {
		mAlarmCount = aCount;
	}
	
	/**
	 * Returns mDeviceID, the value stored by setDeviceInfo.
	 */
	public String getDeviceInfo() {
		return mDeviceID;
	}
	
	public void setDeviceInfo(String info) {
		if (info != null)
			mDeviceID = new String(info);
		else
			mDeviceID = null;
	}
	
	public void setVeri(int iVeri) {
		mVeri = iVeri;
	}
	
	public int getVeri() {
		return mVeri;
	}
	
	public void setVersion(int iVer) {
		mVersion = iVer;
	}
	
	public int getVersion() {
		return mVersion;
	}
}
