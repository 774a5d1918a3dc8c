package com.ixretra;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenuItemView;
import com.actionbarsherlock.internal.widget.CapitalizingButton;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixretra.GoFreeRemoteProtocol.GoFreeRemoteProtocolListener;
import com.ixretra.GoFreeRemoteProtocol.LockMessage;
import com.ixretra.GoFreeRemoteProtocol.PongMessage;
import com.ixretra.MFDMulticastListener.MFDRecord;
import com.ixretra.OptionsDialogFragment.OptionsDialogListener;
import com.teknique.kvideo.KGLSetup;
import com.teknique.kvideo.KUtils;
import com.teknique.kvideo.StreamView;
import com.teknique.kvideo.StreamViewListener;
import com.teknique.kvideo.TouchMarkView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Activity that shows an MFD's mirrored screen and lets this device act as its remote. The flow
 * runs like this: the protocol thread connects, this class replies with a ping, and the pong
 * decides whether to ask for an authenticated session or just open the video. Session and lock
 * messages then drive the action bar keys and the touch forwarding. Protocol callbacks can arrive
 * off the UI thread, so every UI change is routed through runOnUiThread.
 */
public class ViewFinderActivity extends SherlockFragmentActivity 
	implements StreamViewListener, GoFreeRemoteProtocolListener, OptionsDialogListener {

	protected static final String TAG = "com.ixretra.ViewFinderActivity";
	protected static final int SHOW_SETTINGS = 0;
	/**
	 * Menu id for the Options item; the key items use ids 1..n, one per pong key.
	 */
	static final int OPTIONS_IDENTIFIER = 19873;
	
	private KGLSetup _glsetup = null;
	private StreamView _sv = null;
	private ExecutorService _pool = null;
	private RelativeLayout layout = null;
	private RelativeLayout searchingLayout = null;
	private RelativeLayout hardwareButtonLayout = null;
	private FutureTask<Integer> task = null;
	private ImageButton settingsButton = null;
	private boolean running = false;
	/**
	 * RTSP URL built in onCreate from the stream record and opened by addVideoStream.
	 */
	private String addr = "";
	/**
	 * Set by StreamViewStarted and cleared when the stream stops or fails; touches are forwarded
	 * only while it is true.
	 */
	private boolean _started = false;
	
	private MFDRecord _record;
	/**
	 * Latest pong. It stays null until the first pong arrives, and menu building and touch
	 * forwarding check for that.
	 */
	private PongMessage _pong;
	/**
	 * Latest lock message. Null means no lock has been received, which the menu code treats as
	 * unlocked.
	 */
	private LockMessage _lock;
	private GoFreeRemoteProtocol _protocol;
	/**
	 * Other MFDs from the launching intent, handed to the options dialog so the user can switch.
	 */
	ArrayList<MFDRecord> _mfds;
	private Thread _protocolth;

	private TextView _connectionText;
	private Button _retryButton;
	private Button _viewOnlyButton;
	private ProgressBar _waitingProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_finder);

		getSupportActionBar().setTitle(R.string.app_name);
		_glsetup = new KGLSetup(this);
		searchingLayout = (RelativeLayout) this.findViewById(R.id.searchingLayout);
		layout = (RelativeLayout) this.findViewById(R.id.relativeLayout1);

		_connectionText = (TextView)findViewById(R.id.textView1);
		_retryButton = (Button)findViewById(R.id.button1);
		_viewOnlyButton = (Button)findViewById(R.id.button2);
		_waitingProgress = (ProgressBar)findViewById(R.id.progressBar1);

		// The intent must carry STREAM_RECORD, because the rest of onCreate dereferences _record.
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			_record = (MFDRecord)extras.getSerializable("STREAM_RECORD");
			addr = "rtsp://"+_record.rtspAddress+":"+String.valueOf(_record.rtspPort)+"/screenmirror";
			_mfds = (ArrayList<MFDRecord>)extras.getSerializable("MFD_LIST");
		}

		_protocol = new GoFreeRemoteProtocol(this,_record);

		// Retry sends another authenticate request to the MFD
		_retryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!_protocol.sendAuthenticate()) {
					Log.i(TAG,"Failed to send an authenticate");
					failedToCommunicate();
				} else {
					waitForConnection("Waiting for " +_record.name + " to accept");
				}
			}
		});

		// View only clears authenticated, so every touch gate and key button stays off, and then
		// opens the video without a session.
		_viewOnlyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_record.authenticated = false;
				waitForConnection("");
				addVideoStream();
			}
		});
		
		// The waiting screen is shown right away; the real connection starts in onResume when the
		// protocol thread runs.
		waitForConnection("Waiting for " +_record.name+" to accept");
		overridePendingTransition(R.anim.in_from_right,R.anim.hold);

	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The menu is rebuilt half a second after a configuration change, and the rebuild reads
		// the decor width at that moment to lay out the key items.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				 supportInvalidateOptionsMenu();
			}
		},500);
	}

	/**
	 * Key items are added only on a large display, with a pong that lists keys, in an
	 * authenticated session. The width budget starts at the decor width and drops by 100 per key.
	 * With a width of 450, keys one and two are shown ALWAYS (450 and 350 are both over 300), and
	 * key three onward is shown IF_ROOM.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.viewfinder_menu, menu);

		int width = this.getWindow().getDecorView().getWidth(); 
		
		LayoutInflater inf = (LayoutInflater)this.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
    	int optionFlags = MenuItem.SHOW_AS_ACTION_WITH_TEXT;
    	if(KUtils.hasLargeDisplay(this) && _pong != null && _record.authenticated && _pong.keys != null) {
    		// Add a menu item for each key in our GoFree pong
	    		for(int i = 0; i < _pong.keys.size(); i++) {
	    			// Item id is i+1, so id-1 indexes both _pong.keys and _pong.translations.
	    			MenuItem item = menu.add(0,i+1,1,GoFreeRemoteProtocol.titleForKeyCode(_pong.keys.get(i)));
	    			if(width > 300) {
		    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    			} else {
		    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);	    				
	    			}
	    			width -= 100;

			        // A custom action view replaces the default item view, so the button's own
			        // listeners handle input instead of onOptionsItemSelected.
			        ActionMenuItemView view = (ActionMenuItemView)inf.inflate(R.layout.abs__action_menu_item_layout, null);
                	CapitalizingButton b = view.findViewById(R.id.abs__textButton);
                	b.setText(GoFreeRemoteProtocol.titleForKeyCode(_pong.keys.get(i)));
                	// The button id repeats the item id; the touch listener subtracts 1 from it to
                	// find the translated key code.
                	b.setId(i+1);
                	b.setVisibility(View.VISIBLE);
        			view.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.abs__item_background_holo_dark));
                	
        			b.setOnTouchListener(new View.OnTouchListener() {
        	            public boolean onTouch(View v, MotionEvent event) {
        	                final int action = event.getActionMasked();
        	                Integer vid = _pong.translations.get(v.getId()-1);
                            if (action == MotionEvent.ACTION_DOWN) {
                                // Sends 1 on press and 0 on release. The listener returns false so
                                // the button still gets its normal touch handling.
                                _protocol.sendKeyCode(vid, 1);
                            } else if (action == MotionEvent.ACTION_UP) {
                                _protocol.sendKeyCode(vid, 0);
                            }
        	                return false;
        	            }
			        });

        			item.setActionView(view);
        			view.setMinimumWidth(100);
        			// When a lock is active, only the keys in allowedKeys stay enabled.
        			if(_lock != null && _lock.locked && !_lock.allowedKeys.contains(_pong.keys.get(i))) {
        				b.setEnabled(false);
        			} else {
        				b.setEnabled(true);
        			}
	    		}
    	} else {
    		// When there are no key items, the Options item always takes an action bar slot.
    		optionFlags = MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT;
    	}
    	
		MenuItem optionsitem = menu.add(0, OPTIONS_IDENTIFIER, 1, "Options");
		optionsitem.setShowAsAction(optionFlags);

        ActionMenuItemView optionsview = (ActionMenuItemView)inf.inflate(R.layout.abs__action_menu_item_layout, null);
    	CapitalizingButton optionsb = optionsview.findViewById(R.id.abs__textButton);
    	optionsb.setText(R.string.options);
    	optionsb.setVisibility(View.VISIBLE);
    	optionsview.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.abs__item_background_holo_dark));
		optionsitem.setActionView(optionsview);
		optionsview.setMinimumWidth(100);
    	// The click has to be handled here because the action view takes the place of the item's
    	// usual selection path.
    	optionsb.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showOptionsDialog();
			}
		});
		Log.i(TAG,"added options button");
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i(TAG,"options clicked: "+item.getItemId());
	    // Handle item selection
	    switch (item.getItemId()) {
	    case OPTIONS_IDENTIFIER:
			showOptionsDialog();
			return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Re-applies the enable rules on every menu preparation: a key item is enabled only in an
	 * authenticated session, and only when there is no lock, the lock is off, or the lock allows
	 * that key. Nothing changes until a pong has arrived.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Look for special locked codes and permissions
		if(_pong != null) {
			for(int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if(item.getItemId() != OPTIONS_IDENTIFIER) {
					if(_record.authenticated && (_lock==null || _lock != null && !_lock.locked || 
							_lock.locked && _lock.allowedKeys.contains(_pong.keys.get(item.getItemId()-1)))) {
						item.setEnabled(true);
					} else {
						item.setEnabled(false);
					}
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	protected void onResume() {
		super.onResume();
		// The running flag is set before a new thread starts. Each resume starts a fresh thread on
		// the same protocol object.
		_protocol.running = true;
		_protocolth = new Thread(_protocol);
		_protocolth.start();
		if(_sv != null) {
			_sv.onResume();
		}
		running = true;
	}

	protected void onPause() {
		super.onPause();
		// Clearing running is how the protocol thread is told to stop. The stream view is also
		// discarded, and only addVideoStream creates another one.
		_protocol.running = false;
		if(_sv != null) {
			_sv.onPause();
		}
		running = false;
		removeVideoStream();
		overridePendingTransition(R.anim.hold,R.anim.out_to_right);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		_protocol.running = false;
		removeVideoStream();
	}

	//
	// StreamView Delegate
	//
	
	@Override
	public void StreamViewResized(StreamView sv, Rect newrect) {
	}
	
	/**
	 * Touch forwarding is gated on this flag.
	 */
	@Override
	public void StreamViewStarted(StreamView sv) {
		// Good to go
		_started = true;
	}

	/**
	 * A stopped stream is handled just like a failed one: the view is removed and the retry screen
	 * is shown.
	 */
	@Override
	public void StreamViewStopped(StreamView sv) {
		removeVideoStream();
		failedToCommunicate();
		
		_started = false;
	}
	
	@Override
	public void StreamViewFailed(StreamView sv) {
		removeVideoStream();
		failedToCommunicate();
		
		_started = false;
	}
	
	/**
	 * Each touch handler forwards only on a large display, while unlocked, once the stream has
	 * started, after a pong in which neither bit 0x01 nor bit 0x10 of caps is set, and in an
	 * authenticated session. The phase byte is 0 here, 1 for move, 2 for release and 4 for cancel.
	 */
	@Override
	public void StreamViewGotTouch(StreamView sv, Point point, Rect size, Byte taps) {
		if(KUtils.hasLargeDisplay(this) &&  !_record.locked &&
			_started && _pong != null && (_pong.caps & 0x01) != 0x01 && (_pong.caps & 0x10) != 0x10 && _record.authenticated) {
			// Maps the screen point to video pixel coordinates using the width and height reported
			// in the pong.
			Point trans = _sv.translateScreenToVideo(point, size, _pong.widthInPixels, _pong.heightInPixels);
			_protocol.sendTouchAtPoint(trans.x,trans.y,(byte) 0,taps);
		}
	}

	@Override
	public void StreamViewGotTouchMove(StreamView sv, Point start, Point end, Rect size, Byte taps) {
		if(KUtils.hasLargeDisplay(this) &&  !_record.locked &&
			_started && _pong != null && (_pong.caps & 0x01) != 0x01 && (_pong.caps & 0x10) != 0x10 && _record.authenticated) {
			Point trans = _sv.translateScreenToVideo(end, size, _pong.widthInPixels, _pong.heightInPixels);
			_protocol.sendTouchAtPoint(trans.x,trans.y,(byte) 1,taps);
			// A move draws a fading mark at the end point, in screen coordinates.
			showTouchAtPoint(sv,end.x,end.y);
		}
	}
	
	@Override
	public void StreamViewGotTouchRelease(StreamView sv, Point point, Rect size, Byte taps) {
		if(KUtils.hasLargeDisplay(this) &&  !_record.locked &&
			_started && _pong != null && (_pong.caps & 0x01) != 0x01 && (_pong.caps & 0x10) != 0x10 && _record.authenticated) {
			Point trans = _sv.translateScreenToVideo(point, size, _pong.widthInPixels, _pong.heightInPixels);
			_protocol.sendTouchAtPoint(trans.x,trans.y,(byte) 2,taps);
			// Only a release plays the click sound.
			sv.playSoundEffect(SoundEffectConstants.CLICK);
			showTouchAtPoint(sv,point.x,point.y);
		}
	}

	@Override
	public void StreamViewGotTouchCancel(StreamView sv, Point point, Rect size, Byte taps) {
		if(KUtils.hasLargeDisplay(this) &&  !_record.locked &&
			_started && _pong != null && (_pong.caps & 0x01) != 0x01 && (_pong.caps & 0x10) != 0x10 && _record.authenticated) {
			Point trans = _sv.translateScreenToVideo(point, size, _pong.widthInPixels, _pong.heightInPixels);
			_protocol.sendTouchAtPoint(trans.x,trans.y,(byte) 4,taps);
		}
	}

	/**
	 * Sorta utility function to tell if the app is still running.
	 */
	public boolean isRunning(Context ctx) {
		// Returns true when the base activity of any running task belongs to this package; the
		// names are compared case-insensitively.
		ActivityManager activityManager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> tasks = activityManager
				.getRunningTasks(Integer.MAX_VALUE);

		for (RunningTaskInfo task : tasks) {
			if (ctx.getPackageName().equalsIgnoreCase(
					task.baseActivity.getPackageName()))
				return true;
		}
		return false;
	}

	/**
	 * Next view id handed out by generateViewId
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * Build a id you can stick on a view and if another one is made it'll be different
	 * @return the view id
	 */
	public static int generateViewId() {
		// A compare-and-set loop hands each caller a distinct id even when threads race. If
		// another thread moves the counter first, the set fails and the loop reads again. At
		// 0x00FFFFFF the call returns that value and stores 1, so 0 is never handed out.
		for (;;) {
			final int result = sNextGeneratedId.get();
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF)
				newValue = 1; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	/**
	 * Add the video stream view to the activity.
	 */
	private void addVideoStream() {
		// Each call builds a new StreamView that fills the layout, and it hides the searching
		// screen.
		runOnUiThread(new Runnable() {
			public void run() {
				searchingLayout.setVisibility(RelativeLayout.INVISIBLE);
				_sv = new StreamView(ViewFinderActivity.this, ViewFinderActivity.this, _glsetup);
				_sv.enableInputEvents(true);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// On API 17 and newer the platform id generator is used; older devices use the
				// local counter.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					_sv.setId(View.generateViewId());
				} else {
					_sv.setId(com.ixretra.ViewFinderActivity.generateViewId());
				}
				layout.addView(_sv, lp);
				_sv.open(addr);
				// View only can be chosen before any pong has given the MFD's size
				if (_pong != null) {
					// The MFD's pixel size overrides the stream size when it is known.
					_sv.woverride = _pong.widthInPixels;
					_sv.hoverride = _pong.heightInPixels;
				}
			}
		});
	}

	/**
	 * Remove the video view from the activity, if exists
	 */
	private void removeVideoStream() {
		// Does nothing when there is no view. Because _sv is nulled on the UI thread, later
		// removals are harmless.
		runOnUiThread(new Runnable() {
			public void run() {
				if (_sv != null) {
					layout.removeView(_sv);
					try {
						_sv.close();
					} catch(IOException ioe) {
						// A close failure is only logged, and the field is still cleared.
						Log.i(TAG,"Exception closing StreamView");
					}
					_sv = null;
				}
			}
		});
	}

	/**
	 * The ping is the first message after connecting; the pong that answers it drives the next
	 * step.
	 */
	@Override
	public void GoFreeRemoteProtocolConnected(GoFreeRemoteProtocol remote) {
		// Connected, send our ping
		if(!_protocol.sendPing()) {
			Log.i(TAG,"Failed to send a ping");
			failedToCommunicate();
		}
	}

	@Override
	public void GoFreeRemoteProtocolDisconnected(
			GoFreeRemoteProtocol remote) {
		// A protocol disconnect ends the activity.
		finish();
	}
	
	/* (non-Javadoc)
	 * @see com.ixretra.GoFreeRemoteProtocol.GoFreeRemoteProtocolListener#GoFreeRemoteProtocolPong(com.ixretra.GoFreeRemoteProtocol)
	 */
	@Override
	public void GoFreeRemoteProtocolPong(GoFreeRemoteProtocol remote, PongMessage pong) {
		// The other side has responded to our ping with its settings.  Large displays on a
		// touch capable MFD ask for an authenticated session, otherwise just show the video.
		_pong = pong;
		// Same caps test as the touch gates. When it fails, the video opens without
		// authentication.
		if(KUtils.hasLargeDisplay(this) && (_pong.caps & 0x01) != 0x01 && (_pong.caps & 0x10) != 0x10) {
			if(!_protocol.sendAuthenticate()) {
				Log.i(TAG,"Failed to send an authenticate");
				failedToCommunicate();
			} else {
				waitForConnection("Waiting for " +_record.name + " to accept");
			}
		} else {
			// Both calls post to the UI thread, so the stream is added first and the waiting text
			// is cleared after it.
			addVideoStream();
			waitForConnection("");
		}
	}
	
	@Override
	public void GoFreeRemoteProtocolLock(GoFreeRemoteProtocol remote, final LockMessage locked) {
		// This message arrives when the MFD wants this device to lock out certain features
		_record.locked = locked.locked;
		_lock = locked;
		runOnUiThread(new Runnable() {
			public void run() {
				RelativeLayout lock = (RelativeLayout)findViewById(R.id.lockLayout);
				// The lock overlay is brought to the front so it covers the stream view.
				lock.setVisibility(locked.locked ? RelativeLayout.VISIBLE : RelativeLayout.INVISIBLE);
				lock.bringToFront();
				
				// Rebuilds the menu so key buttons pick up the new allowed set.
				supportInvalidateOptionsMenu();
			}
		});
	}

	
	/* (non-Javadoc)
	 * @see com.ixretra.GoFreeRemoteProtocol.GoFreeRemoteProtocolListener#GoFreeRemoteProtocolSession(com.ixretra.GoFreeRemoteProtocol, boolean)
	 */
	@Override
	public void GoFreeRemoteProtocolSession(GoFreeRemoteProtocol remote, boolean authed) {
		// Set before the menu rebuild, which checks authenticated before adding key items.
		_record.authenticated = authed;
		// Authenticated sessions get the key buttons and the video
		if(authed) {
			createTitleBar();
			addVideoStream();
		} else {
			// A refused session offers retry and view only.
			failedToAuthenticate();
		}
	}

	/**
	 * Screen we show while waiting for the MFD's GoFree lib to respond
	 * @param message
	 */
	void waitForConnection(final String message) 
	{
		// Shows the spinner and message and hides both buttons. An empty message clears the text.
		runOnUiThread(new Runnable() {
			public void run() {
				
				_waitingProgress.setVisibility(RelativeLayout.VISIBLE);
				_connectionText.setVisibility(RelativeLayout.VISIBLE);
				_connectionText.setText(message);
				_retryButton.setVisibility(RelativeLayout.INVISIBLE);
				_viewOnlyButton.setVisibility(RelativeLayout.INVISIBLE);
			}
		});
	}

	/**
	 * If we get a clear comms failure we show this, with a retry button
	 */
	void failedToCommunicate() 
	{
		// Hides the spinner and offers only retry.
		runOnUiThread(new Runnable() {
			public void run() {
				
				_waitingProgress.setVisibility(ProgressBar.GONE);
				_connectionText.setVisibility(RelativeLayout.VISIBLE);
				_connectionText.setText("Connection error, check your WiFi");
				_retryButton.setVisibility(RelativeLayout.VISIBLE);
				_viewOnlyButton.setVisibility(RelativeLayout.INVISIBLE);
			}
		});
	}
	
	void failedToAuthenticate() 
	{
		runOnUiThread(new Runnable() {
			public void run() {
				
				// Unlike a communication failure, a refused session also offers view only.
				_waitingProgress.setVisibility(ProgressBar.GONE);
				_connectionText.setVisibility(RelativeLayout.VISIBLE);
				_connectionText.setText("Connection not accepted");
				_retryButton.setVisibility(RelativeLayout.VISIBLE);
				_viewOnlyButton.setVisibility(RelativeLayout.VISIBLE);
			}
		});
	}

	/**
	 * Rebuild the action bar items
	 */
	void createTitleBar()
 	{
		runOnUiThread(new Runnable() {
			public void run() {
				supportInvalidateOptionsMenu();
			}
		});
	}
	
	/**
	 * Show the options dialog, replacing any dialog already shown
	 */
	void showOptionsDialog() 
	{
	    // DialogFragment.show() will take care of adding the fragment
	    // in a transaction.  We also want to remove any currently showing
	    // dialog, so make our own transaction and take care of that here.
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    // Any existing dialog tagged "dialog" is removed in the same transaction that shows the
	    // new one.
	    Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    // Pressing back then undoes the whole transaction.
	    ft.addToBackStack(null);

	    // Create and show the dialog.
	    OptionsDialogFragment newFragment = OptionsDialogFragment.newInstance(OptionsDialogFragment.STYLE_NO_TITLE);
	    // The dialog reads the MFD list and the current record from these fields.
	    newFragment.mfds = _mfds;
	    newFragment.thisMFD = _record;
	    newFragment.show(ft, "dialog");
	}

	@Override
	public void OptionsDialogSwitchMFD(OptionsDialogFragment frag, MFDRecord mfd) {
		// The launching intent is reused, so MFD_LIST carries over and only STREAM_RECORD changes.
		Intent intent=this.getIntent();
		intent.removeExtra("STREAM_RECORD");
		intent.putExtra("STREAM_RECORD",mfd);
		// Finishing and restarting runs onCreate again with the new record, which rebuilds the
		// protocol and the URL.
		finish(); 
		startActivity(intent);
	}
	/**
	 * Show a touch by rendering a circle that fades out, it'll get cleaned up on the animation's completion
	 * @param sv
	 * @param x
	 * @param y
	 */
	private void showTouchAtPoint(final ViewGroup sv,final int x, final int y) {
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				// Lets add a little circle wherever you touched
				final TouchMarkView tv = new TouchMarkView(ViewFinderActivity.this,x,y);
				// A 10 by 10 box whose margins put its top-left corner at the touch point.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(10,10);
				params.leftMargin = x;
				params.topMargin = y;
				sv.addView(tv,params);
				tv.setVisibility(View.VISIBLE);
				tv.bringToFront();
				tv.setWillNotDraw(false);
				sv.setWillNotDraw(false);
				tv.invalidate();

				AlphaAnimation animation = new AlphaAnimation(1, 0);
				animation.setDuration(500);
				// Fill-after keeps the mark fully transparent until it is removed.
				animation.setFillAfter(true);
				tv.startAnimation(animation);

				animation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						// The removal is posted, not done inline, so the view tree is not changed
						// while it is still dispatching this animation callback.
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								sv.removeView(tv);	
							}
						});
					}
					@Override
					public void onAnimationRepeat(Animation animation) { }
					@Override
					public void onAnimationStart(Animation animation) { }
				});
			}
		};
		// Runs directly on the main thread and is posted from other threads, because it adds
		// views.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			runner.run();
		} else {
			runOnUiThread(runner); 
		}
	}

}
