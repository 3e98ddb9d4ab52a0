package com.obbenex.mssj;

import android.os.Handler;
import android.os.Looper;

/** Calls the launcher's OnUpdate on the main thread at a short interval,
  * from its creation until Destroy.
  */
public class MainThreadTimer implements Runnable
{
	static final int INTERVAL = 100;
	mssjProxyActivity	m_Activity = null;
	Handler				m_Handler = new Handler(Looper.getMainLooper());
	
	public MainThreadTimer(mssjProxyActivity activity)
	{
		m_Activity = activity;
		m_Handler.postDelayed(this, INTERVAL);
	}
	
	public void run()
	{
		m_Handler.postDelayed(this, INTERVAL);
		m_Activity.OnUpdate();
	}
	
	public void Destroy()
	{
		m_Handler.removeCallbacks(this);
	}
}
