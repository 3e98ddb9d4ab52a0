/* Stand-in for the UC game SDK (sign-in and billing service), which is not rebuilt here:
 * only the members that AndroidClass calls. */
package cn.uc.gamesdk.info;

public class PaymentInfo
{
	float m_fAmount = 0;
	String m_strCustomInfo = null;
	
	public void setAmount(float amount)
	{
		m_fAmount = amount;
	}
	
	public void setCustomInfo(String customInfo)
	{
		m_strCustomInfo = customInfo;
	}
	
	public String toString()
	{
		return "amount=" + m_fAmount + " customInfo=" + m_strCustomInfo;
	}
}
