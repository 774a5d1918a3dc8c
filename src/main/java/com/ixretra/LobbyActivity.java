package com.ixretra;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixretra.GoFreeRemoteProtocol.LockMessage;
import com.ixretra.GoFreeRemoteProtocol.PongMessage;
import com.ixretra.MFDMulticastListener.MFDRecord;
import com.teknique.kvideo.KUtils;

/**
 * 
 * This is the home screen for the app. When the app is started it will launch this by default. This will show a list of MFD (Multi-Functional Displays)
 * thumbnails but will also handle when none have been found and if for any reason the wireless network is unconnected. 
 * 
 * When located MFDs are listed it is possible to click them to initiate the view finder which will show a live video feed from the MFD.
 * 
 * This class also handles the listening for MFDs and launching the thread to do this. It will automatically do this when it loads and when you return to it,
 * allowing users to pop back and forth between here and the view finder and get near instant updates on the MFD status. Whilst not listening it will
 * stop this thread.
 * 
 *
 */
public class LobbyActivity extends SherlockActivity implements MFDMulticastListener.OnMFDMulticastMessageListener, GoFreeRemoteProtocol.GoFreeRemoteProtocolListener {

	private static final String TAG = "com.ixretra.LobbyActivity";
	
	MFDMulticastListener _MFDListener;
	private Thread _multicastth;
	MFDThumbnailAdapter _thumbnailAdapter;
	private TextView lobbyMessage;
	private BroadcastReceiver _br;
	private GoFreeRemoteProtocol _protocol;
	private Thread _protocolth;
	private boolean showingViewFinder;
		
