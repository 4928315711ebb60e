/*
 * Runs as a foreground Android service that serves a peer accessory app through the Samsung
 * Accessory SDK and renders live track figures as small HTML pages sent over a socket. A broadcast
 * receiver copies track figures from STRACKS_UPDATE_PROVIDER intents into shared fields and sends
 * vibration commands when ascent or distance passes a step level. The ServiceConnection socket
 * reads text commands from the peer. GET requests are answered from those fields, and SCREEN
 * ON/OFF toggle a flag that the notification icon shows. START drives DataService through a timed
 * command sequence, and EXIT stops the service. Outgoing text goes through sendMessage, which
 * needs the connection that onServiceConnectionResponse sets and drops messages while it is null.
 */
package com.cyratia.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.cyratia.stracks.R;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAccessory;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SASocket;

import graphics.BitmapTools;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import tasks.BackgroundTask;
import util.DateUtil;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ProviderService extends SAAgent {
	private static final String TAG = "ProviderService";

	public class LocalBinder extends Binder {

	}

	private final IBinder binder = new LocalBinder();

	/**
	 * Passing ServiceConnection as the socket class is what lets onServiceConnectionResponse cast
	 * the socket it receives to ServiceConnection.
	 */
	public ProviderService() {
		super(TAG, ServiceConnection.class);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		return binder;
	}

 	/**
 	 * Header icons for the notification: the green tint shows while screenOn is true, the red tint
 	 * while it is false.
 	 */
 	Bitmap activeIcon;
 	Bitmap inactiveIcon;
 	/**
 	 * Both are set in onCreate and reused by refreshNotification, so refreshNotification must not
 	 * run before onCreate.
 	 */
 	NotificationManagerCompat notificationManager;
	NotificationCompat.Builder notificationBuilder;
	/**
	 * Registered on the base context in onCreate and unregistered on that same context in
	 * onDestroy.
	 */
	BroadcastReceiver stateReceiver;
	
	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");

		super.onCreate();

		screenOn = true;
		
		// create bitmaps of service icon
		activeIcon   = BitmapTools.coloredBitmap(this, R.drawable.ic_watch, 0xff00a000);
		inactiveIcon = BitmapTools.coloredBitmap(this, R.drawable.ic_watch, 0xffa00000);
		
		// read parameters
		SharedPreferences prefs = getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE);

		// Read once per service creation; the value is only used in the GET PROVIDER reply.
		userName = prefs.getString("user", "");

		Log.d(TAG, "user_name = " + userName);
		
		// init samsung accessory sdk connection
		SA mAccessory = new SA();
		try {
			mAccessory.initialize(this);
		} catch (SsdkUnsupportedException e1) {
			// An unsupported device is only logged and the service keeps running, whereas any
			// other exception below stops it.
			Log.d(TAG, "SsdkUnsupportedException: " + e1.toString());
		} catch (Exception e1) {
			Log.d(TAG, "Exception " + e1.toString());
			e1.printStackTrace();
			ProviderService.this.stopSelf();
		}

		// init a new state receiver
		stateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				
				final String action = intent.getAction();

				if (action.equals("STRACKS_UPDATE_PROVIDER")) {
					trackState = intent.getStringExtra("state");
					trackName  = intent.getStringExtra("name");

					// Both durations are in milliseconds, since formatDuration and the break-time
					// code divide them by 1000.
					elapsedTime = intent.getLongExtra("time", 0);
					breakTime = intent.getLongExtra("break", 0);

					distance = (float)intent.getDoubleExtra("dist", 0.0);
					int alt  = (int)intent.getDoubleExtra("alt", 0.0);
					ascent   = (int)intent.getDoubleExtra("asc", 0);

					// A missing hrt extra yields -1, which page 0 takes as the cue to show break
					// time instead of heart rate.
					heartRate = intent.getIntExtra("hrt", -1);
					maxHeartRate = intent.getIntExtra("hrtmax", -1);

					power = intent.getIntExtra("pwr", 0);
					
					float mps = intent.getFloatExtra("spd", 0.0f);
					
					// Converts m/s to km/h, e.g. 5 m/s times 3.6 gives 18 km/h.
					speed = mps*3.6f;
					// Metres per millisecond times 3600 gives km/h, e.g. 5000 m over 1800000 ms
					// gives 10 km/h. A zero elapsed time gives 0 and avoids dividing by zero.
					averageSpeed = (elapsedTime > 0) ? (3600.0f*distance)/(elapsedTime) : 0.0f;


					// vibration feedback
					
					if (ascent > ascentAlertLevel + ascentStep) {
						while (ascent > ascentAlertLevel + ascentStep) ascentAlertLevel += ascentStep;
						// The loop has raised the level in whole steps to the highest multiple
						// below ascent. With level 0, step 100 and ascent 250, it ends at 200 and
						// one vibration is sent, and the next one only comes above 300.
						sendMessage("vibrate 150 100 150");
					}
					
					if (distance > distanceAlertLevel + distanceStep) {
						while (distance > distanceAlertLevel + distanceStep) distanceAlertLevel += distanceStep;
						// Distance uses the same stepping with 10000 m steps, and its vibration
						// pattern has five values instead of three.
						sendMessage("vibrate 150 100 150 100 150");
					}

					// the next track counts its alerts from zero again
					if (trackState.equals("stopped")) {
						ascentAlertLevel = 0;
						distanceAlertLevel = 0;
					}
				}
			}
		};

		// register state receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("STRACKS_UPDATE_PROVIDER");

		// It listens only for the one action added to the filter above, so onReceive sees no other
		// action.
		getBaseContext().registerReceiver(stateReceiver, filter);
		
		// show ongoing notification
		Log.d(TAG, "");
		Log.d(TAG, "start notification");

		notificationManager = NotificationManagerCompat.from(this);

		// Notification channels exist from Android O, so the channel is created only on those
		// versions; older builders just carry the id.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)   // O = Oreo
			notificationBuilder = new NotificationCompat.Builder(this, "sTracks_Provider_Channel_ID");
		else {
			String channelName = "sTracks Accessory Provider";
			NotificationChannel channel;
			channel = new NotificationChannel("sTracks_Provider_Channel_ID", channelName, 
					NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
			notificationBuilder = new NotificationCompat.Builder(this, "sTracks_Provider_Channel_ID");
		}
		
		notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		notificationBuilder.setOngoing(true);

 		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
 			notificationBuilder.setColor(0xffffffff);

		Notification notification = notificationBuilder.build();
		// Id 9661 is reused by refreshNotification, so its notify call replaces this foreground
		// notification instead of adding a second one.
		startForeground(9661, notification);

		
		// broadcast state to application
		sendStateBroadcast("sTracks_Provider_Connection_State", "1");
	}
	
	/**
	 * Receivers read the state from the "value" extra: "1" or "0" for the connection and screen
	 * states, "start" for the track command.
	 */
	void sendStateBroadcast(String action, String state) {
		Intent intent = new Intent(action);
		intent.putExtra("value", state);
		sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");

		// Mirrors the "1" sent at the end of onCreate, so the app sees the provider go away.
		sendStateBroadcast("sTracks_Provider_Connection_State", "0");

		getBaseContext().unregisterReceiver(stateReceiver);

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		Log.d(TAG, "onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.d(TAG, "onTaskRemoved");
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * True while the peer reports its screen on. GET page requests are answered only then, and the
	 * notification icon follows it.
	 */
	boolean screenOn = true;
	
	/**
	 * Sent as the last field of the GET PROVIDER reply.
	 */
	int providerType = 4;
	
	/**
	 * Ascent alert level and step in metres. The level is reset to 0 when the track state becomes
	 * "stopped".
	 */
	int ascentAlertLevel = 0;
	int ascentStep = 100;

	/**
	 * Distance alert level and step in metres, i.e. one alert per 10 km.
	 */
	int distanceAlertLevel = 0;
	int distanceStep = 10000;

	String userName = "";
	String peerName = "";
	String modelNumber = "";
	
	/**
	 * Compared against "stopped", "moving" and "break" when page 0 is built.
	 */
	String trackState = "stopped";
	String trackName  = "No Track";

	float distance = 0.0f;
	int ascent = 0;

	int heartRate = 0;
	int maxHeartRate = 0;
	
	int power = 0;

	float speed = 0.0f;
	float averageSpeed = 0.0f;

	long elapsedTime = 0;
	long breakTime = 0;
	
	/**
	 * Wraps every colon in a span raised 5px, e.g. "01:02:03" becomes 01, raised colon, 02, raised
	 * colon, 03. A string without a colon comes back unchanged.
	 */
	String formatLabel(String htmlText) {
		String label;
		String[] sl = htmlText.split(":");
		
		label = sl[0];
		for (int i=1; i<sl.length; i++)
			label = label + "<span style='position:relative;top:-5px;'>:</span>" + sl[i];
		
		return label;
	}
	
	/**
	 * Locale.US keeps the decimal separator a dot whatever the device locale is.
	 */
	String formatText(String format, Object... args) {
		return String.format(Locale.US, format, args);
	}

	/**
	 * Builds a three-row table: a centred label, then two value/unit rows. The arguments are
	 * inserted into the HTML without escaping.
	 */
	void sendStatsPage(String label, String value1, String unit1,
            String value2, String unit2) {
		
		String message = "";
		
		message += "<div style='color:#000077;'>";

		
		message += "<table cellpadding='4' style='width:100%;margin-top:5vh;color:#cccccc'>";
		
		message += "<tr style='line-height:22.5vh;border:0px solid #777777;'>";
		message += "<td colspan='2' align='center' style='width:100%;font-size:13vh;'>"
				+ label
				+ "</td>";
		message += "</tr>";

		message += "<tr style='color:#cccccc;line-height:22.5vh;border:1px solid #777777;'>";
		message += "<td align='right' style='width:65%;padding:0px 16px;font-size:20vh;'>"
				+ value1
				+ "</td>";
		message += "<td align='left'  style='width:35%;font-size:10vh;'>"
				+ unit1
				+ "</td>";
		message += "</tr>";

		message += "<tr style='color:#cccccc;line-height:22.5vh;border:0px solid #777777;'>";
		message += "<td align='right'style='width:65%;padding:0px 16px;font-size:20vh;'>"
				+ value2
				+ "</td>";
		message += "<td align='left'  style='width:35%;font-size:10vh;'>"
				+ unit2
				+ "</td>";
		message += "</tr>";

		message += "</table>";
		
		message += "</div>";
		
		sendMessage(message);
	}

	void sendMessage(final String message) {
		// Takes a local copy so the worker thread keeps using the connection seen here, even if
		// the field is cleared meanwhile. With no connection the message is silently dropped.
		final ServiceConnection connection = this.connection;
		if (connection == null) return;
		
		Log.d(TAG, "sendMessage: " + message);

		// Each message starts its own thread, so the caller, often the socket's receive callback,
		// never blocks on the send. Send failures are only logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Encodes with the platform default charset and sends on the channel id the
					// agent reports for index 0.
					connection.send(getServiceChannelId(0), message.getBytes());
				} catch (IOException e) {
					Log.d(TAG, e.toString());
				}
			}
		}).start();
	}
	
	/**
	 * Starts DataService with the command in "cmd" and adds "param1" only when a parameter is
	 * given.
	 */
	void sendServiceCommand(String cmd, String param) {
		Intent intent = new Intent(getBaseContext(), DataService.class);
		
		intent.putExtra("cmd", cmd);
		if (param != null)
			intent.putExtra("param1", param);

		startService(intent);
	}

	/**
	 * Example: 3723500 ms gives 3723 s, i.e. 1 h, 2 min and 3 s, which becomes "01:02:03" with
	 * raised colons. Hours above 99 simply print more digits.
	 */
	String formatDuration(long duration) {		/* duration in milliseconds */
		int totalSeconds, hours, minutes, seconds;

		totalSeconds = (int)(duration / 1000);
		hours   =  totalSeconds / 3600;
		minutes = (totalSeconds - hours*3600) / 60;
		seconds =  totalSeconds - hours*3600 - minutes*60;	

		return formatLabel(formatText("%02d:%02d:%02d", hours, minutes, seconds));
	}

	/* connection handling ---------------------------------------------------------------- */
	
	ServiceConnection connection = null;

	public class ServiceConnection extends SASocket {
		public ServiceConnection() {
			super(ServiceConnection.class.getName());
			Log.d(TAG, "ServiceConnection " + ServiceConnection.class.getName());
		}

		@Override
		public void onReceive(int channelId, byte[] data) {
			// Bytes are decoded with the platform default charset, matching the encoding in
			// sendMessage.
			String cmd = new String(data);

			Log.d(TAG, "onReceive: cmd = " + cmd);

			if (cmd.startsWith("GET")) {
				// Replies "Provider:<user>:<device model>:4". Because colons separate the fields,
				// a colon inside the user name would add a field.
				if (cmd.equals("GET PROVIDER")) {
					sendMessage(formatText("Provider:%s:%s:%d",
							userName, Build.MODEL, providerType
							));
				} else {
					String[] scmd = cmd.split(" ");

					// Any other GET command is read as "GET <page>", e.g. "GET 2" selects page 2.
					// Indices other than 0 to 4 send nothing.
					int pageIndex = Integer.parseInt(scmd[1]);
					
					if (screenOn) {
						switch (pageIndex) {
						case 0:
							// With no track running, page 0 is a start screen whose button calls
							// startTrack() on the peer.
							if (trackState.equals("stopped")) {
								String message = "";

								message += "";
								message += "<div style='margin-top:5px;color:#dddddd;font-weight:bold;font-size:13vh;'>";
								message += "sTracks";
								message += "</div>";

								message += "<div style='margin-top:-4px;color:#cccccc;font-size:10vh;'>";
								message += Build.MODEL;
								message += "</div>";

								message += "<div style='margin-top:14px;' >";
								message += "<center>";
								message += "<button style='font-size:11vh;font-weight:bold;padding:5px 15px;"
										+ "background-color:#aaaaaa;color:#000000;' onclick='startTrack()'>START</button>";
								message += "</center>";
								message += "</div>";

								sendMessage(message);
							} else {
								String message = "";

								// Grey by default, green while moving, red during a break.
								String stateColor = "#cccccc";
								if (trackState.equals("moving"))
									stateColor = "#88cc88";
								if (trackState.equals("break"))
									stateColor = "#ee4050";

								message += "<div style='margin-top:4px;white-space:nowrap;font-size:" + "13.00vh" + ";' >";
								// The name is HTML-encoded first, so only its colons gain the
								// raised-colon markup.
								message += "<div style='color:" + stateColor + ";'>"
										+ formatLabel(TextUtils.htmlEncode(trackName))
										+ "</div>";

								message += "<table style='width:100%;margin-top:-2px;'>";
								message += "<tr>";
								message += "<td align='right' style='width:50%;padding:2px 12px 0px 0px;border:1px solid #aaaaaa;'>"
										+ formatDuration(elapsedTime)
										+ "</td>";
								// Below 1 km distance shows whole metres, below 10 km two decimals
								// of km, otherwise one decimal, e.g. 850 gives "850" m, 2500 gives
								// "2.50" km, 12345 gives "12.3" km.
								if      (distance < 1000.0f)
									message += "<td align='right' style='width:31.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>"
											+ formatText("%.0f",distance)
											+ "</td>"
											+ "<td align='center' style='width:19.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>m"
											+ "</td>";
								else if (distance < 10000.0f)
									message += "<td align='right' style='width:31.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>"
											+ formatText("%.2f", distance/1000.0f)
											+ "</td>"
											+ "<td align='center' style='width:19.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>km"
											+ "</td>";
								else
									message += "<td align='right' style='width:31.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>"
											+ formatText("%.1f",distance/1000.0f)
											+ "</td>"
											+ "<td align='center' style='width:19.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>km"
											+ "</td>";
								message += "</tr>";
								message += "<tr>";
								// A non-negative heart rate shows a heart and the rate; otherwise
								// the cell shows break time.
								if (heartRate >= 0)
									message += "<td align='right' style='width:50%;padding:2px 12px 0px 0px;border:1px solid #aaaaaa;'>"
											+ "&#9825"
											+ "<span style='display:inline-block;width:25vw;text-align:right;'>"
											+ heartRate
											+ "</span></td>";
								else {
									int totalSeconds, hours, minutes, seconds;

									// Example: 125000 ms gives 0 h, 2 min and 5 s, shown as "+
									// 2:05". From one hour up, the plus sign is dropped and hours
									// are added.
									totalSeconds = (int)(breakTime / 1000);
									hours   =  totalSeconds / 3600;
									minutes = (totalSeconds - hours*3600) / 60;
									seconds =  totalSeconds - hours*3600 - minutes*60;	

									message += "<td align='right' style='width:50%;padding:2px 12px 0px 0px;border:1px solid #aaaaaa;'>"
											+ (hours == 0 ?
													formatLabel(formatText("+ %d:%02d", minutes, seconds)) :
														formatLabel(formatText("%d:%02d:%02d", hours, minutes, seconds)))
															+ "</td>";
								}
								message += "<td align='right' style='width:31.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>"
										+ ascent
										+ "</td>"
										+ "<td align='center' style='width:19.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>&uarr;&nbsp;"
										+ "</td>";
								message += "</tr>";
								message += "<tr>";
								// Values below 10 get two leading non-breaking spaces, so the
								// figure width roughly matches that of two-digit values.
								if (averageSpeed < 10.0f)
									message += "<td colspan='3' style='width:100%;padding:2px 0px 0px 0px'>"
											+ formatText("&nbsp;&nbsp;%.1f km/h", averageSpeed)
											+ "</td>";
								else 
									message += "<td colspan='3' style='width:100%;padding:2px 0px 0px 0px'>"
											+ formatText("%.1f km/h", averageSpeed)
											+ "</td>";
								message += "</tr>";
								message += "</table>";

								message += "</div>";

								sendMessage(message);
							}
							break;

						// Page 1 shows duration, distance and ascent in large type, with the same
						// distance thresholds as page 0.
						case 1:
							String message;

							message = "";

							message += "<div style='color:#000077;'>";

							message += "<table cellpadding='4' style='width:100%;margin-top:5vh;color:#cccccc'>";

							message += "<tr style='line-height:22.5vh;border:0px solid #777777;'>";
							message += "<td colspan='2' align='center' style='width:100%;font-size:21vh;'>"
									+ formatDuration(elapsedTime)
									+ "</td>";
							message += "</tr>";

							message += "<tr style='color:#cccccc;line-height:22.5vh;border:1px solid #777777;'>";
							message += "<td align='right' style='width:65%;padding:0px 16px;font-size:21vh;'>";
							if (distance < 1000.0f)
								message += formatText("%.0f",distance);
							else if (distance < 10000.0f)
								message += formatText("%.2f", distance/1000.0f);
							else
								message += formatText("%.1f",distance/1000.0f);
							message += "</td>";
							message += "<td align='left'  style='width:35%;font-size:10vh;'>";
							// Below 1 km the unit cell holds a black up-arrow before "m"; above
							// it, just "km".
							if (distance < 1000.0f)
								message += "<span style='color:#000000;'>&uarr;</span>m";
							else 
								message += "km";
							message += "</td>";
							message += "</tr>";

							message += "<tr style='color:#cccccc;line-height:22.5vh;border:0px solid #777777;'>";
							message += "<td align='right'style='width:65%;padding:0px 16px;font-size:21vh;'>"
									+ ascent
									+ "</td>";
							message += "<td align='left'  style='width:35%;font-size:10vh;'>"
									+ "&uarr;m"
									+ "</td>";
							message += "</tr>";

							message += "</table>";

							message += "</div>";

							sendMessage(message);

							break;

						// Pages 2 and 3 reuse sendStatsPage: current and average speed, then
						// current and maximum heart rate.
						case 2:
							sendStatsPage("Geschwindigkeit", formatText("%.1f", speed), "km/h",
									formatText("%.1f", averageSpeed), "&nbsp;&nbsp;&nbsp;&Oslash;");
							break;

						case 3:
							sendStatsPage("Herzfrequenz", formatText("%d", heartRate), "bpm",
									formatText("%d", maxHeartRate), "max");
							break;

						// Page 4 shows only the power value in watts.
						case 4:
							message = "";

							message += "<div style='font-size:12.5vh;'>Leistung</div>";

							message += "<table cellpadding='4' style='width:100%;margin-top:8.5vh;'>";

							message += "<tr>";
							message += "<td align='right' style='width:30%;font-size:8.5vh;'></td>";
							message += "<td align='center'style='width:40%;font-size:20vh;'>"
									+ "" + power
									+ "</td>";
							message += "<td align='left'  style='width:30%;font-size:8.5vh;'>watt</td>";
							message += "</tr>";

							message += "</table>";

							message += "<div style='font-size:8.5vh;'>&nbsp;</div>";

							sendMessage(message);

							break;
						}
					}
				}
			} else if (cmd.equals("SCREEN OFF")) {
				// Acts only on an actual change, so repeated SCREEN OFF commands send no extra
				// broadcasts or notification updates.
				if (screenOn) {
					screenOn = false;

					sendStateBroadcast("sTracks_Provider_Screen_State", "0");
					refreshNotification();
				}
			} else if (cmd.equals("SCREEN ON")) {
				if (!screenOn) {
					screenOn = true;

					sendStateBroadcast("sTracks_Provider_Screen_State", "1");
					refreshNotification();
				}
			} else if (cmd.equals("START")) {
				// The minute-resolution timestamp names the track in the begin command and in the
				// message posted to the main looper.
				String timestamp = DateUtil.format("yyyy-MM-dd-HH-mm", new GregorianCalendar().getTime());
				
				new Handler(Looper.getMainLooper()).post(new MessageRunnable(ProviderService.this, "START " + timestamp));
				
				// Off the receive thread, DataService gets connect, begin and start in that order,
				// 500 ms apart, before the app is told the track started.
				new BackgroundTask() {
					@Override
					public void execute() { // runs in thread

						sendServiceCommand("connect", null);
						try { Thread.sleep(500); } catch (InterruptedException e) { };
						
						sendServiceCommand("begin", timestamp);
						try { Thread.sleep(500); } catch (InterruptedException e) { };

						sendServiceCommand("start", null);
						try { Thread.sleep(500); } catch (InterruptedException e) { };

						sendStateBroadcast("sTracks_Provider_Track_Cmd", "start");
					}
				}.launch();
			} else if (cmd.equals("EXIT")) {
				// Waits 500 ms before stopping the service on a background task.
				new BackgroundTask() {
					@Override
					public void execute() { // runs in thread
						
						try { Thread.sleep(500); } catch (InterruptedException e) { };

						ProviderService.this.stopSelf();
					}
				}.launch();
			} else {
				// Any other command is reported through a MessageRunnable posted on the main
				// looper.
				new Handler(Looper.getMainLooper()).post(new MessageRunnable(ProviderService.this, "unknown cmd: " + cmd));
			}
		}

		@Override
		protected void onServiceConnectionLost(int result) {
			Log.d(TAG, "onServiceConnection lost.");

			// Clearing the field makes later sendMessage calls drop their messages. The service
			// then stops itself.
			ProviderService.this.connection = null;
			ProviderService.this.stopSelf();
		}
	}

	/* connection handling ---------------------------------------------------------------- */

	@Override
	// called when device initiates connection
	protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
		// Every incoming connection request is accepted without checking the peer.
		Log.d(TAG, "onServiceConnectionRequested");

		// accept connection
		acceptServiceConnectionRequest(peerAgent);
	}

	@Override
	protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
		Log.d(TAG, "onFindPeerAgentResponse : result =" + result);
	}

	@Override
	protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
		String s;
		
		// The result code is mapped to a name only for the log line, and unmapped codes log an
		// empty name.
		switch (result) {
		case 0:
			s = "CONNECTION_SUCCESS";
			break;
		case 1029:
			s = "CONNECTION_ALREADY_EXIST";
			break;
		case 1040:
			s = "CONNECTION_DUPLICATE_REQUEST";
			break;
		case 1028:
			s = "CONNECTION_FAILURE_DEVICE_UNREACHABLE";
			break;
		case 1033:
			s = "CONNECTION_FAILURE_INVALID_PEERAGENT";
			break;
		case 1280:
			s = "CONNECTION_FAILURE_NETWORK";
			break;
		case 1030:
			s = "CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE";
			break;
		case 1031:
			s = "CONNECTION_FAILURE_PEERAGENT_REJECTED";
			break;
		case 1037:
			s = "CONNECTION_FAILURE_SERVICE_LIMIT_REACHED";
			break;
		default:
			s = "";
			break;
		}

		Log.d(TAG, "onServiceConnectionResponse: " + s);

		// Failed results and a null socket leave the connection field and notification untouched.
		if (result != 0) {
			return;
		}

		if (socket == null) {
			return;
		}

		// A new connection starts with the screen considered on, and the app is told so.
		screenOn = true;
		sendStateBroadcast("sTracks_Provider_Screen_State", "1");

		// This cast relies on the socket class given to the constructor.
		connection = (ServiceConnection) socket;

		SAPeerAccessory peerAccessory = peerAgent.getAccessory();
		// The product id and name feed the notification title built in refreshNotification.
		modelNumber = peerAccessory.getProductId();
		peerName = peerAccessory.getName();
		
		refreshNotification();
	}

	@Override
	protected void onError(SAPeerAgent peerAgent, String errorString, int error) {
		Log.d(TAG, "onError");
		// The peer agent is not passed on; null goes to the superclass instead.
		super.onError(null, errorString, error);
	}

	@Override
	protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authenticationToken,
			int authenticationValue) {
		Log.d(TAG, "onAuthenticationResponse");
	}
	
	/**
	 * Rebuilds the custom notification from the peer fields and screenOn and reposts it under the
	 * foreground id.
	 */
	void refreshNotification() {
		// The default title is the peer name and product id separated by three spaces. The product
		// ids listed below are replaced by fixed titles.
		String title = peerName + "   " + modelNumber;
		String text  = getPackageName();
		
		if (modelNumber.equals("SM-R600"))  title = "Gear Sport";
		if (modelNumber.equals("SM-R760"))  title = "Gear S3 frontier";
		if (modelNumber.equals("SM-R770"))  title = "Gear S3 classic";
		if (modelNumber.equals("SM-R800"))  title = "Galaxy Watch 46 mm ";
		if (modelNumber.equals("SM-R805"))  title = "Galaxy Watch LTE 46 mm ";
		if (modelNumber.equals("SM-R810"))  title = "Galaxy Watch 42 mm";
		if (modelNumber.equals("SM-R815"))  title = "Galaxy Watch LTE 42 mm";
		
		int titleColor = 0xff111111, textColor = 0xffcccccc;

		// On API 17 and up, day mode uses dark text for both lines. Night mode prefixes a space to
		// both lines and uses light grey.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
				titleColor = 0xff111111;  // dark text color on white background
				textColor  = 0xff111111;
			} else {   // dark theme, light text color
				title = " " + title;
				text  = " " + text;
				
				titleColor = 0xffcccccc;
				textColor  = 0xffcccccc;
			}
		else {
			// Below API 17 both lines use near-white text.
			titleColor = 0xffeeeeee;
			textColor  = 0xffeeeeee;
		}
			
		RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification);
		
		// The shared layout's alert icon and progress bar are hidden, since this notification uses
		// neither.
		remoteViews.setViewVisibility(R.id.alertIcon, View.GONE);
		remoteViews.setViewVisibility(R.id.progressBar, View.GONE);
		
		if (screenOn)
			remoteViews.setImageViewBitmap(R.id.headerIcon, activeIcon);
		else
			remoteViews.setImageViewBitmap(R.id.headerIcon, inactiveIcon);
		
		remoteViews.setTextColor(R.id.titleText, titleColor);
		remoteViews.setTextColor(R.id.text, textColor);
		remoteViews.setTextViewText(R.id.titleText, title);
		remoteViews.setTextViewText(R.id.text, text);
		
		notificationBuilder.setContent(remoteViews);

		// Reusing id 9661 updates the foreground notification in place.
		notificationManager.notify(9661, notificationBuilder.build());

	}
	
}
