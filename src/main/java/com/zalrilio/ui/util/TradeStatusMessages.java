/*
 * Turns integer result codes from cancel, order, limit order, settle, login, logout, override and
 * pending-order operations into display text. Each method picks a localization key with a switch
 * on the code and passes that key, with one extra argument, to Localizer.translateWithOne. The
 * short variants call their Detailed partner with an empty argument. The same number maps to
 * different keys in different methods, so a code must go to the method for the operation that
 * produced it. pendingOrderMessage hands codes to the four order methods when no pending status is
 * given, clientLoginConflictMessage reuses the login mapping, and the class has no fields and
 * keeps no state between calls.
 */
package com.zalrilio.ui.util;

import java.util.Objects;

import com.zalrilio.localization.Localizer;
import com.zalrilio.trade.ClientStatus;

/**
 * In most methods a code with no case becomes the key text "Unknown Status: " followed by the
 * number, so 99 yields "Unknown Status: 99", and that built string is what goes to the localizer.
 */
public class TradeStatusMessages {
	
	/**
	 * Passes an empty extra argument, so cancelMessage(localizer, 14) ends as
	 * translateWithOne("Err_Price_Reached", "").
	 */
	public static String cancelMessage(Localizer localizer, int status){
		return cancelMessageDetailed(localizer, status, "");
	}
	
	/**
	 * Code 1 selects the success key, and codes 10 to 14, 17, 51 and 52 select error keys;
	 * extendInfo is passed through unchanged for every code.
	 */
	public static String cancelMessageDetailed(Localizer localizer, int status, String extendInfo){
		
		String keyStr;
		
		switch(status){
		case 1:
			keyStr = "Result_Cancel_Success";
			break;		
		case 10: 	
			keyStr = "Err_Invalid_Session_Override";
			break;
		case 11: 	
			keyStr = "Err_Market_Inactive_Fail";
			break;
		case 12: 	
			keyStr = "Err_Invalid_Limit_Open";
			break;
		case 13:	
			keyStr = "Err_Process_By_Other_Fail";
			break;
		case 14:	
			keyStr = "Err_Price_Reached";
			break;		
		case 17:
			keyStr = "Err_Transaction_Fail";			
			break;
		case 51:
			keyStr = "Client Is Not Allowed To Trade";
			break;
		case 52:
			keyStr = "Agent Is Not Allowed To Trade";
			break;
			
		default:
			// The key is built from the number itself, so an unlisted code still reaches the
			// localizer rather than failing.
			keyStr = "Unknown Status: " + status;
		}

		// localizer must not be null, because this call runs for every code, including the built
		// "Unknown Status" keys.
		return localizer.translateWithOne(keyStr, extendInfo);
	}
	
