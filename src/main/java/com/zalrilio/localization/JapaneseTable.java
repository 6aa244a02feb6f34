/*
 * Supplies the Japanese texts as {key, value} string pairs. Each key is either the English wording
 * of a text or an identifier such as Err_Invalid_Login or Logout_Msg. The language-name rows match
 * those of the Simplified and Traditional Chinese tables row for row, so each language is always
 * listed under its own name.
 */
package com.zalrilio.localization;

/**
 * Japanese texts as {key, value} rows. A key without a row shows as itself; there is no Japanese about text, so aboutUs picks the English one.
 */
public class JapaneseTable {
  /**
   * Every row has exactly two elements, key first. The
   * Err_Account_Not_Active_Contact_Customer_Support value ends with the same %1 marker as the
   * Chinese tables' values. OK keeps its key as its value.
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
    {"aboutUs", "aboutUs_en"},
    // Login screen and tab titles
    {"Login ID", "ログインID"},
    {"User code", "ユーザーコード"},
    {"Password", "パスワード"},
    {"Language", "言語"},
    {"Server", "サーバー"},
    {"Register", "新規登録"},
    {"Forgot Password?", "パスワードをお忘れですか？"},
    {"Override", "強制ログイン"},
    {"Login", "ログイン"},
    {"Quote Only", "レートのみ"},
    {"What's New", "お知らせ"},
    {"Live", "本番"},
    {"Demo", "デモ"},
    {"Live Account", "本番口座"},
    {"OK", "OK"},
    {"Cancel", "キャンセル"},
    {"Error", "エラー"},
    {"Retry", "再試行"},
    {"Connection Failure", "接続に失敗しました"},
    {"Yes", "はい"},
    {"No", "いいえ"},
    {"Logout", "ログアウト"},
    {"Logout_Msg", "ログアウトしますか？"},
    {"InternalFrameTitlePane-Close", "終了"},
    {"New_version_available", "新しいバージョンがあります。更新してください。"},
    {"Val_Enter_Usercode", "ログインIDを入力してください。"},
    {"Val_Enter_Password", "パスワードを入力してください。"},
    {"Err_Invalid_Login", "ログインIDまたはパスワードが正しくありません。"},
    {"Err_Account_Not_Active", "口座が有効ではありません。"},
    {"Err_Account_Not_Active_Contact_Customer_Support", "口座が有効ではありません。カスタマーサポートにお問い合わせください：%1"},
    {"Err_Logged", "このユーザーは既に別の場所でログインしています。"},
    {"Err_Agent_Logged", "このエージェントは既に別の場所でログインしています。"},
    {"Err_Lock_Acct", "口座はロックされています。"},
    {"Err_Missing_Info", "ログイン情報が不足しています。"},
    {"Err_Invalid_Session_Override", "セッションは別のログインにより置き換えられました。"},
    {"Quote", "レート"},
    {"Chart", "チャート"},
    {"News", "ニュース"},
    {"Position", "ポジション"},
    {"View", "表示"},
    {"Account", "口座"},
  };
}
