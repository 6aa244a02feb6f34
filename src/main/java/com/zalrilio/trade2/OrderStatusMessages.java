/*
 * Maps an order status code to display text. Codes 1, 10, 11, 12 and 14 have fixed messages, and
 * any other code yields "Error " followed by the code, so 13 gives "Error 13".
 */
package com.zalrilio.trade2;

public class OrderStatusMessages
{
    public static String describeOrderStatus(int code)
    {
        switch (code)
        {
            case 1:
                return "Order Placed and Waiting to Fill";
            case 10:
                return "Invalid Session";
            case 11:
                return "Branch Inactive";
            case 14:
                return "Price is Reached";
            case 12:
                return "Invalid Limit Order Info";
            default:
                return "Error " + code;
        }
    }
}
