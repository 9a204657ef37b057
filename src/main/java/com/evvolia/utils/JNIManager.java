/*
 * Bridges Java and the native game library in both directions. The native declarations call into
 * C++; GooglePlayService uses them to report events as AppActivity.MESSAGE ordinals with an
 * optional payload, and the getters query game state synchronously. The send overloads go the
 * other way: each packs its arguments into a Bundle under key constants held by
 * AppActivity.Instance and posts it to that activity's sendHandler with the message id as what, so
 * handling happens later on the handler's thread. The remaining helpers report app name, version,
 * language and network country.
 */
package com.evvolia.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evvolia.plugins.R;

import java.util.Locale;

import org.cocos2dx.cpp.AppActivity;

/*
 * JNI 관련 코드들을 모아두는 관리자
 * */
public class JNIManager {

	// 런타임시 .so 파일의 함수를 찾아 c++ 코드로 연결시켜준다
	public native static void receive(int message);

	/**
	 * Native entry points taking a message id plus one payload; the Java callers shown pass
	 * AppActivity.MESSAGE ordinals as the id.
	 */
	public native static void receiveInt(int message, int value);

	public native static void receiveChar(int message, String value);
	
	public native static void receiveByte(int message, byte[] value);
	
	/**
	 * Called by GooglePlayService after a successful unlock, with the same ID that was requested.
	 */
	public native static void callbackAchievement(String achiId);
	
	/**
	 * Implemented natively; each call blocks the calling Java thread until the native side returns
	 * its value.
	 */
	public native static int getMapLevel();

	public native static String getStr(String key);
	
	public native static int getMode();
	
	public native static int getNetworkVersion();
	
	public native static void gameStart(boolean isHost, byte[] roomId, byte[] participantsId);
	
	public native static int getWinCount();
	
	public native static int getLoseCount();

	public static void send(int message) {
		// Carries the id alone in what, with no Bundle.
		AppActivity.Instance.sendHandler.sendEmptyMessage(message);
	}

	public static void send(int message, int msg1) {
		Bundle data = new Bundle();
		// Keys come from AppActivity.Instance, so the handler must read the Bundle with the same
		// constants; each overload fills only its own slots, e.g. send(m, s, i) sets STR0 and
		// INT0.
		data.putInt(AppActivity.Instance.INT0, msg1);

		Message msg = new Message();
		msg.setData(data);
		msg.what = message;
		// Posted rather than handled here, so send returns before the handler runs.
		AppActivity.Instance.sendHandler.sendMessage(msg);
	}
	
	public static void send(int message, String msg1) {
		Bundle data = new Bundle();
		data.putString(AppActivity.Instance.STR0, msg1);

		Message msg = new Message();
		msg.setData(data);
		msg.what = message;
		AppActivity.Instance.sendHandler.sendMessage(msg);
	}

	public static void send(int message, String msg1, int msg2) {
		Bundle data = new Bundle();
		data.putString(AppActivity.Instance.STR0, msg1);
		data.putInt(AppActivity.Instance.INT0, msg2);

		Message msg = new Message();
		msg.setData(data);
		msg.what = message;
		AppActivity.Instance.sendHandler.sendMessage(msg);
	}

	public static void send(int message, String msg1, int msg2, int msg3) {
		Bundle data = new Bundle();
		data.putString(AppActivity.Instance.STR0, msg1);
		data.putInt(AppActivity.Instance.INT0, msg2);
		data.putInt(AppActivity.Instance.INT1, msg3);

		Message msg = new Message();
		msg.setData(data);
		msg.what = message;
		AppActivity.Instance.sendHandler.sendMessage(msg);
	}
	
	public static void send(int message, String msg1, String msg2, String msg3) {
		Bundle data = new Bundle();
		data.putString(AppActivity.Instance.STR0, msg1);
		data.putString(AppActivity.Instance.STR1, msg2);
		data.putString(AppActivity.Instance.STR2, msg3);
		
		Message msg = new Message();
		msg.setData(data);
		msg.what = message;
		AppActivity.Instance.sendHandler.sendMessage(msg);
	}	
	
	public static void send(int message, byte[] value) {
		Bundle data = new Bundle();
		data.putByteArray(AppActivity.Instance.BYTEARR0, value);
		
		Message msg = new Message();
		msg.setData(data);
		msg.what = message;
		AppActivity.Instance.sendHandler.sendMessage(msg);
	}
	
	public static void send(int message, int msg1, byte[] value) {
		// value must not be null, since its length is logged before it is stored.
		Log.d("AppActivity", "byte array : " + value.length);	
		Bundle data = new Bundle();
		data.putInt(AppActivity.Instance.INT0, msg1);
		data.putByteArray(AppActivity.Instance.BYTEARR0, value);
		
		Message msg = new Message();
		msg.setData(data);
		msg.what = message;
		AppActivity.Instance.sendHandler.sendMessage(msg);
	}
	
	// app name 받기
	public static String getAppName() {
		return AppActivity.Instance.getString(R.string.app_name);
	}
	
	/**
	 * VersionName을 꺼내오는 메서드
	 * 
	 * @return 버전 네임
	 */
	public static String getVersionName() {
		// Starts empty so the fallback below also covers a failed package lookup: a
		// NameNotFoundException leaves "" and the method returns "1.0.0".
		String versionName = "";
		try {
			PackageInfo pi = AppActivity.getContext()
					.getPackageManager()
					.getPackageInfo(AppActivity.getContext().getPackageName(), 0);

			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (versionName.equals(""))
			versionName = "1.0.0";
		return versionName;
	}
	
	public static String getLanguage() {
		String language = Locale.getDefault().getLanguage();
    	// Chinese is split into script codes. "zh_CN", with or without a script suffix such as
    	// "zh_CN_#Hans", maps to "zhs", while "zh_TW", "zh_HK" and plain "zh" all map to "zht".
    	// Every other language passes through unchanged, for example "ko".
    	if ( language.equals("zh") ) 
    	{
    		if ( Locale.getDefault().toString().startsWith("zh_CN"))
    			language = "zhs"; // simplified chinese
    		else
    			language = "zht"; // traditional chinese
    	}
    	return language;
	}
	
	public static String getNational() {
		// Country of the current mobile network as TelephonyManager reports it, a lowercase ISO
		// code that may be empty when no network is available.
		TelephonyManager manager = (TelephonyManager)AppActivity.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String iso = manager.getNetworkCountryIso();
		return iso;
	}
}
