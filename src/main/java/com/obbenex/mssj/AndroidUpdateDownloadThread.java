/*
 * Downloads one URL to a file on a background thread and exposes progress and outcome in public
 * fields that another thread polls. m_nDownloaded against m_nLength gives progress.
 * m_eDownloadResult stays Downloading until run ends, then becomes Complete or one of the two
 * error values, with m_strErrorString holding the exception text.
 */
package com.obbenex.mssj;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class AndroidUpdateDownloadThread extends Thread
{
	public int m_nLength = 0;
	public int m_nDownloaded = 0;
	enum EDownloadingResult
	{
		Downloading,
		Complete,
		MalformedURLException,
		IOException,
	}
	public EDownloadingResult m_eDownloadResult = EDownloadingResult.Downloading;
	public String m_strErrorString = null;
	String m_strURL = null;
	String m_strSavePath = null;
	
	public AndroidUpdateDownloadThread(String strURL, String strSavePath)
	{
		m_strURL = strURL;
		m_strSavePath = strSavePath;
		m_eDownloadResult = EDownloadingResult.Downloading;
	}
	public void run()
	{
		Log.e("downloading", m_strURL);
		m_eDownloadResult = EDownloadingResult.Downloading;
		try
		{
	        File file = new File(m_strSavePath);
	        if (file.exists())
	        {
	        	// Any old file is removed first, so a failed download never leaves the previous
	        	// copy at this path.
	        	file.delete();
	        }
	        URL url = new URL(m_strURL);
	        URLConnection urlconn = url.openConnection();
	        // Requesting identity encoding keeps the body uncompressed, so the content length
	        // matches the bytes written to disk.
	        urlconn.setRequestProperty("Accept-Encoding", "identity");
	        urlconn.connect();
	        // getContentLength returns -1 when the server sends no length, so a progress ratio
	        // must handle a negative total.
	        m_nLength = urlconn.getContentLength();
	        m_nDownloaded = 0;
	        
	        InputStream is = urlconn.getInputStream();
	        FileOutputStream fos = new FileOutputStream(file);
	        byte buffer[] = new byte[1024];
	        int numread = 0;
	        try
	        {
		        while ((numread = is.read(buffer)) > 0)
		        {
		        	fos.write(buffer, 0, numread);
		        	m_nDownloaded += numread;
		        }
	        }
	        finally
	        {
		        // Both streams close even when a read or write throws; the exception then reaches
		        // the catch blocks below.
		        fos.close();
		        is.close();
	        }
	        
	        m_eDownloadResult = EDownloadingResult.Complete;
	    }
	    catch (MalformedURLException e)
	    {
	    	m_eDownloadResult = EDownloadingResult.MalformedURLException;
	    	m_strErrorString = e.toString();
	    }
	    catch (IOException e)
	    {
	    	m_eDownloadResult = EDownloadingResult.IOException;
	    	m_strErrorString = e.toString();
	    }
	}
}
