/*
 * Holds app-wide server and feature settings in one lazily created instance. load fetches a
 * properties file from the first of a comma-separated list of URLs that answers, keeps a copy
 * through AesFileCipher in app storage, and falls back to that copy when no URL answers. It then
 * parses per-channel host, port and SSL lists and many display and trading switches into fields.
 * getProperty checks urlMap before the loaded properties, so load must run before getProperty or
 * any getter of parsed values. Settings that load never touches start at Java defaults and change
 * only through their setters.
 */
package com.zalrilio.ui.util;

import android.util.Log;

import com.zalrilio.AppContext;
import com.zalrilio.core.AesFileCipher;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

public class ServerConfig {
	private final static String TAG = "ServerProperties";

	/**
	 * Created on the first getInstance call and kept for the life of the process; nothing in this
	 * class resets it.
	 */
	private static ServerConfig instance = null;
	/**
	 * Null until load runs, and replaced by each later load.
	 */
	private Properties properties;

	private String paymentSite;
	private String versionName;
	private String platform;
	private int channelCount;
	/**
	 * Both complexity values use 0 for not set; getPasswordComplexityType decides which one wins.
	 * selectedChannel is only stored and returned here.
	 */
	private int passwordComplexity, branchPasswordComplexity, selectedChannel;
	private String[] channelNames;
	/**
	 * The first index is the channel: key suffix _1 lands at index 0. The second index is the
	 * host's position in its comma-separated list.
	 */
	private String[][] asHosts, msHosts, announcementHosts, urlAnnouncement, qsHosts;
	/**
	 * Parallel to the host arrays of the same server kind: fromPorts[c][h] and toPorts[c][h]
	 * belong to the host at [c][h]. QS ranges come from one "from-to" entry per host, while AS and
	 * MS ranges come from two separate lists.
	 */
	private int[][] asFromPorts, asToPorts, msFromPorts, msToPorts, qsFromPorts, qsToPorts;
	/**
	 * One flag per AS host, at the same indices as asHosts.
	 */
	private boolean[][] asSslEnabled;

	private String quoteOnlyUrl, aboutUsEn, aboutUsZhGb, aboutUsZhTw, apkUrl, registerUrl;
	private String forgotPwdWebsite, sMarginInSite, sMarginOutSite;
	private int orderMaxCount;
	private boolean combinedSLTPOrder;
	private boolean logoutForBackButton, hideMaxDeviation, showPammSetting;
	private boolean showMarginControl, showDividend, pendingOrderRejectPopUp;
	private String delayMaxDeviationProduct, delayMaxDeviationFromTo, defaultDelayMaxDeviationFromTo;
	private boolean todayOpenPriceDisplay;
	private String newsLangCodes, defaultLangCode, tradableOrderList;
	private String[] availableLanguageCodes;
	private String clientDateFormat, clientDateTimeFormat, clientTimeFormat;
	private boolean showOrderHint, showSellOptionNotice;
	private boolean showPriceAlert, ordersRestricted, showHiddenOrders;
	private boolean showMarginAlertHint, showStrictMargin, showMarginAlert;
	private boolean autoCloseEnabled, orderConfirmEnabled, tradeEnabled, pendingEnabled;
	private boolean showProjectedMargin, useLastTradeLot, showSuccessPendingReply, showConsolidatedPosition;
	private boolean forexBranchHidden, optionTopMarketPriceCheck,
			optionOnlyWithPrematurePenalty, showOptionStrikeRangeCheck, showOptionRefreshPremiumHint;
	private int optionTopStrikeList;
	/**
	 * One flag per channel, true when that channel lists at least two switch servers.
	 */
	private boolean[] channelSwitchEnabled;
	/**
	 * Same layout as the main host arrays, but a channel's row stays null unless
	 * channelSwitchEnabled is true for that channel.
	 */
	private String[][] switchMSHosts, switchAnnouncementHosts, switchQSHosts, switchServers, switchASHosts;
	private int[][] switchMSFromPorts, switchMSToPorts, switchQSFromPorts, switchQSToPorts, switchASFromPorts,
			switchASToPorts;
	private boolean[][] switchSslEnabled;
	/**
	 * Overrides that getProperty consults before the loaded properties; load replaces it with an
	 * empty map each time, so earlier entries are dropped.
	 */
	private HashMap<String,String> urlMap;
	private String customerServiceEmail, otpInfoUrl;
	// Client settings of the branch, set by FEControlManager.applyClientSettings after login.
	private boolean serviceCommission, readOnly, swiftWithdrawalShow, disableNewsDetails, demo,
			detailedCommissionShow, cfdInterestWording, rolloverCharge, timeOrderEnabled, hideCommission,
			internalTransferOnly, paymentEnable, creditStrikeEnabled, priEnabled, genOptionEnabled,
			optionTrading, fxTrading, maxDeviationShow, showFullTenor;
	private int timeOrderBarrierRangePercent, timeOrderMinInterval, timeOrderWeekRange,
			timeOrderMinBeforeDayend, timeOrderMinAfterDayend, timeOrderProtection, marginOutMultiply;
	private BigDecimal creditPerLot, creditStrikePoint;
	// Account screen and menu switches read from the properties file.
	private boolean agentCommissionEnabled, serviceCommissionOnly, lockAmountEnabled,
			floatingLockAmountEnabled, creditMode, marginSettlementMode, bankingEnabled,
			fundTransferDisabled, withdrawalHidden, limitOrderEnabled, pendingDisabled, showAllOrderStatus;
	private int accountType;

