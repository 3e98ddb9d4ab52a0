/*
 * Unpacks a zip stream into m_strSavePath on a background thread, while another thread polls
 * m_nCurExtracted, m_bComplete and m_strErrorString. Each entry is written under the save path,
 * and an empty entry deletes its file and prunes empty parent folders. The first line of the
 * "localversion" entry is held back and written only after every other entry is done, so that file
 * appears only after a full pass. m_bComplete becomes true on success and on error alike; only a
 * null m_strErrorString means success.
 */
package com.obbenex.mssj;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class AndroidUpdateExtractThread extends Thread
{
	public String m_strErrorString = null;
	public boolean m_bComplete = false;
	public int m_nCurExtracted = 0;
	InputStream m_Stream = null;
	String m_strSavePath = null;
	
	public AndroidUpdateExtractThread(InputStream Stream, String strSavePath)
	{
		m_Stream = Stream;
		m_strSavePath = strSavePath;
	}
	/**
	 * Compares canonical paths, so ".." segments and links are resolved; adding the separator
	 * stops "/data/app" from matching "/data/apple".
	 */
	private boolean isInsideSavePath(File file) throws IOException
	{
		String base = new File(m_strSavePath).getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
	public void run()
	{
		Log.e("extracting", m_strSavePath);
		try
		{
			m_nCurExtracted = 0;
			ZipInputStream zip = new ZipInputStream(m_Stream);
			ZipEntry entry = zip.getNextEntry();
			byte[] buffer = new byte[1024];
			String content = null;
			while (entry != null)
			{
				// Counts every entry, including localversion and skipped entries.
				++m_nCurExtracted;
				if (entry.getName().equals("localversion"))
				{
		        	InputStreamReader reader = new InputStreamReader(zip);   
		        	BufferedReader bufferReader = new BufferedReader(reader);
		        	content = bufferReader.readLine();
		        	entry = zip.getNextEntry();
				}
				else
				{
					// Entry names are appended directly, so m_strSavePath must end with a slash;
					// backslashes become slashes.
					String strFileName = (m_strSavePath + entry.getName()).replace('\\', '/');
					File file = new File(strFileName);
					// With save path "/data/u/", an entry "../x" resolves to "/data/x", which lies
					// outside the prefix, so it is skipped.
					if (!isInsideSavePath(file))
					{
						entry = zip.getNextEntry();
						continue;
					}
					if (entry.isDirectory())
					{
						file.mkdirs();
					}
					else
					{
				        if (file.exists())
				        {
				        	file.delete();
				        }
				        String parent = file.getParent();
						if (!parent.endsWith("/"))
						{
							parent += "/";
						}
						File dirFile = new File(parent);
						// The first read decides the case: data means the file is written, and no
						// data means the entry only removes it.
						int numread = zip.read(buffer);
						if (numread > 0)
						{
							if (!dirFile.exists())
							{
								dirFile.mkdirs();
							}
							FileOutputStream fos = new FileOutputStream(file);
							try
							{
						        while (numread > 0)
						        {
						        	fos.write(buffer, 0, numread);
						        	numread = zip.read(buffer);
						        }
							}
							finally
							{
								fos.close();
							}
						}
						else
						{
							// An empty entry marks a removed file: prune the now-empty parent directories
							while (parent.length() > m_strSavePath.length()
									&& dirFile.exists()
									&& dirFile.list().length == 0)
							{
								parent = dirFile.getParent();
								if (!parent.endsWith("/"))
								{
									parent += "/";
								}
								dirFile.delete();
								dirFile = new File(parent);
							}
						}
					}
					entry = zip.getNextEntry();
				}
			}
			zip.close();
			
			if (content != null)
			{
				File file = new File(m_strSavePath + "localversion");
				if (file.exists())
				{
					file.delete();
				}
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(content.getBytes());
				fos.close();
			}
			else
			{
				// A zip without a localversion entry is reported as invalid, even though its other
				// entries were already extracted.
				m_strErrorString = "invalid zip";
			}
		}
		catch (ZipException e)
		{
			m_strErrorString = e.toString();
			e.printStackTrace();
		}
		catch (IOException e)
		{
			m_strErrorString = e.toString();
			e.printStackTrace();
		}
		
		m_bComplete = true;
	}
}
