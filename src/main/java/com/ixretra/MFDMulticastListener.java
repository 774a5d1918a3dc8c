package com.ixretra;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class checks for and listens to multicast messages sent by the MFD. It waits until one of the supported ones appears and then it sends
 * the record to the lobby so it can be listed, as well as to generate messages when they are no longer seen for a while indicating that the 
 * MFD is gone.
 * 
 *
 */
public class MFDMulticastListener implements Runnable 
{
	
	Context _context = null;
	public AtomicBoolean running = new AtomicBoolean();
	
	private MulticastSocket listeningSocket = null;
	private WifiManager.MulticastLock ml = null;
	
	private static final String TAG = "MFDMultcastListener";
	
	ArrayList<MFDRecord> _mfds = new ArrayList<MFDRecord>();
	
    // You must implement this interface to be notified of MFD status.
    public interface OnMFDMulticastMessageListener {
        public void onMFDMulticastMessageGotMFD(MFDRecord mfd);
        public void onMFDMulticastMessageRemovedMFD(MFDRecord mfd);
    }
	
	/**
	 * Represents an MFD record returned from the discovery process.
	 * 
	 *
	 */
	public static class MFDRecord implements Serializable {
		private static final long serialVersionUID = 1L;
		public final String name;
		public final String model;
		public final String rtspAddress;
		public final int rtspPort;
		public final String protocolAddress;
		public final int protocolPort;
		public boolean authenticated;
		public boolean viewonly;
		public boolean locked;
		
		long lastSeen;
		
		public MFDRecord(String name, String model, String rtspAddress, int rtspPort, String protocolAddress, int protocolPort)
		{
			this.name = name;
			this.model = model;
			this.rtspAddress = rtspAddress;
			this.rtspPort = rtspPort;
			this.protocolAddress = protocolAddress;
			this.protocolPort = protocolPort;
			this.lastSeen = System.currentTimeMillis();
			this.authenticated = false;
			this.viewonly = false;
			this.locked = false;
		}
	}
	
	OnMFDMulticastMessageListener mCallback;
	
	public MFDMulticastListener(Context context) 
	{
    	_context = context;
    	
	    try {
	       mCallback = (OnMFDMulticastMessageListener) context;
	    } catch (ClassCastException e) {
	       throw new ClassCastException(context.toString()
	               + " must implement OnMFDMulticastMessageListener");
	    }
	    
	    running.set(false);
	}
	
