/*
 * Supplies the Traditional Chinese texts as {key, value} string pairs. Each key is either the
 * English wording or an identifier such as Err_Invalid_Login. The language-name rows match those
 * of the Japanese and Simplified Chinese tables row for row, and aboutUs points to aboutUs_zh_TW.
 * Five other classes expose this same array under their own names.
 */
package com.zalrilio.localization;

/**
 * Traditional Chinese texts as {key, value} rows. A key without a row shows as itself.
 */
public class TraditionalChineseDefaultTable {
  /**
   * Every row has exactly two elements, key first. The
   * Err_Account_Not_Active_Contact_Customer_Support value ends with the same %1 marker as the
   * Japanese and Simplified Chinese values.
   */
  static String[][] rows = {
    // language names, each in its own language (Login's language list)
    {"en", "English"},
    {"zh_TW", "繁體中文"},
    {"zh_GB", "简体中文"},
    {"ja", "日本語"},
    {"kr", "한국어"},
    {"ar", "العربية"},
    {"id", "Bahasa Indonesia"},
    {"fr", "Français"},
    {"ru", "Русский"},
    {"hu", "Magyar"},
    // AboutUs picks the about text by this value
    {"aboutUs", "aboutUs_zh_TW"},
    // Login screen and tab titles
    {"Login ID", "登入帳號"},
    {"User code", "用戶代碼"},
    {"Password", "密碼"},
    {"Language", "語言"},
    {"Server", "伺服器"},
    {"Register", "註冊"},
    {"Forgot Password?", "忘記密碼？"},
    {"Override", "強制登入"},
    {"Login", "登入"},
    {"Quote Only", "只看報價"},
    {"What's New", "最新消息"},
    {"Live", "真實"},
    {"Demo", "模擬"},
    {"Live Account", "真實帳戶"},
    {"OK", "確定"},
    {"Cancel", "取消"},
    {"Error", "錯誤"},
    {"Retry", "重試"},
    {"Connection Failure", "連線失敗"},
    {"Yes", "是"},
    {"No", "否"},
    {"Logout", "登出"},
    {"Logout_Msg", "確定要登出嗎？"},
    {"InternalFrameTitlePane-Close", "離開"},
    {"New_version_available", "有新版本可供下載，請更新。"},
    {"Val_Enter_Usercode", "請輸入登入帳號。"},
    {"Val_Enter_Password", "請輸入密碼。"},
    {"Err_Invalid_Login", "登入帳號或密碼無效。"},
    {"Err_Account_Not_Active", "帳戶未啟用。"},
    {"Err_Account_Not_Active_Contact_Customer_Support", "帳戶未啟用，請聯絡客戶服務：%1"},
    {"Err_Logged", "此用戶已在別處登入。"},
    {"Err_Agent_Logged", "此代理已在別處登入。"},
    {"Err_Lock_Acct", "帳戶已被鎖定。"},
    {"Err_Missing_Info", "登入資料不完整。"},
    {"Err_Invalid_Session_Override", "您的連線已被另一登入取代。"},
    {"Quote", "報價"},
    {"Chart", "圖表"},
    {"News", "新聞"},
    {"Position", "倉位"},
    {"View", "檢視"},
    {"Account", "帳戶"},
  };
}