	/**
	 * Maps results of placing a limit order. closeType matters only for code 13, and most of the
	 * time-order codes from 62 to 73 replace the caller's extendInfo with a fixed number.
	 */
	public static String limitOrderErrorMessage(Localizer localizer, int status, String closeType, String extendInfo){
		String keyStr;
		switch(status){
		case 1:
			keyStr = "Success_limit_order";
			break;
		case 10:
			keyStr = "Err_Invalid_Session_Override";
			break;
		case 100:
			keyStr = "Odd Price in Limit/Stop Price";
			break;
		case 110:
			keyStr = "Err_Diff_Must_Below_OCO";
			break;
		case 160:
			keyStr = "Err_SLTP_Diff_Must_Below_OCO";
			break;		
		case 120:
			keyStr = "Err_Limit_Must_Above_Market";
			break;
		case 130:
			keyStr = "Err_Stop_Must_Below_Market";
			break;
		case 140:
			keyStr = "Err_Limit_Must_Below_Market";
			break;
		case 150:
			keyStr = "Err_Stop_Must_Above_Market";
			break;
		case 170:
			keyStr = "Err_Stop_Loss_Must_Above_Open_Price";
			break;
		case 180:
			keyStr = "Err_Take_Profit_Must_Below_Open_Price";
			break;
		case 190:
			keyStr = "Err_Stop_Loss_Must_Below_Open_Price";
			break;
		case 200:
			keyStr = "Err_Take_Profit_Must_Above_Open_Price";
			break;			
		case 210:
			keyStr = "Err_Limit_Open";
			break;
		case 15:
			keyStr = "Err_Outstanding_Size_Limit_Reach";
			break;			
		case 17:
			keyStr = "Err_Transaction_Fail";
			break;
		case 20:
			keyStr = "Err_Insuff_EM_Fail";
			break;

		case 16:
			keyStr = "Err_Invalid_Limit_Open_Info";
			break;
			
		// Code 13 is shared: a closeType equal, ignoring case, to one of the two restriction texts
		// becomes the key itself, and a null or any other closeType falls through to
		// Err_Size_Exceed_Max. For example, closeType "SHORT SELL IS NOT ALLOWED" gives "Short
		// sell is not allowed".
		case 13:
			// Testing for null before equalsIgnoreCase keeps a null closeType from throwing and
			// sends it to the size fallback.
			if(closeType != null && closeType.equalsIgnoreCase("No open is allowed")){
				keyStr = "No open is allowed";
				break;
			}else if(closeType != null && closeType.equalsIgnoreCase("Short sell is not allowed")){
				keyStr = "Short sell is not allowed";				
				break;
			}
			keyStr = "Err_Size_Exceed_Max";
			break;
		case 12: 	
			keyStr = "Err_Size_Below_Min";
			break;
		case 31:
			keyStr = "Err_No_Order_On_Market_Closed";
			break;
		case 32:
			keyStr = "Err_No_Order_On_Market_Holiday";
			break;
		case 33:
			keyStr = "Err_No_Order_During_Time_Break";
			break;
		case 18: 	
			keyStr = "Err_Process_By_Other_Fail";
			break;
		case 19:	
			keyStr = "Err_Price_Reached";
			break;
		case 11:
			keyStr = "Err_Market_Inactive_Fail";
			break;
		case 30:
			keyStr = "Err_Open_Order_On_Maturity_Day";
			break;			
		// Codes 35 and 36 give the same two restriction keys as code 13's closeType test, without
		// looking at closeType.
		case 35: // NO_OPEN
			keyStr = "No open is allowed";
			break;
		case 36: // CLOSE_ONLY
			keyStr = "Short sell is not allowed";
			break;
		case 51:
			keyStr = "Client Is Not Allowed To Trade";
			break;
		case 52:
			keyStr = "Agent Is Not Allowed To Trade";
			break;								
		case 61:
			keyStr = "Err_Time_Order_Not_Allowed";
			break;
		// From here the time-order codes overwrite extendInfo, so whatever the caller passed is
		// dropped; code 71 always translates with "30".
		case 71:
			keyStr = "Err_Time_Only_X_Minute_Before_Day_End_Allowed";
			extendInfo = String.valueOf(30);
			break;
		case 70:
			keyStr = "Err_Time_Only_X_Minute_After_Day_End_Allowed";
			extendInfo = String.valueOf(30);
			break;
		case 69:
			keyStr = "Err_Time_Lower_Only_X_Down_Price_Allowed";
			extendInfo = String.valueOf(30);
			break;
		case 68:
			keyStr = "Err_Time_Lower_Only_X_Up_Price_Allowed";
			extendInfo = String.valueOf(30);
			break;
		case 67:
			keyStr = "Err_Time_Upper_Only_X_Up_Price_Allowed";
			extendInfo = String.valueOf(30);
			break;
		case 66:
			keyStr = "Err_Time_Upper_Only_X_Down_Price_Allowed";	
			extendInfo = String.valueOf(30);
			break;
		case 65:
			keyStr = "Err_Time_Only_X_Minute_Interval_Allowed";
			// Codes 65 and 62 use 10 as the fixed argument instead of 30.
			extendInfo = String.valueOf(10);
			break;
		// Codes 64 and 63 leave extendInfo as the caller gave it.
		case 64:
			keyStr = "Err_Time_Only_Minute_Precision_Allowed";
			break;
		case 63:
			keyStr = "Err_Time_Upper_Must_Greater_Than_Lower";
			break;
		case 62:
			keyStr = "Err_Time_Excess_Minute_Range";
			extendInfo = String.valueOf(10);
			break;
		case 72:
			keyStr = "Err_Time_Excess_Week_Range";
			// Code 72 sends "1" and code 73 sends "0" as the argument.
			extendInfo = String.valueOf(1);
			break;	
		case 73:
			keyStr = "Err_Time_Only_X_Minute_After_Protection";
			extendInfo = String.valueOf(0);
			break;								
		default:
			keyStr = "Unknown Status: " + status;
		}

		// Single exit: each case only sets keyStr and sometimes extendInfo, then this one call
		// translates the pair.
		return localizer.translateWithOne(keyStr, extendInfo);
	}
	
	/**
	 * Short form that passes an empty extra argument.
	 */
	public static String orderStatusMessage(Localizer localizer, int status){
		return orderStatusMessageDetailed(localizer, status, "");
	}
	
	/**
	 * Same shape as cancelMessageDetailed, but code 12 maps to Err_Invalid_Limit_Settle_Order
	 * here, and codes 35 and 36 add the restriction keys. extendInfo is passed through for every
	 * code.
	 */
	public static String orderStatusMessageDetailed(Localizer localizer, int status, String extendInfo){
		String keyStr;
		switch(status){
		case 10: 	
			keyStr = "Err_Invalid_Session_Override";
			break;
		case 11: 	
			keyStr = "Err_Market_Inactive_Fail";
			break;
		case 12: 	
			keyStr = "Err_Invalid_Limit_Settle_Order";
			break;
		case 13:	
			keyStr = "Err_Process_By_Other_Fail";
			break;
		case 14:	
			keyStr = "Err_Price_Reached";
			break;
		case 1:
			keyStr = "Result_Cancel_Success";
			break;
		case 17:
			keyStr = "Err_Transaction_Fail";
			break;
		case 35: // NO_OPEN
			keyStr = "No open is allowed";
			break;
		case 36: // CLOSE_ONLY
			keyStr = "Short sell is not allowed";
			break;
		case 51:
			keyStr = "Client Is Not Allowed To Trade";
			break;
		case 52:
			keyStr = "Agent Is Not Allowed To Trade";
			break;			
		default:
			keyStr = "Unknown Status: " + status;
		}

		return localizer.translateWithOne(keyStr, extendInfo);
	}
	