	public boolean isOptionOnlyWithPrematurePenalty() {
		return optionOnlyWithPrematurePenalty;
	}

	public boolean isShowOptionStrikeRangeCheck() {
		return showOptionStrikeRangeCheck;
	}

	public boolean isShowOptionRefreshPremiumHint() {
		return showOptionRefreshPremiumHint;
	}

	public String getOtpInfoUrl() {
		return otpInfoUrl;
	}


	public int getOptionTopStrikeList() {
		return optionTopStrikeList;
	}


	public String getTradableOrderList() {
		return tradableOrderList;
	}


	/**
	 * Like every array getter here, this returns the instance's own array rather than a copy, so a
	 * caller writing into it changes what later callers read.
	 */
	public String[][] getSwitchMSHosts() {
		return switchMSHosts;
	}

	public String[][] getSwitchAnnouncementHosts() {
		return switchAnnouncementHosts;
	}

	public String[][] getSwitchQSHosts() {
		return switchQSHosts;
	}

	/**
	 * A channel's row is null when channelSwitchEnabled is false for it.
	 */
	public String[][] getSwitchServers() {
		return switchServers;
	}

	public String[][] getSwitchASHosts() {
		return switchASHosts;
	}

	public String[][] getUrlAnnouncement() {
		return urlAnnouncement;
	}

	public int[][] getSwitchMSFromPorts() {
		return switchMSFromPorts;
	}

	public int[][] getSwitchMSToPorts() {
		return switchMSToPorts;
	}

	public int[][] getSwitchQSFromPorts() {
		return switchQSFromPorts;
	}

	public int[][] getSwitchQSToPorts() {
		return switchQSToPorts;
	}

	public int[][] getSwitchASFromPorts() {
		return switchASFromPorts;
	}

	public int[][] getSwitchASToPorts() {
		return switchASToPorts;
	}

	public boolean[][] getSwitchSslEnabled() {
		return switchSslEnabled;
	}

	public boolean[] getChannelSwitchEnabled() {
		return channelSwitchEnabled;
	}

	public boolean isShowSellOptionNotice() {
		return showSellOptionNotice;
	}


	/**
	 * Returns the first remote properties file that loads and caches without error, trying URLs in
	 * array order. If none does, it returns the cached copy. If that is missing or unreadable, it
	 * returns whatever prop already holds, which may be empty.
	 */
	private static Properties loadServerProperties(String[] urls, AppContext context) {
		Properties prop = new Properties();
		String directory = context.getFilesDir().getAbsolutePath();
		File dir = new File(directory);
		// The result of mkdirs is not checked; if the directory can't be made, writing the cache
		// fails later inside the try and is logged.
		if (!dir.exists())
			dir.mkdirs();

		// Cache of the last remote file that loaded and was stored; it is read back only after
		// every URL has failed.
		File file = new File(dir, "ServerProperties.properties");
		StringWriter writer = new StringWriter();
		for (String surl : urls) {
			URL url;
			try {
				// A malformed URL, including an empty string, is logged and skipped without a
				// retry.
				url = new URL(surl);
			} catch (Exception e) {
				Log.e(TAG, surl, e);
				continue;
			}

			boolean retry;
			// The same URL is tried again after each SocketTimeoutException, with no cap on the
			// number of attempts; any other outcome leaves this loop.
			do {
				retry = false;
				boolean loaded = false;
				HttpURLConnection urlConnection = null;
				InputStream in = null;
				try {
					try {
						urlConnection = (HttpURLConnection) url.openConnection();
						// 1000 ms to connect and 1000 ms between reads; exceeding either raises
						// SocketTimeoutException, which sets retry below.
						urlConnection.setConnectTimeout(1000);
						urlConnection.setReadTimeout(1000);
						urlConnection.connect();
						in = urlConnection.getInputStream();
						prop.load(in);
						// store writes every key in prop, after a header comment line, into the
						// writer, and the writer's whole buffer is what gets cached.
						prop.store(writer, null);
						// If writeEncrypted throws, loaded stays false, so the loop moves on to
						// the next URL even though prop already holds the keys just read.
						AesFileCipher.writeEncrypted(writer.getBuffer().toString(), file);
						loaded = true;
					} catch (SocketTimeoutException e) {
						Log.e(TAG, url.toString(), e);
						// a timed-out host is tried again
						retry = true;
					} catch (Exception e) {
						Log.e(TAG, url.toString(), e);
					} finally {
						if (urlConnection != null)
							urlConnection.disconnect();

						if (in != null) {
							in.close();
						}
						writer.close();
					}
				} catch (Exception e) {
					Log.e(TAG, surl, e);
					break;
				}
				// Returns on the first success, so later URLs are never contacted.
				if (loaded)
					return prop;
			} while (retry);
		}

		// Only reached after every URL has failed; when the cache file is missing, prop is
		// returned as it stands.
		if (file.exists()) {
			try {
				String content = AesFileCipher.readDecrypted(file);
				prop.load(new StringReader(content));
			} catch (Exception e) {
				Log.e(TAG, "Local Properties", e);
			}
		}
		return prop;
	}

