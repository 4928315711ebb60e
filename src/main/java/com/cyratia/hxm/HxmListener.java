/*
 * Receives packets from a Zephyr HxM Bluetooth client and forwards selected readings to an Android
 * Handler. When the connection is made, Connected wraps the client's comms in a ZephyrProtocol and
 * registers a packet listener on it. For packets whose message id equals HR_SPD_DIST_PACKET, the
 * listener decodes battery, heart rate, distance and speed from the raw bytes and posts them in
 * one Message to the handler.
 */
package com.cyratia.hxm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import zephyr.android.HxMBT.BTClient;
import zephyr.android.HxMBT.ConnectListenerImpl;
import zephyr.android.HxMBT.ConnectedEvent;
import zephyr.android.HxMBT.ZephyrPacketArgs;
import zephyr.android.HxMBT.ZephyrPacketEvent;
import zephyr.android.HxMBT.ZephyrPacketListener;
import zephyr.android.HxMBT.ZephyrProtocol;

//--------------------------------------------------------------------
public class HxmListener extends ConnectListenerImpl
{
	private Handler           handler;
	
    private int         GP_MSG_ID = 0x20;
    private int     GP_HANDLER_ID = 0x20;
    private int HR_SPD_DIST_PACKET = 0x26;

    /**
     * The what code of every Message this listener posts, regardless of which readings it carries.
     */
    private final int HEART_RATE   = 0x100;
    private final int INSTANT_SPEED= 0x101;
    
    private HRSpeedDistPacketInfo HRSpeedDistPacket = 
        new HRSpeedDistPacketInfo();

	public HxmListener( Handler handler)
	{
		super( handler, null );
		this.handler = handler;
	}
	
	//--------------------------------------------------------------------
	public void Connected( ConnectedEvent<BTClient> eventArgs )
	{
		// The device name is only logged and plays no part in decoding.
		final String dev_name = eventArgs.getSource().getDevice().getName();

		Log.v( "hxm", "HxmListener: device_name = " + dev_name );

		ZephyrProtocol _protocol =
			new ZephyrProtocol
			(
				   eventArgs.getSource().getComms()
			);

		// Packets arrive on the protocol's own thread; handler.sendMessage hands the values over
		// to the thread of the handler's Looper.
		_protocol.addZephyrPacketEventListener( new ZephyrPacketListener() 
		{
			public void ReceivedPacket( ZephyrPacketEvent eventArgs )
			{
				ZephyrPacketArgs _msg = eventArgs.getPacket();
				_msg.getCRCStatus();
				_msg.getNumRvcdBytes();
			
				// Packets with any other message id are ignored.
				if (HR_SPD_DIST_PACKET == _msg.getMsgID())
				{
					byte [] DataArray = _msg.getBytes();

                    // DataArray[8] - Battery level
                    int BatteryLevel = DataArray[8];
                    							
                    // DataArray[9] (low byte) and DataArray[10] (high byte)
                    // are combined to the heart rate value.
                    int term1 = DataArray[9] & 0xFF;
							
                    // Masking with 0xFF turns a signed byte such as -106 into 150; for example
                    // 0x2C at index 9 and 0x01 at index 10 give (1 << 8) + 44 = 300.
                    int HeartRate = DataArray[10] & 0xFF;
                    HeartRate = (HeartRate << 8) + term1;

                    // Distance and speed are decoded by HRSpeedDistPacketInfo from the same raw
                    // byte array.
                    double dist = HRSpeedDistPacket.GetDistance( DataArray );

                    double speed = HRSpeedDistPacket.GetInstantSpeed( DataArray );

					Message msg = handler.obtainMessage( HEART_RATE );
					// A new Bundle is made for each packet, and receivers must read these exact
					// key strings.
					Bundle  b   = new Bundle();
					// The battery byte is stored unmasked, so its value ranges from -128 to 127,
					// unlike the heart-rate bytes.
					b.putInt( "Battery",    BatteryLevel );
					b.putInt( "Heartrate",  HeartRate    );
					b.putDouble( "Speed",   speed        );
					b.putDouble( "Distance", dist    );
					msg.setData( b );
					handler.sendMessage( msg );
				}
			}
		});
	}
};