	/**
	 * Maps results of settling through a limit order. Several numbers differ from
	 * limitOrderErrorMessage: 12 means Err_Order_Fully_Settled, 17 means
	 * Err_Size_Exceed_Outstanding, 19 means Err_Transaction_Fail, and 20 and 21 carry the
	 * process-by-other and price-reached keys.
	 */
	public static String limitOrderSettleMessage(Localizer localizer, int status, String closeType, String extendInfo){
		String keyStr;
		switch(status){
		case 1:
			keyStr = "Success_limit_order";
			break;
		case 10:
			keyStr = "Err_Invalid_Session_Override";
			break;
		case 11:
			keyStr = "Err_Market_Inactive_Fail";
			break;
		case 100:
			keyStr = "Odd Price in Limit/Stop Price";
			break;
		case 110:
			keyStr = "Err_Diff_Must_Below_OCO";
			break;
		case 12:
			keyStr = "Err_Order_Fully_Settled";
			break;
		case 120:
			keyStr = "Err_Limit_Must_Above_Market";
			break;
		case 130:
			keyStr = "Err_Stop_Must_Below_Market";
			break;
		case 140:
			keyStr = "Err_Limit_Must_Below_Market";
			break;
		case 150:
			keyStr = "Err_Stop_Must_Above_Market";
			break;

		case 17:
			keyStr = "Err_Size_Exceed_Outstanding";
			break;
		case 18:
			keyStr = "Err_Invalid_Limit_Settle_Info";
			break;
		case 19:
			keyStr = "Err_Transaction_Fail";
			break;
		case 210:
			keyStr = "Err_Limit_Settle";
			break;
		case 22:
			keyStr = "Err_Insuff_EM_Fail";
			break;

		// closeType is tested as in the other methods, but the fallback here is
		// Err_Less_than_Min_Lot rather than a maximum-size key.
		case 13:
			if(closeType != null && closeType.equalsIgnoreCase("No open is allowed")){
				keyStr = "No open is allowed";
				break;
			}else if(closeType != null && closeType.equalsIgnoreCase("Short sell is not allowed")){
				keyStr = "Short sell is not allowed";				
				break;
			}
			keyStr = "Err_Less_than_Min_Lot";
			break;

		case 31:
			keyStr = "Err_No_Order_On_Market_Closed";
			break;
		case 32:
			keyStr = "Err_No_Order_On_Market_Holiday";
			break;
		case 33:
			keyStr = "Err_No_Order_During_Time_Break";
			break;
		case 21:
			keyStr = "Err_Price_Reached";
			break;
		case 20:
			keyStr = "Err_Process_By_Other_Fail";
			break;
		case 35: // NO_OPEN
			keyStr = "No open is allowed";
			break;
		case 36: // CLOSE_ONLY
			keyStr = "Short sell is not allowed";
			break;
		case 51:
			keyStr = "Client Is Not Allowed To Trade";
			break;
		case 52:
			keyStr = "Agent Is Not Allowed To Trade";
			break;
		// In this class code 310 appears only here and in pendingOrderMessage, and both map it to
		// Err_Pending_Or_Requote.
		case 310:
			keyStr = "Err_Pending_Or_Requote";
			break;
		case 61:
			keyStr = "Err_Time_Order_Not_Allowed";
			break;
		// The time-order codes repeat limitOrderErrorMessage's mapping, including the fixed
		// arguments that replace extendInfo.
		case 71:
			keyStr = "Err_Time_Only_X_Minute_Before_Day_End_Allowed";
			extendInfo = String.valueOf(30);
			break;
		case 70:
			keyStr = "Err_Time_Only_X_Minute_After_Day_End_Allowed";
			extendInfo = String.valueOf(30);
			break;
		case 69:
			keyStr = "Err_Time_Lower_Only_X_Down_Price_Allowed";
			extendInfo = String.valueOf(30);
			break;
		case 68:
			keyStr = "Err_Time_Lower_Only_X_Up_Price_Allowed";
			extendInfo = String.valueOf(30);
			break;
		case 67:
			keyStr = "Err_Time_Upper_Only_X_Up_Price_Allowed";
			extendInfo = String.valueOf(30);
			break;
		case 66:
			keyStr = "Err_Time_Upper_Only_X_Down_Price_Allowed";	
			extendInfo = String.valueOf(30);
			break;
		case 65:
			keyStr = "Err_Time_Only_X_Minute_Interval_Allowed";
			extendInfo = String.valueOf(10);
			break;
		case 64:
			keyStr = "Err_Time_Only_Minute_Precision_Allowed";
			break;
		case 63:
			keyStr = "Err_Time_Upper_Must_Greater_Than_Lower";
			break;
		case 62:
			keyStr = "Err_Time_Excess_Minute_Range";
			extendInfo = String.valueOf(10);
			break;
		case 72:
			keyStr = "Err_Time_Excess_Week_Range";
			extendInfo = String.valueOf(1);
			break;	
		case 73:
			keyStr = "Err_Time_Only_X_Minute_After_Protection";
			extendInfo = String.valueOf(0);
			break;							
		default:
			keyStr = "Unknown Status: " + status;
		}

		return localizer.translateWithOne(keyStr, extendInfo);

	}
	
