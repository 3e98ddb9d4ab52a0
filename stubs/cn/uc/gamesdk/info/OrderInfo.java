/* Stand-in for the UC game SDK (sign-in and billing service), which is not rebuilt here:
 * only the members that AndroidClass calls. */
package cn.uc.gamesdk.info;

/** A completed order; the stand-in never makes one. */
public class OrderInfo
{
}
