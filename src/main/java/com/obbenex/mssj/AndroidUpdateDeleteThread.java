/*
 * Deletes a directory tree on a background thread, keeping every file whose path ends in
 * version.txt or common.config; another thread polls m_bComplete to learn when the pass has
 * finished.
 */
package com.obbenex.mssj;

import java.io.File;

public class AndroidUpdateDeleteThread extends Thread
{
	String m_strPath;
	public boolean m_bComplete = false;
	
	public AndroidUpdateDeleteThread(String strPath)
	{
		m_strPath = strPath;
	}
	
	void DeleteFileRecursion(File file)
	{
		if (file.isFile())
		{
			if (file.getAbsolutePath().endsWith("version.txt") || file.getAbsolutePath().endsWith("common.config"))
			{
				return;
			}
			file.delete();
		}
		else if (file.isDirectory())
		{
			File[] childsList = file.listFiles();
			if (childsList != null && childsList.length > 0)
			{
				for (int i = 0; i< childsList.length; ++i)
				{
					DeleteFileRecursion(childsList[i]);
				}
			}
			// A directory that still holds a kept file is not empty, so its delete fails and the
			// directory stays in place.
			file.delete();
		}
	}
	public void run()
	{
		m_bComplete = false;
		
		File file = new File(m_strPath);
		if (file.exists())
		{
			DeleteFileRecursion(file);
		}
		
		m_bComplete = true;
	}
}
