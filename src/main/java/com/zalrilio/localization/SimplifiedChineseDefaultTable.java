/*
 * Supplies the Simplified Chinese texts as {key, value} string pairs. Each key is either the
 * English wording or an identifier such as Err_Invalid_Login. The language-name rows match those
 * of the Japanese and Traditional Chinese tables row for row, and aboutUs points to aboutUs_zh_GB.
 * Five other classes expose this same array under their own names.
 */
package com.zalrilio.localization;

/**
 * Simplified Chinese texts as {key, value} rows. A key without a row shows as itself.
 */
public class SimplifiedChineseDefaultTable {
  /**
   * Every row has exactly two elements, key first. The
   * Err_Account_Not_Active_Contact_Customer_Support value ends with the same %1 marker as the
   * Japanese and Traditional Chinese values.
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
    {"aboutUs", "aboutUs_zh_GB"},
    // Login screen and tab titles
    {"Login ID", "登录账号"},
    {"User code", "用户代码"},
    {"Password", "密码"},
    {"Language", "语言"},
    {"Server", "服务器"},
    {"Register", "注册"},
    {"Forgot Password?", "忘记密码？"},
    {"Override", "强制登录"},
    {"Login", "登录"},
    {"Quote Only", "只看报价"},
    {"What's New", "最新消息"},
    {"Live", "真实"},
    {"Demo", "模拟"},
    {"Live Account", "真实账户"},
    {"OK", "确定"},
    {"Cancel", "取消"},
    {"Error", "错误"},
    {"Retry", "重试"},
    {"Connection Failure", "连接失败"},
    {"Yes", "是"},
    {"No", "否"},
    {"Logout", "退出登录"},
    {"Logout_Msg", "确定要退出登录吗？"},
    {"InternalFrameTitlePane-Close", "离开"},
    {"New_version_available", "有新版本可供下载，请更新。"},
    {"Val_Enter_Usercode", "请输入登录账号。"},
    {"Val_Enter_Password", "请输入密码。"},
    {"Err_Invalid_Login", "登录账号或密码无效。"},
    {"Err_Account_Not_Active", "账户未启用。"},
    {"Err_Account_Not_Active_Contact_Customer_Support", "账户未启用，请联系客户服务：%1"},
    {"Err_Logged", "此用户已在别处登录。"},
    {"Err_Agent_Logged", "此代理已在别处登录。"},
    {"Err_Lock_Acct", "账户已被锁定。"},
    {"Err_Missing_Info", "登录资料不完整。"},
    {"Err_Invalid_Session_Override", "您的连接已被另一登录取代。"},
    {"Quote", "报价"},
    {"Chart", "图表"},
    {"News", "新闻"},
    {"Position", "仓位"},
    {"View", "查看"},
    {"Account", "账户"},
  };
}
