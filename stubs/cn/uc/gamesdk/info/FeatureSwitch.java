/* Stand-in for the UC game SDK (sign-in and billing service), which is not rebuilt here:
 * only the members that AndroidClass calls. */
package cn.uc.gamesdk.info;

public class FeatureSwitch
{
	boolean m_bPayHistory;
	boolean m_bSwitchAccount;
	
	public FeatureSwitch(boolean payHistory, boolean switchAccount)
	{
		m_bPayHistory = payHistory;
		m_bSwitchAccount = switchAccount;
	}
	
	public String toString()
	{
		return m_bPayHistory + "," + m_bSwitchAccount;
	}
}
