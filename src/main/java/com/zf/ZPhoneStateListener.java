package com.zf;

import android.opengl.GLSurfaceView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.platform.core.ZLog;

/**
 * Listener to suspend/resume our appliaction on GSM/Phone calls
 */
public class ZPhoneStateListener extends PhoneStateListener
{
	private GLSurfaceView m_view;
	private ZSoundPlayer m_player;

	private static final String TAG = "PhoneStateListener";

	public ZPhoneStateListener(GLSurfaceView view, ZSoundPlayer player)
	{
		m_view = view;
		m_player = player;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber)
	{
		// Ringing and off-hook both route to callStarted, which only suspends sound while no call
		// suspend is already active, so answering a ringing call does not pause twice.
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			ZLog.info(TAG, "CALL_STATE_IDLE");
			// callFinished restarts sound only if a call had suspended it and no manual suspend is
			// still in effect.
			m_player.callFinished();
			m_view.onResume();
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			ZLog.info(TAG, "CALL_STATE_RINGING");
			m_player.callStarted();
			m_view.onPause();
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			ZLog.info(TAG, "CALL_STATE_OFFHOOK");
			m_player.callStarted();
			m_view.onPause();
			break;
		}
	}

}