	/**
	 * Short form that passes an empty extra argument.
	 */
	public static String loginStatusMessage(Localizer localizer, int status){
		return loginStatusMessageDetailed(localizer, status, "");
	}
	
	/**
	 * Codes 0 and 1 give the plain Inactive and Activated keys, and 2 and 10 to 14 give error
	 * keys. Code 14 reuses the key that the order methods use for code 52.
	 */
	public static String loginStatusMessageDetailed(Localizer localizer, int status, String extendInfo){
		String keyStr;
		switch(status){
		case 0:
			keyStr = "Inactive";
			break;
		case 1:
			keyStr = "Activated";
			break;
		case 2:
			keyStr = "Err_Activated_By_Client";
			break;
		case 10:
			keyStr = "Err_Invalid_Login";
			break;
		case 11:
			keyStr = "Err_Invalid_Password";
			break;
		case 12:
			keyStr = "Err_Activated_Client_Not_Allowed";
			break;
		case 13:
			keyStr = "Err_CS_Logged";
			break;
		case 14:
			keyStr = "Agent Is Not Allowed To Trade";
			break;			
		default:
			keyStr = "Unknown Status: " + status;
		}

		return localizer.translateWithOne(keyStr, extendInfo);
	}
	
	/**
	 * clientStatus must not be null, because getLoginStatus is called on it before anything else.
	 */
	public static String clientLoginConflictMessage(Localizer localizer, ClientStatus clientStatus, String agentCode){
		
		// The branch order decides the result. Status 1 with group type 27 and a stored agent code
		// that is null or differs from agentCode gives Err_CS_Logged. The next branch catches any
		// status-1 client whose group type is not 27, whatever its agent code.
		if(clientStatus.getLoginStatus() == 1 
				&& (clientStatus.getAgentCode() == null || !clientStatus.getAgentCode().equals(agentCode))
				&& clientStatus.getAgentGroupType() == 27){
			// Localizer.lookup is called statically here and in the status 2 and 0 branches, so
			// the localizer parameter is used only by the matching-agent branch.
			return Localizer.lookup("Err_CS_Logged");
		}else if(clientStatus.getLoginStatus() == 1 
				&& clientStatus.getAgentGroupType() != 27){ 
			return Localizer.lookup("Login By Agent");
		}else if(clientStatus.getLoginStatus() == 1 && Objects.equals(clientStatus.getAgentCode(), agentCode)){
			// This branch is reached only for status 1, group type 27 and a stored agent code
			// equal to agentCode, for example "A1" stored and "A1" passed. The login mapping then
			// gives the Activated key.
			return TradeStatusMessages.loginStatusMessageDetailed(localizer, clientStatus.getLoginStatus(), "");
		}else if(clientStatus.getLoginStatus() == 2){
			// Statuses 2 and 0 use direct lookups and do not look at the agent fields.
			return Localizer.lookup("Client logined");
		}else if(clientStatus.getLoginStatus() == 0){
			return Localizer.lookup("Inactive");
		}		
		// Any other login status, such as 5, returns an empty string without any lookup.
		return "";
	}
	
	public static String overrideMessage(Localizer localizer, int status){
		return overrideMessageDetailed(localizer, status, "");
	}
	
	/**
	 * Codes 1 and 2 give the CS key, and 3 gives the Client key. -1, 0 and every other number give
	 * the Client/CS key, so this method never builds an unknown-status key.
	 */
	public static String overrideMessageDetailed(Localizer localizer, int status, String extendInfo){
		String keyStr;
		switch(status){
		case -1:
			// The leading space is part of the key text handed to translateWithOne.
			keyStr = " overrided by Client/CS";
			break;
		case 0:
			keyStr = " overrided by Client/CS";
			break;
		case 1:
			keyStr = " overrided by CS";
			break;
		case 2:
			keyStr = " overrided by CS";
			break;						
		case 3:
			keyStr = " overrided by Client";
			break;
		default:
			keyStr = " overrided by Client/CS";
		}

		return localizer.translateWithOne(keyStr, extendInfo);
	}
	/**
	 * Short form that passes an empty extra argument.
	 */
	public static String logoutMessage(Localizer localizer, int status){
		return logoutMessageDetailed(localizer, status, "");
	}	
	/**
	 * Code 0 gives Err_Logout, 1 gives Inactive and 100 gives Activated; any other code gives the
	 * "Unknown Status" key.
	 */
	public static String logoutMessageDetailed(Localizer localizer, int status, String extendInfo){
		String keyStr;
		switch(status){
		case 0:
			keyStr = "Err_Logout";
			break;
		case 1:
			keyStr = "Inactive";
			break;
		case 100:
			keyStr = "Activated";
			break;				
		default:
			keyStr = "Unknown Status: " + status;
		}

		return localizer.translateWithOne(keyStr, extendInfo);
	}
	
