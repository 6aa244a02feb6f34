/*
 * Turns numeric result codes from session, account, activation, transaction, password and login
 * replies into display strings. Each method switches on its code and falls back to "Error: "
 * followed by the number, so an unknown code never yields null.
 */
package com.zalrilio.trade2;

public class ResponseMessages
{
    /**
     * Code 10 here covers both a bad session and a wrong password, unlike describeAccountStatus,
     * where codes 10 and 11 split them.
     */
    public static String describeSessionResult(int code)
    {
        switch (code)
        {
            case 1:
                return "Success";
            case 10:
                return "Invalid Session or Wrong Password";
            case 11:
                return "Transaction Error";
            default:
                return "Error: " + code;
        }
    }

    public static String describeAccountStatus(int code)
    {
        switch (code)
        {
            case 1:
                return "Success";
            case 0:
                return "Inactive";
            case 10:
                return "Invalid Session";
            case 11:
                return "Invalid Password";
            case 2:
                return "Activated by Client";
            case 12:
                return "Client Has Not Change Password";
            case 14:
                return "Agent Is Not Allowed to Trade";
            default:
                return "Error: " + code;
        }
    }

    /**
     * Code 2 returns the bare word "Error", while an unlisted code such as 3 returns "Error: 3".
     */
    public static String describeActivation(int code)
    {
        switch (code)
        {
            case 1:
                return "Success";
            case 0:
                return "Invalid Session";
            case 2:
                return "Error";
            default:
                return "Error: " + code;
        }
    }

    public static String describeTransactionResult(int code)
    {
        switch (code)
        {
            case 1:
                return "Success";
            case 2:
                return "Transaction Error";
            default:
                return "Error: " + code;
        }
    }

    /**
     * Returns the same messages as describeSessionResult for codes 1, 10 and 11, plus code 12 for
     * a reused password.
     */
    public static String describePasswordResult(int code)
    {
        switch (code)
        {
            case 1:
                return "Success";
            case 10:
                return "Invalid Session or Wrong Password";
            case 11:
                return "Transaction Error";
            case 12:
                return "Password Reused";
            default:
                return "Error: " + code;
        }
    }

    /**
     * The message is chosen by code first. passwordStatus is read only for codes 1 and 2, and
     * clientType only for codes 12 and 17. Both appear in the fallback text, so the arguments (3,
     * 0, 1) give "Error: 3 0 1".
     */
    public static String describeLoginResult(int code, int passwordStatus, int clientType)
    {
        switch (code)
        {
            case 11:
                return "Account Not Active";
            case 10:
                return "Invalid Account";
            case 13:
                return "Login Session Exist, Override?";
            case 12:
            // Codes 12 and 17 share one inner switch on clientType. Every inner branch returns, so
            // control never falls through into case 1 below.
            case 17:
                switch (clientType)
                {
                    case 0:
                        return "Agent Logined";
                    case 1:
                        return "CS Logined";
                    case 2:
                        return "DSCS Logined";
                    case 13:
                        return "Sessioin Exists";
                    default:
                        return "Error: " + code + " " + passwordStatus + " " + clientType;
                }
            case 1:
                // For code 1, the values -1 to -4 and 0 select fixed messages. Any other value,
                // positive or below -4, is read as a day count, so 5 gives "Password Will Expired
                // in 5 days".
                switch (passwordStatus)
                {
                    case -1:
                        return "Change Agent Password and User Password";
                    case 0:
                        return "Password Expired";
                    case -2:
                        return "Agent Login Sucess";
                    case -3:
                        return "Change User Password";
                    case -4:
                        return "Change Agent Password";
                    default:
                        return "Password Will Expired in " + passwordStatus + " days";
                }
            case 14:
                return "Transaction Error";
            case 2:
                // Mirrors the code 1 switch, except that -2 reports a client login rather than an
                // agent login.
                switch (passwordStatus)
                {
                    case -1:
                        return "Change Agent Password and User Password";
                    case 0:
                        return "Password Expired";
                    case -2:
                        return "Client Login Sucess";
                    case -3:
                        return "Change User Password";
                    case -4:
                        return "Change Agent Password";
                    default:
                        return "Password Will Expired in " + passwordStatus + " days";
                }
            case 16:
                return "User is not allowed to login this FrontEnd.";
            case 19:
                return "User is not allowed to login through API";
            case 18:
                return "Agent not allow to login through mobile web";
            case 15:
                return "Account Locked, Login Failed Consecutively";
            case 20:
                return "API version outdated. Please download new set of API";
            // Codes 3 to 9 are listed but share the default branch, so they produce the same
            // three-number error text as any unknown code.
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            default:
                return "Error: " + code + " " + passwordStatus + " " + clientType;
        }
    }
}
