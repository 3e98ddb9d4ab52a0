/*
 * Drives an app update: it fetches a version file and decides whether a new APK, a wipe of cached
 * resources, the bundled first.zip or a chain of resource zips is needed, then downloads and
 * extracts them into the app's external files directory. The work runs on separate download,
 * extract, delete and post threads. The owner must keep polling OnUpdate, which copies their
 * progress into the public fields and, when one finishes, calls OnDownloadFileComplete to move
 * m_eLauncherState on. Init starts everything, and when the state becomes WaitingAcceptNetwork the
 * owner calls StartDownload. Errors are reported through m_eError and m_strExceptionString, and
 * the paths that set them start no new thread.
 */
package com.obbenex.mssj;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AndroidUpdateManager
{
	/**
	 * Total bytes expected for the current update: either the APK size from the version file or
	 * the summed package sizes from the zip list.
	 */
	public int m_nAllSize=0;
	/**
	 * Bytes of fully downloaded files, added in OnUpdate only when a file's received count matches
	 * its length; it includes the version and list files and is never reset here.
	 */
	public int m_nAllDownloaded=0;
	public String m_strNews=null;
	public int m_nCurFileSize=0;
	public int m_nCurFileDownloaded=0;
	/**
	 * Entry count of the zip being extracted, found in a separate pass before extraction;
	 * m_nCurExtracted is copied from the extract thread to show progress against it.
	 */
	public int m_nExtractCount=0;
	public int m_nCurExtracted=0;
	/**
	 * Set only when the version file names an APK different from m_strCurAPKVersion; StartDownload
	 * uses it to choose an APK download over a package download.
	 */
	public String m_strNewAPKVersion=null;
	public String m_strNewZipVersion=null;
	/**
	 * Comma list of alternating package-type and version values from the versionmini line;
	 * DownloadZiplist uses it to replace m_strNewZipVersion.
	 */
	public String m_strNewZipVersionMini=null;
	public String m_strLocalVersion=null;
	public String m_strDownloadingFileName=null;
	public String m_strDownloadingFile=null;
	public String m_strExceptionString=null;
	/**
	 * Base download URL from the version file, always ending in a slash once parsed, so
	 * DownloadFile can append a file name.
	 */
	String m_strURL=null;
	String m_strSavePath=null;
	String m_strCurAPKVersion=null;
	String m_strCharset=null;
	String m_strVersionURL=null;
	Activity m_Activity=null;
	AndroidUpdateDownloadThread m_DownloadingThread=null;
	AndroidUpdateExtractThread m_ExtractThread=null;
	AndroidUpdateDeleteThread m_RemoveThread=null;
	AndroidUpdatePostThread m_PostThread=null;
	File m_ExtractFile=null;
	InputStream m_ExtractStream=null;
	public EDownloadingState m_eLauncherState=EDownloadingState.DownloadingVersion;
	public EErrorString m_eError=EErrorString.NoError;
	public enum EDownloadingState
	{
		DownloadingVersion,		//正在下载Version文件
		RemoveOldVersion,		//删除旧版本资源文件
		ExtractingFirst,		//解开第一个资源包
		WaitingAcceptNetwork,	//等待下载
		DownloadingZipList,		//正在下载文件列表
		DownloadingAPK,			//正在下载APK
		WaitingInstallAPK,		//等待安装新APK
		DownloadingPackage,		//正在下载资源包
		ExtractingZip,			//正在解开资源包
		Complete,				//完成资源更新
	}
	public enum EErrorString
	{
		DownloadingNotComplete,		//下载的文件没有完成就结束了
		DownloadingURLException,	//下载时出现URL错误
		DownloadingFileException,	//下载时出现的文件IO错误
		CannotOpenFile,				//无法打开特定文件
		UnzipError,					//解开资源包的文件时的错误（磁盘空间不足？）
		UnzipIOError,				//读取资源包的文件时的IO错误
		RemoveError,				//删除旧的资源文件出错
		NoError,					//没有错误
	}
	/**
	 * Prefers the localversion file in the save path, then the copy in the APK assets, and falls
	 * back to the literal "0" when neither can be read; the result is also kept in
	 * m_strLocalVersion.
	 */
	String GetLocalVersion()
	{
		String ret=GetCacheVersion();
		if(ret==null)
			ret=GetPackageVersion();
		if(ret==null)
		{
			ret="0";
		}
m_strLocalVersion=ret;
return ret;
	}
	/**
	 * Reads the first line of localversion in the save path and returns null if the file is
	 * missing or unreadable; OnUpdate also judges the delete thread by whether this file still
	 * exists.
	 */
	String GetCacheVersion()
	{
		String ret=null;
		try
		{
           File f_vfile = new File(m_strSavePath+"localversion");
           FileReader reader_vfile =new FileReader(f_vfile);
           BufferedReader breader_vfile = new BufferedReader(reader_vfile);
            ret=breader_vfile.readLine();
            breader_vfile.close();
            reader_vfile.close();
		}
		catch(FileNotFoundException e1)
		{
		}
		catch(IOException e2)
		{
		}
		return ret;
	}
	/**
	 * Same read, from the localversion asset bundled in the APK.
	 */
	String GetPackageVersion()
	{
		String ret=null;
		try
		{
			InputStream is_vfile = m_Activity.getResources().getAssets().open("localversion");    //得到资源文件的输入流
			BufferedReader breader_vfile = new BufferedReader(new InputStreamReader(is_vfile));
			ret=breader_vfile.readLine();
		    breader_vfile.close();
			is_vfile.close();
		}
		catch(FileNotFoundException e1)
		{
		}
		catch(IOException e2)
		{
		}
		return ret;
	}
	/**
	 * Reads packagetype in the save path, which ExtractingFirstZip copies from the bundled asset;
	 * returns null when it is absent.
	 */
	String GetCachePackageType()
	{
		String ret=null;
		try
		{
           File f_package = new File(m_strSavePath+"packagetype");
           FileReader reader_package =new FileReader(f_package);
           BufferedReader breader_package = new BufferedReader(reader_package);
            ret=breader_package.readLine();
            breader_package.close();
            reader_package.close();
		}
		catch(FileNotFoundException e1)
		{
		}
		catch(IOException e2)
		{
		}
		return ret;
	}
	String GetPackageType()
	{
		String ret=null;
		try
		{
			InputStream is_package = m_Activity.getResources().getAssets().open("packagetype");    //得到资源文件的输入流
			BufferedReader breader_package = new BufferedReader(new InputStreamReader(is_package));
			ret=breader_package.readLine();
		    breader_package.close();
			is_package.close();
		}
		catch(FileNotFoundException e1)
		{
		}
		catch(IOException e2)
		{
		}
		return ret;
	}

	/**
	 * Counts entries by walking the whole stream and then closes it through the ZipInputStream, so
	 * callers must open a fresh stream to extract. On an IOException it returns the count reached
	 * so far.
	 */
	int GetZipFileCount(InputStream is)
	{
		int i = 0;
		ZipInputStream zin = new ZipInputStream(is);
		try {
		    ZipEntry entry=zin.getNextEntry();
			while( entry != null)
			{
				i++;
				entry = zin.getNextEntry();
			}
			zin.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return(i);
	}
	/**
	 * Resets per-file progress and downloads m_strURL plus the name into the save path, so
	 * m_strURL must already be parsed from the version file.
	 */
	void DownloadFile(String file)
	{
		m_nCurFileSize=0;
		m_nCurFileDownloaded=0;
		m_strDownloadingFileName=file;
		m_strDownloadingFile=m_strSavePath+file;
		m_DownloadingThread=new AndroidUpdateDownloadThread(m_strURL+m_strDownloadingFileName,m_strDownloadingFile);
		m_DownloadingThread.start();
	}

	/**
	 * Gathers available and total memory, screen size, the first non-loopback address, CPU ABI,
	 * board and model, SIM operator, device id, platform id and the current time, and sends them
	 * as form fields on a post thread.
	 */
	public void PostSystemInfo()
	{
		//获取可用内存大小
		ActivityManager activityManager = (ActivityManager)m_Activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);
		// availMem is in bytes, so two divisions by 1024 give megabytes; for example 3221225472
		// becomes 3072.
		long availableMegs = mi.availMem / 1024 / 1024;
		//获取总内存大小
		int TotalMegs=0;
		try
		{
			FileReader reader_meminfo=new FileReader("/proc/meminfo");
			BufferedReader breader_meminfo=new BufferedReader(reader_meminfo,8192);
			// Takes the second whitespace-separated token of the first meminfo line, which is in
			// kilobytes; "MemTotal:  2048000 kB" gives 2048000, which is 2000 megabytes. Any
			// failure leaves the total at 0.
			String total=breader_meminfo.readLine().split("\\s+")[1];
			breader_meminfo.close();
			TotalMegs=Integer.valueOf(total)/1024;
		}
		catch(Exception er)
		{
			TotalMegs=0;
		}
		//获取分辩率
		DisplayMetrics metric = new DisplayMetrics();
		int width=0;
		int height=0;
		m_Activity.getWindowManager().getDefaultDisplay().getMetrics(metric); 
		if(metric!=null)
		{
			width = metric.widthPixels;  
			height = metric.heightPixels;
		}
		//获取其它信息
		TelephonyManager phonemanager = (TelephonyManager)m_Activity.getSystemService(Context.TELEPHONY_SERVICE);
        String ip="";
        try
        {
            // The inner break only leaves the address loop, so the length check ends the outer
            // loop at the first interface that has a non-loopback address.
            for (Enumeration<NetworkInterface> en=NetworkInterface.getNetworkInterfaces();en.hasMoreElements();)
            {
            	NetworkInterface intf=en.nextElement();
            	for (Enumeration<InetAddress> enumIpAddr=intf.getInetAddresses();enumIpAddr.hasMoreElements();)
            	{
            		InetAddress inetAddress=enumIpAddr.nextElement();
            		if (!inetAddress.isLoopbackAddress())
            		{
            			ip = inetAddress.getHostAddress();
            			break;
            		}
            	}
            	if(ip.length()>0)
            		break;
            }
        }
        catch (Exception e)
        {
        }
		 SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 String time=formatter.format(new Date());
		 String cpu=Build.CPU_ABI;
		 // Sent as available/total, and the screen size as width/height.
		 String memory=String.valueOf(availableMegs)+"/"+String.valueOf(TotalMegs);
		 String os=Build.BOARD+" "+Build.MODEL;
		 String simOperator=phonemanager.getSimOperator();
		 String imei=phonemanager.getDeviceId();
		 String platform=AndroidClass.m_strPlatformID;
		 String screensize=String.valueOf(width)+"/"+String.valueOf(height);
		 m_PostThread=new AndroidUpdatePostThread();
		 m_PostThread.AddString("sys", "0");
		 m_PostThread.AddString("cpu", cpu);
		 m_PostThread.AddString("memory", memory);
		 m_PostThread.AddString("os", os);
		 m_PostThread.AddString("simoperator", simOperator);
		 m_PostThread.AddString("ip", ip);
		 m_PostThread.AddString("imei", imei);
		 m_PostThread.AddString("platform", platform);
		 m_PostThread.AddString("screensize", screensize);
		 m_PostThread.AddString("time", time);
		 m_PostThread.start();
	}
	/**
	 * The save path is the external files directory with a trailing separator, since every path
	 * here is built by appending a file name. The info post and the version download both start
	 * here, after all the fields they read are set.
	 */
	public void Init(String Charset,String curapkversion,String versionurl,Activity activity)
	{
		m_strCharset=Charset;
		m_strCurAPKVersion=curapkversion;
	     m_strSavePath = activity.getExternalFilesDir(null).getAbsolutePath();
		 if(m_strSavePath.endsWith("/")==false && m_strSavePath.endsWith("\\")==false)
			 m_strSavePath+="/";
	     Log.d("savepath:",m_strSavePath);
		m_strVersionURL=versionurl;
		m_Activity=activity;
		PostSystemInfo();
		DownloadVersion();
	}
	/**
	 * Creates the save directory, then fetches the full version URL as given, with no file name
	 * appended, into version.txt.
	 */
	void DownloadVersion()
	{
		File f = new File(m_strSavePath);
        f.mkdirs();
		m_eLauncherState=EDownloadingState.DownloadingVersion;
		m_strDownloadingFileName="version.txt";
		m_strDownloadingFile=m_strSavePath+"version.txt";
		m_DownloadingThread=new AndroidUpdateDownloadThread(m_strVersionURL,m_strDownloadingFile);
		m_DownloadingThread.start();
	}
	/**
	 * Picks the target package version, then either finishes or fetches ziplist.txt. If minimarker
	 * exists, its line is the package type, but a minirequest file overrides it once and is
	 * deleted after reading.
	 */
	void DownloadZiplist()
	{
		String miniremoved=null;
		File f_marker = new File(m_strSavePath+"minimarker");
		if(f_marker.exists())
		{
			try
			{
				FileReader reader_marker =new FileReader(f_marker);
				BufferedReader breader_marker = new BufferedReader(reader_marker);
				miniremoved=breader_marker.readLine();
				breader_marker.close();
				reader_marker.close();
				//存在minirequest时以其内容为准
				File f_request = new File(m_strSavePath+"minirequest");
				if(f_request.exists())
				{
					FileReader reader_request =new FileReader(f_request);
					BufferedReader breader_request = new BufferedReader(reader_request);
					miniremoved=breader_request.readLine();
					breader_request.close();
					reader_request.close();
					f_request.delete();
				}
			}
			catch(FileNotFoundException e1)
			{
			}
			catch(IOException e2)
			{
			}
		}
		// versionmini holds type,version pairs: with miniremoved "b" and "a,101,b,102", index 0
		// "a" fails, index 2 matches and the target becomes 102. A trailing key with no value is
		// never read, and if nothing matches the target from the version line stays.
		if(miniremoved!=null)
		{
			String[] array=m_strNewZipVersionMini.split(",");
			if(array!=null&&array.length>0)
			{
				int curindex=0;
				while(curindex<array.length-1)
				{
					String curread=array[curindex++];
					if(miniremoved.equals(curread))
					{
						m_strNewZipVersion=array[curindex];
						break;
					}
					curindex++;
				}
			}
		}
		// When the local version is already the target there is nothing to fetch.
		if(m_strNewZipVersion.equals(GetLocalVersion()))
		{
			m_eLauncherState=EDownloadingState.Complete;
		}
		else
		{
			m_eLauncherState=EDownloadingState.DownloadingZipList;
			DownloadFile("ziplist.txt");
		}
	}
	/**
	 * Copies the bundled packagetype asset into both packagetype and minimarker in the save path,
	 * then extracts the bundled first.zip there on a thread. If first.zip cannot be opened, no
	 * thread is created and control goes straight to the zip list.
	 */
	void ExtractingFirstZip()
	{
		try
		{
			String curpackagetype=GetPackageType();
			if(curpackagetype!=null)
			{
				File f_package = new File(m_strSavePath+"packagetype");
				if(f_package.exists())
				{
					f_package.delete();
				}
				FileOutputStream fos=new FileOutputStream(f_package);
				fos.write(curpackagetype.getBytes());
				fos.close();
				File f_marker = new File(m_strSavePath+"minimarker");
				if(f_marker.exists())
				{
					f_marker.delete();
				}
				FileOutputStream fos_marker=new FileOutputStream(f_marker);
				fos_marker.write(curpackagetype.getBytes());
				fos_marker.close();
			}
		}
		catch(FileNotFoundException e1)
		{
		}
		catch(IOException e2)
		{
		}
		try
		{
			InputStream is_first = m_Activity.getResources().getAssets().open("first.zip");
			// Counting consumes and closes the asset stream, so first.zip is opened a second time
			// for the extract thread; that stream stays in m_ExtractStream until the
			// ExtractingFirst step closes it.
			m_nExtractCount=GetZipFileCount(is_first);
			is_first.close();
			m_ExtractStream=m_Activity.getResources().getAssets().open("first.zip");
			m_eLauncherState=EDownloadingState.ExtractingFirst;
			m_ExtractThread=new AndroidUpdateExtractThread(m_ExtractStream,m_strSavePath);
			m_ExtractThread.start();
		}
		catch(IOException e3)
		{
		}
		if(m_ExtractThread==null)
		{
			DownloadZiplist();
		}
	}
	/**
	 * Called by the owner after WaitingAcceptNetwork. A pending APK comes first; otherwise it
	 * fetches the package named after the local version, for example 104.zip when the local
	 * version is 104.
	 */
	public void StartDownload()
	{
		if(m_strNewAPKVersion!=null)
		{
			m_eLauncherState=EDownloadingState.DownloadingAPK;
			DownloadFile(m_strNewAPKVersion+".apk");
		}
		else
		{
			m_eLauncherState=EDownloadingState.DownloadingPackage;
			DownloadFile(GetLocalVersion()+".zip");
		}
	}
	/**
	 * Returns the text after "name:" when the line starts with that prefix in lower case, and null
	 * otherwise. With name "version", "version:105" gives "105", while "versionmini:1" gives null
	 * because the colon is part of the prefix.
	 */
	String GetConfig(String Line,String name)
	{
		String ret=name+":";
		if(Line.startsWith(ret.toLowerCase()))
		{
			ret=Line.substring(ret.length());
		}
		else
		{
			ret=null;
		}
		return(ret);
	}
	/**
	 * Strips dashes and parses the rest as a long, so "1-2-3" becomes 123, and null or empty gives
	 * 0; any other non-digit character makes Long.parseLong throw.
	 */
	long GetVersionNumber(String version)
	{
		long ret=0;
		if(version!=null && version.length()>0)
		{
			String number=version.replace("-", "");
			if(number!=null && number.length()>0)
			{
				ret=Long.parseLong(number);
			}
		}
		return(ret);
	}
	/**
	 * Moves the state machine on after the work for the current state finishes. Each case reads
	 * what that step produced and then starts the next thread or sets Complete,
	 * WaitingAcceptNetwork or an error.
	 */
	void OnDownloadFileComplete()
	{
		switch(m_eLauncherState)
		{
		case DownloadingAPK:
		{
			File f = new File(m_strDownloadingFile);
			if(f.exists())
			{
				// Deletes the APK saved under the current version name; the new APK stays at
				// m_strDownloadingFile for installing.
				File f2 = new File(m_strSavePath+m_strCurAPKVersion+".apk");
				if(f2.exists())
				{
					f2.delete();
				}
				m_eLauncherState=EDownloadingState.WaitingInstallAPK;
			}
			else
			{
				m_eError=EErrorString.CannotOpenFile;
			}
		}
		break;
		case DownloadingVersion:
        	try
        	{
                File f_vfile = new File(m_strDownloadingFile);
	            FileInputStream is_vfile = new FileInputStream(f_vfile);
	            // Decoded with the charset passed to Init.
	            InputStreamReader reader_vfile =new InputStreamReader(is_vfile,m_strCharset);
	            BufferedReader breader_vfile = new BufferedReader(reader_vfile);
	            m_strNewZipVersion=null;
	    		m_strURL=null;
	    		m_strNews=null;
	            String strLine;
	            String CurBaseVersion=null;
	            String CurAPKName=null;
	            int CurAPKSize=0;
	            // Lines are key:value, and reading stops at the end of the file or at the first
	            // empty line. The line keyed by the platform name carries apkname,size.
	            while((strLine=breader_vfile.readLine())!=null && strLine.length()>0)
	            {
	            	String content=GetConfig(strLine, AndroidClass.m_strPlatformName);
	            	if(content!=null)
	            	{
	            		String[] array=content.split(",");
	            		if(array.length==2)
	            		{
	            			CurAPKName=array[0];
	            			CurAPKSize=Integer.parseInt(array[1]);
	            		}
	            		continue;
	            	}
	            	content=GetConfig(strLine, "baseversion");
	            	if(content!=null)
	            	{
	            		CurBaseVersion=content;
	            		continue;
	            	}
	            	content=GetConfig(strLine, "version");
	            	if(content!=null)
	            	{
	            		m_strNewZipVersion=content;
	            		continue;
	            	}
	            	content=GetConfig(strLine, "versionmini");
	            	if(content!=null)
	            	{
	            		m_strNewZipVersionMini=content;
	            		continue;
	            	}
	            	content=GetConfig(strLine, "url");
	            	if(content!=null)
	            	{
	            		m_strURL=content;
	            		if(m_strURL.endsWith("/")==false)
	            			m_strURL+="/";
	            		continue;
	            	}
	            	content=GetConfig(strLine, "news");
	            	if(content!=null)
	            	{
	            		m_strNews=content.replace("\\n", "\n");
	            		continue;
	            	}
	            }
	            breader_vfile.close();
	            reader_vfile.close();
	            is_vfile.close();
	            // Every key must be present and the APK size must be positive, or the version file
	            // counts as incomplete.
	            if(m_strNewZipVersion!=null&&m_strNewZipVersionMini!=null&&m_strURL!=null&&m_strNews!=null&&
	            		CurBaseVersion!=null&&CurAPKName!=null&&CurAPKSize>0)
	            {
	            	// A different APK name means a new APK: its size becomes the total and the
	            	// owner is asked to accept the download.
	            	if(CurAPKName.equals(m_strCurAPKVersion)==false)
	            	{
	            		m_strNewAPKVersion=CurAPKName;
	            		m_nAllSize=CurAPKSize;
	            		m_eLauncherState=EDownloadingState.WaitingAcceptNetwork;
	            	}
	            	else
	            	{
	            		m_strNewAPKVersion=null;
	            		String packagetype=GetCachePackageType();
	            		String cur_packagetype=GetPackageType();
	            		String cacheversion=GetCacheVersion();
	            		String packageversion=GetPackageVersion();
	            		if(packagetype==null)
	            			packagetype="";
	            		if(cur_packagetype==null)
	            			cur_packagetype="";
	            		// Cached resources are wiped when the cached package type differs from the
	            		// bundled one, or when the cached version is not newer than the bundled
	            		// one; for example, cache 1-0-5 (105) against bundled 1-0-6 (106) is
	            		// wiped.
	            		if(packagetype.equals(cur_packagetype)==false || (cacheversion!=null && GetVersionNumber(cacheversion)<=GetVersionNumber(packageversion)))
	            		{
		            		m_eLauncherState=EDownloadingState.RemoveOldVersion;
		            		m_RemoveThread=new AndroidUpdateDeleteThread(m_strSavePath);
		            		m_RemoveThread.start();
	            		}
	            		else
	            		{
		            		// A readable version older than baseversion also forces a wipe; for
		            		// example, 103 against a base of 104 is wiped, while otherwise the zip
		            		// list decides the patches. The "0" fallback from GetLocalVersion
		            		// leads to extracting first.zip instead.
		            		String curversion=GetLocalVersion();
		            		if(curversion!="0")
		            		{
			            		long BaseVersion=GetVersionNumber(CurBaseVersion);
			            		long curver=GetVersionNumber(curversion);
			            		Log.e("BaseVersion:",String.valueOf(BaseVersion));
			            		Log.e("CurVersion:",String.valueOf(curver));
			            		if(curver<BaseVersion)
			            		{
			                		m_eLauncherState=EDownloadingState.RemoveOldVersion;
			                		m_RemoveThread=new AndroidUpdateDeleteThread(m_strSavePath);
			                		m_RemoveThread.start();
			            		}
			            		else
			            		{
		                    		DownloadZiplist();
			            		}
		            		}
		            		else
		            		{
		            			ExtractingFirstZip();
		            		}
	            		}
	            	}
	            }
	            else
	            {
	            	Log.e("readerror:"," newzipversion:"+m_strNewZipVersion+"  newzipversionmini"+m_strNewZipVersionMini+"  url:"+m_strURL+"  news:"+m_strNews+"  apk:"+CurAPKName+"   baseversion"+CurBaseVersion);
	            	m_eError=EErrorString.DownloadingNotComplete;
	            }
        	}
        	catch(FileNotFoundException e1)
        	{
        		m_eError=EErrorString.CannotOpenFile;
        		m_strExceptionString=e1.toString();
        	}
        	catch(IOException e2)
        	{
        		m_eError=EErrorString.CannotOpenFile;
        		m_strExceptionString=e2.toString();
        	}
			break;
		// Once the delete thread has removed localversion, the bundled resources are restored
		// first.
		case RemoveOldVersion:
			ExtractingFirstZip();
			break;
		// With the bundled zip extracted, its asset stream is released before the patch target is
		// chosen.
		case ExtractingFirst:
        	if(m_ExtractStream!=null)
        	{
				try {
					m_ExtractStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				m_ExtractStream=null;
        	}
			DownloadZiplist();
			break;
		case DownloadingZipList:
        	try
        	{
                File f_ziplist = new File(m_strDownloadingFile);
	            FileReader reader_ziplist =new FileReader(f_ziplist);
	            BufferedReader breader_ziplist = new BufferedReader(reader_ziplist);
	            m_nAllSize=0;
	            String  strLine;
	            String CurVersion=GetLocalVersion();
	            while((strLine=breader_ziplist.readLine())!=null)
	            {
	            	String[] array=strLine.split(",");
	            	if(array!=null&&array.length==3)
	            	{
	            		if(CurVersion.equals(array[0]))
	            		{
	            			CurVersion=array[1];
		            		m_nAllSize+=Integer.parseInt(array[2]);
		            		if(CurVersion.equals(m_strNewZipVersion))
		            		{
		            			break;
		            		}
	            		}
	            	}
	            	else
	            	{
	            		break;
	            	}
	            }
	            breader_ziplist.close();
	            reader_ziplist.close();
	            // An empty total counts as success only if the chain already sits at the target;
	            // otherwise the list has no path from the local version.
	            if(m_nAllSize==0)
	            {
	            	if(CurVersion.equals(m_strNewZipVersion))
	            	{
	            		m_eLauncherState=EDownloadingState.Complete;
	            	}
	            	else
	            	{
	            		m_eError=EErrorString.DownloadingNotComplete;
	            		m_strExceptionString=null;
	            	}
	            }
	            else
	            {
	            	m_eLauncherState=EDownloadingState.WaitingAcceptNetwork;
	            }
        	}
        	catch(FileNotFoundException e1)
        	{
        		m_eError=EErrorString.CannotOpenFile;
        		m_strExceptionString=e1.toString();
        	}
        	catch(IOException e2)
        	{
        		m_eError=EErrorString.CannotOpenFile;
        		m_strExceptionString=e2.toString();
        	}
			break;
		// The zip is counted from one stream and extracted from a second, and the file is kept in
		// m_ExtractFile so the ExtractingZip step can delete it.
		case DownloadingPackage:
        	m_ExtractFile = new File(m_strDownloadingFile);
			if(m_ExtractFile.exists())
			{
				m_eLauncherState=EDownloadingState.ExtractingZip;
        		try
				{
					m_nExtractCount=GetZipFileCount(new FileInputStream(m_ExtractFile));
	        		m_ExtractStream=new FileInputStream(m_ExtractFile);
	        		m_ExtractThread=new AndroidUpdateExtractThread(m_ExtractStream,m_strSavePath);
	        		m_ExtractThread.start();
				}
				catch (FileNotFoundException e) {
					m_eError=EErrorString.CannotOpenFile;
					m_strExceptionString=e.toString();
					e.printStackTrace();
				}
			}
			// No extract thread means the zip was missing or could not be opened.
			if(m_ExtractThread==null)
			{
				m_ExtractFile = null;
				m_eError=EErrorString.UnzipIOError;
			}
			break;
		// Closes and deletes the applied zip, then re-reads the local version. At the target the
		// update is complete; otherwise the package named after the new local version is fetched.
		// If extraction left the version unchanged, the same package is requested again.
		case ExtractingZip:
        	if(m_ExtractStream!=null)
        	{
				try {
					m_ExtractStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				m_ExtractStream=null;
        	}
			if(m_ExtractFile != null)
			{
				m_ExtractFile.delete();
				m_ExtractFile = null;
			}
			if(GetLocalVersion().equals(m_strNewZipVersion))
			{
				m_eLauncherState=EDownloadingState.Complete;
			}
			else
			{
				m_eLauncherState=EDownloadingState.DownloadingPackage;
				DownloadFile(GetLocalVersion()+".zip");
			}
			break;
		}
	}
	/**
	 * Meant to be polled by the owner: it copies progress from the running threads and calls
	 * OnDownloadFileComplete when one finishes. A download counts as complete only if the bytes
	 * received equal the reported length, so 800 of 1000 gives DownloadingNotComplete.
	 */
	public void OnUpdate()
	{
		if(m_DownloadingThread!=null)
		{
			m_nCurFileSize=m_DownloadingThread.m_nLength;
			m_nCurFileDownloaded=m_DownloadingThread.m_nDownloaded;
			m_strExceptionString=m_DownloadingThread.m_strErrorString;
			switch(m_DownloadingThread.m_eDownloadResult)
			{
			default:
				break;
			case MalformedURLException:
				m_DownloadingThread=null;
				m_eError=EErrorString.DownloadingURLException;
				break;
			case IOException:
				m_DownloadingThread=null;
				m_eError=EErrorString.DownloadingFileException;
				break;
			case Complete:
				// Cleared before OnDownloadFileComplete, which may assign a new download thread
				// here.
				m_DownloadingThread=null;
				if(m_nCurFileSize==m_nCurFileDownloaded)
				{
					m_nAllDownloaded+=m_nCurFileDownloaded;
					OnDownloadFileComplete();
				}
				else
				{
            		Log.e("filesizeerror:"," length:"+m_nCurFileSize+"  downloaded"+m_nCurFileDownloaded);
					m_eError=EErrorString.DownloadingNotComplete;
				}
				break;
			}
		}
		if(m_ExtractThread!=null)
		{
			m_nCurExtracted=m_ExtractThread.m_nCurExtracted;
			if(m_ExtractThread.m_bComplete)
			{
				if(m_ExtractThread.m_strErrorString==null)
				{
					// Cleared first, because the next step may start another extraction and tests
					// this field for null to detect failure.
					m_ExtractThread=null;
					OnDownloadFileComplete();
				}
				else
				{
					m_strExceptionString=m_ExtractThread.m_strErrorString;
					m_eError=EErrorString.UnzipError;
					m_ExtractThread=null;
				}
			}
		}
		if(m_RemoveThread!=null)
		{
			if(m_RemoveThread.m_bComplete)
			{
				// The wipe succeeded only if localversion is gone; if it still exists, RemoveError
				// is set with an empty message.
				File f_vfile = new File(m_strSavePath+"localversion");
				if(f_vfile.exists())
				{
					m_strExceptionString="";
					m_eError=EErrorString.RemoveError;
					m_RemoveThread=null;
				}
				else
				{
					m_RemoveThread=null;
					OnDownloadFileComplete();
				}
			}
		}
	}
}