	public void run() 
	{		
		// The caller sets the flag before the thread starts, so stopping it before run begins ends
		// the loop before its first receive.
		
		final String host = "239.2.1.1";
		final int listenPort = 2052;		    	

		//Open a multicast listening socket
    	try
    	{
    		WifiManager wm = (WifiManager) _context.getSystemService(_context.WIFI_SERVICE);
    		ml = wm.createMulticastLock("Ixretra Multicast Lock");
			// The multicast lock lets the Wi-Fi chip pass multicast packets to the app; it is
			// released however the listener ends.
			ml.setReferenceCounted( true );
			ml.acquire();
			
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			
			NetworkInterface iface = null;
			

			// If no interface is named wlan0, iface is left as the last interface listed and is
			// only used for the multicast log check.
			while (ifaces.hasMoreElements()) {
				iface = ifaces.nextElement();
				//is this the wlan0?
				if (iface.getName().equals("wlan0")) {		
					break;
				}
			}

	        listeningSocket = new MulticastSocket(listenPort);
	        listeningSocket.setTimeToLive(2);
	        listeningSocket.setReuseAddress( true );
	        
	        final InetAddress sessAddr = InetAddress.getByName(host);		
			// The receive timeout lets the loop check the running flag and the expiry of records
			// at least every half second, so a stop waits no longer than that.
			listeningSocket.setSoTimeout(500); //half second socket timeout
			
			if (!iface.supportsMulticast()) {
				Log.i(TAG, "Interface doesn't support multicast");
			}
			
			listeningSocket.joinGroup(sessAddr);		
			try
			{
								
				FutureTask task = new FutureTask(new Callable() {
					@Override
					public Object call() throws Exception {
						// Datagrams are limited to 1024 bytes, and the buffer is reused; trim
						// removes the trailing zero bytes.
						byte[] buffer = new byte[1024];
						while (running.get()) {
							
				        	DatagramPacket datagram = new DatagramPacket(buffer,
			 	                      buffer.length);
				        	
				        	if (!listeningSocket.isBound()) {
				        		Log.i(TAG, "Socket is not bound");
				        	}
				        	
							try {
							    listeningSocket.receive(datagram);
								
							    // Decoded with the platform default charset.
							    String jsonText = new String(datagram.getData()).trim();
							    
							    JSONTokener tokener = new JSONTokener(jsonText);
							    JSONObject jsonObj = (JSONObject) tokener.nextValue();
							    
							    //Fields: IP, Model, Name, Services, 
							    String recIP = jsonObj.getString("IP");
							    String recModel = jsonObj.getString("Model");
							    String recName = jsonObj.getString("Name");
							    JSONArray recServices = jsonObj.getJSONArray("Services");
							    if (recIP != null && recModel != null && recName != null && recServices != null) {
								    boolean alreadyHave = false;
								    //Check if we've already seen this record.
								    for(int i = 0; i < _mfds.size(); i++) {
								    	MFDRecord rec = _mfds.get(i);
								    	if (rec.rtspAddress.equals(recIP)) {
								    		alreadyHave = true;
								    		rec.lastSeen = System.currentTimeMillis();
								    	}
								    }
								    	
								    if (!alreadyHave) {
								    
								    	//Services
								    	int recRtspPort = 0;
								    	int recGoFreeProtocolPort = 0;
								    	for(int i = 0; i <recServices.length(); i++) {
								    		JSONObject obj = recServices.getJSONObject(i);
								    		String service = obj.getString("Service");
								    		if (service.equals("rtsp")) {
								    			recRtspPort = obj.getInt("Port");
								    		}
								    		else if (service.equals("ixretra-mfd-rp")) {
								    			recGoFreeProtocolPort = obj.getInt("Port");
								    		}
								    	}
								    	// Announcements that lack either an rtsp or a
								    	// ixretra-mfd-rp port are ignored and do not refresh any
								    	// record.
								    	if (recRtspPort == 0||recGoFreeProtocolPort == 0) {
								    		//missing rtsp or protocol port
								    	} else {
								    		//if no friendly name use the address
								    		if (recName.equals("") || recName == null) {
								    			recName = recIP;
								    		}
								    		//the protocol address and rtsp address are the same
								    		MFDRecord rec = new MFDRecord(recName, recModel, recIP, recRtspPort, recIP, recGoFreeProtocolPort);
								    		_mfds.add(rec);
								    		mCallback.onMFDMulticastMessageGotMFD(rec);
								    	}
								    }
							    }
							} catch (SocketTimeoutException stex) {
								//no packet within the timeout, go on to the expiry check
							} catch (JSONException jex) {
								//not an MFD announcement or a field is missing, skip it
							} catch (ClassCastException ccex) {
								//not a JSON object, skip it
							}
							
							long currentms = System.currentTimeMillis();
						    
							ArrayList<MFDRecord> removeRecords = new ArrayList<MFDRecord>();
							// Check to see if a device has not been seen for a while
						    for(int i = 0; i < _mfds.size(); i++) {
						    	MFDRecord rec = _mfds.get(i);	 
						    	// An MFD that has not been seen for more than 5 seconds is
						    	// removed.
						    	if (currentms - rec.lastSeen > 5*1000) {
						    		removeRecords.add(rec);
						    	}
						    }
						    
						    //Let the activity know to remove it.
						    while(removeRecords.size() > 0) {
						    	MFDRecord rec = removeRecords.remove(0);
						    	_mfds.remove(rec);
						    	mCallback.onMFDMulticastMessageRemovedMFD(rec);
						    }
						}
				
					listeningSocket.leaveGroup(sessAddr);
					listeningSocket.close();
					listeningSocket = null;
					ml.release();
							
				    //Let the activity know to remove all mfds.
				    while(_mfds.size() > 0) {
				    	MFDRecord rec = _mfds.remove(0);
				    	mCallback.onMFDMulticastMessageRemovedMFD(rec);
				    }
				    
				    running.set(false);
					return null;
					}
				});
			// The task runs on this thread, so run blocks until the loop ends.
			task.run();
			}
			catch(CancellationException cex) {
				listeningSocket.close();
				ml.release();
			}
    	}
    	catch(IOException ioex)
    	{
			Log.i(TAG, "Failed to open listening socket: " + ioex.toString());
    	}
    	finally
    	{
    		// Also when the loop or the socket's setup failed: close the socket, release the lock
    		// and drop the MFDs that are no longer watched.
    		if (listeningSocket != null) {
    			listeningSocket.close();
    			listeningSocket = null;
    		}
    		if (ml != null && ml.isHeld()) {
    			ml.release();
    		}
		    while(_mfds.size() > 0) {
		    	mCallback.onMFDMulticastMessageRemovedMFD(_mfds.remove(0));
		    }
    	}
	    
		running.set(false);
	}
}
