/*
 * Shows a fullscreen landscape update screen while an AndroidUpdateManager works through its
 * download, extract and install states, then hands control to a game activity. onCreate builds an
 * AbsoluteLayout of images and text views, initializes the manager and creates a MainThreadTimer.
 * Each OnUpdate call advances the manager one step, turns its state or error into status text and
 * two progress fractions, then calls AdjustAllWidget to reposition every view from the screen size
 * and those fractions. m_eAlertState carries the answer of a mobile-data confirmation dialog
 * across calls. When the manager reports Complete, StartGame copies preferences, starts the chosen
 * activity and ends the process.
 */
package com.obbenex.mssj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.obbenex.mssj.uc.R;

import java.util.Map;

public class mssjProxyActivity extends Activity
{
	/**
	 * Progress of the download confirmation: None means no decision yet, Waiting means the dialog
	 * is on screen, and OK or Cancel hold the user's answer or the automatic approval.
	 */
	public static enum EAlertState
	{
		None,
		Waiting,
		OK,
		Cancel;
	}
	
	/**
	 * Created with the activity; once DestroyUpdater sets it to null, OnUpdate returns at its
	 * first check and does nothing more.
	 */
	AndroidUpdateManager	m_UpdateManager = new AndroidUpdateManager();
	MainThreadTimer			m_Timer = null;
	
	ImageView		m_ImageBG = null;
	ImageView	    m_ImageNewsBG = null;
	ImageView		m_ProgressCur = null;
	ImageView		m_ProgressCurBG = null;
	ImageView		m_ProgressAll = null;
	ImageView		m_ProgressAllBG = null;
	TextView		m_TextVersion = null;
	TextView		m_TextNews = null;
	TextView		m_TextState = null;
	TextView		m_TextLeft1 = null;
	TextView		m_TextLeft2 = null;
	TextView		m_TextRight1 = null;
	TextView		m_TextRight2 = null;
	AbsoluteLayout	m_Layout = null;
	/**
	 * Fractions from 0 to 1 that AdjustAllWidget multiplies by the inner bar width; OnUpdate
	 * clamps them so a bar never grows past its background.
	 */
	float			m_fProgressCur = 0;
	float			m_fProgressAll = 0;
	/**
	 * Written by the dialog button listeners and read again on later OnUpdate calls, so a choice
	 * made between ticks takes effect on the next tick.
	 */
	EAlertState		m_eAlertState = EAlertState.None;
	
	/**
	 * Stops the timer before dropping both references; a second call finds m_Timer null and only
	 * clears the fields again.
	 */
	void DestroyUpdater()
	{
		if (m_Timer != null)
		{
			m_Timer.Destroy();
		}
		m_Timer = null;
		m_UpdateManager = null;
	}
	
	/**
	 * Uses integer division, so values truncate: 1023 gives "1023B", 1536 gives "1KB", and 3500000
	 * gives 3500000/1024 = 3417, then 3417/1024 = 3, so "3MB".
	 */
	String GetSizeDesc(int _nSize)
	{
		String	strTemp;
		if (_nSize < 1024)
		{
			strTemp = "" + _nSize;
			strTemp += "B";
		}
		else if (_nSize < 1048576)
		{
			strTemp = "" + (_nSize / 1024);
			strTemp += "KB";
		}
		else
		{
			strTemp = "" + (_nSize / 1024 / 1024);
			strTemp += "MB";
		}
		return strTemp;
	}
	
	/** Copies the preferences stored under the given activity names into
	  * this package's preferences, as long as these are still empty.
	  */
	protected static void copyPlayerPrefs(Context context, String[] unityClasses) {
		// The target file is named after the package, and the sources are named after the activity
		// classes passed in.
		SharedPreferences loaderPrefs = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
		// Any existing key in the target skips the whole copy; if every source is empty the target
		// stays empty and the copy is tried again on the next launch.
		if (!loaderPrefs.getAll().isEmpty()) {
			return;
		}
		
		SharedPreferences.Editor loaderPrefsEditor = loaderPrefs.edit();
		
		// One editor serves all sources, so a key found in a later source overwrites the same key
		// from an earlier one.
		for (String unityClass: unityClasses) {			
			SharedPreferences unityPrefs = context.getSharedPreferences(unityClass,
					Context.MODE_PRIVATE);
			Map<String, ?> unityValuesMap = unityPrefs.getAll();
			if (unityValuesMap.isEmpty()) {
				continue;
			}
			
			for (Map.Entry<String, ?> item: unityValuesMap.entrySet()) {
				Object value = item.getValue();
				// Exact class comparison keeps only Integer, Float and String values; booleans,
				// longs and string sets are not copied.
				if (value.getClass() == Integer.class) {
					loaderPrefsEditor.putInt(item.getKey(), (Integer) value);
				} else if (value.getClass() == Float.class) {
					loaderPrefsEditor.putFloat(item.getKey(), (Float) value);
				} else if (value.getClass() == String.class) {					
					loaderPrefsEditor.putString(item.getKey(), (String) value);
				}
			}
			
			// The commit runs after each non-empty source, and because the editor keeps earlier
			// puts, each commit writes everything gathered so far.
			loaderPrefsEditor.commit();
		}
	}
	