	/**
	 * Maps results of market orders and settles. The extra argument is named param, and the
	 * time-order codes overwrite it with fixed values just as extendInfo is overwritten elsewhere.
	 * Codes 201, 211, 84 and 301 add price-changed, payout-rate, balance and batch-request keys.
	 */
	public static String orderSettleErrorMessage(Localizer localizer, int status, String closeType, String param){
		String keyStr;
		switch(status){
		case 1:
			keyStr = "Success_Order";
			break;
		case 10:
			keyStr = "Err_Invalid_Session_Override";
			break;
		case 11:
			keyStr = "Err_Market_Inactive_Fail";
			break;
		case 12:
			keyStr = "Err_Size_Below_Min";
			break;
		case 201:
			keyStr = "Err_Market_Price_Changed";
			break;
		case 17:
			keyStr = "Err_Outstanding_Size";
			break;
		case 18:
			keyStr = "Err_Miss_Acct_Bal_Fail";
			break;
		case 19:
			keyStr = "Err_Insuff_EM_Fail";
			break;
		case 20:
			keyStr = "Err_Transaction_Fail";
			break;
		case 21:
			keyStr = "Err_Process_By_Other_Fail";
			break;
		case 22:
			keyStr = "Err_Net_Position_Size";
			break;
		// When closeType matches neither restriction text, including when it is null, code 13
		// falls back to Err_Size_Exceed_Max.
		case 13:

			if(closeType != null && closeType.equalsIgnoreCase("No open is allowed")){
				keyStr = "No open is allowed";
				break;
			}else if(closeType != null && closeType.equalsIgnoreCase("Short sell is not allowed")){
				keyStr = "Short sell is not allowed";				
				break;
			}
			keyStr = "Err_Size_Exceed_Max";
			break;
		case 23:
			keyStr = "Err_Liquidation_Only";
		break;
		case 31:
			keyStr = "Err_No_Order_On_Market_Closed";
			break;
		case 32:
			keyStr = "Err_No_Order_On_Market_Holiday";
			break;
		case 33:
			keyStr = "Err_No_Order_During_Time_Break";
			break;
		case 30:
			keyStr = "Err_Open_Order_On_Maturity_Day";
			break;
		case 100:
			keyStr = "Odd Price in Limit/Stop Price";
			break;
		case 110:
			keyStr = "Err_Diff_Must_Below_OCO";
			break;
		case 120:
			keyStr = "Err_Limit_Must_Above_Market";
			break;
		case 130:
			keyStr = "Err_Stop_Must_Below_Market";
			break;
		case 140:
			keyStr = "Err_Limit_Must_Below_Market";
			break;
		case 150:
			keyStr = "Err_Stop_Must_Above_Market";
			break;
		case 35: // NO_OPEN
			keyStr = "No open is allowed";
			break;
		case 36: // CLOSE_ONLY
			keyStr = "Short sell is not allowed";
			break;
		case 51:
			keyStr = "Client Is Not Allowed To Trade";
			break;
		case 52:
			keyStr = "Agent Is Not Allowed To Trade";
			break;
		case 61:
			keyStr = "Err_Time_Order_Not_Allowed";
			break;
		case 71:
			keyStr = "Err_Time_Only_X_Minute_Before_Day_End_Allowed";
			// The caller's param is dropped for this code, and translateWithOne receives "30".
			param = String.valueOf(30);
			break;
		case 70:
			keyStr = "Err_Time_Only_X_Minute_After_Day_End_Allowed";
			param = String.valueOf(30);
			break;
		case 69:
			keyStr = "Err_Time_Lower_Only_X_Down_Price_Allowed";
			param = String.valueOf(30);
			break;
		case 68:
			keyStr = "Err_Time_Lower_Only_X_Up_Price_Allowed";
			param = String.valueOf(30);
			break;
		case 67:
			keyStr = "Err_Time_Upper_Only_X_Up_Price_Allowed";
			param = String.valueOf(30);
			break;
		case 66:
			keyStr = "Err_Time_Upper_Only_X_Down_Price_Allowed";	
			param = String.valueOf(30);
			break;
		case 65:
			keyStr = "Err_Time_Only_X_Minute_Interval_Allowed";
			param = String.valueOf(10);
			break;
		case 64:
			keyStr = "Err_Time_Only_Minute_Precision_Allowed";
			break;
		case 63:
			keyStr = "Err_Time_Upper_Must_Greater_Than_Lower";
			break;
		case 62:
			keyStr = "Err_Time_Excess_Minute_Range";
			param = String.valueOf(10);
			break;
		case 72:
			keyStr = "Err_Time_Excess_Week_Range";
			param = String.valueOf(1);
			break;	
		case 211:
			keyStr = "Payout Rate Changed";
			break;
		case 84:
			keyStr = "Insufficient Balance";
			break;
		case 73:
			keyStr = "Err_Time_Only_X_Minute_After_Protection";
			param = String.valueOf(0);
			break;				
		case 301:
			keyStr = "Err_Invalid_Batch_Request";
			break;
		default:
			keyStr = "Unknown Status: " + status;
		}

		// All cases meet here, with param as the one translation argument.
		return localizer.translateWithOne(keyStr, param);
	}
	
	
	/**
	 * Unlike the settle mapping, codes 12 and 13 use lot keys, and 100 gives "Odd Price" rather
	 * than the limit/stop variant. There are no time-order codes, so extendInfo always passes
	 * through unchanged.
	 */
	public static String orderErrorMessage(Localizer localizer, int status, String closeType, String extendInfo){
		
		String keyStr;
		
		switch(status){
		case 1:
			keyStr = "Success_Order";
			break;
		case 10:	
			keyStr = "Err_Invalid_Session_Override";
			break;
		case 11: 	
			keyStr = "Err_Market_Inactive_Fail";
			break;
		case 12: 	
			keyStr = "Err_Less_than_Min_Lot";
			break;
		case 13:

			// This is the same case-insensitive closeType test as in the other methods, with
			// Err_Exceed_Max_Lot as its fallback.
			if(closeType != null && closeType.equalsIgnoreCase("No open is allowed")){
				keyStr = "No open is allowed";
				break;
			}else if(closeType != null && closeType.equalsIgnoreCase("Short sell is not allowed")){
				keyStr = "Short sell is not allowed";				
				break;
			}
			keyStr = "Err_Exceed_Max_Lot";
			break;
		case 35: // NO_OPEN
			keyStr = "No open is allowed";
			break;
		case 36: // CLOSE_ONLY
			keyStr = "Short sell is not allowed";
			break;

		case 31:
			keyStr = "Err_No_Order_On_Market_Closed";
			break;
		case 32:
			keyStr = "Err_No_Order_On_Market_Holiday";
			break;
		case 33:
			keyStr = "Err_No_Order_During_Time_Break";
			break;
		case 17:
			keyStr = "Err_Miss_Acct_Bal_Fail";
			break;
		case 19:
			keyStr = "Err_Transaction_Fail";
			break;
		case 18:
			keyStr = "Err_Insuff_EM_Fail";
			break;
		case 14:
			keyStr = "Err_Pending_Or_Requote";
			break;
		case 16:
			keyStr = "Err_Invalid_Remain_Outstanding";
			break;
		case 15:
			keyStr = "Err_Size_Exceed_Outstanding";
			break;
		case 201:
			keyStr = "Err_Market_Price_Changed";
			break;
		case 20:
			keyStr = "Err_Process_By_Other_Fail";
			break;
		case 21:
			keyStr = "Err_Insuff_EM_Hedge_Settle";
			break;
		case 100:
			keyStr = "Odd Price";
			break;
		case 51:
			keyStr = "Client Is Not Allowed To Trade";
			break;
		case 52:
			keyStr = "Agent Is Not Allowed To Trade";
			break;
		case 301:
			keyStr = "Err_Invalid_Batch_Request";
			break;
		default:
			keyStr = "Unknown Status: " + status;
		}

		return localizer.translateWithOne(keyStr, extendInfo);
	}
	
