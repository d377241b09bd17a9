/*
 * Bridges ad requests from web content to the Google Mobile Ads SDK. JavaScript first calls init,
 * which reads the ad list from the SDK config into adInfoMap, initializes the SDK and reports
 * onInit. Later, cache(name) loads an interstitial or rewarded ad by its configured type, and
 * show(name) displays it. Load, full-screen and paid callbacks update the held ad and post events
 * back to the page. Only one ad of each format is held, so a later load replaces an earlier one
 * whatever its name.
 */
package com.telsaro.plugins;

import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.facebook.ads.AdSettings;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript bridge for AdMob interstitial and rewarded ads. Every result is reported back as a
 * call on telsaro.rewardedAdsManager.plugin.
 */
public class AdMobPlugin extends AndroidWebViewPlugin {
	private static final String TAG = AdMobPlugin.class.getSimpleName();

	private boolean testEnabled = false;
	/**
	 * Filled from config during init, replaced wholesale by setTestDevices, and extended with
	 * TEST_DEVICES once the SDK has initialized.
	 */
	private ArrayList<String> testDevices = new ArrayList<>();
	private final static List<String> TEST_DEVICES = Arrays.asList("e8179631-e64c-410c-bc99-fb08733cf1fc",
			"45f0caa5-d1ab-4b03-8e09-a0b63b17c181", "702110E45F5621A62417F91047FBF2D6");
	/**
	 * When true, each ad request carries the "npa" extra set to "1" for the AdMob adapter.
	 */
	private boolean gdpr = false;
	/**
	 * Filled only by init; before that every lookup returns null, so cache and show do nothing.
	 */
	private HashMap<String, AdInfo> adInfoMap = new HashMap<>();

	/**
	 * Set when a load succeeds; cleared when the ad is shown or dismissed, or when a load fails.
	 */
	private InterstitialAd interstitialAd = null;
	private RewardedAd rewardedAd = null;

	private OnPaidEventListener onPaidEventListener = null;

	public AdMobPlugin(WebView webView, BaseAppActivity activity_) {
		super(webView, activity_);
	}
	
