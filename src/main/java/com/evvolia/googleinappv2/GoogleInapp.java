package com.evvolia.googleinappv2;

import android.app.Activity;
import android.content.Intent;

import com.evvolia.util.IabHelper;
import com.evvolia.util.IabResult;
import com.evvolia.util.Inventory;
import com.evvolia.util.Purchase;
import com.evvolia.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

// Google인앱 처리 Class
public class GoogleInapp {
	final String TAG = "GoogleIab";

	// mHelper: IabHelper Object 생성
	IabHelper mHelper;
	// REQUEST_CODE: onActivityResult호출시 인밴 Purchase Request Code확인변수
	public static int REQUEST_CODE = 1001001;
	// 구매 결과를 전달받는 Callback Interface
	GooglePurchaseCallback _callback = null;
	Activity activity;
	String GAMEID = null;
	String GAMETYPE = null;

	// _idx: 인밴용 Product ID Index
	private int _idx;
	// _pids: 전달받은 Product ID String Array
	private String[] _pids;

	// GoogleInapp: 생성자함수
	public GoogleInapp(Activity act, String gameID, String gameType,
			String[] pids, GooglePurchaseCallback pcallback, boolean isDebug) {
		activity = act;
		GAMEID = gameID;
		GAMETYPE = gameType;
		_pids = pids;
		_callback = pcallback;

		// Create the helper, passing it our context, the game id and the game type
		mHelper = new IabHelper(act, gameID, gameType);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(isDebug);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				List<String> moreSkus = new ArrayList<String>();
				// SKUs are queried in _pids order, so prices and indexes line up with the caller's
				// array.
				for (int i = 0; i < _pids.length; i++)
					moreSkus.add(_pids[i]);
				// Passing true also fetches SKU details, which the price string built below needs.
				mHelper.queryInventoryAsync(true, moreSkus, mGotInventoryListener);
			}
		});
	}

	// GoogleIab::purchase: 실구매 함수, 전달받은 Index값에 대한 구매요청
	public void purchase(int idx) {
		// Pids에 전달받은 index가 존재하는지 먼저 체크
		if (idx < _pids.length) {
			// Kept so the purchase and single-consume listeners can report this index back.
			_idx = idx;
			// Inapp puchase
			try {
				// An exception while starting the flow is only printed, and no callback fires.
				mHelper.launchPurchaseFlow(activity, _pids[_idx], REQUEST_CODE,
						mPurchaseFinishedListener, "inapp");
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	}
	
	// onDestroy: 해당 Activity의 Destroy와 동기화를 시키기 위한 함수
	public void onDestroy() {
		// very important:
		if (mHelper != null) {
			mHelper.dispose();
			// Setting mHelper to null makes every listener below return early after disposal.
			mHelper = null;
		}
	}

	// onActivityResult: Activity 결과를 IabHelper에 전달하는 함수
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper == null)
			return;
		// Pass on the activity result to the helper for handling
		if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
		}

	}
	
	// mGotInventoryListener: 인벤토리 조회 결과값을 가져오기 위한 함수
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure())
				return;

			// A failure while building prices is caught here, so owned purchases below are still
			// consumed.
			try {
				if (_callback != null) {

					// Prices are joined with "|" in _pids order; for example, two products give
					// "p0|p1".
					String strPrices = "";
					for (int i = 0; i < _pids.length; i++) {
						SkuDetails skuDet = inventory.getSkuDetails(_pids[i]);
						if (i == 0) {
							strPrices = skuDet.getPrice();
						} else {
							strPrices = strPrices + "|" + skuDet.getPrice();
						}

					}
					_callback.inappPriceInfo(strPrices);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Consume every owned "inapp" purchase
			ArrayList<Purchase> purchases = new ArrayList<Purchase>();
			// Purchases still owned from an earlier session are consumed here, so purchaseConsumed
			// can arrive without a purchase() call.
			for (String s : _pids) {
				if (inventory.hasPurchase(s)) {
					Purchase purchase = inventory.getPurchase(s);
					purchases.add(purchase);
				}
			}
			if (purchases.size() > 0)
				mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);

		}
	};

	// In-app 1번 처리 위한 함수
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Reports _idx, the index from the most recent purchase() call.
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			// We know this is the "inapp" purchase.
			if (result.isSuccess()) {
				if (_callback != null)
					_callback.purchaseConsumed(_idx);

			} else {
				if (_callback != null)
					_callback.inappConsumeFailed();

			}
		}
	};

	// mConsumeMultiFinishedListener: In-app 다중 처리를 위한 함수
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		public void onConsumeMultiFinished(List<Purchase> purchases,
				List<IabResult> results) {
			for (int i = 0; i < purchases.size(); i++) {
				// We know this is "inapp" Purchase type
				if (results.get(i).isSuccess()) {
					// If no pid matches the SKU, index 0 is reported.
					int idx = 0;
					for (int k = 0; k < _pids.length; k++) {
						if (purchases.get(i).getSku().equals(_pids[k])) {
							idx = k;
						}
					}

					if (_callback != null)
						_callback.purchaseConsumed(idx);
				} else {
					if (_callback != null)
						_callback.inappConsumeFailed(); // callback
				}

			}

		}

	};

	// 구매 완료 결과를 받아오기 위한 Listener
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			// A failed purchase is not consumed, and a SKU other than _pids[_idx] gets neither a
			// callback nor a consume.
			if (result.isFailure()) {
				if (_callback != null)
					_callback.inappFinishFailed();
				return;
			} else if (purchase.getSku().equals(_pids[_idx])) {

				if (_callback != null)
					_callback.purchaseFinished(_idx);

				// Consumed right after purchaseFinished, so the product can be bought again.
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				return;
			}

		}
	};

	void tempFunc() {

	}


}
