/*
 * Keeps a UDP link to a fixed notification server and turns each datagram it receives into a
 * system notification. onHandleIntent takes the device id from the starting intent as the
 * registration datagram. It then loops forever: send the id, block up to five minutes for a reply,
 * and show any non-empty reply through showNotification. isNetworkConnected gates each round, and
 * bindServerAddress reconnects the socket after network loss or errors. onDestroy closes the
 * socket.
 */
package com.prisario.yijie;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class PushService extends IntentService {

	private boolean isRuning = false;
	private DatagramSocket udp;
	/**
	 * The receive timeout is 300000 ms (five minutes). When it expires, the loop resends the
	 * registration at once.
	 */
	private final int SO_TIMEOUT = 1000*60*5;
	/**
	 * One 2048-byte buffer is reused for every reply, so longer datagrams are cut to fit.
	 */
	private final DatagramPacket recvPacket = new DatagramPacket(new byte[2048], 2048);
	private DatagramPacket registPacket;
	private InetSocketAddress serverAddress;
	
	private final int TIME_WAIT = 1000*60;
	private String deviceId;
	
	public PushService() {
		super("");
	}

	public PushService(String name) {
		super(name);
	}

    /**
     * Disconnecting first lets the socket be re-associated after a network change. connect is
     * required because registPacket carries no destination, so send uses the connected address.
     */
    private void bindServerAddress() throws SocketException {
        udp.disconnect();

        if (serverAddress == null)
            serverAddress = new InetSocketAddress("notify.example", 8888);
        
        udp.connect(serverAddress);
    }

	@Override
	public void onDestroy() {
		
		if (udp != null) {
			try {
				// Closing the socket ends the loop's pending receive with an exception.
				udp.close();
			} catch (Exception e) {}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		try {
			deviceId = intent.getExtras().getString("deviceId");
	        byte[] didBuffer = deviceId.getBytes("UTF-8");
	        registPacket = new DatagramPacket(didBuffer, didBuffer.length);
		} catch (Exception e) {
			return;
		}
		
		// Keeps this service instance from starting a second receive loop.
		if (isRuning)
			return;
		
		try {
			udp = new DatagramSocket();
			udp.setSoTimeout(SO_TIMEOUT);
            bindServerAddress();
		} catch (Exception e) {
			return;
		}
		
		isRuning = true;
		// The loop has no break, so this call holds the IntentService worker thread for the life
		// of the service.
		while (true) {
			
			try {
				
				// With no network, waits one minute and checks again. It rebinds only once a
				// connection is back.
				if (!isNetworkConnected()) {
					
					try {
						Thread.sleep(TIME_WAIT);
					} catch (Exception e) {}
					
					if (!isNetworkConnected())
						continue;
					
					try {
						bindServerAddress();
					} catch (Exception e) {}
				}
				
				// Each round resends the device id before waiting for the next reply.
				udp.send(registPacket);

				udp.receive(recvPacket);
				
				// An empty datagram has nothing to show, so the loop waits one minute before
				// asking again.
				if (recvPacket.getLength() <= 0) {
					
					try {
						Thread.sleep(TIME_WAIT);
					} catch (Exception e) {}
					
					continue;
				}
				
				// Decoded with the platform default charset, using only the received length.
				String mes = new String(recvPacket.getData(), 0, recvPacket.getLength());
				showNotification(mes);
			} catch (Exception e) {
				
				// A timeout only means no message arrived in five minutes, so the loop restarts
				// immediately without sleeping.
				if (e instanceof SocketTimeoutException) {
					continue;
				}
				
				//其他异常一律至少休息1分钟
				try {
					Thread.sleep(TIME_WAIT);
				} catch (Exception e2) {}
				
				try {
					bindServerAddress();
				} catch (Exception e2) {}
			}
		}
	}
	
    /**
     * 手动显示通知栏
     */
    public void showNotification(String msg){
    	
        //通知管理器
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("魔法纪元");
        builder.setContentText(msg);
        builder.setWhen(System.currentTimeMillis());
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        
        //设置通知的图标
        builder.setSmallIcon(R.drawable.mt_icon);
        
        //点击后的动作
        Intent intent = new Intent(this, Darkworld.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent that opens Darkworld.
        // The fixed notification id 0 makes each new message replace the previous one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        
        //build
        manager.notify(0, builder.build());
    }

    private boolean isNetworkConnected() {  
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
        // Wi-Fi is checked first, then mobile. Either one connected returns true; neither returns
        // false.
        NetworkInfo mWiFiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
        if (mWiFiNetworkInfo != null && mWiFiNetworkInfo.isConnected()) {  
            return true;  
        } else {
            NetworkInfo mMobileNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);  
            if (mMobileNetworkInfo != null && mMobileNetworkInfo.isConnected()) {  
                return true;  
            }  
        }
        return false;  
    }
}
