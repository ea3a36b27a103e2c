/*
 * Bridges a Cocos2d-x Lua game to native Android services through static entry points that Lua
 * calls on one shared activity instance. Static fields hold the cached device id and the last
 * submitted role and server details. sdkDeviceId computes the id lazily, and startPushService
 * hands the current id to PushService, so the id must be obtained before the service starts or an
 * empty id is sent. Subclasses report SDK login, logout and exit events through the final callback
 * methods, which post to the GL thread and call global Lua functions by name.
 */
package com.prisario.yijie;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

abstract class GameSDKAnstract extends Cocos2dxActivity {

	//记录设备deviceId
	protected static String deviceId = "";
	
	/**
	 * Must be assigned before any static entry point runs, because each one calls through it.
	 */
	protected static GameSDKAnstract instance = null;
	
	//下载回调
	public static void download(String url, String path, String storeRoot, String md5) {
		Downloader downloader = new Downloader(instance, md5);
		downloader.startTask(url, path, storeRoot);
	}
	
	//获取唯一标识
	public static String sdkDeviceId() {
		// The id is computed only once. After setDeviceId it is either a 32-character hex digest
		// or "unknown", so later calls return the cached value.
		if (deviceId == null || deviceId.length() == 0)
			instance.setDeviceId();
		
		return deviceId;
	}
	
	//记录角色
	protected static String roleId = "";
	protected static String roleName = "";
	protected static String roleLevel = "";
	protected static String roleVipLevel = "";
    protected static int serverId = 0;
    protected static String serverName = "";
    protected static float roleBalance = 0.0f;
    
    //记录角色信息
    public static void sdkSubmitExt(String roleId, String roleName, String level, String vip, float balance, float serverId, String serverName, float unkownA, float unkownB, float unkownC) {
    	GameSDKAnstract.roleId = roleId;
    	GameSDKAnstract.roleName = roleName;
    	GameSDKAnstract.roleLevel = level;
    	GameSDKAnstract.roleVipLevel = vip;
    	GameSDKAnstract.roleBalance = balance;
    	// The server id arrives as a float and is truncated, e.g. 12.9 becomes 12.
    	GameSDKAnstract.serverId = (int) serverId;
    	GameSDKAnstract.serverName = serverName;
    }
    
    //启动推送服务
    public static void startPushService() {
    	// Starts the service from the UI thread. The intent carries deviceId as it is at this
    	// moment, which stays empty unless sdkDeviceId ran earlier.
    	instance.runOnUiThread(new Runnable() {

			public void run() {
				
				Intent intent = new Intent(instance, PushService.class);
				intent.putExtra("deviceId", deviceId);
				instance.startService(intent);
			}
    	});
    }
    
    //Callback for sdk change login
    protected final void callbackChangeLogin(final String ret) {
    	// Runs the Lua call on the Cocos2d-x GL thread rather than on the SDK's calling thread.
    	// Failures are only printed, so the SDK callback never sees them.
    	runOnGLThread(new Runnable() {

			public void run() {
				
				try {
					Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onSDKLogout", ret);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
    	});
    }
	
    //Callback for sdk exit
    protected final void callbackForExit() {
    	runOnGLThread(new Runnable() {

			public void run() {
				
				try {
					Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onSDKExitGame", "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
    	});
    }
    
    //callback for login fail
    protected final void callbackForLoginFail(final String fail) {
    	runOnGLThread(new Runnable() {

			public void run() {
				
				try {
					Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onSDKLoginFail", fail);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
    	});
    }
    
    //callback for login succ
    protected final void callbackForLoginSucc(final String ret) {
    	runOnGLThread(new Runnable() {

			public void run() {
				
				try {
					Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onSDKLoginSucc", ret);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
    	});
    }
    
	protected void setDeviceId() {
        
		String IMEI = "";
        
        try {
        	TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
            IMEI = tm.getDeviceId();
        } catch (Exception e) {}
        
        String MAC = "";
        
        try {
        	WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);  
        	WifiInfo info = wifi.getConnectionInfo();
        	MAC = info.getMacAddress();
        } catch (Exception e) {}
        
        // Either part may be empty when its lookup threw; hashing still gives an id of fixed
        // length.
        String deviceStr = IMEI+MAC;
        
        //md5生成deviceId
        try
        {
            MessageDigest md = MessageDigest.getInstance( "MD5" );

            md.update(deviceStr.getBytes());
            
            byte [] result = md.digest();

            final char [] hexchars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
            
            char [] hexData = new char[result.length * 2];
            
            int index = 0;
            for ( int i = 0; i < result.length; i++ )
            {
                // High nibble first. The & 0x0f is needed because bytes sign-extend: byte 0xA7
                // shifts to 0xFFFFFFFA, and masking gives 0xA, so this byte becomes "A7".
                hexData[index++] = hexchars[ ( result[i] >>>  4 ) & 0x0f ];
                hexData[index++] = hexchars[ result[i] & 0x0f ];
            }
            
            // The 16 MD5 bytes become 32 uppercase hex characters.
            deviceId = new String(hexData);
        }
        catch (Exception e){
        	deviceId = "unknown";
        }
	}
}