	@JavascriptInterface
	public void cache(final String name) {
		Log.d(TAG, "cache " + name);
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (isValidInterstitialAd(name)) {
					loadInterstitialAd(name);
				} else if (isValidRewardedVideo(name)) {
					loadRewardedAd(name);
				}
			}
		});
	}

	@JavascriptInterface
	public void show(final String name) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (interstitialAd != null && isValidInterstitialAd(name)) {
					interstitialAd.show(activity);
				}

				if (rewardedAd != null && isValidRewardedVideo(name)) {
					rewardedAd.show(activity, new OnUserEarnedRewardListener() {
						@Override
						public void onUserEarnedReward(RewardItem reward) {
							AdMobPlugin.this.onUserEarnedReward(name, reward);
						}
					});
				}
			}
		});
	}

	/**
	 * The reward type and amount are only logged; JavaScript receives onReward with no arguments.
	 */
	private void onUserEarnedReward(String name, RewardItem reward) {
		String rewardItemType = reward.getType();
		int rewardItemAmount = reward.getAmount();

		AdInfo info = getAdInfo(name);
		String mediationAdapter = info.adapter;
		Log.d(TAG, "Rewarded onRewarded " + mediationAdapter + " - " + reward.toString());
		postJavascript("telsaro.rewardedAdsManager.plugin.onReward()");
	}

	private void onAdFailedToLoad(String name, AdInfo info, LoadAdError loadAdError) {
		// "admob" here means that the default Admob ad is failed to Load
		info.adapter = "admob";
		// The error text goes through encode before it is placed inside a single-quoted JavaScript
		// string.
		postJavascript("telsaro.rewardedAdsManager.plugin.onAdFailedToLoad('" + name + "', '"
				+ encode(getErrorMsg(loadAdError.getCode()) + " - " + loadAdError.getMessage()) + "')");
	}

	private void onAdLoaded(String name, AdInfo info, String mediationAdapter) {
		info.adapter = mediationAdapter;
		postJavascript("telsaro.rewardedAdsManager.plugin.onAdLoaded('" + name + "')");
	}

	/**
	 * Dismissal and show failure both report onAdClosed, so the page treats them the same way.
	 */
	private void onAdDismissedFullScreenContent(String name, AdInfo info) {
		postJavascript("telsaro.rewardedAdsManager.plugin.onAdClosed('" + name + "')");
	}

	private void onAdFailedToShowFullScreenContent(String name, AdInfo info) {
		postJavascript("telsaro.rewardedAdsManager.plugin.onAdClosed('" + name + "')");
	}

	private void onAdShowedFullScreenContent(String name, AdInfo info) {
		postJavascript("telsaro.rewardedAdsManager.plugin.onAdOpened('" + name + "')");
	}

	private void onPaidEvent(AdValue adValue, String mediationAdapter) {
		if (onPaidEventListener != null) {
			onPaidEventListener.onPaidEvent(adValue);
		}

		// Micros are converted to currency units; for example, 1500000 micros is posted as 1.5.
		postJavascript("telsaro.rewardedAdsManager.plugin.onPaidEvent(" + adValue.getValueMicros() / 1e6 + ")");
	}

	private void loadRewardedAd(String name) {
		AdInfo info = getAdInfo(name);

		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		// disable personalized ads for admob
		if (gdpr) {
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}
		RewardedAd.load(activity, info.id, adRequestBuilder.build(), new RewardedAdLoadCallback() {
			@Override
			public void onAdLoaded(RewardedAd loadedRewardedAd) {
				String mediationAdapter = getMediationAdapter(loadedRewardedAd.getResponseInfo());
				Log.d(TAG, "Rewarded onAdLoaded  - " + mediationAdapter);
				// Stored before the callbacks are attached, so show can find the ad as soon as
				// JavaScript hears onAdLoaded.
				rewardedAd = loadedRewardedAd;
				AdMobPlugin.this.onAdLoaded(name, info, mediationAdapter);

				onRewardedAdLoaded(loadedRewardedAd, name, mediationAdapter);
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				Log.d(TAG, "Rewarded onAdFailedToLoad - " + loadAdError.toString());
				rewardedAd = null;
				AdMobPlugin.this.onAdFailedToLoad(name, info, loadAdError);
			}
		});
	}

	private void onRewardedAdLoaded(RewardedAd loadedRewardedAd, String name, final String mediationAdapter) {
		AdInfo info = getAdInfo(name);
		loadedRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdDismissedFullScreenContent() {
				Log.d(TAG, "Rewarded onAdDismissedFullScreenContent");
				// Clearing the ad on show and on dismissal stops the same ad from being shown
				// twice.
				rewardedAd = null;
				AdMobPlugin.this.onAdDismissedFullScreenContent(name, info);
			}

			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
				Log.d(TAG, "Rewarded onAdFailedToShowFullScreenContent - " + adError.toString());
				AdMobPlugin.this.onAdFailedToShowFullScreenContent(name, info);
			}

			@Override
			public void onAdShowedFullScreenContent() {
				Log.d(TAG, "Rewarded onAdShowedFullScreenContent");
				rewardedAd = null;
				AdMobPlugin.this.onAdShowedFullScreenContent(name, info);
			}
		});

		loadedRewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
			@Override
			public void onPaidEvent(AdValue adValue) {
				Log.d(TAG, "Rewarded onPaidEvent - " + adValue.toString());
				AdMobPlugin.this.onPaidEvent(adValue, mediationAdapter);
			}
		});
	}

	/**
	 * Mirrors loadRewardedAd for interstitials, with the same personalization extra.
	 */
	private void loadInterstitialAd(final String name) {
		AdInfo info = getAdInfo(name);

		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		if (gdpr) {
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}
		InterstitialAd.load(activity, info.id, adRequestBuilder.build(), new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(final InterstitialAd loadedInterstitialAd) {
				String mediationAdapter = getMediationAdapter(loadedInterstitialAd.getResponseInfo());
				Log.d(TAG, "Interstitial onAdLoaded - " + mediationAdapter);
				interstitialAd = loadedInterstitialAd;
				AdMobPlugin.this.onAdLoaded(name, info, mediationAdapter);

				onInterstitialAdLoaded(interstitialAd, name, mediationAdapter);
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				Log.d(TAG, "Interstitial onAdFailedToLoad " + loadAdError.toString());
				interstitialAd = null;
				AdMobPlugin.this.onAdFailedToLoad(name, info, loadAdError);
			}
		});
	}

	private void onInterstitialAdLoaded(InterstitialAd loadedInterstitialAd, String name, String mediationAdapter) {
		AdInfo info = getAdInfo(name);
		loadedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdDismissedFullScreenContent() {
				Log.d(TAG, "Interstitial onAdDismissedFullScreenContent");
				interstitialAd = null;
				AdMobPlugin.this.onAdDismissedFullScreenContent(name, info);
			}

			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
				Log.d(TAG, "Interstitial onAdFailedToShowFullScreenContent - " + adError.toString());
				AdMobPlugin.this.onAdFailedToShowFullScreenContent(name, info);
			}

			@Override
			public void onAdShowedFullScreenContent() {
				Log.d(TAG, "Interstitial onAdShowedFullScreenContent");
				interstitialAd = null;
				AdMobPlugin.this.onAdShowedFullScreenContent(name, info);
			}
		});

		loadedInterstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
			@Override
			public void onPaidEvent(AdValue adValue) {
				Log.d(TAG, "Interstitial onPaidEvent - " + adValue.toString());
				AdMobPlugin.this.onPaidEvent(adValue, mediationAdapter);
			}
		});
	}

	public void setOnPaidEventListener(OnPaidEventListener listener) {
		this.onPaidEventListener = listener;
	}

	/**
	 * Falls back to the AdMobAdapter class name when there is no response info or the lookup
	 * throws.
	 */
	private String getMediationAdapter(ResponseInfo responseInfo) {
		String className = AdMobAdapter.class.getName();
		try {
			if (responseInfo != null) {
				className = responseInfo.getMediationAdapterClassName();
			}
		} catch (Throwable e) {
			Log.e(TAG, "getMediationAdapterClassName error", e);
		}

		Log.d(TAG, "getMediationAdapter className - " + className);

		return className;
	}

	/**
	 * adapter starts as "admob" and is overwritten on each load success or failure.
	 */
	private class AdInfo {
		String name = "";
		String type = "";
		String id = "";
		String adapter = "admob";
	}
	
	@JavascriptInterface
	public void init() throws JSONException {
		String config = Utils.loadSDKBoxConfig(activity);
		JSONObject admobConfig = new JSONObject(config).getJSONObject("android").getJSONObject("AdMob");
		if ("amazon".equals(Utils.getSource(activity))) {
			JSONObject amazonConfig = new JSONObject(config).getJSONObject("amazon");
			if (amazonConfig.has("AdMob")) {
				admobConfig = amazonConfig.getJSONObject("AdMob");
			}
		}

		testEnabled = admobConfig.getBoolean("test");
		if (testEnabled) {
			testDevices.add(generateTestDeviceId());
		}
		if (admobConfig.has("testdevice")) {
			// setTestDevices replaces the whole list, so it drops the generated id added just
			// above.
			setTestDevices(admobConfig.getString("testdevice"));
		}

		if (admobConfig.has("gdpr")) {
			gdpr = admobConfig.getBoolean("gdpr");
		}

		JSONObject ads = admobConfig.getJSONObject("ads");
		for(Iterator<String> iterator = ads.keys(); iterator.hasNext();) {
			String name = iterator.next();
			JSONObject ad = ads.getJSONObject(name);
			String type = ad.getString("type");
			if(!"interstitial".equalsIgnoreCase(type) && !"rewarded_video".equalsIgnoreCase(type)) {
				Log.d(TAG, "invalid ad type: " + type);
				continue;
			}

			AdInfo info = new AdInfo();
			info.name = name;
			info.type = ad.getString("type");
			info.id = ad.getString("id");

			Log.d(TAG, "loaded " + info.type + " - " + info.id);

			adInfoMap.put(name, info);
		}

		// Initialize the Google Mobile Ads SDK.
		MobileAds.initialize(activity, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
				Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
				for (String adapterClass : statusMap.keySet()) {
					AdapterStatus status = statusMap.get(adapterClass);
					Log.d(TAG, String.format(
									"Adapter name: %s, Description: %s, Latency: %d",
									adapterClass, status.getDescription(), status.getLatency()));
				}

				// The fixed ids are appended after init; the list goes to both the AdMob request
				// configuration, with the G content rating, and the Audience Network settings.
				testDevices.addAll(TEST_DEVICES);
				RequestConfiguration configuration = new RequestConfiguration.Builder()
						.setTestDeviceIds(testDevices)
						.setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
						.build();
				MobileAds.setRequestConfiguration(configuration);
				AdSettings.addTestDevices(testDevices);

				// JavaScript is told about init only after the SDK has completed it.
				postJavascript("telsaro.rewardedAdsManager.plugin.onInit()");
			}
		});
	}

	private AdInfo getAdInfo(String name) {
		return adInfoMap.get(name);
	}

	private boolean isAndroidSimulator() {
		// Matches any product name containing "sdk", for example "sdk_gphone_x86".
		return Build.PRODUCT.matches(".*_?sdk_?.*");
	}
	
	private String generateTestDeviceId() {
		if (isAndroidSimulator()) {
			return "B3EEABB8EE11C2BE770B684D95219ECB";
		} else {
			// On a device, the test id is the uppercase MD5 hex of ANDROID_ID.
			return MD5(Settings.Secure.getString(activity.getContentResolver(), 
					    Settings.Secure.ANDROID_ID)).toUpperCase();
		}
	}
	
	private String MD5(String md5) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] array = md.digest(md5.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// OR-ing with 0x100 forces three hex digits, and substring keeps the last two; for
				// example, byte 0x0A gives "10a" and then "0a".
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		// Reached only when MD5 is unavailable.
		return null;
	}
		
	/**
	 * A null or blank token leaves the list unchanged. "kGADSimulatorID" maps to the emulator id.
	 * Any other token is split on commas without trimming, so "A, B" gives "A" and " B".
	 */
	private void setTestDevices(String token) {
		boolean isInvalid = (token == null || token.trim().length() == 0);
		
		if (!isInvalid) {
			boolean isSimulator = token.equals("kGADSimulatorID");
			if (isSimulator) {
				testDevices = new ArrayList<String>();
				testDevices.add("B3EEABB8EE11C2BE770B684D95219ECB");
			} else {
				testDevices = new ArrayList<String>(Arrays.asList(token.split(",")));
			}
			final int size = testDevices.size();
			for (int i = 0; i < size; ++i) {
				Log.d(TAG, "device " + i + ": " + testDevices.get(i));
			}
		}
	}

	private boolean isValidRewardedVideo(String name) {
		AdInfo info = getAdInfo(name);
		// Unknown names give false; the type is compared without regard to case.
		return info != null && "rewarded_video".equalsIgnoreCase(info.type);
	}

	private boolean isValidInterstitialAd(String name) {
		AdInfo info = getAdInfo(name);
		return info != null && "interstitial".equalsIgnoreCase(info.type);
	}

	private String getErrorMsg(int errorCode) {
		switch (errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			return "ERROR_CODE_INTERNAL_ERROR";
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			return "ERROR_CODE_INVALID_REQUEST";
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			return "ERROR_CODE_NETWORK_ERROR";
		case AdRequest.ERROR_CODE_NO_FILL:
			return "ERROR_CODE_NO_FILL";
		default:
			// Codes other than the four listed fall through to this text.
			return "UNKNOW ERROR";
		}
	}
}
