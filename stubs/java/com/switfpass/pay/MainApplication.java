/*
 * Stand-in for the SwiftPass pay plug-in (a payment service, not served by any registry):
 * only the trade type constant that HTPWftPAy uses.
 */
package com.switfpass.pay;

public class MainApplication {
    public static final String PAY_WX_WAP = "pay.weixin.wappay";
}