	/**
	 * pendingStatus selects one of two modes. With -1, status is read by one of four order methods
	 * chosen by pendingTransactionType. With any other value, pendingStatus alone picks the key,
	 * and status is used only in the fallback text.
	 */
	public static String pendingOrderMessage(Localizer localizer, int status, String type, String extendInfo, int pendingStatus, int pendingTransactionType){
		
		String keyStr;
	
		// no pending status: the message depends on the transaction type only
		if(pendingStatus == -1){
			// Type 3 goes to limit settle, 2 to limit order, 1 to order and 0 to order settle,
			// with type passed on as their closeType. These calls return directly, so the final
			// translation below is skipped for them.
			switch(pendingTransactionType){
			case 3:
				return limitOrderSettleMessage(localizer, status, type, extendInfo);
			case 2:
				return limitOrderErrorMessage(localizer, status, type, extendInfo);
			case 1:
				return orderErrorMessage(localizer, status, type, extendInfo);
			case 0:
				return orderSettleErrorMessage(localizer, status, type, extendInfo);
			default:
				// Any other transaction type with pendingStatus -1 reaches the final translation
				// with "Unknown Status: " plus status.
				keyStr = "Unknown Status: " + status;
			}
			
		}else{
			// pendingStatus numbers overlap the order codes but mean different things. 13 always
			// gives Err_Size_Exceed_Max with no closeType test, and 40 and 41 carry the
			// restriction keys that 35 and 36 carry elsewhere.
			switch(pendingStatus){
			case 1:
				// For pendingStatus 1, transaction types 2 and 3 give the limit-order success key,
				// and every other type, including 0 and 1, gives Success_Order.
				switch(pendingTransactionType){
				case 2:
				case 3:
					keyStr = "Success_limit_order";	
					break;			
				default:
					keyStr = "Success_Order";
					break;					
				}
				// This break is needed because the inner break only leaves the nested switch.
				// Without it, control would fall into case 2 and overwrite keyStr with "Success
				// with Pending".
				break;
			case 2:
				keyStr = "Success with Pending";
				break;
			case 40:
				keyStr = "No open is allowed";
				break;
			case 41:
				keyStr = "Short sell is not allowed";
				break;
			case 9:
				keyStr = "Batch Job Processing";
				break;
			case 10:
				keyStr = "Err_Invalid_Session_Override";
				break;
			case 11:
				keyStr = "Err_Market_Inactive_Fail";
				break;
			case 12:
				keyStr = "Err_Size_Below_Min";
				break;
			case 13:
				keyStr = "Err_Size_Exceed_Max";
				break;
			case 14:
				keyStr = "Invalid Multiple Lot Size";
				break;
			case 15:
			// Stacked labels share one key; the same holds for 24 and 25, and for 264 and 310.
			case 267:
				keyStr = "Err_Size_Exceed_Outstanding";
				break;
			case 16:
				keyStr = "Min Amount Reached";
				break;
			case 17:
				keyStr = "Max Amount Reached";
				break;
			case 18:
				keyStr = "Err_Miss_Acct_Bal_Fail";
				break;
			case 19:
				keyStr = "Err_Transaction_Fail";
				break;
			case 20:
				keyStr = "Transaction Error - Failed to get latest quote price";
				break;
			case 22:
				keyStr = "Order Not Found";
				break;
			case 23:
				keyStr = "Max Holding Per Product Reached";
				break;
			case 24:
			case 25:
				keyStr = "Max. Net Open Size Limit Reached";
				break;
			case 26:
				keyStr = "Err_Outstanding_Size";
				break;
			case 27:
				keyStr = "Invalid Limit Stop Status";
				break;
			case 28:
				keyStr = "Err_Outstanding_Size_Limit_Reach";
				break;
			case 30:
				keyStr = "Err_Open_Order_On_Maturity_Day";
				break;
			case 31:
				keyStr = "Err_No_Order_On_Market_Closed";
				break;
			case 32:
				keyStr = "Err_No_Order_On_Market_Holiday";
				break;
			case 33:
				keyStr = "Err_No_Order_During_Time_Break";
				break;
			case 51:
				keyStr = "Client Is Not Allowed To Trade";
				break;
			case 52:
				keyStr = "Agent Is Not Allowed To Trade";
				break;
			case 53:
				keyStr = "DSCS Is Not Allowed To Trade";
				break;
			case 54:
				keyStr = "Dealer Is Not Allowed To Trade";
				break;
			case 61:
				keyStr = "Err_Time_Order_Not_Allowed";
				break;
			// The time-order codes overwrite extendInfo here too, with the same fixed values as in
			// the order methods.
			case 71:
				keyStr = "Err_Time_Only_X_Minute_Before_Day_End_Allowed";
				extendInfo = String.valueOf(30);
				break;
			case 70:
				keyStr = "Err_Time_Only_X_Minute_After_Day_End_Allowed";
				extendInfo = String.valueOf(30);
				break;
			case 69:
				keyStr = "Err_Time_Lower_Only_X_Down_Price_Allowed";
				extendInfo = String.valueOf(30);
				break;
			case 68:
				keyStr = "Err_Time_Lower_Only_X_Up_Price_Allowed";
				extendInfo = String.valueOf(30);
				break;
			case 67:
				keyStr = "Err_Time_Upper_Only_X_Up_Price_Allowed";
				extendInfo = String.valueOf(30);
				break;
			case 66:
				keyStr = "Err_Time_Upper_Only_X_Down_Price_Allowed";	
				extendInfo = String.valueOf(30);
				break;
			case 65:
				keyStr = "Err_Time_Only_X_Minute_Interval_Allowed";
				extendInfo = String.valueOf(10);
				break;
			case 64:
				keyStr = "Err_Time_Only_Minute_Precision_Allowed";
				break;
			case 63:
				keyStr = "Err_Time_Upper_Must_Greater_Than_Lower";
				break;
			case 62:
				keyStr = "Err_Time_Excess_Minute_Range";
				extendInfo = String.valueOf(10);
				break;
			case 72:
				keyStr = "Err_Time_Excess_Week_Range";
				extendInfo = String.valueOf(1);
				break;
			case 73:
				keyStr = "Err_Time_Only_X_Minute_After_Protection";
				extendInfo = String.valueOf(0);
				break;
			case 80:
				keyStr = "Insufficient Buying Power";
				break;
			case 81:
				keyStr = "Insufficient Buying Power (Time Order)";
				break;
			case 82:
				keyStr = "Err_Insuff_EM_Fail";
				break;
			case 83:
				keyStr = "Err_Insuff_EM_Hedge_Settle";
				break;
			case 84:
				keyStr = "Insufficient Balance";
				break;
			case 100:
				keyStr = "Odd Price";
				break;
			case 110:
				keyStr = "Err_Diff_Must_Below_OCO";
				break;
			case 120:
				keyStr = "Err_Limit_Must_Above_Market";
				break;
			case 130:
				keyStr = "Err_Stop_Must_Below_Market";
				break;
			case 140:
				keyStr = "Err_Limit_Must_Below_Market";
				break;
			case 150:
				keyStr = "Err_Stop_Must_Above_Market";
				break;
			case 160:
				keyStr = "Err_SLTP_Diff_Must_Below_OCO";
				break;
			case 170:
				keyStr = "Err_Stop_Loss_Must_Above_Open_Price";
				break;
			case 180:
				keyStr = "Err_Take_Profit_Must_Below_Open_Price";
				break;
			case 190:
				keyStr = "Err_Stop_Loss_Must_Below_Open_Price";
				break;
			case 200:
				keyStr = "Err_Take_Profit_Must_Above_Open_Price";
				break;
			case 201:
			case 215:
			case 216:
			case 217:
			case 218:
			case 219:
				// translated key followed by the raw status code
				keyStr = new StringBuilder().append("[[Err_Market_Price_Changed]][[(")
						.append(pendingStatus).append(")]]").toString();
				break;
			case 202:
				keyStr = "CS Order excess Limit";
				break;
			case 210:
				keyStr = "Err_Market_Price_Changed";
				break;
			case 211:
				keyStr = "Payout Rate Changed";
				break;
			case 212:
				// The key text contains %1%, and extendInfo is passed unchanged as the one
				// argument for 212 and 213.
				keyStr = "Order price shouldn't go beyond market price by %1%";
				break;
			case 213:
				keyStr = "Limit Price shouldn't go beyond market price by %1%";
				break;
			case 251:
				keyStr = "Limit Order was not found";
				break;
			case 252:
				keyStr = "Err_Price_Reached";
				break;
			case 255:
				keyStr = "Client Position Was Changed";
				break;
			case 256:
				keyStr = "Overwritten by another transaction";
				break;
			case 257:
				keyStr = "The order may possibly be handled by other dealer";
				break;
			case 258:
				keyStr = "Size is smaller than total settled size";
				break;
			case 259:
				keyStr = "Side cannot be change - Exist partially/fully settled order";
				break;
			case 260:
				keyStr = "Order number Exists";
				break;
			case 261:
				keyStr = "Invalid Record Date";
				break;
			case 262:
				keyStr = "Err_Process_By_Other_Fail";
				break;
			case 264:
			case 310:
				keyStr = "Err_Pending_Or_Requote";
				break;
			case 265:
				keyStr = "Err_Invalid_Limit_Open_Info";
				break;
			case 266:
				keyStr = "Invalid Hit Order - Ignored by another transaction";
				break;
			case 268:
				keyStr = "Not allowed to place an EFP settle order";
				break;
			case 269:
				keyStr = "Limit Order with Stop Price only is not allowed for this product";
				break;
			case 270:
				keyStr = "Order already Exercised or Expired";
				break;
			case 301:
				keyStr = "Err_Invalid_Batch_Request";
				break;
			case 311:
				keyStr = "Err_Order_Fully_Settled";
				break;
			default:
				// The fallback uses the caller's type and status, not pendingStatus: type "Buy"
				// with status 7 gives the key "Buy (7)", and a null type gives "null (7)" through
				// string concatenation.
				keyStr = type + " (" + status + ")";
			}
		
		}
		
		// This translation is reached by every pendingStatus case and by an unknown transaction
		// type when pendingStatus is -1.
		return localizer.translateWithOne(keyStr, extendInfo);
	}
			
	
	/**
	 * Passes logRole -1 and a null extendInfo, so codes 12 and 17 give Err_Agent_Logged and the
	 * translation argument is null.
	 */
	public static String csLoginMessage(Localizer localizer, int status){		
		return csLoginMessageDetailed(localizer, status, -1, null);
	}
	
