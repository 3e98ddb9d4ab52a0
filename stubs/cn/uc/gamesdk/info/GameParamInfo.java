/* Stand-in for the UC game SDK (sign-in and billing service), which is not rebuilt here:
 * only the members that AndroidClass calls. */
package cn.uc.gamesdk.info;

public class GameParamInfo
{
	FeatureSwitch m_FeatureSwitch = null;
	int m_nCpId = 0;
	int m_nGameId = 0;
	int m_nServerId = 0;
	
	public void setFeatureSwitch(FeatureSwitch featureSwitch)
	{
		m_FeatureSwitch = featureSwitch;
	}
	
	public void setCpId(int cpId)
	{
		m_nCpId = cpId;
	}
	
	public void setGameId(int gameId)
	{
		m_nGameId = gameId;
	}
	
	public int getGameId()
	{
		return m_nGameId;
	}
	
	public void setServerId(int serverId)
	{
		m_nServerId = serverId;
	}
	
	public String toString()
	{
		return "cpId=" + m_nCpId + " gameId=" + m_nGameId + " serverId=" + m_nServerId + " featureSwitch=" + m_FeatureSwitch;
	}
}
