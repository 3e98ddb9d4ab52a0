/* Stand-in for the UC game SDK (sign-in and billing service), which is not rebuilt here:
 * only the members that AndroidClass calls. It signs in with a new session id once started
 * and never bills: every payment answers unpaid. */
package cn.uc.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import java.util.UUID;

public class UCGameSDK
{
	static final String TAG = "UCGameSDK";
	static final int NOT_INITIALISED = -10;
	static final int UNPAID = -500;
	static UCGameSDK s_SDK = new UCGameSDK();
	UCCallbackListener<String>	m_LogoutListener = null;
	boolean						m_bStarted = false;
	boolean						m_bFloatButton = false;
	String						m_strSid = null;
	
	public static UCGameSDK defaultSDK()
	{
		return s_SDK;
	}
	
	static void CheckListener(Object listener) throws UCCallbackListenerNullException
	{
		if (listener == null)
		{
			throw new UCCallbackListenerNullException();
		}
	}
	
	public void setOrientation(UCOrientation orientation)
	{
		Log.d(TAG, "orientation " + orientation);
	}
	
	public void setLoginUISwitch(UCLoginFaceType faceType)
	{
		Log.d(TAG, "login screen " + faceType);
	}
	
	public void setLogoutNotifyListener(UCCallbackListener<String> listener) throws UCCallbackListenerNullException
	{
		CheckListener(listener);
		m_LogoutListener = listener;
	}
	
	public void initSDK(Context context, UCLogLevel logLevel, boolean debug, GameParamInfo gpi, UCCallbackListener<String> listener) throws UCCallbackListenerNullException
	{
		CheckListener(listener);
		Log.d(TAG, "initSDK " + gpi + " log=" + logLevel + " debug=" + debug);
		m_bStarted = true;
		listener.callback(0, "initSDK");
	}
	
	public void createFloatButton(Activity activity, UCCallbackListener<String> listener) throws UCCallbackListenerNullException, UCFloatButtonCreateException
	{
		CheckListener(listener);
		if (activity == null || !m_bStarted)
		{
			throw new UCFloatButtonCreateException();
		}
		m_bFloatButton = true;
	}
	
	public void showFloatButton(Activity activity, double x, double y, boolean visible) throws UCFloatButtonCreateException
	{
		if (!m_bFloatButton)
		{
			throw new UCFloatButtonCreateException();
		}
		Log.d(TAG, "float button " + (visible ? "shown" : "hidden") + " at " + x + "," + y);
	}
	
	public void login(Activity activity, UCCallbackListener<String> listener) throws UCCallbackListenerNullException
	{
		CheckListener(listener);
		if (!m_bStarted)
		{
			listener.callback(NOT_INITIALISED, "login: not initialised");
			return;
		}
		// Here a random session id is made at once, with no sign-in screen or server involved. The
		// real SDK's login shows its own sign-in screen before calling back.
		m_strSid = UUID.randomUUID().toString();
		listener.callback(0, "login");
	}
	
	public String getSid()
	{
		return m_strSid;
	}
	
	public void logout()
	{
		m_strSid = null;
		if (m_LogoutListener != null)
		{
			m_LogoutListener.callback(0, "logout");
		}
	}
	
	public void exitSDK()
	{
		logout();
		m_bStarted = false;
		m_bFloatButton = false;
	}
	
	public void pay(Context context, PaymentInfo payInfo, UCCallbackListener<OrderInfo> listener) throws UCCallbackListenerNullException
	{
		CheckListener(listener);
		if (!m_bStarted)
		{
			listener.callback(NOT_INITIALISED, null);
			return;
		}
		Log.d(TAG, "pay " + payInfo + ": unpaid");
		listener.callback(UNPAID, null);
	}
}
