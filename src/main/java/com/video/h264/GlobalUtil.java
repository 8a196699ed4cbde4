/*
 * Holds process-wide state as public static fields that any class can read or reassign: login and
 * server settings, fixed-size per-slot arrays, numeric source codes, display and recording
 * settings, and feature switches. There is no locking, so each value is whatever the last writer
 * stored. Array sizes are fixed here: nine slots for the per-device string and port tables, and
 * four for the channel-index, count and device-id tables.
 */
package com.video.h264;

import android.app.Activity;

import java.util.LinkedList;

import lib.FunclibAgent;

import smart.com.RecordFile;

public class GlobalUtil {

	public static String passWordString,
			            userNameString,
			            portString,
			            ServerString;
	
	public static boolean autoConnect = false;
	
	/**
	 * Holds nine empty strings, not nulls, matching the nine-slot per-device arrays below.
	 */
	public static String[] luxiangFile = new String[]{"","","","","","","","","",};	
	public static String date = "";
	
	
	/**
	 * fromError and fromPushServer both hold 10, so a comparison against either value matches
	 * both.
	 */
	public static int fromError = 10;
	public static int fromLoad = 9;
	public static int fromList = 8;
	public static int frompad = 7;
	public static int  fromInfo = 4;
	public static int fromPushServer = 10;
	
	public static int deviceMode = 1;
	public static int PTZstep = 4;
	
	public static int viewNumber = 4;
	public static int alarmViewNumber = 1;
	
	public static int videoSize = 100;
	public static int videoTime = 3;
	public static int videoMode = 1;
	public static  RecordFile recorFile = null;
	public static byte[] videoBuf =null;
	public static LinkedList<Activity> list = null;
	/**
	 * Four entries initialised to 0 through 3, the same length as m_iTotalCount3 and m_iDeviceId.
	 */
	public static int[] m_iCurChannelIndexx =new int[]{0,1,2,3};
	public static int[] m_iTotalCount3 = new int[]{0,0,0,0};
	public static int foceViewId = 0;
	public static boolean LoginState = false;
	public static boolean autoLogin = false;
	public static String LoginURL = null;
	/**
	 * These four tables have nine slots each and hold null, or 0 for port, until code elsewhere
	 * fills them.
	 */
	public static String[] ip_address = new String[9];
	public static int[] port = new int[9];
	public static String[] UserName = new String[9];
	public static String[] PassWorld = new String[9];
	public static String[] currentm = new String[]{
				"","","","","","","","",""
	} ;
	public static int[] m_iTotalCount2 = new int[]{0,0,0,0,0,0,0,0,0,};
	public static int[] m_iDeviceId = new int[]{0,0,0,0};		//设备Id
	public static String infoRecode = "";
	/**
	 * Created once when the class is loaded and shared by every user of GlobalUtil.
	 */
	public static FunclibAgent TSeeAgent = new FunclibAgent();
	
	public static boolean OLDVERSION      = false;
	public static String  push_IDPrefix   = "Smart"; //推送标示前缀


	/**
	 * Compile-time default switches read elsewhere; for example, EyeDeviceInfo.getHost2 does its
	 * HTTP lookup only while ESHIJIE is true.
	 */
	public static boolean OVSIChannelConfig      = true;
	public static boolean OVSILocalConfig        = true;
	public static boolean OVSIRemoteConfig       = true;
	public static boolean OVSITalkAUDIO          = true;
	public static boolean OVSITalkONLY           = false;
	public static boolean OVSIRemoteRecord       = false;
	public static boolean OVSIAlarmConfig        = false;
	public static boolean OVSIMoreStream      = false;
	public static boolean SearchIp				 = false;
	public static boolean OVSANFANG     		  = true;
	public static boolean OVSAUTOCONNECT		  = true;		//直接连接默认为true;
	public static boolean OVSCHANGE				  = false;
	public static boolean DDNSconfig			  = false;
	public static boolean DDNSPUSH				  = false;
	public static boolean ANWEIDDNS				  = false; 		//安为DDNS开关.
	public static boolean SUPERMEYE				  = false;
	public static boolean CHANGEVIEW              = false;
	public static boolean COPVIEW              	  = false;
	public static boolean ESHIJIE                 = true;	 	    //E视界的开关
	public static boolean TSEE					  = false;		  //TSEE的开关
	public static boolean TSEESERVER			  = false;		  //TSEE服务器的开关
	public static boolean GLTEST				  = false;          //测试
	public static boolean TIMELIMIT				  = false;			//控制使用标示
}