	/**
	 * Private constructor prevent instantiation from other classes.
	 */
	private ServerConfig() {

	}

	/**
	 * Synchronized so that concurrent first calls create only one instance; the object returned
	 * holds nothing parsed until load is called.
	 */
	public static synchronized ServerConfig getInstance() {
		if (instance == null) {
			instance = new ServerConfig();
		}
		return instance;
	}

	public String getPaymentSite() {
		return paymentSite;
	}

	public String getPlatform() {
		return platform;
	}


	public String getVersionName() {
		return versionName;
	}

	public String getQuoteOnlyUrl() {
		return quoteOnlyUrl;
	}

	public String getAboutUsEn() {
		return aboutUsEn;
	}

	public String getAboutUsZhGb() {
		return aboutUsZhGb;
	}

	public String getAboutUsZhTw() {
		return aboutUsZhTw;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public String getRegisterUrl() {
		return registerUrl;
	}

	public String getForgotPwdWebsite() {
		return forgotPwdWebsite;
	}

	public String getNewsLangCodes() {
		return newsLangCodes;
	}

	public String getDefaultLangCode(){
		return defaultLangCode;
	}
	public String[] getAvailableLanguageCodes(){
		return availableLanguageCodes;
	}

	public String getDelayMaxDeviationProduct() {
		return delayMaxDeviationProduct;
	}

	public String getDelayMaxDeviationFromTo() {
		return delayMaxDeviationFromTo;
	}

	public String getMarginInSite() {
		return sMarginInSite;
	}

	public String getMarginOutSite() {
		return sMarginOutSite;
	}

	public String getDefaultDelayMaxDeviationFromTo() {
		return defaultDelayMaxDeviationFromTo;
	}

	public boolean isTodayOpenPriceDisplay() {
		return todayOpenPriceDisplay;
	}

	/**
	 * Client or agent value; 0 marks it unset so that the branch value applies.
	 */
	public void setPasswordComplexity(int passwordComplexity) {
		this.passwordComplexity = passwordComplexity;
	}

	public void setBranchPasswordComplexity(int branchPasswordComplexity) {
		this.branchPasswordComplexity = branchPasswordComplexity;
	}

	/**
	 * A non-zero client or agent setting wins over the branch's. 0 is treated as unset, and 0 is
	 * returned when neither is set.
	 */
	public int getPasswordComplexityType() {
		// Example: client 0 and branch 3 give 3; client 2 and branch 3 give 2; both 0 give 0.
		if (passwordComplexity != 0)
			return passwordComplexity;
		if (branchPasswordComplexity != 0)
			return branchPasswordComplexity;
		return 0;
	}

	public int getSelectedChannel() {
		return selectedChannel;
	}

	/**
	 * Stored as given with no bounds check against the channel count; callers that index
	 * per-channel arrays with it must keep it in range.
	 */
	public void setSelectedChannel(int selectedArea) {
		this.selectedChannel = selectedArea;
	}

	public void setMarginInSite(String site) {
		sMarginInSite = site;
	}

	public void setMarginOutSite(String site) {
		sMarginOutSite = site;
	}

	public void setDelayMaxDeviationFromTo(String fromTo) {
		delayMaxDeviationFromTo = fromTo;
	}

	public void setDelayMaxDeviationProduct(String product) {
		delayMaxDeviationProduct = product;
	}

	public void setTodayOpenPriceDisplay(boolean todayOpenPriceDisplay) {
		this.todayOpenPriceDisplay = todayOpenPriceDisplay;
	}

	public int[][] getAsFromPorts() {
		return asFromPorts;
	}

	public int[][] getAsToPorts() {
		return asToPorts;
	}

	public String getCustomerServiceEmail() {
		return customerServiceEmail;
	}




	public int[][] getMsFromPorts() {
		return msFromPorts;
	}

	public int[][] getMsToPorts() {
		return msToPorts;
	}

	public int[][] getQsFromPorts() {
		return qsFromPorts;
	}

	public int[][] getQsToPorts() {
		return qsToPorts;
	}

	public String[][] getAsHosts() {
		return asHosts;
	}

	public String[][] getMsHosts() {
		return msHosts;
	}

	public String[][] getAnnouncementHosts() {
		return announcementHosts;
	}

	public String[][] getQsHosts() {
		return qsHosts;
	}

	public boolean[][] getAsSslEnabled() {
		return asSslEnabled;
	}


	public String[] getChannelNames() {
		return channelNames;
	}

	/**
	 * extraUrls must be non-null. Every field parsed here is overwritten on each call, and a parse
	 * failure part way through leaves earlier fields already replaced.
	 */
	public void load(String extraUrls, AppContext context) {
		String[] urls = extraUrls.split(",");
		properties = loadServerProperties(urls, context);

		// Must be created before the first getProperty call below, which reads urlMap and would
		// otherwise throw NullPointerException.
		urlMap = new HashMap<String,String>();
		versionName = getProperty("version_name", "");
		platform = getProperty("platform", "");

		// Defaults to 1 channel. A non-numeric value throws NumberFormatException and ends load.
		// Every per-channel array below is sized from this count.
		channelCount = Integer.parseInt(getProperty("channelNumber", "1"));

		channelNames = new String[channelCount];
		asHosts = new String[channelCount][];
		asFromPorts = new int[channelCount][];
		asToPorts = new int[channelCount][];
		asSslEnabled = new boolean[channelCount][];
		msHosts = new String[channelCount][];
		msFromPorts = new int[channelCount][];
		msToPorts = new int[channelCount][];
		announcementHosts = new String[channelCount][];
		urlAnnouncement = new String[channelCount][];
		qsHosts = new String[channelCount][];
		qsFromPorts = new int[channelCount][];
		qsToPorts = new int[channelCount][];
		switchServers = new String[channelCount][];
		switchASHosts = new String[channelCount][];
		switchASFromPorts = new int[channelCount][];
		switchASToPorts = new int[channelCount][];
		switchSslEnabled = new boolean[channelCount][];
		switchMSHosts = new String[channelCount][];
		switchMSFromPorts = new int[channelCount][];
		switchMSToPorts = new int[channelCount][];
		switchAnnouncementHosts = new String[channelCount][];
		switchQSHosts = new String[channelCount][];
		switchQSFromPorts = new int[channelCount][];
		switchQSToPorts = new int[channelCount][];
		channelSwitchEnabled = new boolean[channelCount];

		// Property keys are numbered from 1 (ASHosts_1, ASHosts_2…), while the arrays are indexed
		// from 0.
		for (int i = 1; i <= channelCount; ++i) {
			channelNames[i - 1] = getProperty(String.format("channelNames_%d", i), "");
			// Splitting an absent or empty value gives a one-element array holding an empty
			// string, so every channel has at least one host of each kind.
			asHosts[i - 1] = (getProperty(String.format("ASHosts_%d", i), "")).split(",");
			msHosts[i - 1] = (getProperty(String.format("MSHosts_%d", i), "")).split(",");
			announcementHosts[i - 1] = (getProperty(String.format("AnnouncementHost_%d", i), "")).split(",");
			urlAnnouncement[i - 1] = (getProperty(String.format("urlAnnouncement_%d", i), "")).split(",");
			qsHosts[i - 1] = (getProperty(String.format("QSHosts_%d", i), "")).split(",");

			// Each port and SSL list needs at least as many comma-separated entries as its host
			// list: extra entries are ignored, while too few throw ArrayIndexOutOfBoundsException.
			String[] asFromPortsStr = (getProperty(String.format("ASFromPorts_%d", i), "")).split(",");
			String[] asToPortsStr = (getProperty(String.format("ASToPorts_%d", i), "")).split(",");
			String[] asSslStr = (getProperty(String.format("ASSslEnabled_%d", i), "")).split(",");
			String[] msFromPortsStr = (getProperty(String.format("MSFromPorts_%d", i), "")).split(",");
			String[] msToPortsStr = (getProperty(String.format("MSToPorts_%d", i), "")).split(",");
			String[] qsPortsStr = (getProperty(String.format("QSPorts_%d", i), "")).split(",");

			// Sized by the host count, not by the port list length, which keeps each port aligned
			// with its host by index.
			int[] tmpASFromPorts = new int[asHosts[i - 1].length];
			int[] tmpASToPorts = new int[asHosts[i - 1].length];
			boolean[] tmpASSslEnabled = new boolean[asHosts[i - 1].length];
			int[] tmpMSFromPorts = new int[msHosts[i - 1].length];
			int[] tmpMSToPorts = new int[msHosts[i - 1].length];
			int[] tmpQSFromPorts = new int[qsHosts[i - 1].length];
			int[] tmpQSToPorts = new int[qsHosts[i - 1].length];

			for (int j = 0; j < asHosts[i - 1].length; j++) {
				// An empty or non-numeric entry throws NumberFormatException. Because an absent
				// host key still yields one host, ASFromPorts_n and ASToPorts_n must hold numbers;
				// with no properties at all, load stops here.
				tmpASFromPorts[j] = Integer.parseInt(asFromPortsStr[j]);
				tmpASToPorts[j] = Integer.parseInt(asToPortsStr[j]);
				// parseBoolean gives true only for "true" in any letter case; any other text,
				// including an empty entry, gives false.
				tmpASSslEnabled[j] = Boolean.parseBoolean(asSslStr[j]);
			}
			for (int j = 0; j < msHosts[i - 1].length; j++) {
				tmpMSFromPorts[j] = Integer.parseInt(msFromPortsStr[j]);
				tmpMSToPorts[j] = Integer.parseInt(msToPortsStr[j]);
			}
			for (int j = 0; j < qsHosts[i - 1].length; j++) {
				// Each QSPorts entry is a range: "9000-9010" gives from 9000 and to 9010. An entry
				// without "-" throws ArrayIndexOutOfBoundsException at fromToStr[1].
				String[] fromToStr = qsPortsStr[j].split("-");
				tmpQSFromPorts[j] = Integer.parseInt(fromToStr[0]);
				tmpQSToPorts[j] = Integer.parseInt(fromToStr[1]);
			}

			asFromPorts[i - 1] = tmpASFromPorts;
			asToPorts[i - 1] = tmpASToPorts;
			asSslEnabled[i - 1] = tmpASSslEnabled;
			msFromPorts[i - 1] = tmpMSFromPorts;
			msToPorts[i - 1] = tmpMSToPorts;
			qsFromPorts[i - 1] = tmpQSFromPorts;
			qsToPorts[i - 1] = tmpQSToPorts;

			// Enabled only when SwitchServers_n splits into two or more entries: "a,b" gives 2 and
			// enables switching; "a" or an absent key gives 1 and leaves the switch rows null.
			channelSwitchEnabled[i - 1] = (getProperty(String.format("SwitchServers_%d", i), "").split(",").length > 1);
			if (channelSwitchEnabled[i - 1]) {
				switchServers[i - 1] = (getProperty(String.format("SwitchServers_%d", i), "")).split(",");
				switchASHosts[i - 1] = (getProperty(String.format("SwitchASHosts_%d", i), "")).split(",");
				switchMSHosts[i - 1] = (getProperty(String.format("SwitchMSHosts_%d", i), "")).split(",");
				switchAnnouncementHosts[i - 1] = (getProperty(String.format("SwitchAnnouncementHost_%d", i), ""))
						.split(",");
				switchQSHosts[i - 1] = (getProperty(String.format("SwitchQSHosts_%d", i), "")).split(",");

				// The same alignment rules as the main lists apply: each switch port and SSL list
				// needs one entry for each switch host of its kind.
				String[] switchASFromPortsStr = (getProperty(String.format("SwitchASFromPorts_%d", i), "")).split(",");
				String[] switchASToPortsStr = (getProperty(String.format("SwitchASToPorts_%d", i), "")).split(",");
				String[] switchASSslStr = (getProperty(String.format("SwitchASSslEnabled_%d", i), "")).split(",");
				String[] switchMSFromPortsStr = (getProperty(String.format("SwitchMSFromPorts_%d", i), "")).split(",");
				String[] switchMSToPortsStr = (getProperty(String.format("SwitchMSToPorts_%d", i), "")).split(",");
				String[] switchQSPortsStr = (getProperty(String.format("SwitchQSPorts_%d", i), "")).split(",");

				int[] tmpSwitchASFromPorts = new int[switchASHosts[i - 1].length];
				int[] tmpSwitchASToPorts = new int[switchASHosts[i - 1].length];
				boolean[] tmpSwitchASSslEnabled = new boolean[switchASHosts[i - 1].length];
				int[] tmpSwitchMSFromPorts = new int[switchMSHosts[i - 1].length];
				int[] tmpSwitchMSToPorts = new int[switchMSHosts[i - 1].length];
				int[] tmpSwitchQSFromPorts = new int[switchQSHosts[i - 1].length];
				int[] tmpSwitchQSToPorts = new int[switchQSHosts[i - 1].length];

				for (int j = 0; j < switchASHosts[i - 1].length; j++) {
					tmpSwitchASFromPorts[j] = Integer.parseInt(switchASFromPortsStr[j]);
					tmpSwitchASToPorts[j] = Integer.parseInt(switchASToPortsStr[j]);
					tmpSwitchASSslEnabled[j] = Boolean.parseBoolean(switchASSslStr[j]);
				}
				for (int j = 0; j < switchMSHosts[i - 1].length; j++) {
					tmpSwitchMSFromPorts[j] = Integer.parseInt(switchMSFromPortsStr[j]);
					tmpSwitchMSToPorts[j] = Integer.parseInt(switchMSToPortsStr[j]);
				}
				for (int j = 0; j < switchQSHosts[i - 1].length; j++) {
					String[] fromToStr = switchQSPortsStr[j].split("-");
					tmpSwitchQSFromPorts[j] = Integer.parseInt(fromToStr[0]);
					tmpSwitchQSToPorts[j] = Integer.parseInt(fromToStr[1]);
				}

				switchASFromPorts[i - 1] = tmpSwitchASFromPorts;
				switchASToPorts[i - 1] = tmpSwitchASToPorts;
				switchSslEnabled[i - 1] = tmpSwitchASSslEnabled;
				switchMSFromPorts[i - 1] = tmpSwitchMSFromPorts;
				switchMSToPorts[i - 1] = tmpSwitchMSToPorts;
				switchQSFromPorts[i - 1] = tmpSwitchQSFromPorts;
				switchQSToPorts[i - 1] = tmpSwitchQSToPorts;
			}

		}

		// The default list is used only when the key is absent; a present but empty value gives
		// one empty code.
		availableLanguageCodes = getProperty("availableLanguageCode", "en,zh_TW,zh_GB,ja,kr").split(",");
		newsLangCodes = getProperty("newsLangCodes", "en,zh_TW");
		defaultLangCode = getProperty("defaultLangCode", "en");

		setTradableOrderList(getProperty("tradableOrderList", ""));
		// Only the text "true", in any letter case, turns this on.
		setTodayOpenPriceDisplay(getProperty("isTodayOpenPriceDisplay", "false").equalsIgnoreCase("true"));
		quoteOnlyUrl = getProperty("quoteOnlyUrl", "");
		aboutUsEn = getProperty("aboutUs_en", "");
		aboutUsZhGb = getProperty("aboutUs_zh_GB", "");
		aboutUsZhTw = getProperty("aboutUs_zh_TW", "");
		apkUrl = getProperty("apkUrl", "");
		registerUrl = getProperty("registerUrl", "");
		forgotPwdWebsite = getProperty("forgotPwdWebsite", "");

		showMarginControl = Boolean.parseBoolean(getProperty("isShowMarginControl", "false"));
		showDividend = Boolean.parseBoolean(getProperty("isShowDividend", "false"));
		Boolean.parseBoolean(getProperty("isShowOptionPositionTab", "false"));
		logoutForBackButton = Boolean.parseBoolean(getProperty("isLogoutForBackButton", "false"));
		pendingOrderRejectPopUp = Boolean.parseBoolean(getProperty("isPendingOrderRejectMsgPopUp", "false"));
		hideMaxDeviation = Boolean.parseBoolean(getProperty("isHideMaxDeviation", "false"));
		showPammSetting = Boolean.parseBoolean(getProperty("isShowPAMMSetting", "false"));
		delayMaxDeviationProduct = getProperty("sDelayMaxDeviationProduct", "");
		delayMaxDeviationFromTo = getProperty("sDelayMaxDeviationFromTo", "1-10");
		defaultDelayMaxDeviationFromTo = getProperty("sDefaultDelayMaxDeviationFromTo", "1-10");
		paymentSite = getProperty("PaymentSite", "");

		combinedSLTPOrder = Boolean.parseBoolean(getProperty("isCombinedSLTPOrder", "false"));

		// Patterns use SimpleDateFormat syntax; an invalid pattern throws IllegalArgumentException
		// when its formatter is built below.
		clientDateFormat = getProperty("ClientDateFormat", "MM/dd/yyyy");
		clientDateTimeFormat = getProperty("ClientDateTimeFormat", "MM/dd/yyyy HH:mm:ss");
		clientTimeFormat = getProperty("ClientTimeFormat", "HH:mm:ss");
		// Replaces the static formatters in DateFormats on every load; Locale.ENGLISH keeps month
		// and day names in English whatever the device locale.
		DateFormats.dateFormat = new SimpleDateFormat(clientDateFormat, Locale.ENGLISH);
		DateFormats.dateTimeFormat = new SimpleDateFormat(clientDateTimeFormat, Locale.ENGLISH);
		DateFormats.timeFormat = new SimpleDateFormat(clientTimeFormat, Locale.ENGLISH);

		// Defaults to true, unlike most flags in load, which default to false.
		showProjectedMargin = Boolean.parseBoolean(getProperty("isShowProjectedMargin", "true"));
		// CFD orders (FEControlManager.isProductTradable) and PRI (isProductAvailable type 11)
		showStrictMargin = Boolean.parseBoolean(getProperty("isShowStrictMargin", "false"));
		showHiddenOrders = Boolean.parseBoolean(getProperty("isShowHiddenOrders", "false"));

		int maxDevMaximumPip = Integer.parseInt(getProperty("nMaxDevMaximumPip", "200"));
		int maxDevMinimumPip = Integer.parseInt(getProperty("nMaxDevMinimumPip", "0"));

		// The default is null rather than empty, so these two getters return null when the key is
		// absent.
		customerServiceEmail = getProperty("CustomerServiceEmail", null);
		otpInfoUrl = getProperty("sOTPInfoUrl", null);

		showSellOptionNotice = Boolean.parseBoolean(getProperty("isShowSellOptionNotice", "false"));

		useLastTradeLot = Boolean.parseBoolean(getProperty("isUseLastTradeLot", "false"));
		showSuccessPendingReply = Boolean.parseBoolean(getProperty("isShowSuccessPendingReply", "false"));
		showConsolidatedPosition = Boolean.parseBoolean(getProperty("isShowConsolidatedPosition", "false"));
		optionOnlyWithPrematurePenalty = Boolean.parseBoolean(getProperty("isOptionOnlyWithPrematurePenalty", "false"));
		// Defaults to -1 when the key is absent; a non-numeric value throws NumberFormatException.
		optionTopStrikeList = Integer.parseInt(getProperty("nOptionTopStrikeList", "-1"));
		showOptionStrikeRangeCheck = Boolean.parseBoolean(getProperty("isShowOptionStrikeRangeCheck", "false"));
		showOptionRefreshPremiumHint = Boolean.parseBoolean(getProperty("isShowOptionRefershPremiumHint", "false"));

		// Account screen switches; each is false unless its key reads "true".
		agentCommissionEnabled = Boolean.parseBoolean(getProperty("isAgentCommissionEnabled", "false"));
		serviceCommissionOnly = Boolean.parseBoolean(getProperty("isServiceCommissionOnly", "false"));
		lockAmountEnabled = Boolean.parseBoolean(getProperty("isLockAmountEnabled", "false"));
		floatingLockAmountEnabled = Boolean.parseBoolean(getProperty("isFloatingLockAmountEnabled", "false"));
		creditMode = Boolean.parseBoolean(getProperty("isCreditMode", "false"));
		marginSettlementMode = Boolean.parseBoolean(getProperty("isMarginSettlementMode", "false"));
		bankingEnabled = Boolean.parseBoolean(getProperty("isBankingEnabled", "false"));
		fundTransferDisabled = Boolean.parseBoolean(getProperty("isFundTransferDisabled", "false"));
		withdrawalHidden = Boolean.parseBoolean(getProperty("isWithdrawalHidden", "false"));
		limitOrderEnabled = Boolean.parseBoolean(getProperty("isLimitOrderEnabled", "false"));
		pendingDisabled = Boolean.parseBoolean(getProperty("isPendingDisabled", "false"));
		showAllOrderStatus = Boolean.parseBoolean(getProperty("isShowAllOrderStatus", "false"));
		// An absent key gives 0; a non-numeric value throws NumberFormatException after every
		// earlier field has already been set.
		accountType = Integer.parseInt(getProperty("nAccountType", "0"));
	}

	/**
	 * A urlMap entry overrides the loaded file for the same key. A key found in neither returns
	 * defaultValue, which may be null. Calling this before load throws NullPointerException, since
	 * urlMap is still null.
	 */
	public String getProperty(String key, String defaultValue) {
		String url = urlMap.get(key);
		if (url == null)
			return properties.getProperty(key, defaultValue);
		else
			return url;
	}

	public boolean isShowMarginControl() {
		return showMarginControl;
	}

	public boolean isShowDividend() {
		return showDividend;
	}

	public boolean isLogoutForBackButton() {
		return logoutForBackButton;
	}

	public boolean isPendingOrderRejectPopUp() {
		return pendingOrderRejectPopUp;
	}

	public boolean isHideMaxDeviation() {
		return hideMaxDeviation;
	}

	public boolean isShowPammSetting() {
		return showPammSetting;
	}

	public boolean isCombinedSLTPOrder() {
		return combinedSLTPOrder;
	}

	public boolean isShowProjectedMargin() {
		return showProjectedMargin;
	}

	public boolean isShowOrderHint() {
		return showOrderHint;
	}

	public boolean isShowSuccessPendingReply() {
		return showSuccessPendingReply;
	}

	public boolean isUseLastTradeLot() {
		return useLastTradeLot;
	}

	public boolean isOrderConfirmEnabled() {
		return orderConfirmEnabled;
	}

	public boolean isAutoCloseEnabled() {
		return autoCloseEnabled;
	}

	public boolean isShowStrictMargin() {
		return showStrictMargin;
	}

	public void setShowOrderHint(boolean b) {
		showOrderHint = b;
	}

	public boolean isForexBranchHidden() {
		return forexBranchHidden;
	}

	public void setForexBranchHidden(boolean forexBranchHidden) {
		this.forexBranchHidden = forexBranchHidden;
	}

	public boolean isShowPriceAlert() {
		return showPriceAlert;
	}

	public void setShowPriceAlert(boolean showPriceAlert) {
		this.showPriceAlert = showPriceAlert;
	}

	public boolean isOrdersRestricted() {
		return ordersRestricted;
	}

	public boolean isShowHiddenOrders() {
		return showHiddenOrders;
	}

	public void setShowHiddenOrders(boolean showHiddenOrders) {
		this.showHiddenOrders = showHiddenOrders;
	}

	public boolean isShowMarginAlert() {
		return showMarginAlert;
	}

	public void setShowMarginAlert(boolean showMarginAlert) {
		this.showMarginAlert = showMarginAlert;
	}

	public boolean isShowMarginAlertHint() {
		return showMarginAlertHint;
	}

	public void setShowMarginAlertHint(boolean showMarginAlertHint) {
		this.showMarginAlertHint = showMarginAlertHint;
	}

	public boolean isOptionTopMarketPriceCheck() {
		return optionTopMarketPriceCheck;
	}

	public void setOptionTopMarketPriceCheck(boolean optionTopMarketPriceCheck) {
		this.optionTopMarketPriceCheck = optionTopMarketPriceCheck;
	}

	public void setAutoCloseFlag(boolean b) {
	}

	public void setShowStrictMarginFlag(boolean b) {
	}

	public void setTradeEnabledFlag(boolean b) {
	}

	public void setTradeEnabled(boolean b) {
		tradeEnabled = b;
	}

	public boolean isTradeEnabled() {
		return tradeEnabled;
	}

	public void setDecimalValue(BigDecimal bd) {

	}

	public void setDecimalAmount(BigDecimal bd) {

	}

	public void setShowSellOptionNoticeFlag(boolean b) {
	}

	public void setAutoCloseEnabled(boolean autoCloseEnabled) {
		this.autoCloseEnabled = autoCloseEnabled;
	}

	public void setOrderConfirmEnabled(boolean orderConfirmEnabled) {
		this.orderConfirmEnabled = orderConfirmEnabled;
	}

	public void setShowStrictMargin(boolean showStrictMargin) {
		this.showStrictMargin = showStrictMargin;
	}

	public void setPendingEnabled(boolean pendingEnabled) {
		this.pendingEnabled = pendingEnabled;
	}

	public void setOrderHintFlag(boolean b) {
	}

	public void setPendingOrderRejectFlag(boolean b) {
	}

	public void setShowMarginControlFlag(boolean b) {
	}

	public void setPendingEnabledFlag(boolean b) {
	}

	public void setIndexCount(int count) {
	}

	public int getOrderMaxCount() {
		return orderMaxCount;
	}

	/**
	 * getOrderMaxCount returns 0 until this is called; load does not set it.
	 */
	public void setOrderMaxCount(int count) {
		orderMaxCount = count;
	}

	public void setChannelCountHint(int count) {
	}

	public void setRetryCount(int count) {
	}

	public void setTimeoutCount(int count) {
	}

	public void setChannelIndex(int index) {
	}

	public void setLimitCount(int count) {
	}

	public void setTradableOrderList(String tradableOrderList) {
		this.tradableOrderList = tradableOrderList;
	}

	public boolean isPendingEnabled() {
		return pendingEnabled;
	}

	public boolean isShowConsolidatedPosition() {
		return showConsolidatedPosition;
	}

	public boolean isAgentCommissionEnabled() {
		return agentCommissionEnabled;
	}

	public boolean isServiceCommissionOnly() {
		return serviceCommissionOnly;
	}

	public boolean isLockAmountEnabled() {
		return lockAmountEnabled;
	}

	public boolean isFloatingLockAmountEnabled() {
		return floatingLockAmountEnabled;
	}

	public boolean isCreditMode() {
		return creditMode;
	}

	public boolean isMarginSettlementMode() {
		return marginSettlementMode;
	}

	public boolean isBankingEnabled() {
		return bankingEnabled;
	}

	public boolean isFundTransferDisabled() {
		return fundTransferDisabled;
	}

	public boolean isWithdrawalHidden() {
		return withdrawalHidden;
	}

	public boolean isLimitOrderEnabled() {
		return limitOrderEnabled;
	}

	public boolean isPendingDisabled() {
		return pendingDisabled;
	}

	public boolean isShowAllOrderStatus() {
		return showAllOrderStatus;
	}

	public int getAccountType() {
		return accountType;
	}

	/**
	 * The branch's nPaymentEnable: the deposit link (PaymentSite) is offered.
	 */
	public boolean isDepositEnabled() {
		// paymentEnable is false until setPaymentEnable is called; load never touches it.
		return paymentEnable;
	}

	/**
	 * The branch's nMarginOutMultiply, the minimum amount of a withdrawal or transfer.
	 */
	public int getMarginOutMultiply() {
		// Zero until setMarginOutMultiply is called.
		return marginOutMultiply;
	}

	public void setServiceCommission(boolean serviceCommission) {
		this.serviceCommission = serviceCommission;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public void setSwiftWithdrawalShow(boolean swiftWithdrawalShow) {
		this.swiftWithdrawalShow = swiftWithdrawalShow;
	}

	public void setDisableNewsDetails(boolean disableNewsDetails) {
		this.disableNewsDetails = disableNewsDetails;
	}

	public void setDemo(boolean demo) {
		this.demo = demo;
	}

	public void setDetailedCommissionShow(boolean detailedCommissionShow) {
		this.detailedCommissionShow = detailedCommissionShow;
	}

	public void setCfdInterestWording(boolean cfdInterestWording) {
		this.cfdInterestWording = cfdInterestWording;
	}

	public void setRolloverCharge(boolean rolloverCharge) {
		this.rolloverCharge = rolloverCharge;
	}

	public void setTimeOrderEnabled(boolean timeOrderEnabled) {
		this.timeOrderEnabled = timeOrderEnabled;
	}

	public void setHideCommission(boolean hideCommission) {
		this.hideCommission = hideCommission;
	}

	public void setInternalTransferOnly(boolean internalTransferOnly) {
		this.internalTransferOnly = internalTransferOnly;
	}

	/**
	 * The value read back by isDepositEnabled.
	 */
	public void setPaymentEnable(boolean paymentEnable) {
		this.paymentEnable = paymentEnable;
	}

	public void setCreditStrikeEnabled(boolean creditStrikeEnabled) {
		this.creditStrikeEnabled = creditStrikeEnabled;
	}

	public void setPriEnabled(boolean priEnabled) {
		this.priEnabled = priEnabled;
	}

	public void setGenOptionEnabled(boolean genOptionEnabled) {
		this.genOptionEnabled = genOptionEnabled;
	}

	public void setOptionTrading(boolean optionTrading) {
		this.optionTrading = optionTrading;
	}

	public void setFxTrading(boolean fxTrading) {
		this.fxTrading = fxTrading;
	}

	public void setMaxDeviationShow(boolean maxDeviationShow) {
		this.maxDeviationShow = maxDeviationShow;
	}

	public void setShowFullTenor(boolean showFullTenor) {
		this.showFullTenor = showFullTenor;
	}

	public void setTimeOrderBarrierRangePercent(int timeOrderBarrierRangePercent) {
		this.timeOrderBarrierRangePercent = timeOrderBarrierRangePercent;
	}

	public void setTimeOrderMinInterval(int timeOrderMinInterval) {
		this.timeOrderMinInterval = timeOrderMinInterval;
	}

	public void setTimeOrderWeekRange(int timeOrderWeekRange) {
		this.timeOrderWeekRange = timeOrderWeekRange;
	}

	public void setTimeOrderMinBeforeDayend(int timeOrderMinBeforeDayend) {
		this.timeOrderMinBeforeDayend = timeOrderMinBeforeDayend;
	}

	public void setTimeOrderMinAfterDayend(int timeOrderMinAfterDayend) {
		this.timeOrderMinAfterDayend = timeOrderMinAfterDayend;
	}

	public void setTimeOrderProtection(int timeOrderProtection) {
		this.timeOrderProtection = timeOrderProtection;
	}

	/**
	 * Stored as given without a range check, so 0 or negative values reach getMarginOutMultiply
	 * unchanged.
	 */
	public void setMarginOutMultiply(int marginOutMultiply) {
		this.marginOutMultiply = marginOutMultiply;
	}

	public void setCreditPerLot(BigDecimal creditPerLot) {
		this.creditPerLot = creditPerLot;
	}

	public void setCreditStrikePoint(BigDecimal creditStrikePoint) {
		this.creditStrikePoint = creditStrikePoint;
	}
}
