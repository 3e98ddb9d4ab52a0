package com.obbenex.mssj;

import java.security.Permission;

/** Turns System.exit into an ExitTrap.Exit thrown where it is called, while installed. */
class ExitTrap extends SecurityManager
{
	static class Exit extends SecurityException
	{
	}
	
	static void Install()
	{
		System.setSecurityManager(new ExitTrap());
	}
	
	static void Remove()
	{
		System.setSecurityManager(null);
	}
	
	@Override
	public void checkExit(int status)
	{
		throw new Exit();
	}
	
	@Override
	public void checkPermission(Permission perm)
	{
	}
}