	public static void startActivity(Context context) {
		Intent intent = new Intent(context, LobbyActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		upgradeMessage();
		setContentView(R.layout.activity_lobby);
		
		getSupportActionBar().setTitle(R.string.app_name);
		
		_thumbnailAdapter = new MFDThumbnailAdapter(this);	
		lobbyMessage = (TextView)findViewById(R.id.lobby_message);
		GridView gridview = (GridView) findViewById(R.id.gridview);   
		
		// Column width is fixed per display class, 330 on large displays and 280 otherwise.
		if (KUtils.hasLargeDisplay(LobbyActivity.this)) {
			gridview.setColumnWidth(330);
		} else {
			gridview.setColumnWidth(280);
		}
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The record is passed to the view finder together with the whole adapter list, so
				// it can switch between MFDs without coming back here.
				MFDMulticastListener.MFDRecord rec = (MFDRecord) parent.getAdapter().getItem(position);
				Intent intent = new Intent(getBaseContext(), ViewFinderActivity.class);
				intent.putExtra("STREAM_RECORD", rec);
				intent.putExtra("MFD_LIST", _thumbnailAdapter._mfds);
				// Set before leaving so that onStop keeps the multicast listener running while the
				// view finder is in front; onResume clears it again.
				showingViewFinder = true;
				startActivity(intent);
			}
		});
		
		gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			   @Override
			   public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				   	
				   AlertDialog.Builder alert = new AlertDialog.Builder(LobbyActivity.this);
				   // Looked up now, so Ok removes this MFD even if discovery changes the list
				   // while the dialog is open.
				   final MFDRecord mfd = _thumbnailAdapter.getItem(position);
				   
				   alert.setTitle("Please confirm");
				   alert.setMessage("Are you sure you want to remove this MFD?");

				   alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int whichButton) {
					   // A record removed here is only dropped from the adapter; the listener
					   // still holds it, so it is not announced again until it expires and
					   // reappears.
					   _thumbnailAdapter.removeMFD(mfd);
				   }
				   });

				   alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int whichButton) {
					   //CANCELLED - do nothing
				   }
				   });

				   alert.show();					
				    
				   return true;
			   }
		});
		
        // We need to check when the wireless network changes to start / stop the multicast listener
        this._br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
  
                if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) 
                {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // Any state other than CONNECTED, including CONNECTING, stops the listener.
                    if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) 
                    {
                    	startMulticastListener(networkInfo);
                    }
                    else
                    {
                    	stopMulticastListener();
                    }
                }
            }
        };

        // Registered in onCreate and unregistered in onDestroy, so it also fires while the
        // activity is stopped behind the view finder.
        registerReceiver(this._br, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		       
		gridview.setAdapter(_thumbnailAdapter);
				
		_MFDListener = new MFDMulticastListener(this);
	}
	
    /**
     * Shows the upgrade prompt only when the app name contains one of the two brand strings; other
     * builds skip the dialog.
     */
    protected void upgradeMessage()
    {
		String app_name_str = getString(R.string.app_name);
        if (app_name_str.contains("B&G") || app_name_str.contains("Lowrance")) {
        	
	        AlertDialog.Builder alert = new AlertDialog.Builder(this);
	          
	        alert.setTitle("Software Update");
	        alert.setMessage("This will be the final release of this app. We are replacing it with the new GoFree Link app. To keep up to date with future improvements please press the button below to install it.");
	
	        alert.setPositiveButton("Install GoFree Link", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	try {
	        		// If no app handles the market scheme, the web address of the same store page
	        		// is opened instead.
	        		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixretra.gofree")));
	        	} catch(ActivityNotFoundException e) {
	        		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ixretra.gofree")));
	        	}
	        	
	        }
	        });
	
	        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	          // CANCELLED
	        }
	        });
	    
	        alert.show();
        }    	
    }
	   
	@Override
	protected void onStart()
	{
		super.onStart();
		
		//Check the connectivity manager to find out what net we are on.
        ConnectivityManager conMan = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		
		// Only a connected Wi-Fi network starts discovery; mobile data or no active network stops
		// it.
		if (netInfo != null && netInfo.getType() == conMan.TYPE_WIFI && netInfo.isConnected())
		{
			startMulticastListener(netInfo);
		}
		else
		{
			stopMulticastListener();
		}
		
		// Called with null so the message is worked out from the active network at the time it
		// runs.
		updateConnectivity(null);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Discovery keeps running while the view finder is shown, so the MFD list is current when
		// the user returns.
		if(!showingViewFinder) {
			stopMulticastListener();
		}		
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		this.unregisterReceiver(this._br);
		// This runs after super.onDestroy() and is posted to the UI thread, so the join happens
		// after destruction has begun.
		stopMulticastListener();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		showingViewFinder = false;
	}
	
	@Override 
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called from the listener thread, so the adapter is only touched on the UI thread.
	 */
	public void onMFDMulticastMessageGotMFD(final MFDRecord mfd)
	{
		//Add this record to the grid view we are showing
		runOnUiThread(new Runnable() {
			public void run() {
				_thumbnailAdapter.addMFD(mfd);
				updateConnectivity(null);
			}
		});
	}
	
	public void onMFDMulticastMessageRemovedMFD(final MFDRecord mfd)
	{
		//Remove this record from the grid view we are showing
		runOnUiThread(new Runnable() {
			public void run() {
				_thumbnailAdapter.removeMFD(mfd);		
				updateConnectivity(null);
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		if (item.getItemId() == android.R.id.home) { // if app icon is pressed
			Intent intent = new Intent(this, LobbyActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if(item.getItemId() == R.id.add_button) {
			show_add_mfd();
		}else {
			handled =  super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	private void show_add_mfd() {
       	
        // The last typed address is kept in this activity's private preferences and filled in the
        // next time the dialog opens.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      
       	AlertDialog.Builder alert = new AlertDialog.Builder(LobbyActivity.this);

       	alert.setTitle("Manually open stream");
        alert.setMessage("Enter MFD IP address (e.g. 192.168.0.10).");
       	
       	final EditText input = new EditText(LobbyActivity.this);
       	alert.setView(input);
       	
       	String oldurl = prefs.getString("last_url","");
       	input.setText(oldurl);
       	
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		       Editable value = input.getText(); 
		       
		       SharedPreferences.Editor editor = prefs.edit();
		       editor.putString("last_url", value.toString());
		       editor.commit();
		       
		       // The typed text is used as name and both addresses, with RTSP on port 554 and the
		       // remote protocol on 6633; the real name and model come from the pong reply.
		       MFDRecord mfd = new MFDRecord(value.toString(),"unknown",value.toString(),554,value.toString(),6633); 
		       // A new protocol thread is started on each Ok, and the field then refers only to
		       // the newest connection; the callbacks act on the connection that calls them.
		       _protocol = new GoFreeRemoteProtocol(LobbyActivity.this, mfd);
		        _protocolth = new Thread(_protocol);
		        _protocolth.start();	          
		    }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
        });

        alert.show();     		
	}
	
	private void updateConnectivity(final NetworkInfo info)
	{
		//Check the connectivity manager to find out what net we are on.
        runOnUiThread(new Runnable() {
			public void run() {
				ConnectivityManager conMan = (ConnectivityManager) LobbyActivity.this.getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = info;
				// When no network info is passed in, the active network is queried, so the call
				// works from any lifecycle path.
				if (netInfo == null) {
					netInfo = conMan.getActiveNetworkInfo();
				}
				if (netInfo != null && netInfo.getType() == conMan.TYPE_WIFI && netInfo.isConnected())
				{
					if (_thumbnailAdapter.getCount() == 0) 
					{
						WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			            String message = "Searching ";
			            WifiInfo wi = wifi.getConnectionInfo();
			            if (wi != null && !"".equals(wi.getSSID())) {
			            	String ssid = wi.getSSID();
			            	// getSSID may return the name already wrapped in double quotes; quotes
			            	// are added only when they are missing, so the message never shows two
			            	// pairs.
			            	if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
			            		message += ssid;
			            	} else {
			            		message += "\"" + ssid + "\"";
			            	}
			            } else {
			            	message += "\"unknown\"";
			            }
						message += " for MFDs. Ensure your device is connected to the GoFree wireless network.";
						message += "\r\n\r\nIf auto-detect doesn't work press the ADD button to manually enter the IP address of your MFD. You can find this on the MFD under Settings->Network->Info or Settings->Network->NMEA0183->Ethernet.";
						lobbyMessage.setText(message);	
					}
					else
					{		
						lobbyMessage.setText("");	
					}
				}
				else
				{
					lobbyMessage.setText("Not connected to wireless network");	
				}
			}
		});
	}
	
	private void startMulticastListener(final NetworkInfo info)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				// The flag is checked and set on the UI thread, so only one listener thread is
				// started even if onStart and the broadcast both ask at once.
				if (!LobbyActivity.this._MFDListener.running.get()) 
		    	{
		    		LobbyActivity.this._MFDListener.running.set(true);
		        	LobbyActivity.this._multicastth = new Thread(_MFDListener);
		        	LobbyActivity.this._multicastth.start();  
		        	
		        	updateConnectivity(info);
		    	}
			}
		});
	}
	
	private void stopMulticastListener()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				if (LobbyActivity.this._MFDListener.running.get()) 
		    	{
					LobbyActivity.this._MFDListener.running.set(false);
			    	try {
			    		// Blocks the UI thread until the listener loop next checks the flag, which
			    		// can take up to the half second socket timeout.
			    		_multicastth.join(); // stop the thread and join
			    	} catch (InterruptedException e) {
			    		Log.i(TAG, "Exception joining multicast listening thread");
			    	}		        	
					updateConnectivity(null);
		    	}
			}
		});
	}

	@Override
	public void GoFreeRemoteProtocolConnected(GoFreeRemoteProtocol remote) {
		// The connection is used only to ping the MFD; if the ping cannot be sent, the thread is
		// told to stop.
		if (!remote.sendPing()) {
			Log.i(TAG, "Failed to send a ping");
			remote.running = false;
		}
	}

	@Override
	public void GoFreeRemoteProtocolDisconnected(GoFreeRemoteProtocol remote) {
		// An older connection ending leaves the fields to the newest one.
		if (_protocol == remote) {
			_protocolth = null;
			_protocol = null;
		}
	}

	@Override
	public void GoFreeRemoteProtocolLock(GoFreeRemoteProtocol remote, LockMessage lock) {
		
	}

	@Override
	public void GoFreeRemoteProtocolPong(final GoFreeRemoteProtocol remote, PongMessage pong) {
		MFDRecord orgmfd = remote.getMFD();
		// Takes the name and model from the pong and keeps the addresses and ports that were typed
		// in.
		final MFDRecord mfd = new MFDRecord(pong.friendlyName, pong.modelName, orgmfd.rtspAddress, orgmfd.rtspPort, orgmfd.protocolAddress, orgmfd.protocolPort);
		runOnUiThread(new Runnable() {
			public void run() {
				_thumbnailAdapter.addMFD(mfd);
				updateConnectivity(null);
			}
		});
		// After the pong the MFD is listed, so the protocol connection is stopped.
		remote.running = false;   
	}

	@Override
	public void GoFreeRemoteProtocolSession(GoFreeRemoteProtocol remote, boolean authed) {
		
	}
}
