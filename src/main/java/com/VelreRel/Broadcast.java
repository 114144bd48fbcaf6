/*
 * Discovers devices on the Wi-Fi subnet over UDP. Each scan sends one 8-byte request from a
 * rotating local port to the subnet broadcast address and waits up to SOCKET_TIMEOUT ms on the
 * fixed client port for a single reply. That reply is parsed into IP, port and UID, recorded in
 * the device table and announced as an Intent through ctx. Callers repeat scan to find more
 * devices. The request carries the value from setRandomMath, zero if never set, and openFlag
 * resets the isSend and isReceiver stage flags.
 */
package com.VelreRel;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.VelreRel.android.Device;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;

public class Broadcast {
	public static final int MAX_DEVICE_COUNT = 255;
	public static int DEVICE_UDP_CLIENT_PORT = 32202;
	public static int DEVICE_UDP_SERVER_PORT = 32201;
	/**
	 * Timeout in milliseconds for both sockets; when no reply arrives, receive throws and the scan
	 * ends without an intent.
	 */
	public int SOCKET_TIMEOUT = 2000;

	int randomMath;

	Context mContext;


	/**
	 * Local send port, advanced before each scan so it cycles through 32204 to 33203: at 33203 it
	 * resets to 32203 and the increment gives 32204.
	 */
	int port = 32203;

	String mDevIP[] = new String[MAX_DEVICE_COUNT];
	int mDevPort[] = new int[MAX_DEVICE_COUNT];

	int devCount = 0;


	boolean isSend = false;
	boolean isReceiver = false;
	
	WifiManager mWifiManager;

	Handler h = new Handler();

	public Broadcast(Context cnt) {
		mContext = cnt;
		ctx = cnt;
		mWifiManager = (WifiManager) cnt.getSystemService(Context.WIFI_SERVICE);
	}
	
	/**
	 * scan() sends the device intent through ctx, which both constructors set.
	 */
	public Broadcast(WifiManager wifi, Context context) {
		mWifiManager = wifi;
		ctx = context;
	}

	public void openFlag(){
		isSend = false;
		isReceiver = false;
	}
	
	void setRandomMath(int rm) {
		randomMath = rm;
	}
	
	Context ctx;

	public void scan() {

		DatagramSocket BCsocket_S = null;
		DatagramSocket BCsocket_R = null;
		
		if (port >= 33203) {
			port = 32203;
		}
		try {

			port++;
			BCsocket_S = new DatagramSocket(port);
			BCsocket_S.setBroadcast(true);
			BCsocket_S.setSoTimeout(SOCKET_TIMEOUT);

			// discovery request: "C2M" header, then the random value in the last byte
			byte[] ioMsg = new byte[8];
			
			ioMsg[0] = 'C';
			ioMsg[1] = '2';
			ioMsg[2] = 'M';
			ioMsg[3] = 0;
			ioMsg[4] = 0;
			ioMsg[5] = 0;
			ioMsg[6] = 0;
			// Only the low 8 bits are sent, e.g. randomMath 300 goes out as 44.
			ioMsg[7] = (byte) (randomMath & 0xff);
			
			DatagramPacket sent_packet = new DatagramPacket(ioMsg, ioMsg.length,
					getBroadcastAddress(), DEVICE_UDP_SERVER_PORT);

			BCsocket_S.send(sent_packet);

			if(isSend == false){
				isSend = true;
			}

			BCsocket_R = new DatagramSocket(DEVICE_UDP_CLIENT_PORT);
			BCsocket_R.setBroadcast(true);
			BCsocket_R.setSoTimeout(SOCKET_TIMEOUT);
			
			byte buf[] = new byte[1024];
			DatagramPacket recv_packet = new DatagramPacket(buf, buf.length);

			BCsocket_R.receive(recv_packet);

			// getData returns the whole 1024-byte buffer; fields are read at fixed offsets, and
			// bytes past a short reply stay zero.
			byte recv[] = recv_packet.getData();
			
			if(isReceiver == false){
				isReceiver = true;
			}
			
			// reply: "C2M" header, IPv4 address in bytes 4-7, port in bytes 8-9, 11-byte UID from byte 10
			if (recv[0] == 'C' && recv[1] == '2' && recv[2] == 'M'
					&& recv[3] == 0) {
				// & 0xff turns each signed byte into 0..255, so byte -64 becomes 192.
				String tempIP =  (recv[4] & 0xff) + "." + (recv[5] & 0xff) + "." + (recv[6] & 0xff)+ "." +(recv[7] & 0xff); 
					
				// Big-endian port: bytes 0x1F, 0x90 give 31*256+144 = 8080.
				int tempPort = (recv[8] & 0xff) * 256    + (recv[9] & 0xff);  

				byte[] uid = new byte[11];
				System.arraycopy(recv, 10, uid, 0, 11);

				String uidTemp = new String(uid, "UTF-8");

				boolean isExit = false;
				int i;
				for (i = 0; i < devCount; i++) {
					if (tempIP.equals(mDevIP[i])) {
						isExit = true;
						break;
					}
				}

				// The reply is written into the first unused slot; for an already known IP
				// devCount is not raised below, so that slot stays outside the counted range and
				// the next new device overwrites it.
				if (devCount < MAX_DEVICE_COUNT) {
					mDevIP[devCount] = tempIP;
					mDevPort[devCount] = tempPort;
				}

				
				// An intent is sent for every valid reply, including repeats from an already known
				// IP.
				Intent intent = new Intent("CLOUD2ME_UPNP_DEVICE_AVAILABLE");
				Device device = new Device();
				device.setUid(uidTemp);
				URI myUri = URI.create("http://" + tempIP + ":" + tempPort);
				device.setUrl(myUri );
				intent.putExtra("VelreRel.intent.EXTRA_DEVICE", device);
				
				ctx.sendBroadcast(intent);

				
				if (!isExit && devCount < MAX_DEVICE_COUNT) {
					devCount++;
		
				}

			}

			BCsocket_S.close();
			BCsocket_R.close();
			
		} catch (SocketException e) {

			// Bind failures and receive timeouts end up here; the exception is dropped and scan
			// returns without announcing anything.
			if (BCsocket_S != null) {
				BCsocket_S.close();
			}

			if (BCsocket_R != null) {
				BCsocket_R.close();
			}
		} catch (IOException e) {
			
			if (BCsocket_S != null) {
				BCsocket_S.close();
			}

			if (BCsocket_R != null) {
				BCsocket_R.close();
			}
		} finally {
			if (BCsocket_S != null) {
				BCsocket_S.close();
			}

			if (BCsocket_R != null) {
				BCsocket_R.close();
			}
		}
	}

	public int getCount() {
		return devCount;
	}


	
	private InetAddress getBroadcastAddress() throws IOException {
		DhcpInfo myDhcpInfo = mWifiManager.getDhcpInfo();
		if (myDhcpInfo == null) {
			return null;
		}


		int broadcast = myDhcpInfo.ipAddress & myDhcpInfo.netmask
				| ~myDhcpInfo.netmask;
		byte[] quads = new byte[4];
		// DhcpInfo holds the first octet in the lowest byte, so the loop takes bytes from the low
		// end.
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) (broadcast >> k * 8 & 0xff);


		return InetAddress.getByAddress(quads);

	}
}