	/**
	 * logRole matters only for codes 12 and 17, and code 11 reads a configured support email;
	 * every other code maps directly to a key, with extendInfo as the argument.
	 */
	public static String csLoginMessageDetailed(Localizer localizer, int status,int logRole,String extendInfo){

		String keyStr;
		switch(status){
		case 10:
			keyStr = "Err_Invalid_Login";
			break;
		case 14:
			keyStr = "Err_Missing_Info";
			break;
		case 11:
			// The email comes from the ServerConfig singleton. When it is present the method
			// returns at once with the email as the argument, bypassing extendInfo; when it is
			// null the method falls back to the generic inactive key with extendInfo.
			String email = ServerConfig.getInstance().getCustomerServiceEmail();
			if(email == null){
				keyStr = "Err_Account_Not_Active";
				break;
			}
			return localizer.translateWithOne("Err_Account_Not_Active_Contact_Customer_Support", email);
		case 12:
		case 17:
			// In effect, logRole 1 or 2 gives Err_CS_Logged, and every other value, including -1
			// and 0, gives Err_Agent_Logged.
			if(logRole==-1||logRole==0||(logRole!=1&&logRole!=2)){
				keyStr = "Err_Agent_Logged";
				break;
			}
			keyStr = "Err_CS_Logged";
			break;
		case 13:
			keyStr = "Err_Logged";
			break;
		case 15:
			keyStr = "Err_Lock_Acct";
			break;
		case 16:
			keyStr = "Err_Invalid_Front_End";
			break;
		case 7:
			keyStr = "Err_Invalid_CS_LoginID";
			break;
		case 100:
			keyStr = "Err_CS_Already_In_Cluster";
			break;
		case 101:
			keyStr = "Err_CS_In_Other_Cluster";
			break;
		default:
			keyStr = "Unknown Status: " + status;
		}

		// Every case except the code 11 early return ends here, including the built "Unknown
		// Status" key.
		return localizer.translateWithOne(keyStr, extendInfo);
	}
}
