package com.evvolia.googleinappv2;

// GooglePurchaseCallback: 콜백함수 모음집
public interface GooglePurchaseCallback {
	// purchaseFinished: 구매완료 이후 callback
	void purchaseFinished(int idx);
	// inappFinishFailed: 구매 실패후 callback
	void inappFinishFailed();
	// purchaseConsumed: 소비 성공 이후 callback
	void purchaseConsumed(int idx);
	// inappConsumeFailed: 소비 실패 이후 callback
	void inappConsumeFailed();
	// inappPriceInfo: Product ID가격 정보 callback
	void inappPriceInfo(String strPrices);
}