	/**
	 * Stops the updater first, forwards the launch extras to the game activity, and terminates the
	 * process whether or not the activity class is found.
	 */
	public void StartGame()
	{
		DestroyUpdater();
		String unityActivityClasses[] = new String[] {
				"com.obbenex.mssj.mssjActivity", 
				"com.obbenex.mssj.mssjNativeActivity" };
		copyPlayerPrefs(this, unityActivityClasses);
		try 
		{
			// Picks index 1 on API level 9 (Gingerbread) and above and index 0 below it.
			String strActivityName = unityActivityClasses[Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? 1 : 0];
			Class<?> cls = Class.forName(strActivityName);
			Intent intent = new Intent(this, cls);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			Bundle bundle = this.getIntent().getExtras();
			if (bundle != null)
			{
				intent.putExtras(bundle);
			}
			this.startActivity(intent);
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs after startActivity returns and also after a ClassNotFoundException, so the
			// process ends in both cases.
			System.exit(0);
		}
	}
	
	/**
	 * Each call advances the manager once and then updates the screen from its fields; with the
	 * manager gone it returns at once.
	 */
	public void OnUpdate()
	{
		if (m_UpdateManager != null)
		{
			m_UpdateManager.OnUpdate();
			if (m_UpdateManager.m_eLauncherState == AndroidUpdateManager.EDownloadingState.Complete)
			{
				// StartGame ends the process, so nothing after this branch runs for a completed
				// update.
				StartGame();
			}
			else
			{
				// Builds the error text from the localized message, the file name in parentheses
				// and the exception text on a new line; the text stays on screen because
				// DestroyUpdater stops all later updates.
				if (m_UpdateManager.m_eError != AndroidUpdateManager.EErrorString.NoError)
				{
					String strError = null;
					switch(m_UpdateManager.m_eError)
					{
					case DownloadingNotComplete:
						strError = getString(R.string.androidupdateerror_notcomplete);
						break;
					case DownloadingURLException:
						strError = getString(R.string.androidupdateerror_urlexception);
						break;
					case DownloadingFileException:
						strError = getString(R.string.androidupdateerror_fileexception);
						break;
					case CannotOpenFile:
						strError = getString(R.string.androidupdateerror_cannotopenfile);
						break;
					case UnzipError:
						strError = getString(R.string.androidupdateerror_unziperror);
						break;
					case UnzipIOError:
						strError = getString(R.string.androidupdateerror_unzipioerror);
						break;
					case RemoveError:
						strError = getString(R.string.androidupdateerror_removeerror);
						break;
					default:
						strError = getString(R.string.androidupdateerror_default);
						break;
					}
					if (m_UpdateManager.m_strDownloadingFileName != null)
					{
						strError += ("("+m_UpdateManager.m_strDownloadingFileName+")");
					}
					if (m_UpdateManager.m_strExceptionString != null)
					{
						strError += ("\n"+m_UpdateManager.m_strExceptionString);
					}
					m_TextState.setText(strError);
					DestroyUpdater();
				}
				else
				{
					String strText = "";
					switch(m_UpdateManager.m_eLauncherState)
					{
					case DownloadingVersion:
						strText += getString(R.string.androidupdatestate_downloadingversion);
						break;
					// The status text stays empty in this state. The network decision is made only
					// while the state is None: small downloads and a connected Wi-Fi network
					// approve at once, anything else asks the user.
					case WaitingAcceptNetwork:
						if (m_eAlertState == EAlertState.None)
						{
							ConnectivityManager conMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
							//最小两M不提醒
							if (m_UpdateManager.m_nAllSize < 2 * 1024 * 1024)
							{
								m_eAlertState = EAlertState.OK;
							}
							else if (conMan != null &&
									   conMan.getActiveNetworkInfo() != null &&
									   conMan.getActiveNetworkInfo().isAvailable() && 
									   conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) !=null &&
									   conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()==NetworkInfo.State.CONNECTED)
							{
								m_eAlertState = EAlertState.OK;
							}
							else
							{
								// Set before the dialog is built so later ticks take the empty
								// Waiting branch instead of opening another dialog.
								m_eAlertState = EAlertState.Waiting;
								AlertDialog.Builder ad=new AlertDialog.Builder(this);
						        ad.setTitle(R.string.androidupdate_needupdate);
						        ad.setMessage(getString(R.string.androidupdate_notwifi)+GetSizeDesc(m_UpdateManager.m_nAllSize));
						        // Not cancelable, so only the two buttons can move the state on to
						        // OK or Cancel.
						        ad.setCancelable(false);
						        ad.setPositiveButton(R.string.androidupdate_btnupdate, new DialogInterface.OnClickListener(){
						        	public void onClick(DialogInterface dialog, int i) {
						        		dialog.dismiss();
						        		m_eAlertState = EAlertState.OK;
						        	}
						        });
						        ad.setNegativeButton(R.string.androidupdate_btnexitgame, new DialogInterface.OnClickListener(){
						        	public void onClick(DialogInterface dialog, int i) {
						        		dialog.dismiss();
						        		m_eAlertState = EAlertState.Cancel;
						        	}
						        });
						        ad.create().show();
							}
						}
						else if (m_eAlertState == EAlertState.Waiting)
						{
						}
						else if (m_eAlertState == EAlertState.OK)
						{
							// Called on every tick that still finds the manager in this state with
							// approval given.
							m_UpdateManager.StartDownload();
						}
						else
						{
							// Cancel ends the process without starting the game.
							DestroyUpdater();
							System.exit(0);
						}
						break;
					case DownloadingZipList:
						strText += getString(R.string.androidupdatestate_downloadingziplist);
						break;
					case ExtractingFirst:
						strText += getString(R.string.androidupdatestate_extractingfirst);
						break;
					case DownloadingPackage:
						strText += getString(R.string.androidupdatestate_downloadingpackage);
						break;
					case WaitingInstallAPK:
						// Opens the system package installer on the downloaded file through a file
						// URI with the APK MIME type; the return then skips the version text and
						// layout.
						Intent install = new Intent(Intent.ACTION_VIEW);
						install.setDataAndType(Uri.parse("file://"+m_UpdateManager.m_strDownloadingFile), "application/vnd.android.package-archive");
						startActivity(install);
						DestroyUpdater();
						// the updater is gone, nothing left to show
						return;
					case DownloadingAPK:
						strText += getString(R.string.androidupdatestate_downloadingapk);
						break;
					case ExtractingZip:
						strText += getString(R.string.androidupdatestate_extractingzip);
						break;
					case RemoveOldVersion:
						strText += getString(R.string.androidupdatestate_removeoldversion);
					}
					
					// While extracting, the current bar is drawn full and its label shows the
					// current file size on both sides, such as "3MB/3MB".
					if (m_UpdateManager.m_eLauncherState == AndroidUpdateManager.EDownloadingState.ExtractingZip || 
						m_UpdateManager.m_eLauncherState == AndroidUpdateManager.EDownloadingState.ExtractingFirst)
					{
						// extracting
						strText += ("("+getString(R.string.androidupdatestate_extractingprocessed));
						strText += (m_UpdateManager.m_nCurExtracted+"/"+m_UpdateManager.m_nExtractCount+")");
						
						m_fProgressCur = 1;
						m_TextRight1.setText(GetSizeDesc(m_UpdateManager.m_nCurFileSize)+
											 "/"+
											 GetSizeDesc(m_UpdateManager.m_nCurFileSize));
					}
					else if (m_UpdateManager.m_eLauncherState == AndroidUpdateManager.EDownloadingState.DownloadingAPK ||
							 m_UpdateManager.m_eLauncherState == AndroidUpdateManager.EDownloadingState.DownloadingPackage )
					{
						
						// Guards the division; with no known size the bar empties and the right
						// label keeps its last text.
						if (m_UpdateManager.m_nCurFileSize > 0)
						{
							// For example 524288 of 2097152 bytes gives 0.25, shown as
							// "512KB/2MB".
							m_fProgressCur = (float)m_UpdateManager.m_nCurFileDownloaded / m_UpdateManager.m_nCurFileSize;
							if (m_fProgressCur > 1) 
							{
								m_fProgressCur = 1;
							}
							
							m_TextRight1.setText(GetSizeDesc(m_UpdateManager.m_nCurFileDownloaded)+
												 "/"+
												 GetSizeDesc(m_UpdateManager.m_nCurFileSize));
						}
						else
						{
							m_fProgressCur = 0;
						}
						if (m_UpdateManager.m_nAllSize > 0)
						{
							// Overall progress adds the current file's bytes to the finished ones:
							// 3 MB done plus 1 MB current out of 8 MB gives 0.5 and "4MB/8MB".
							int nAllDownloaded = m_UpdateManager.m_nAllDownloaded + m_UpdateManager.m_nCurFileDownloaded;
							m_fProgressAll = (float)nAllDownloaded / m_UpdateManager.m_nAllSize;
							if (m_fProgressAll > 1) 
							{
								m_fProgressAll = 1;
							}
							
							m_TextRight2.setText(GetSizeDesc(nAllDownloaded)+
												 "/"+
												 GetSizeDesc(m_UpdateManager.m_nAllSize));
						}
						else
						{
							m_fProgressAll = 0;
						}
					}
					else
					{
						// All other states show both bars empty.
						m_fProgressCur = 0;
						m_fProgressAll = 0;
					}
					// A null news string leaves the previous news text in place.
					if (m_UpdateManager.m_strNews != null)
					{
						m_TextNews.setText(m_UpdateManager.m_strNews);
					}
					m_TextState.setText(strText);
				}
				
				// The error branch has just cleared the manager, so reading its version fields
				// here would fail without this check.
				if (m_UpdateManager == null)
				{
					return;
				}
				// Shows the local and new versions on two lines, with "0" for a version that is
				// not known yet.
				String strText = getString(R.string.androidupdatestate_curversion);
				if (m_UpdateManager.m_strLocalVersion != null)
				{
					strText += m_UpdateManager.m_strLocalVersion;
				}
				else
				{
					strText += "0";
				}
				strText += "\n";
				strText += getString(R.string.androidupdatestate_newversion);
				if (m_UpdateManager.m_strNewZipVersion != null)
				{
					strText += m_UpdateManager.m_strNewZipVersion;
				}
				else
				{
					strText += "0";
				}
				m_TextVersion.setText(strText);
				
				// Layout is redone on every tick so the fill widths follow the new fractions and
				// the news box can be placed once it has been measured.
				AdjustAllWidget();
			}
		}
	}
	
	/**
	 * Places every view by absolute coordinates from the display size: a full-screen background, a
	 * centered news box, the version at the top left, the state text above two rows of label, bar
	 * and value.
	 */
	protected void AdjustAllWidget()
	{
		int nScrWidth;
		int nScrHeight;
		Display display = getWindowManager().getDefaultDisplay(); 
		nScrWidth = display.getWidth();  
		nScrHeight = display.getHeight();  
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)m_ImageBG.getLayoutParams();
		if (params != null)
		{
			params.x = 0;
			params.y = 0;
			params.width = nScrWidth;
			params.height = nScrHeight;
			m_ImageBG.setLayoutParams(params);
		}
		params = (AbsoluteLayout.LayoutParams)m_TextNews.getLayoutParams();
		if (params != null)
		{
			// Before the news text has been measured its size is 0, as on the call from onCreate,
			// so the box stays hidden by the transparent settings from onCreate until a later call
			// finds a size.
			if (m_TextNews.getWidth() > 0 && m_TextNews.getHeight() > 0)
			{
				m_TextNews.setTextColor(Color.YELLOW);
				m_ImageNewsBG.setAlpha(255);
				
				// Centers the text and lifts it 40 pixels; its background extends 15 pixels on
				// every side, hence the +30 on width and height.
				int left = (nScrWidth - m_TextNews.getWidth()) / 2;
				int top = (nScrHeight - m_TextNews.getHeight()) / 2 - 40;
				params.x = left;
				params.y = top;
				m_TextNews.setLayoutParams(params);
	
				AbsoluteLayout.LayoutParams params2 = (AbsoluteLayout.LayoutParams)m_ImageNewsBG.getLayoutParams();
				params2.x = left - 15;
				params2.y = top - 15;
				params2.width = m_TextNews.getWidth() + 30;
				params2.height = m_TextNews.getHeight() + 30;
				m_ImageNewsBG.setLayoutParams(params2);
			}
		}
		else
		{
			// Without layout params on the news text, the news background is removed from the
			// layout.
			m_ImageNewsBG.setVisibility(View.GONE);
		}
		params = (AbsoluteLayout.LayoutParams)m_TextVersion.getLayoutParams();
		if (params != null)
		{
			params.x = 0;
			params.y = 0;
			m_TextVersion.setLayoutParams(params);
		}
		
		// On a 1280x720 screen with 30 px text this gives 256 px side columns, a 768 px bar, nGapY
		// 30, nGapX 20*768/688 = 22, nTextLeft 10*30/47 = 6 and nProgressY 45.
		int nProgressWidth = nScrWidth / 5;
		int nProgressBarWidth = nScrWidth - nProgressWidth * 2;
		int nGapY = (int) m_TextLeft1.getTextSize();
		int nGapX = (int) (20 * (float)nProgressBarWidth / 688);
		int nTextLeft = (int) (10 * (float)nGapY/47);
		int nProgressY = (int) (nGapY * 1.5f);
		
		params = (AbsoluteLayout.LayoutParams)m_TextState.getLayoutParams();
		if (params != null)
		{
			params.x = 0;
			params.y = 0;
			params.width = nScrWidth;
			// The state text fills the area above the bars, ending 10 pixels above the first bar
			// row; its bottom gravity keeps the text next to the bars.
			params.height = nScrHeight - nProgressY * 2 - 10;
			m_TextState.setLayoutParams(params);
		}
		params = (AbsoluteLayout.LayoutParams)m_TextLeft1.getLayoutParams();
		if (params != null)
		{
			params.x = 0;
			// Labels sit 5 pixels above their bar, the first row at two row heights from the
			// bottom and the second at one.
			params.y = nScrHeight - nProgressY * 2 - 5;
			params.width = nProgressWidth;
			m_TextLeft1.setLayoutParams(params);
		}
		params = (AbsoluteLayout.LayoutParams)m_TextLeft2.getLayoutParams();
		if (params != null)
		{
			params.x = 0;
			params.y = nScrHeight - nProgressY - 5;
			params.width = nProgressWidth;
			m_TextLeft2.setLayoutParams(params);
		}
		params = (AbsoluteLayout.LayoutParams)m_TextRight1.getLayoutParams();
		if (params != null)
		{
			params.x = nScrWidth - nProgressWidth;
			params.y = nScrHeight - nProgressY * 2 - 5;
			params.width = nProgressWidth;
			m_TextRight1.setLayoutParams(params);
		}
		params = (AbsoluteLayout.LayoutParams)m_TextRight2.getLayoutParams();
		if (params != null)
		{
			params.x = nScrWidth - nProgressWidth;
			params.y = nScrHeight - nProgressY - 5;
			params.width = nProgressWidth;
			m_TextRight2.setLayoutParams(params);
		}
		params = (AbsoluteLayout.LayoutParams)m_ProgressCurBG.getLayoutParams();
		if (params != null)
		{
			params.x = nProgressWidth;
			params.y = nScrHeight - nProgressY * 2;
			params.width = nProgressBarWidth;
			params.height = nGapY;
			m_ProgressCurBG.setLayoutParams(params);
		}
		params = (AbsoluteLayout.LayoutParams)m_ProgressCur.getLayoutParams();
		if (params != null)
		{
			// Fills are inset by nGapX horizontally and nTextLeft vertically; with the numbers
			// above the current fill starts at x 278, y 636, is 18 px tall and reaches 724 px at
			// full progress, 362 px at half.
			params.x = nProgressWidth + nGapX;
			params.y = nScrHeight - nProgressY * 2 + nTextLeft;
			params.width = (int) ((float)(nProgressBarWidth-nGapX*2) * m_fProgressCur );
			params.height = nGapY - nTextLeft*2;
			m_ProgressCur.setLayoutParams(params);
		}
		params = (AbsoluteLayout.LayoutParams)m_ProgressAllBG.getLayoutParams();
		if (params != null)
		{
			params.x = nProgressWidth;
			params.y = nScrHeight - nProgressY;
			params.width = nProgressBarWidth;
			params.height = nGapY;
			m_ProgressAllBG.setLayoutParams(params);
		}
		params = (AbsoluteLayout.LayoutParams)m_ProgressAll.getLayoutParams();
		if (params != null)
		{
			params.x = nProgressWidth + nGapX;
			params.y = nScrHeight - nProgressY + nTextLeft;
			params.width = (int) ((float)(nProgressBarWidth-nGapX*2) * m_fProgressAll );
			params.height = nGapY - nTextLeft*2;
			m_ProgressAll.setLayoutParams(params);
		}
	
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fullscreen theme and flags are set before setContentView, which requestWindowFeature
        // requires.
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN );
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        m_Layout = new AbsoluteLayout(this);
        m_ImageBG = new ImageView(this);
        m_ImageBG.setImageResource(R.drawable.updatebg);
        m_ImageBG.setScaleType(ScaleType.FIT_CENTER);
        m_ImageNewsBG = new ImageView(this);
        m_ImageNewsBG.setImageResource(R.drawable.newsbg);
        m_ImageNewsBG.setScaleType(ScaleType.FIT_XY);
        // The news background starts transparent and the news text color at 561 is fully
        // transparent; AdjustAllWidget makes both visible once the text has a size.
        m_ImageNewsBG.setAlpha(0);
        m_ProgressCur = new ImageView(this);
        m_ProgressCur.setImageResource(R.drawable.progress);
        m_ProgressCur.setScaleType(ScaleType.FIT_XY);
        m_ProgressCurBG = new ImageView(this);
        m_ProgressCurBG.setImageResource(R.drawable.progressbg);
        m_ProgressCurBG.setScaleType(ScaleType.FIT_XY);
        m_ProgressAll = new ImageView(this);
        m_ProgressAll.setImageResource(R.drawable.progress);
        m_ProgressAll.setScaleType(ScaleType.FIT_XY);
        m_ProgressAllBG = new ImageView(this);
        m_ProgressAllBG.setImageResource(R.drawable.progressbg);
        m_ProgressAllBG.setScaleType(ScaleType.FIT_XY);
        m_TextState = new TextView(this);
        m_TextState.setTextColor(Color.YELLOW);
        m_TextState.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        m_TextState.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        m_TextNews = new TextView(this);
        m_TextNews.setTextColor(Color.argb(0, 0, 0, 0));
        m_TextNews.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        m_TextVersion = new TextView(this);
        m_TextVersion.setTextColor(Color.YELLOW);
        m_TextVersion.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        m_TextLeft1 = new TextView(this);
        m_TextLeft1.setTextColor(Color.YELLOW);
        m_TextLeft1.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        m_TextLeft1.setGravity(Gravity.RIGHT);
        m_TextLeft1.setText(R.string.androidupdatestate_curprogress);
        m_TextLeft2 = new TextView(this);
        m_TextLeft2.setTextColor(Color.YELLOW);
        m_TextLeft2.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        m_TextLeft2.setGravity(Gravity.RIGHT);
        m_TextLeft2.setText(R.string.androidupdatestate_allprogress);
        m_TextRight1 = new TextView(this);
        m_TextRight1.setTextColor(Color.YELLOW);
        m_TextRight1.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        m_TextRight2 = new TextView(this);
        m_TextRight2.setTextColor(Color.YELLOW);
        m_TextRight2.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        // Children are drawn in the order added, so later views appear above earlier ones and the
        // background image is at the bottom.
        m_Layout.addView(m_ImageBG);
        m_Layout.addView(m_ImageNewsBG);
        m_Layout.addView(m_ProgressCur);
        m_Layout.addView(m_ProgressAll);
        m_Layout.addView(m_ProgressCurBG);
        m_Layout.addView(m_ProgressAllBG);
        m_Layout.addView(m_TextVersion);
        m_Layout.addView(m_TextNews);
        m_Layout.addView(m_TextState);
        m_Layout.addView(m_TextLeft1);
        m_Layout.addView(m_TextLeft2);
        m_Layout.addView(m_TextRight1);
        m_Layout.addView(m_TextRight2);
        // Runs once before the layout is attached so the views start in place, with the news box
        // still hidden.
        AdjustAllWidget();
        setContentView(m_Layout);
                
        // Init runs before the timer is created, so the manager is set up before any tick can
        // reach OnUpdate.
        m_UpdateManager.Init("GBK", AndroidClass.m_strAPKVersion, AndroidClass.m_strVersionURL, this);
        m_Timer = new MainThreadTimer(this);
    }
}
