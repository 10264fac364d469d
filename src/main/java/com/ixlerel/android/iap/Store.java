/*
 * Wraps the Play Billing client in one process-wide object that connects, caches details of
 * registered one-time (type 1) and subscription (type 2) products, launches purchase flows and
 * reports each purchase to a server in three HTTP steps. buy and consume use /payment/invoice and
 * /payment/consume, while buy3 and consumepurchase use /payment/request and /payment/complete with
 * IapVersion 3 headers. Both paths then consume or acknowledge on Play and post /payment/purchase,
 * and isIapVersion3 picks the path taken when Play reports a purchase. init must run first, and
 * products should be added before setup finishes, because details are queried then and buys search
 * only those caches.
 */
package com.ixlerel.android.iap;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance is reached through getInstance, and its billing client and callbacks are
 * replaced whenever init runs again.
 */
public class Store {

	/**
	 * Identity values sent with the server calls. performHttpRequestWithRetry adds playerToken and
	 * applicationId as headers on every request, and the invoice, consume and purchase bodies also
	 * carry applicationId, playerId and userId. The version 3 bodies carry none of them. The
	 * setters below ignore null or blank input, except for the token, so these defaults stay until
	 * real values arrive.
	 */
	public static String playerToken = "";
	public static String playerId = "0";
	public static String userId = "0";
	public static String applicationId = "000000000";
	
	/**
	 * Chooses in onPurchasesUpdated whether a completed purchase goes through consumepurchase
	 * (true) or consume (false). Nothing in this class sets it, so it has to be set to match
	 * whichever buy method the app uses.
	 */
	public static boolean isIapVersion3 = false;

	/** Billing System */

	private BillingClient mBillingClient;


	/**
	 * Set by init. activity builds the billing client, launches flows, posts work to the UI thread
	 * and serves as the HTTP request context, so these calls need init to have run.
	 */
	public Activity activity = null;
	public Context context = null;
	public Resources resources = null;
	public String packageName = null;
	/**
	 * getInstance creates this on its first call, and every later call returns the same object.
	 */
	private static Store store = null;
	private BuyCallback buyCallback;
	private ServiceCallback serviceCallback;
	/**
	 * Registered products, one entry per productId, because addProduct compares ids rather than
	 * relying on set equality. Type 1 is INAPP and type 2 is SUBS; other types are stored but
	 * never queried.
	 */
	private HashSet<ProductItem> productList = null;
	/**
	 * Maps productId to the JSON string built by skuDetailsToJson, and subsDetailListJson does the
	 * same for subscriptions with subsDetailsToJson. queryProduct fills both maps, and getProduct
	 * reads them for prices.
	 */
	private HashMap<String, String> skuDetailListJson;
	private HashMap<String, String> subsDetailListJson;
	/**
	 * Read and written under connectionLock. volatile also lets unlocked reads see the latest
	 * value. isConnecting is set in clientConnect and cleared when setup finishes, when the
	 * service disconnects, or when clientDisconnect runs.
	 */
	private volatile boolean isConnecting = false;
	private volatile boolean isDisconnecting = false;
	private final Object connectionLock = new Object();


	/**
	 * Parallel lists read together by getOwnedPurchaseDataList. Entry i of each list must describe
	 * the same purchase, and the signature and SKU lists must be at least as long as the purchase
	 * data list.
	 */
	public ArrayList<String> ownedSkus = new ArrayList<String>();
	public ArrayList<String> ownedPurchaseDataList = new ArrayList<String>();
	public ArrayList<String> ownedSignatureList = new ArrayList<String>();

	/**
	 * Raw details appended by queryProduct. buy and buy3 pass these ProductDetails objects to the
	 * billing flow, and isProductSubs uses them to classify an id.
	 */
	private List<ProductDetails> skuDetailsList;
	private List<ProductDetails> subsDetailsList;

	/**
	 * Read by restore, which serializes each record's first product, token and time.
	 */
	public static List<PurchaseHistoryRecord> historyPurchaseDataList = new ArrayList<PurchaseHistoryRecord>();

	/**
	 * Creates the instance on the first call. On every call it also recreates any of the five
	 * collections that is null, so callers can rely on productList and the detail caches being
	 * non-null after it returns.
	 */
	public static Store getInstance() {
		if (Store.store == null) {
			Store.store = new Store();
		}
		if (Store.store.productList == null){
			Store.store.productList = new HashSet<ProductItem>();
		}
		if (Store.store.skuDetailListJson == null) {
			Store.store.skuDetailListJson = new HashMap<String, String>();
		}
		if (Store.store.skuDetailsList == null) {
			Store.store.skuDetailsList = new ArrayList<ProductDetails>();
		}
		if (Store.store.subsDetailsList == null) {
			Store.store.subsDetailsList = new ArrayList<ProductDetails>();
		}
		if (Store.store.subsDetailListJson == null) {
			Store.store.subsDetailListJson = new HashMap<String, String>();
		}
		return Store.store;
	}
	/**
	 * Stored as given, even when null or empty, unlike the setters below. The value goes out as
	 * the PlayerToken header on the next request and on every retry.
	 */
	public void setPlayerToken(String str){
		playerToken = str;
	}

	public void setPlayerId(String str){
		// Blank or null input keeps the previous value, so "0" stays until a real id arrives.
		if(!isNullOrEmpty(str))
			playerId = str;
	}

	public void setUserId(String str){
		if(!isNullOrEmpty(str))
			userId = str;
	}

	public void setApplicationId(String str){
		if(!isNullOrEmpty(str))
			applicationId = str;
	}

	private boolean testfailcase = false;
	/**
	 * Returns false for DISCONNECTED, CLOSED and CONNECTING, and true for CONNECTED or any other
	 * state. queryProduct uses it to decide whether to start a reconnect instead of querying.
	 */
	public boolean clientAvailableCheck() {
		synchronized (connectionLock) {
			if (mBillingClient != null) {
				int connectionState = mBillingClient.getConnectionState();
				if (connectionState == BillingClient.ConnectionState.DISCONNECTED || 
					connectionState == BillingClient.ConnectionState.CLOSED) {
					return false;
				}
				else if (connectionState == BillingClient.ConnectionState.CONNECTING) {
					SLog.d("BillingClient is currently connecting...");
					return false;
				}
				else {
					// CONNECTED 상태
					return true;
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * Builds a new billing client and starts connecting, unless a connection is already in
	 * progress or established. The checks and the setting of isConnecting happen together under
	 * connectionLock, so when two callers race, the second one sees isConnecting and returns. The
	 * client itself is built after the lock is released.
	 */
	public void clientConnect() {
		synchronized (connectionLock) {
			// context is set by init just before it calls here, so a null context means init has
			// not run.
			if (context == null) {
				SLog.d("Cannot connect: context is null");
				return;
			}
			
			// 이미 연결 중이면 중복 연결 방지
			if (isConnecting) {
				SLog.d("Connection already in progress, skipping duplicate request");
				return;
			}
			
			// 연결 해제 중이면 대기
			if (isDisconnecting) {
				SLog.d("Disconnection in progress, cannot connect now");
				return;
			}
			
			// 기존 연결 확인
			if (mBillingClient != null) {
				// A client that is connected or connecting is kept as it is, so calling again has
				// no effect. A DISCONNECTED or CLOSED client is ended before mBillingClient is
				// overwritten below.
				int currentState = mBillingClient.getConnectionState();
				if (currentState == BillingClient.ConnectionState.CONNECTED) {
					SLog.d("BillingClient already connected, skipping connection");
					return;
				}
				if (currentState == BillingClient.ConnectionState.CONNECTING) {
					SLog.d("BillingClient already connecting, skipping duplicate connection");
					return;
				}
				// 기존 BillingClient가 있다면 먼저 연결 해제
				SLog.d("Ending existing connection before creating new one");
				mBillingClient.endConnection();
			}
			
			// Cleared again by the setup or disconnect callbacks registered in startConnection.
			isConnecting = true;
			SLog.d("Starting new BillingClient connection");
		}

		PurchasesUpdatedListener purchasesUpdatedListener =
				new PurchasesUpdatedListener() {

					/**
					 * {@code onPurchasesUpdated} called on the android developer api:
					 *
					 * <ul>
					 *   <li>CLICK ON AN ITEM IN APP(BUY)
					 *   <li>YOUR APP HAS BEEN RELAUNCHED
					 * </ul>
					 */
					@Override
					public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
						// Results are reported through buyCallback, which init stores. When it is
						// null, cancel and failure reports are dropped, but PURCHASED items are
						// still sent on to the server path.
						int responseCode = billingResult.getResponseCode();
						SLog.d("Purchase update received: " + billingResultToString(responseCode) + " (" + responseCode + ")");
						if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
							for (Purchase purchase : list) {
								int purchaseState = purchase.getPurchaseState();
								SLog.d("Processing purchase: orderId=" + purchase.getOrderId() + ", state=" + purchaseStateToString(purchaseState) + " (" + purchaseState + ")");

								// Only PURCHASED items are handed on; PENDING and unspecified ones
								// get no callback here. With isIapVersion3 set, the version 3 path
								// runs with an empty id and the fixed device id "device_test".
								// Otherwise the invoice/consume path runs.
								if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                                        if(isIapVersion3)
                                            consumepurchase(purchase, "", "device_test", buyCallback);
                                        else
										    consume(purchase, buyCallback);
								}
							}
						}
						else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
							// handle already owned items
							if (list != null) {
								// Already-owned items are only logged, so no buyCallback method
								// fires for that buy.
								for (Purchase purchase : list) {
									SLog.d("Item already owned: " + purchase.getProducts().get(0));
								}
							}
						}
						else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
							// The numeric code is passed as a string, for example "1" for
							// USER_CANCELED.
							if (buyCallback != null) buyCallback.onCancel(String.valueOf(responseCode));
						}
						else {
							// Handle any other error codes.
							if (list != null) {
								// Any other code that arrives with a list reports each purchase's
								// first product id as failed. Purchases with no product ids are
								// skipped.
								for (Purchase purchase : list) {
									SLog.d("Purchase failed for products: " + purchase.getProducts());
									if (buyCallback != null) {
										if (!purchase.getProducts().isEmpty())
											buyCallback.onFailed(purchase.getProducts().get(0));
									}
								}
							}
							else {
								// With no list there is no product id to report, so the response
								// code string goes to onCancel rather than onFailed.
								if (buyCallback != null) buyCallback.onCancel(String.valueOf(responseCode));
							}
							
						}
					}
				};

		// Enable pending purchases support for one-time products
		PendingPurchasesParams pendingParams = PendingPurchasesParams.newBuilder()
				.enableOneTimeProducts()
				.build();
		
		// Built from the activity and given the listener above. Enabling pending one-time
		// purchases is what lets onPurchasesUpdated see PENDING states.
		mBillingClient = BillingClient.newBuilder(activity)
				.setListener(purchasesUpdatedListener)
				.enablePendingPurchases(pendingParams)
				.build();
		
		// 연결 시작
		startConnection();
	}
	
	// 공통 연결 로직
	private void startConnection() {
		// Starts the asynchronous connection on the current client. Once setup finishes, it
		// queries details for registered INAPP products and then for SUBS products. clientConnect,
		// ensureBillingClientConnection, buy and buy3 call it.
		if (mBillingClient != null) {
			mBillingClient.startConnection(
					new BillingClientStateListener() {

						@Override
						public void onBillingSetupFinished(BillingResult billingResult) {
							synchronized (connectionLock) {
								// Cleared first so that a later reconnect is not blocked, whatever
								// happens below. The setup response code is only logged;
								// queryProduct checks the client state itself before querying.
								isConnecting = false;
							}
							
							int responseCode = billingResult.getResponseCode();
							SLog.d("Billing setup finished: " + billingResultToString(responseCode) + " (" + responseCode + ")");
							boolean isInappItem = false;
							boolean isSubscriptionItem = false;

							// Query product details for the registered product types (1 = INAPP, 2 = SUBS)
							if (productList.size() > 0) {
								// These two scans only detect whether any item of each type
								// exists. queryProduct builds the per-type request lists.
								for (ProductItem item : productList) {
									if (item.productType == 1) {
										isInappItem = true;
										break;
									}
								}

								for (ProductItem item : productList) {
									if (item.productType == 2) {
										isSubscriptionItem = true;
										break;
									}
								}

							// Example: with A registered as type 1 and B as type 2, the INAPP
							// query runs first and the SUBS query starts from its onSuccess. A
							// failed INAPP query therefore leaves subscriptions unqueried. With
							// only B registered, the SUBS query runs at once.
							if (isInappItem) {
								// Copied into a final local because the anonymous callback can
								// only capture effectively final variables, and isSubscriptionItem
								// is reassigned above.
								final boolean finalIsSubscriptionItem = isSubscriptionItem;
								queryProduct(new QueryProductCallback() {
									@Override
									public void onSuccess(String products) {
										if (finalIsSubscriptionItem)
											queryProduct(null, 2);
									}

									@Override
									public void onComplete() {
									}

									@Override
									public void onFailure(String responseCode) {

									}
								}, 1);
							} else {
								// With no INAPP items the SUBS query runs directly, with a null
								// callback, so its outcome is only logged.
								if (isSubscriptionItem) queryProduct(null, 2);
							}
						}
					}

						@Override
						public void onBillingServiceDisconnected() {
							// Clears both flags so that the next clientConnect or
							// ensureBillingClientConnection call may reconnect. Nothing here
							// reconnects by itself, and serviceCallback, which comes from init,
							// may be null.
							synchronized (connectionLock) {
								isConnecting = false;
								isDisconnecting = false;
							}
							
							if (serviceCallback != null)
								serviceCallback.onDisconnected();
							SLog.d("Billing service disconnected");
						}
					}
			);
		}
	}

	/**
	 * Ends the current client under connectionLock. The reference is kept, so a later
	 * clientConnect sees a CLOSED state and builds a fresh client. Both flags are cleared in
	 * finally, whether or not endConnection throws.
	 */
	public void clientDisconnect() {
		synchronized (connectionLock) {
			if (mBillingClient != null) {
				// 이미 연결 해제 중이면 중복 호출 방지
				if (isDisconnecting) {
					SLog.d("Disconnection already in progress");
					return;
				}
				
				// 연결 중일 때 disconnect 호출하면 안전하지 않을 수 있음 (로그만 기록하고 계속 진행)
				if (isConnecting) {
					SLog.d("Warning: Disconnecting while connection in progress");
				}
				
				isDisconnecting = true;
				int currentState = mBillingClient.getConnectionState();
				SLog.d("Disconnecting billing client. Current state: " + connectionStateToString(currentState));
				
				try {
					mBillingClient.endConnection();
					SLog.d("Billing client disconnected. Previous state: " + connectionStateToString(currentState));
				} catch (Exception e) {
					SLog.d("Error during disconnection: " + e.getMessage());
				} finally {
					isDisconnecting = false;
					isConnecting = false;
				}
			} else {
				SLog.d("BillingClient is already null, nothing to disconnect");
			}
		}
	}

	/** Inject important value */

	public void init(Activity activity, BuyCallback buyCallback, ServiceCallback serviceCallback) {
		// The activity-derived fields and callbacks are set before clientConnect because
		// clientConnect returns early on a null context and builds the client from activity.
		// Calling init again replaces the callbacks and starts a new connection unless one is
		// connected or connecting.
		this.activity = activity;
		this.context = this.activity.getApplicationContext();
		this.packageName = this.activity.getPackageName();
		this.resources = this.context.getResources();
		this.buyCallback = buyCallback;
		this.serviceCallback = serviceCallback;
		this.clientConnect();
	}

	/**
	 * Whitespace-only strings count as empty: "  " gives true and " a " gives false.
	 */
	public boolean isNullOrEmpty(String str) {
		if (str == null) return true;
		return "".equals(str.trim());
	}

	/**
	 * Ignores blank ids. Adding an id that is already registered does nothing, even with a
	 * different type, so the first type given wins. Products added after setup are not queried
	 * until queryProduct runs again for their type.
	 */
	public void addProduct(String productId, int productType) {
		if (isNullOrEmpty(productId)) return;
		if (productList == null)
			productList = new HashSet<ProductItem>();
		// Duplicate detection rests on productId alone, whatever ProductItem's equality does.
		if (!productList.stream().anyMatch(x -> productId.equals(x.productId))) {
			SLog.d("Adding product: " + productId + ", type: " + productType);
			ProductItem productItem = new ProductItem();
			productItem.productId = productId;
			productItem.productType = productType;
			productList.add(productItem);
		}
	}

	/**
	 * Looks in the INAPP cache first, then SUBS, and returns "" when neither holds the id. Callers
	 * parse the result with JSONObject, which throws on an empty string, so they fall back to
	 * price 0 and an empty currency. Subscription JSON keeps prices only inside pricingPhases, so
	 * getLong("priceAmountMicros") throws for it as well and the same defaults apply.
	 */
	public String getProduct(String productId) {
		if (isNullOrEmpty(productId)) return "";
		if (skuDetailListJson != null && skuDetailListJson.containsKey(productId))
			return skuDetailListJson.get(productId);
		else if (subsDetailListJson != null && subsDetailListJson.containsKey(productId))
			return subsDetailListJson.get(productId);
		return "";
	}

	/**
	 * Labels for logs only; any unknown value also reads as UNSPECIFIED_STATE.
	 */
	public String purchaseStateToString(int purchaseState) {
		switch (purchaseState) {
			case Purchase.PurchaseState.UNSPECIFIED_STATE: return "UNSPECIFIED_STATE";
			case Purchase.PurchaseState.PURCHASED: return "PURCHASED";
			case Purchase.PurchaseState.PENDING: return "PENDING";
			default: return "UNSPECIFIED_STATE";
		}
	}

	public String connectionStateToString(int state) {
		// Any other value reads as DISCONNECTED.
		return state == BillingClient.ConnectionState.CLOSED ? "CLOSED" : state == BillingClient.ConnectionState.CONNECTED ?  "CONNECTED" : state == BillingClient.ConnectionState.CONNECTING ? "CONNECTING" : "DISCONNECTED";
	}

	/**
	 * Turns a response code into the label used in logs and as queryProduct's failure message. Any
	 * code not listed maps to "ERROR".
	 */
	public String billingResultToString(int responseCode) {
		return responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT ? "SERVICE_TIMEOUT" :
		responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED ? "FEATURE_NOT_SUPPORTED" :
		responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ? "SERVICE_DISCONNECTED" :
		responseCode == BillingClient.BillingResponseCode.OK ? "OK" :
		responseCode == BillingClient.BillingResponseCode.USER_CANCELED ? "USER_CANCELED" :
		responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ? "SERVICE_UNAVAILABLE" :
		responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ? "BILLING_UNAVAILABLE" :
		responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE ? "ITEM_UNAVAILABLE" :
		responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR ? "DEVELOPER_ERROR" :
		responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ? "ITEM_ALREADY_OWNED" :
		responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED ? "ITEM_NOT_OWNED" :
		"ERROR";
	}

	/**
	 * Counts registered products of one type; for example, it gives 2 for type 1 after two INAPP
	 * ids are added. It depends on productList being non-null, which getInstance ensures.
	 */
	public int checkProductCount(int productType) {
		return (int)productList.stream().filter(x -> x.productType == productType).count();
	}

	/**
	 * Ensures BillingClient is properly connected before performing operations
	 */
	private void ensureBillingClientConnection(String operation) {
		// Logs the client state, then restarts the connection when the client is not ready or not
		// CONNECTED. A restart is skipped while a connect or disconnect is flagged, and a null
		// client goes through clientConnect. The method returns at once; any new connection
		// completes asynchronously.
		if (mBillingClient != null) {
			boolean isReady = mBillingClient.isReady();
			int connectionState = mBillingClient.getConnectionState();
			
			SLog.d(operation + " process starting - BillingClient ready: " + isReady + ", state: " + connectionStateToString(connectionState));
			
			if (!isReady || connectionState != BillingClient.ConnectionState.CONNECTED) {
				SLog.d("BillingClient not ready for " + operation.toLowerCase() + " - attempting reconnection");
				synchronized (connectionLock) {
				// 이미 연결 시도 중이면 중복 연결 방지
				if (!isConnecting && !isDisconnecting) {
					// The existing client object is ended and then restarted, so it keeps the
					// purchase listener set in clientConnect.
					mBillingClient.endConnection();
					startConnection();
					}
				}
			}
		} else {
			SLog.d("BillingClient is null - creating new connection for " + operation.toLowerCase());
			clientConnect();
		}
	}

	/**
	 * Performs HTTP request with retry logic and timeout handling
	 */
	private void performHttpRequestWithRetry(String url, StringEntity entity, Map<String, String> headers,
	                                        AsyncHttpResponseHandler responseHandler, int maxRetries, int currentRetry) {
		// Each attempt uses a new AsyncHttpClient, so PlayerToken, ApplicationId and the extra
		// headers are re-added with their current values. A retry is posted to the main looper
		// after the backoff and calls this method again with currentRetry one higher. Only the
		// final success or failure reaches responseHandler. Example with maxRetries 1: a 503
		// triggers one retry after 1000 ms, and a second 503 goes to onFailure.
		AsyncHttpClient client = new AsyncHttpClient();
		// Set timeout to 30 seconds
		client.setConnectTimeout(30000);
		client.setResponseTimeout(30000);
		client.addHeader("PlayerToken", playerToken);
		client.addHeader("ApplicationId", applicationId);
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				client.addHeader(entry.getKey(), entry.getValue());
			}
		}

		// The activity is passed as the request context, so init must have run before any server
		// call.
		client.post(activity, url, entity, "application/json", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] responseHeaders, byte[] responseBody) {
				responseHandler.onSuccess(statusCode, responseHeaders, responseBody);
			}

			@Override
			public void onFailure(int statusCode, Header[] responseHeaders, byte[] responseBody, Throwable error) {
				// Total attempts are maxRetries + 1. With maxRetries 0, as invoice3Request passes,
				// any failure goes straight to responseHandler.
				if (shouldRetryRequest(statusCode, error) && currentRetry < maxRetries) {
					long delay = calculateRetryDelay(currentRetry + 1);
					SLog.d("HTTP request failed (attempt " + (currentRetry + 1) + "/" + (maxRetries + 1) + 
					         "), retrying in " + delay + "ms. Status: " + statusCode + 
					         ", Error: " + (error != null ? error.getMessage() : "Unknown"));
					
					// Retry after delay
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							performHttpRequestWithRetry(url, entity, headers, responseHandler, maxRetries, currentRetry + 1);
						}
					}, delay);
				} else {
					// This point is reached when retries have run out or when the error is not
					// retryable, such as a 404 on the first attempt. Only the first case is logged
					// here.
					if (currentRetry >= maxRetries) {
						SLog.d("HTTP request failed after " + (maxRetries + 1) + " attempts. Final status: " + statusCode);
					}
					responseHandler.onFailure(statusCode, responseHeaders, responseBody, error);
				}
			}
		});
	}

	/**
	 * Determines if a request should be retried based on status code and error
	 */
	private boolean shouldRetryRequest(int statusCode, Throwable error) {
		// Retry on network errors only when an error is present and no response came (status 0).
		// An HTTP error status also comes with an error (HttpResponseException, an IOException),
		// so it goes to the status checks below.
		if (error != null && statusCode == 0) {
			// SocketTimeoutException, ConnectException and UnknownHostException are all
			// IOExceptions, so any IOException retries and any other Throwable does not.
			return error instanceof SocketTimeoutException || 
				error instanceof ConnectException || 
				error instanceof UnknownHostException ||
				error instanceof IOException;
		}
		
		// Retry on server errors (5xx)
		if (statusCode >= 500 && statusCode < 600) {
			// Any status from 500 to 599 retries, for example 500, 502 or 503.
			return true;
		}
		
		// Retry on specific client errors
		if (statusCode == 408 || statusCode == 429) { // Request Timeout, Too Many Requests
			return true;
		}
		
		// Everything else is final. That covers 400, 401, 403 and 404, and also a status-0 failure
		// that has no error object.
		return false;
	}

	/**
	 * Calculates exponential backoff delay
	 */
	private long calculateRetryDelay(int attempt) {
		// Exponential backoff: 1s, 2s, 4s
		long baseDelay = 1000;
		// Attempt 1 gives 1000 << 0 = 1000 ms. Every caller here allows at most one retry, so 1000
		// ms is the only delay that occurs.
		return baseDelay * (1L << (attempt - 1));
	}

	/**
	 * Fetches details for every registered product of one type and fills both caches for that
	 * type. The callback gets exactly one of onSuccess or onFailure, followed by onComplete, on
	 * every path including the early exits. When the client is not connected it starts a reconnect
	 * and fails with CLIENT_UNAVAILABLE rather than waiting. A null callback is allowed, as
	 * startConnection passes for subscriptions.
	 */
	public void queryProduct(QueryProductCallback queryProductCallback, int productType) {
		if (skuDetailListJson == null)
			skuDetailListJson = new HashMap<String, String>();
		if (skuDetailsList == null)
			skuDetailsList = new ArrayList<ProductDetails>();
		if (subsDetailListJson == null)
			subsDetailListJson = new HashMap<String, String>();
		if (subsDetailsList == null)
			subsDetailsList = new ArrayList<ProductDetails>();
		if (!clientAvailableCheck()) {
			SLog.d("Client not available for product query - attempting reconnection");
			clientConnect();
			if (queryProductCallback != null) {
				SLog.d("Billing client not available for product query - productType: " + productType);
				queryProductCallback.onFailure("CLIENT_UNAVAILABLE");
			}
			if (queryProductCallback != null) queryProductCallback.onComplete();
			return;
		}
		
		// Validate product type - only INAPP (1) and SUBS (2) are supported
		if (productType != 1 && productType != 2) {
			if (queryProductCallback != null) {
				SLog.d("Invalid product type for query: " + productType + " (must be INAPP=1 or SUBS=2)");
				queryProductCallback.onFailure("CLIENT_ERROR");
			}
			if (queryProductCallback != null) queryProductCallback.onComplete();
			return;
		}

		// The same type string filters the returned details below, so entries of the other type
		// are skipped.
		String type = (productType == 2 ?
				BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP);
		QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
		List<QueryProductDetailsParams.Product> queryProducts = new ArrayList<>();

		// Example: with A and C registered as type 1 and B as type 2, a type 1 call asks Play for
		// A and C only.
		for (ProductItem item : productList) {
			if (item.productType == productType) {
				QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
				productBuilder.setProductId(item.productId);
				productBuilder.setProductType(type);
				queryProducts.add(productBuilder.build());
			}
		}

		// A null client fails with CLIENT_ERROR, the same label an invalid type gets.
		if (mBillingClient != null) {
			builder.setProductList(queryProducts);
			QueryProductDetailsParams queryProductDetailsParams = builder.build();
			mBillingClient.queryProductDetailsAsync(
					queryProductDetailsParams,
					new ProductDetailsResponseListener() {
						@Override
						public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
							int responseCode = billingResult.getResponseCode();
							SLog.d("Product details query response: " + billingResultToString(responseCode) + " (code: " + responseCode + ")");
							// The local list shadows the field of the same name, which is why the
							// field is reached through Store.this. Details are stored before the
							// response code is checked. Each JSON map keeps one entry per id,
							// overwritten by later queries, while the lists append; buy and
							// isProductSubs use the first match.
							List<ProductDetails> skuDetailsList = queryProductDetailsResult.getProductDetailsList();
							for (ProductDetails skuDetails : skuDetailsList) {
								if (!type.equals(skuDetails.getProductType()))
									continue;
								if (productType == 1) {
									Store.this.skuDetailsList.add(skuDetails);
									JSONObject json = skuDetailsToJson(skuDetails);
									skuDetailListJson.put(skuDetails.getProductId(), json.toString());
									SLog.d("INAPP Product details retrieved: " + json.toString());
								} else if (productType == 2) {
									Store.this.subsDetailsList.add(skuDetails);
									JSONObject json = subsDetailsToJson(skuDetails);
									subsDetailListJson.put(skuDetails.getProductId(), json.toString());
									SLog.d("SUBS Product details retrieved: " + json.toString());
									
									// Debug: Extract and log subscription offer details only
									try {
										// Create filtered JSON without pricingPhases
										JSONObject filteredJson = new JSONObject();
										
										// Copy non-pricing phase fields
										if (json.has("type")) filteredJson.put("type", json.getString("type"));
										if (json.has("title")) filteredJson.put("title", json.getString("title"));
										if (json.has("description")) filteredJson.put("description", json.getString("description"));
										if (json.has("productId")) filteredJson.put("productId", json.getString("productId"));
										
										// Offer details are logged separately below
										filteredJson.put("subscriptionOfferDetails", "[]");
										
										// The summary replaces the offer array with the literal
										// string "[]", and each offer is then logged on its own
										// line. An exception here only skips logging, because the
										// caches were already filled above.
										SLog.d("Subscription summary: " + filteredJson.toString());
										
										// Also log detailed subscription offer details separately
										JSONArray subscriptionArray = json.getJSONArray("subscriptionOfferDetails");
										for (int i = 0; i < subscriptionArray.length(); i++) {
											SLog.d("Subscription offer details [" + i + "]: " + subscriptionArray.get(i).toString());
										}
									} catch (Exception e) {
										SLog.d("Error parsing subscription offer details: " + e.getMessage());
									}
								}
							}
							// Any code other than OK goes to onFailure with its label from
							// billingResultToString, for example ITEM_UNAVAILABLE.
							if (responseCode == BillingClient.BillingResponseCode.OK) {
								if (queryProductCallback != null) queryProductCallback.onSuccess("");
							} else {
								String responseMessage = Store.this.billingResultToString(responseCode);
								if (queryProductCallback != null) queryProductCallback.onFailure(responseMessage);
							}
							if (queryProductCallback != null) queryProductCallback.onComplete();
						}
					});
		} else {
			if (queryProductCallback != null) {
				SLog.d("BillingClient is null - cannot query product details");
				queryProductCallback.onFailure("CLIENT_ERROR");
			}
			if (queryProductCallback != null) queryProductCallback.onComplete();
		}
	}

	/**
	 * Converts one-time product details to JSON
	 * (type, title, description, price, priceCurrencyCode, productId, priceAmountMicros).
	 * @param productDetails product details
	 * @return JSON representation
	 */
	public JSONObject skuDetailsToJson(ProductDetails productDetails) {
		// Fields are put in order inside one try. If getOneTimePurchaseOfferDetails returns null,
		// as it does for a subscription, the result holds only type, title and description.
		// priceAmountMicros is in millionths of the currency unit, for example 1990000 for 1.99.
		JSONObject json = new JSONObject();
		try {
			json.put("type", productDetails.getProductType());
			json.put("title", productDetails.getTitle());
			json.put("description", productDetails.getDescription());
			json.put("price", productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
			json.put("priceCurrencyCode", productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
			json.put("productId", productDetails.getProductId());
			json.put("priceAmountMicros", productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
		} catch (Exception e) {
			SLog.d("Error converting INAPP product details to JSON: " + e.getMessage());
		}
		return json;
	}

	public JSONObject subsDetailsToJson(ProductDetails productDetails) {
		// Produces type, title, description, productId and an array of offers. Each offer has
		// offerTags, basePlanId, offerId, offerIdToken and pricingPhases. Prices exist only inside
		// pricingPhases, so getProduct callers find no top-level priceAmountMicros for a
		// subscription. An exception part way through returns the fields put so far.
		JSONObject json = new JSONObject();
		try {
			// Basic product information
			json.put("type", productDetails.getProductType());
			json.put("description", productDetails.getDescription());
			json.put("productId", productDetails.getProductId());
			json.put("title", productDetails.getTitle());
			json.put("description", productDetails.getDescription());
			
			// Subscription offer details with comprehensive pricing information
			JSONArray subscriptionOfferDetailsArray = new JSONArray();
			for (ProductDetails.SubscriptionOfferDetails details : productDetails.getSubscriptionOfferDetails()) {
				JSONObject subscriptionOfferDetails = new JSONObject();
				subscriptionOfferDetails.put("offerTags", new JSONArray(details.getOfferTags()));
				subscriptionOfferDetails.put("basePlanId", details.getBasePlanId());
				// Play gives no offerId for a base-plan offer, and "" stands in for it. buy and
				// buy3 apply the same substitution when they compare a caller's offerId.
				subscriptionOfferDetails.put("offerId", details.getOfferId() == null ? "" : details.getOfferId());
				// Pricing phases with detailed information
				JSONArray pricingPhasesArray = new JSONArray();
				// One entry per pricing phase, in Play's order. For example, a free week followed
				// by a monthly price gives two phases: the first has priceAmountMicros 0 and
				// billingPeriod P1W, the second has billingPeriod P1M.
				for (ProductDetails.PricingPhase pricingPhase : details.getPricingPhases().getPricingPhaseList()) {
					JSONObject pricingPhasesDetails = new JSONObject();
					pricingPhasesDetails.put("priceAmountMicros",pricingPhase.getPriceAmountMicros());
					pricingPhasesDetails.put("priceCurrencyCode",pricingPhase.getPriceCurrencyCode());
					pricingPhasesDetails.put("formattedPrice",pricingPhase.getFormattedPrice());
					pricingPhasesDetails.put("billingPeriod",pricingPhase.getBillingPeriod());
					pricingPhasesDetails.put("recurrenceMode",pricingPhase.getRecurrenceMode());
					pricingPhasesDetails.put("billingCycleCount",pricingPhase.getBillingCycleCount());
					pricingPhasesArray.put(pricingPhasesDetails);
				}
				subscriptionOfferDetails.put("offerIdToken", details.getOfferToken());
				subscriptionOfferDetails.put("pricingPhases", pricingPhasesArray);
				subscriptionOfferDetailsArray.put(subscriptionOfferDetails);
			}
			json.put("subscriptionOfferDetails", subscriptionOfferDetailsArray);
		} catch (Exception e) {
			SLog.d("Error converting SUBS product details to JSON: " + e.getMessage());
		}
		return json;
	}

	/**
	 * Runs the version 3 completion for one purchase. It records the purchase on the server
	 * through complete3Request, then acknowledges a subscription or consumes a one-time item on
	 * Play. Only after Play returns OK does it post purchaseRequest on the UI thread, whose result
	 * reaches consumeCallback. Whether the item is a subscription is decided now from the cached
	 * details, so an id found in neither cache is handled as one-time.
	 */
	public void consumepurchase(Purchase purchase, String id, String deviceId, BuyCallback consumeCallback) {
		String product_id = null;
		if (purchase != null && purchase.getProducts().size() > 0)
			product_id = purchase.getProducts().get(0);

		// BillingClient 연결 상태 확인 및 복구
		ensureBillingClientConnection("ConsumePurchase");
		
		boolean isSubs = isProductSubs(product_id);
		
		// Play is touched only after the server answers SUCCESS, so a purchase the server rejects
		// goes to onFailed below instead.
		complete3Request(purchase, id, deviceId, new InvoiceCallback() {
			@Override
			public void onSuccess(String msg) {
				String responseProductId = null;
				String responsePurchaseToken = null;
				// The server's JSON is passed on with the purchase's Play signature added, because
				// purchaseRequest reads signature alongside the server's order, bundle, product,
				// token and store fields. If parsing fails, the raw msg is forwarded unchanged.
				String signedMsg = msg;
				try {
					JSONObject res = new JSONObject(msg);
					responsePurchaseToken = res.getString("purchase_token");
					// Extract product_id from response to avoid variable capture issues
					responseProductId = res.getString("product_id");
					res.put("signature", purchase.getSignature());
					signedMsg = res.toString();
				} catch (JSONException e) {
					SLog.d(e.getMessage());
				}
				final String finalSignedMsg = signedMsg;
				
				if (isSubs) {
					// For subscriptions, acknowledge the purchase immediately
					// Defer server notification until acknowledgment success
					SLog.d("Starting subscription acknowledgment process");
					// Subscriptions are acknowledged with the purchase_token the server returned,
					// not with the token from the Purchase object.
					AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder()
							.setPurchaseToken(responsePurchaseToken)
							.build();
					final String finalProductIdForAck = responseProductId;
					mBillingClient.acknowledgePurchase(ackParams,
							new AcknowledgePurchaseResponseListener() {
								@Override
								public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
									int responseCode = billingResult.getResponseCode();
									SLog.d("Subscription acknowledgment response: " + responseCode + ", message: " + billingResult.getDebugMessage());
									
									// Only OK continues to /payment/purchase. SERVICE_TIMEOUT
									// reports the server's product id as failed, and every other
									// code, ITEM_ALREADY_OWNED included, ends here without a
									// callback.
									if (responseCode == BillingClient.BillingResponseCode.OK) {
										SLog.d("Subscription acknowledgment successful");
										// Only notify server after successful acknowledgment
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// The server response with the purchase's signature
												// is forwarded. purchaseRequest reads its own fields from it.
												purchaseRequest(finalSignedMsg, consumeCallback);
											}
										});
									} else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
										// Item is already owned, this is actually fine for subscriptions
										// The purchase was successful, just already acknowledged
									} else if (responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
										// Handle service timeout
										consumeCallback.onFailed(finalProductIdForAck);
									}
								}
							});
				}
				else {
					// For one-time products, consume the purchase
					ConsumeParams consumeParams = ConsumeParams.newBuilder()
							.setPurchaseToken(purchase.getPurchaseToken()).build();

					// One-time items are consumed with the Purchase's own token. The server's
					// product_id is kept for the timeout report, and only OK continues to the
					// verification step.
					final String consumeProductId = responseProductId;
					mBillingClient.consumeAsync(consumeParams,
							new ConsumeResponseListener() {
								@Override
								public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
									int responseCode = billingResult.getResponseCode();
									SLog.d("INAPP consume response: " + billingResultToString(responseCode) + " (code: " + responseCode + "), token: " + purchaseToken);
									if (responseCode == BillingClient.BillingResponseCode.OK) {
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Only notify server after successful consumption
												purchaseRequest(finalSignedMsg, consumeCallback);
											}
										});
									} else if (responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
										// Handle service timeout
										consumeCallback.onFailed(consumeProductId);
									}
								}
							});
				}
			}
			// Reached when complete3Request fails or the server status is not SUCCESS; msg is then
			// a JSON object holding product_id. The purchase is consumed on Play whatever its
			// type, and that result is only logged. With a null consumeCallback, neither the
			// consume nor the report happens.
			@Override
			public void onFailed(String msg) {
				// Handle consume failure
				if (consumeCallback != null) {
					// Try to consume the purchase anyway to clean up unacknowledged purchases
					ConsumeParams consumeParams = ConsumeParams.newBuilder()
							.setPurchaseToken(purchase.getPurchaseToken()).build();

					mBillingClient.consumeAsync(consumeParams,
							new ConsumeResponseListener() {
								@Override
								public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
									int responseCode = billingResult.getResponseCode();
									SLog.d("Failed purchase cleanup - consume response: " + billingResultToString(responseCode) + " (code: " + responseCode + "), token: " + purchaseToken);
								}
							});
					
					// Notify the app that the purchase failed
					consumeCallback.onFailed(msg);
				}
			}
		});
	}

	/**
	 * Follows the same sequence as consumepurchase, but records the purchase through
	 * consumeRequest at /payment/consume. That request carries the player fields and the full
	 * receipt and sends no device id. On failure, msg is the bare product id rather than JSON,
	 * because consumeRequest reports it that way.
	 */
	public void consume(Purchase purchase, BuyCallback consumeCallback) {
		String product_id = null;
		if (purchase != null && purchase.getProducts().size() > 0)
			product_id = purchase.getProducts().get(0);

		// BillingClient 연결 상태 확인 및 복구
		ensureBillingClientConnection("Consume");
		
		boolean isSubs = isProductSubs(product_id);
		
		consumeRequest(purchase, new InvoiceCallback() {
			@Override
			public void onSuccess(String msg) {
				String responseProductId = null;
				String responsePurchaseToken = null;
				String signedMsg = msg;
				try {
					JSONObject res = new JSONObject(msg);
					responsePurchaseToken = res.getString("purchase_token");
					// Extract product_id from response to avoid variable capture issues
					responseProductId = res.getString("product_id");
					res.put("signature", purchase.getSignature());
					signedMsg = res.toString();
				} catch (JSONException e) {
					SLog.d(e.getMessage());
				}
				final String finalSignedMsg = signedMsg;
				
				// Same split as consumepurchase: subscriptions are acknowledged with the server's
				// token, and one-time items are consumed with the Purchase's token. In both cases
				// /payment/purchase follows only an OK result.
				if (isSubs) {
					// For subscriptions, acknowledge the purchase immediately
					// Defer server notification until acknowledgment success
					SLog.d("Starting subscription acknowledgment process");
					AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder()
							.setPurchaseToken(responsePurchaseToken)
							.build();
					final String finalProductIdForAck = responseProductId;
					mBillingClient.acknowledgePurchase(ackParams,
							new AcknowledgePurchaseResponseListener() {
								@Override
								public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
									int responseCode = billingResult.getResponseCode();
									SLog.d("Subscription acknowledgment response: " + responseCode + ", message: " + billingResult.getDebugMessage());
									
									if (responseCode == BillingClient.BillingResponseCode.OK) {
										SLog.d("Subscription acknowledgment successful");
										// Only notify server after successful acknowledgment
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												purchaseRequest(finalSignedMsg, consumeCallback);
											}
										});
									} else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
										// Item is already owned, this is actually fine for subscriptions
										// The purchase was successful, just already acknowledged
									} else if (responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
										// Handle service timeout
										consumeCallback.onFailed(finalProductIdForAck);
									}
								}
							});
				}
				else {
					// For one-time products, consume the purchase
					ConsumeParams consumeParams = ConsumeParams.newBuilder()
							.setPurchaseToken(purchase.getPurchaseToken()).build();

					final String consumeProductId = responseProductId;
					mBillingClient.consumeAsync(consumeParams,
							new ConsumeResponseListener() {
								@Override
								public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
									int responseCode = billingResult.getResponseCode();
									SLog.d("INAPP consume response: " + billingResultToString(responseCode) + " (code: " + responseCode + "), token: " + purchaseToken);
									if (responseCode == BillingClient.BillingResponseCode.OK) {
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Only notify server after successful consumption
												purchaseRequest(finalSignedMsg, consumeCallback);
											}
										});
									} else if (responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
										// Handle service timeout
										consumeCallback.onFailed(consumeProductId);
									}
								}
							});
				}
			}
			@Override
			public void onFailed(String msg) {
				// Handle consume failure
				if (consumeCallback != null) {
					// Try to consume the purchase anyway to clean up unacknowledged purchases
					ConsumeParams consumeParams = ConsumeParams.newBuilder()
							.setPurchaseToken(purchase.getPurchaseToken()).build();

					mBillingClient.consumeAsync(consumeParams,
							new ConsumeResponseListener() {
								@Override
								public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
									int responseCode = billingResult.getResponseCode();
									SLog.d("Failed purchase cleanup - consume response: " + billingResultToString(responseCode) + " (code: " + responseCode + "), token: " + purchaseToken);
								}
							});
					
					// Notify the app that the purchase failed
					consumeCallback.onFailed(msg);
				}
			}
		});
	}

	/**
	 * Reprocesses purchases that Play still returns, on the version 3 server path. For each
	 * registered INAPP or SUBS product it issues one queryPurchasesAsync for that product's type,
	 * and each response is filtered to purchases whose first product is that product's id.
	 * Example: with INAPP ids A and C, two INAPP queries run; the first callback takes A's
	 * purchase and the second takes C's, each going through consumepurchase with id "".
	 */
	public void transaction3(String deviceId) {
		// BillingClient 연결 상태 확인 및 복구
		ensureBillingClientConnection("Transaction");

		String productType = "";
		for (ProductItem item : productList) {
			// Only INAPP (1) and SUBS (2) items are queried
			if (item.productType == 1 ||
					item.productType == 2) {
				productType = BillingClient.ProductType.INAPP;
				if (item.productType == 2) {
					productType = BillingClient.ProductType.SUBS;
				}

				// productId is captured per iteration, so each response is matched against the
				// item that issued its query, not against the loop's last item.
				String productId = item.productId;
				QueryPurchasesParams.Builder queryPurchasesParams = QueryPurchasesParams.newBuilder();
				queryPurchasesParams.setProductType(productType);
				QueryPurchasesParams params = queryPurchasesParams.build();

				// Responses may arrive in any order. Ids are unique in productList, so each call
				// processes a returned purchase once if its first product is registered and
				// ignores it otherwise.
				mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
						int responseCode = billingResult.getResponseCode();
						SLog.d("Querying purchases for product type - response: " + responseCode);
						
						if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
							for (Purchase purchase : list) {
								SLog.d("Found existing purchase for processing: " + purchase.getProducts() + ", token: " + purchase.getPurchaseToken());
								if (purchase.getProducts().size() > 0 &&
										productId.equals(purchase.getProducts().get(0))) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											consumepurchase(purchase, "", deviceId, buyCallback);
										}
									});
								}
							}
						} else {
							SLog.d("Failed to query existing purchases: " + billingResult.getDebugMessage());
						}
					}
				});
			}
		}
	}

	/**
	 * Same scan as transaction3, except that each match goes through consume and the
	 * invoice/consume server path, with no device id.
	 */
	public void transaction() {
		// BillingClient 연결 상태 확인 및 복구
		ensureBillingClientConnection("Transaction");
		
		String productType = "";
		for (ProductItem item : productList) {
			// Only INAPP (1) and SUBS (2) items are queried
			if (item.productType == 1 || 
				item.productType == 2) {
				productType = BillingClient.ProductType.INAPP;
				if (item.productType == 2) {
					productType = BillingClient.ProductType.SUBS;
				}

				String productId = item.productId;
				QueryPurchasesParams.Builder queryPurchasesParams = QueryPurchasesParams.newBuilder();
				queryPurchasesParams.setProductType(productType);
				QueryPurchasesParams params = queryPurchasesParams.build();
				
				mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
						int responseCode = billingResult.getResponseCode();
						SLog.d("Querying purchases for product type - response: " + responseCode);
						
						if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
							for (Purchase purchase : list) {
								SLog.d("Found existing purchase for processing: " + purchase.getProducts() + ", token: " + purchase.getPurchaseToken());
								if (purchase.getProducts().size() > 0 &&
										productId.equals(purchase.getProducts().get(0))) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											consume(purchase, buyCallback);
										}
									});
								}
							}
						} else {
							SLog.d("Failed to query existing purchases: " + billingResult.getDebugMessage());
						}
					}
				});
			}
		}
	}

	/**
	 * Checks the one-time cache first, so an id found in both caches is treated as one-time. An id
	 * found in neither returns false. productId must be non-null, since equals is called on it.
	 * The result is only as current as the last queryProduct.
	 */
	public boolean isProductSubs(String productId) {
		if (this.skuDetailsList != null && this.skuDetailsList.stream().anyMatch(x -> productId.equals(x.getProductId()))) {
			return false;
		}
		else if (this.subsDetailsList != null && this.subsDetailsList.stream().anyMatch(x -> productId.equals(x.getProductId()))) {
			return true;
		}
		return false;
	}

	/**
	 * Starts a purchase on the invoice path. It asks the server for an invoice, and on SUCCESS
	 * finds the cached details and launches the Play flow. The purchase result arrives later in
	 * onPurchasesUpdated. If no cached details match, the method returns without any callback;
	 * only an invoice failure reaches buyCallback.onFailed.
	 */
	public void buy(String productId, String planId, String offerId,
					String accountOffer, String profileOffer, Boolean isAccountOfferUuid) {
		// BillingClient 연결 상태 확인 및 복구
		ensureBillingClientConnection("Buy");
		
		if (subsDetailsList == null || skuDetailsList == null) {
			this.startConnection();
		}
		// Decided before the invoice call, from the caches as they are now.
		boolean isSubs = isProductSubs(productId);
		invoiceRequest(productId, new InvoiceCallback() {
			public void onSuccess(String msg) {
				SLog.d("Invoice request successful, proceeding with purchase flow: " + msg);
				ProductDetails matchedDetails = null;
				String offerToken = null;

				// Find the matching product details based on subscription status
				if (isSubs) {
					// Find exact matching product details by productId
					for (ProductDetails details : subsDetailsList) {
						if (productId.equals(details.getProductId())) {
							matchedDetails = details;
							break;
						}
					}

					if (matchedDetails == null) {
						return;
					}
					
					// Try to find offer by both planId and offerId match
					for (ProductDetails.SubscriptionOfferDetails details : matchedDetails.getSubscriptionOfferDetails()) {
						String detailOfferId = details.getOfferId() == null ? "" : details.getOfferId();
						if (planId.equals(details.getBasePlanId()) && offerId.equals(detailOfferId)) {
							offerToken = details.getOfferToken();
							SLog.d("Found matching subscription offer - planId: " + details.getBasePlanId() + ", offerId: " + detailOfferId);
							break;
						}
					}

					if (offerToken == null) {
						// Fallback to any offer from the base plan if specific offerId not found
						SLog.d("Specific offerId not found, using base plan");
						for (ProductDetails.SubscriptionOfferDetails details : matchedDetails.getSubscriptionOfferDetails()) {
							if (planId.equals(details.getBasePlanId())) {
								offerToken = details.getOfferToken();
								SLog.d("Using base plan - planId: " + details.getBasePlanId());
								break;
							}
						}
					}

				} else {
					// Find product details by productId for INAPP
					for (ProductDetails details : skuDetailsList) {
						if (productId.equals(details.getProductId())) {
							matchedDetails = details;
							break;
						}
					}
				}

				// A null here can only come from the one-time path, since the subscription path
				// has already returned when no product matched.
				if (matchedDetails == null) {
					return;
				}
				BillingFlowParams.ProductDetailsParams.Builder paramsBuilder =
						BillingFlowParams.ProductDetailsParams.newBuilder()
								.setProductDetails(matchedDetails);
				
				if (isSubs) {
					if (offerToken != null) {
						paramsBuilder.setOfferToken(offerToken);
					} else {
						// Fallback to first available offer for subscriptions
						paramsBuilder.setOfferToken(matchedDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
					}
				}
				BillingFlowParams.ProductDetailsParams params = paramsBuilder.build();

				BillingFlowParams.Builder billingBuilder =
						BillingFlowParams.newBuilder().setProductDetailsParamsList(Arrays.asList(params));

				// A non-blank accountOffer marks the offer as personalized. If isAccountOfferUuid
				// is true, accountOffer must already parse as a UUID and is set in upper case; a
				// parse failure leaves the account id unset but personalization on. Otherwise
				// accountOffer is hashed into a UUID, so the same input always gives the same id.
				// isAccountOfferUuid is unboxed here and must be non-null.
				if(!isNullOrEmpty(accountOffer)){
					billingBuilder.setIsOfferPersonalized(true);
					if (isAccountOfferUuid) {
						// accountOffer is expected to be a UUID string
						try {
							UUID uuid = UUID.fromString(accountOffer);
							// Upper-casing gives the same format the hashed branch below produces.
							String accountUUID = uuid.toString().toUpperCase();
							billingBuilder.setObfuscatedAccountId(accountUUID);
							SLog.d("Parsed accountOffer as UUID: " + accountUUID);
						} catch (IllegalArgumentException e) {
							SLog.d("Error parsing accountOffer as UUID: " + e.getMessage());
						}
					} else {
						// Derive a UUID-formatted id from the SHA1 hash of accountOffer
						try {
							String accountSHA1 = sha1FromString(accountOffer);
							SLog.d("Generated SHA1 hash for account personalization: " + accountSHA1);
							String formattedAccountSHA1 = formattedSHA1String(accountSHA1);
							SLog.d("Formatted SHA1 string: " + formattedAccountSHA1);
							UUID accountUUID = Store.generateUUID(formattedAccountSHA1);
							SLog.d("Generated obfuscated account UUID: " + accountUUID.toString().toUpperCase());
							billingBuilder.setObfuscatedAccountId(accountUUID.toString().toUpperCase());
						} catch (Exception ex) {
							SLog.d("Error generating account personalization: " + ex.getMessage());
						}
					}
				}
				// profileOffer is passed through unhashed and also turns on personalization.
				if(!isNullOrEmpty(profileOffer)){
					billingBuilder.setIsOfferPersonalized(true);
					billingBuilder.setObfuscatedProfileId(profileOffer);
					SLog.d("Custom profile data set: " + profileOffer);
				}

				BillingFlowParams billingFlowParams = billingBuilder.build();
				// The returned code only says whether the flow opened. It is logged and not
				// reported, so the buyer's choice comes back through onPurchasesUpdated.
				BillingResult flowResponse = mBillingClient.launchBillingFlow(activity, billingFlowParams);
				int flowResponseCode = flowResponse.getResponseCode();
				System.out.println(productId + " flowResponseCode  " + flowResponseCode);
				SLog.d("Launching billing flow - response code: " + flowResponseCode);
			}

			@Override
			public void onFailed(String msg) {
				// Handle invoice failure
				if (buyCallback != null) buyCallback.onFailed(msg);
			}
		});
	}

	/**
	 * Posts the application, player, user and product ids with store 1 to /payment/invoice,
	 * allowing one retry. A reply whose status is "SUCCESS" is passed on as re-serialized JSON.
	 * Any other status, an unparseable body, or a final HTTP failure calls onFailed with the bare
	 * product id. res is non-null whenever state is SUCCESS, because state is set only after the
	 * parse succeeds.
	 */
	public void invoiceRequest(String product_id, InvoiceCallback invoiceCallback) {
		Gson gson = new Gson();
		IapProduct2 iapProduct = new IapProduct2();
		iapProduct.aid = Store.applicationId;
		iapProduct.pid = Store.playerId;
		iapProduct.user_id = Store.userId;
		iapProduct.product_id = product_id;
		iapProduct.store = 1;

		final String jsonData = gson.toJson(iapProduct);
		// IapUnityActivity.serverEndpoint must be set before this runs; the path is appended to it
		// as is.
		final String url = IapUnityActivity.serverEndpoint.concat("/payment/invoice");
		SLog.d("Payment Step 1: Creating invoice request (with retry logic)");
		StringEntity entity = null;
		try {
			entity = new StringEntity(jsonData);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		performHttpRequestWithRetry(url, entity, null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				SLog.d("Payment Step 1 Success - invoice created: " + url + ", response: " + new String(responseBody) + ", status: " + statusCode);
				JSONObject res = null;
				String state = "";
				try {
					res = new JSONObject(new String(responseBody));
					state = res.getString("status");
				} catch (Exception e) {
					SLog.d("Error parsing invoice response JSON: " + e.getMessage());
				}
				
				if ("SUCCESS".equals(state)) {
					if (invoiceCallback != null) invoiceCallback.onSuccess(res.toString());
				} else {
					SLog.d("Invoice request failed with status: " + state);
					if (invoiceCallback != null) invoiceCallback.onFailed(iapProduct.product_id);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				SLog.d("Payment Step 1 Failed after retries - productId: " + iapProduct.product_id + ", status: " + statusCode + ", error: " + (error != null ? error.getMessage() : "Unknown"));
				if (invoiceCallback != null) invoiceCallback.onFailed(iapProduct.product_id);
			}
		}, 1, 0); // maxRetries=1 (2 total attempts: 1 original + 1 retry), currentRetry=0
	}

	public void buy3(String productId, String accountId, String customData,
					String deviceId, String planId, String offerId) {
		// BillingClient 연결 상태 확인 및 복구
		ensureBillingClientConnection("Buy");
		
		if (subsDetailsList == null || skuDetailsList == null) {
			this.startConnection();
		}
		boolean isSubs = isProductSubs(productId);
		
		// accountId를 먼저 처리하여 accountTokenValue에 저장
		String accountTokenValue = null;
		// Example: the 40-character SHA-1 hex string loses its last 8 characters and gains dashes
		// after hex characters 8, 12, 16 and 20. The result is a 36-character UUID, which is then
		// upper-cased. A failure leaves accountTokenValue null, and invoice3Request then sends no
		// token.
		if(!isNullOrEmpty(accountId)){
			try {
				String accountSHA1 = sha1FromString(accountId);
				SLog.d("Generated SHA1 hash for account personalization: " + accountSHA1);
				String formattedAccountSHA1 = formattedSHA1String(accountSHA1);
				SLog.d("Formatted SHA1 string: " + formattedAccountSHA1);
				UUID accountUUID = Store.generateUUID(formattedAccountSHA1);
				SLog.d("Generated obfuscated account UUID: " + accountUUID.toString().toUpperCase());
				accountTokenValue = accountUUID.toString().toUpperCase();
			} catch (Exception ex) {
				SLog.d("Error generating account personalization: " + ex.getMessage());
			}
		}
		
		invoice3Request(productId, deviceId, customData, accountTokenValue, new InvoiceCallback() {
			// The server's reply is only logged; the flow continues from the cached details,
			// exactly as in buy, and returns silently when none match.
			public void onSuccess(String msg) {
				SLog.d("Invoice3 request successful, proceeding with purchase flow: " + msg);
				ProductDetails matchedDetails = null;
				String offerToken = null;

				// Find the matching product details based on subscription status
				if (isSubs) {
					// Find exact matching product details by productId
					matchedDetails = subsDetailsList.stream()
							.filter(details -> productId.equals(details.getProductId()))
							.findFirst()
							.orElse(null);

					if (matchedDetails == null) {
						return;
					}
					
					// Try to find offer by both planId and offerId match
					for (ProductDetails.SubscriptionOfferDetails details : matchedDetails.getSubscriptionOfferDetails()) {
						String detailOfferId = details.getOfferId() == null ? "" : details.getOfferId();
						if (planId.equals(details.getBasePlanId()) && offerId.equals(detailOfferId)) {
							offerToken = details.getOfferToken();
							SLog.d("Found matching subscription offer - planId: " + details.getBasePlanId() + ", offerId: " + detailOfferId);
							break;
						}
					}

					if (offerToken == null) {
						// Fallback to any offer from the base plan if specific offerId not found
						SLog.d("Specific offerId not found, using base plan");
						for (ProductDetails.SubscriptionOfferDetails details : matchedDetails.getSubscriptionOfferDetails()) {
							if (planId.equals(details.getBasePlanId())) {
								offerToken = details.getOfferToken();
								SLog.d("Using base plan - planId: " + details.getBasePlanId());
								break;
							}
						}
					}

				} else {
					// Find product details by productId for INAPP
					matchedDetails = skuDetailsList.stream()
							.filter(details -> productId.equals(details.getProductId()))
							.findFirst()
							.orElse(null);
				}

				if (matchedDetails == null) {
					return;
				}
				BillingFlowParams.ProductDetailsParams.Builder paramsBuilder =
						BillingFlowParams.ProductDetailsParams.newBuilder()
								.setProductDetails(matchedDetails);
				
				if (isSubs) {
					if (offerToken != null) {
						paramsBuilder.setOfferToken(offerToken);
					} else {
						// Fallback to first available offer for subscriptions
						paramsBuilder.setOfferToken(matchedDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
					}
				}
				BillingFlowParams.ProductDetailsParams params = paramsBuilder.build();

				BillingFlowParams.Builder billingBuilder =
						BillingFlowParams.newBuilder().setProductDetailsParamsList(Arrays.asList(params));

				// The UUID is derived again here rather than reusing accountTokenValue; both
				// derivations give the same value for the same accountId. No profile id is set on
				// this path.
				if(!isNullOrEmpty(accountId)){
					billingBuilder.setIsOfferPersonalized(true);
					try {
						String accountSHA1 = sha1FromString(accountId);
						SLog.d("Generated SHA1 hash for account personalization: " + accountSHA1);
						String formattedAccountSHA1 = formattedSHA1String(accountSHA1);
						SLog.d("Formatted SHA1 string: " + formattedAccountSHA1);
						UUID accountUUID = Store.generateUUID(formattedAccountSHA1);
						SLog.d("Generated obfuscated account UUID: " + accountUUID.toString().toUpperCase());
						billingBuilder.setObfuscatedAccountId(accountUUID.toString().toUpperCase());
					} catch (Exception e) {
						SLog.d("Error generating account personalization: " + e.getMessage());
					}
				}
				BillingFlowParams billingFlowParams = billingBuilder.build();
				BillingResult flowResponse = mBillingClient.launchBillingFlow(activity, billingFlowParams);
				int flowResponseCode = flowResponse.getResponseCode();
				System.out.println(productId + " flowResponseCode  " + flowResponseCode);
				SLog.d("Launching billing flow - response code: " + flowResponseCode);
			}

			@Override
			public void onFailed(String msg) {
				// Handle invoice failure
				if (buyCallback != null) buyCallback.onFailed(msg);
			}
		});
	}

	/**
	 * Sends bundle_id, store 1, product_id, custom_data and an optional account_token to
	 * /payment/request, with DeviceId and IapVersion headers, in a single attempt. Both failure
	 * paths report a JSON object holding only product_id, such as {"product_id":"gem_pack"}, so
	 * version 3 onFailed receivers get JSON rather than a bare id.
	 */
	public void invoice3Request(String product_id, String deviceId, String custom_data, String account_token, InvoiceCallback invoiceCallback) {
		Gson gson = new Gson();
		IapProduct3 iapProduct = new IapProduct3();
		iapProduct.bundle_id = activity.getPackageName();
		iapProduct.store = 1; // google store
		iapProduct.product_id = product_id;

		// An empty token is treated like a missing one. A default Gson omits null fields, so the
		// body then has no account_token key.
		if (account_token != null && !account_token.isEmpty()) {
			iapProduct.account_token = account_token;
		} else {
			iapProduct.account_token = null;
		}

		iapProduct.custom_data = custom_data;

		final String jsonData = gson.toJson(iapProduct);
		final String url = IapUnityActivity.serverEndpoint.concat("/payment/request");
		SLog.d("Payment Step 1: Creating invoice request (with retry logic)");
		StringEntity entity = null;
		try {
			entity = new StringEntity(jsonData);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Add DeviceId and IapVersion headers for invoice3Request
		Map<String, String> customHeaders = new HashMap<>();
		// These headers are added on top of PlayerToken and ApplicationId, which every request
		// carries.
		customHeaders.put("DeviceId", deviceId);
		customHeaders.put("IapVersion", "3");
		
		performHttpRequestWithRetry(url, entity, customHeaders, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				SLog.d("Payment Step 1 Success - invoice created: " + url + ", response: " + new String(responseBody) + ", status: " + statusCode);
				JSONObject res = null;
				String state = "";
				try {
					res = new JSONObject(new String(responseBody));
					state = res.getString("status");
				} catch (Exception e) {
					SLog.d("Error parsing invoice response JSON: " + e.getMessage());
				}
				
				if ("SUCCESS".equals(state)) {
					if (invoiceCallback != null) invoiceCallback.onSuccess(res.toString());
				} else {
					SLog.d("Invoice request failed with status: " + state);
					// Create JSON result for failure case
					JSONObject failureResult = new JSONObject();
					try {
						failureResult.put("product_id", iapProduct.product_id);
					} catch (JSONException e) {
						SLog.d("Error creating failed result JSON: " + e.getMessage());
					}
					if (invoiceCallback != null) invoiceCallback.onFailed(failureResult.toString());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				SLog.d("Payment Step 1 Failed after retries - productId: " + iapProduct.product_id + ", status: " + statusCode + ", error: " + (error != null ? error.getMessage() : "Unknown"));
				
				// Create JSON result for failure case
				JSONObject failureResult = new JSONObject();
				try {
					failureResult.put("product_id", iapProduct.product_id);
				} catch (JSONException e) {
					SLog.d("Error creating failed result JSON: " + e.getMessage());
				}
				if (invoiceCallback != null) invoiceCallback.onFailed(failureResult.toString());
			}
		}, 0, 0); // maxRetries=0 (single attempt), currentRetry=0
	}

	public void complete3Request(Purchase purchase, String id, String deviceId, InvoiceCallback invoiceCallback) {
		String stringProduct = null;
		long priceInMicros = 0;
		String priceCurrencyCode = "";

		// Price comes from the cached details. For a one-time product cached at 1.99 USD,
		// priceAmountMicros 1990000 and currency USD are sent; an uncached id or a subscription
		// leaves 0 and "".
		if (purchase != null && purchase.getProducts().size() > 0)
			stringProduct = getProduct(purchase.getProducts().get(0));
		try {
			JSONObject json = new JSONObject(stringProduct);
			priceInMicros = json.getLong("priceAmountMicros");
			priceCurrencyCode = json.getString("priceCurrencyCode");
		} catch (JSONException e) {
			SLog.d("Error parsing product info for consume request: " + e.getMessage());
		}
		String accountTokenValue = null;
		if (purchase != null && purchase.getAccountIdentifiers() != null && 
		    purchase.getAccountIdentifiers().getObfuscatedAccountId() != null) {
			accountTokenValue = purchase.getAccountIdentifiers().getObfuscatedAccountId();
		}
		
		IapProduct3 iapProduct = new IapProduct3();
		iapProduct.id = id;
		// bundle_id comes from the purchase's package name here, while invoice3Request uses the
		// activity's package name.
		iapProduct.bundle_id = purchase.getPackageName();
		iapProduct.product_id = purchase.getProducts().get(0);
		iapProduct.store = 1; // google store
		iapProduct.price = priceInMicros;
		iapProduct.currency = priceCurrencyCode;
		// Play purchase time, in milliseconds since the epoch.
		iapProduct.invoice_time = purchase.getPurchaseTime();
		iapProduct.origin_payment_id = purchase.getOrderId();
		iapProduct.payment_id = purchase.getOrderId();
		iapProduct.purchase_token = purchase.getPurchaseToken();
		
		// Only set account_token if it's not null
		if (accountTokenValue != null && !accountTokenValue.isEmpty()) {
			iapProduct.account_token = accountTokenValue;
		} else {
			iapProduct.account_token = null;
		}

		Gson gson = new Gson();
		final String jsonData = gson.toJson(iapProduct);
		final String url = IapUnityActivity.serverEndpoint.concat("/payment/complete");
		SLog.d("Payment Step 2: Sending consumepurchase request to server (with retry logic)");
		StringEntity entity = null;
		try {
			entity = new StringEntity(jsonData);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Add DeviceId and IapVersion headers for consumepurchase
		Map<String, String> customHeaders = new HashMap<>();
		customHeaders.put("DeviceId", deviceId);
		customHeaders.put("IapVersion", "3");
		
		performHttpRequestWithRetry(url, entity, customHeaders, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				SLog.d("Payment Step 2 Success - consumepurchase request: " + url + ", response: " + new String(responseBody) + ", status: " + statusCode);
				
				JSONObject res = null;
				String state = "";
				try {
					res = new JSONObject(new String(responseBody));
					state = res.getString("status");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if ("SUCCESS".equals(state)) {
					if (invoiceCallback != null) invoiceCallback.onSuccess(res.toString());
					
				} else {
					JSONObject failureResult = new JSONObject();
					try {
						failureResult.put("product_id", iapProduct.product_id);
					} catch (JSONException e) {
						SLog.d("Error creating failed result JSON: " + e.getMessage());
					}
					if (invoiceCallback != null) invoiceCallback.onFailed(failureResult.toString());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				SLog.d("Payment Step 2 Failed after retries - productId: " + iapProduct.product_id + ", status: " + statusCode + ", error: " + (error != null ? error.getMessage() : "Unknown"));
				
				JSONObject failureResult = new JSONObject();
				try {
					failureResult.put("product_id", iapProduct.product_id);
				} catch (JSONException e) {
					SLog.d("Error creating failed result JSON: " + e.getMessage());
				}
				if (invoiceCallback != null) invoiceCallback.onFailed(failureResult.toString());
			}
		}, 1, 0); // maxRetries=1 (2 total attempts: 1 original + 1 retry), currentRetry=0
	}

	/**
	 * Reports a Play purchase to /payment/consume, allowing one retry. The body carries the
	 * application, player and user ids, sid "0", the cached price, the order id, the purchase
	 * token and the purchase's original JSON as receipt. The server JSON goes to onSuccess only
	 * when its status is "SUCCESS"; every other outcome reports the bare product id. Prices follow
	 * the same cache lookup as complete3Request, so subscriptions send 0.
	 */
	public void consumeRequest(Purchase purchase, InvoiceCallback invoiceCallback) {
		String stringProduct = null;
		long priceInMicros = 0;
		String priceCurrencyCode = "";

		if (purchase != null && purchase.getProducts().size() > 0)
			stringProduct = getProduct(purchase.getProducts().get(0));
		try {
			JSONObject json = new JSONObject(stringProduct);
			priceInMicros = json.getLong("priceAmountMicros");
			priceCurrencyCode = json.getString("priceCurrencyCode");
		} catch (JSONException e) {
			SLog.d("Error parsing product info for consume request: " + e.getMessage());
		}
		IapProduct2 iapProduct = new IapProduct2();
		iapProduct.aid = Store.applicationId;
		iapProduct.pid = Store.playerId;
		iapProduct.sid = String.valueOf(0);
		iapProduct.user_id = Store.userId;
		iapProduct.bundle_name = purchase.getPackageName();
		iapProduct.invoice_time = purchase.getPurchaseTime();
		iapProduct.product_id = purchase.getProducts().get(0);
		iapProduct.price = priceInMicros;
		iapProduct.currency = priceCurrencyCode;
		iapProduct.store = 1; // 1->google

		iapProduct.order_id = purchase.getOrderId();
		// The receipt is the purchase's original JSON as Play produced it; its signature follows
		// later in purchaseRequest.
		iapProduct.receipt = purchase.getOriginalJson();
		iapProduct.purchase_token = purchase.getPurchaseToken();

		Gson gson = new Gson();
		final String jsonData = gson.toJson(iapProduct);
		final String url = IapUnityActivity.serverEndpoint.concat("/payment/consume");
		SLog.d("Payment Step 2: Sending consume request to server (with retry logic)");
		StringEntity entity = null;
		try {
			entity = new StringEntity(jsonData);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		performHttpRequestWithRetry(url, entity, null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				SLog.d("Payment Step 2 Success - consume request: " + url + ", response: " + new String(responseBody) + ", status: " + statusCode);
				
				JSONObject res = null;
				String state = "";
				try {
					res = new JSONObject(new String(responseBody));
					state = res.getString("status");
				} catch (Exception e) {
					e.printStackTrace();
				}

				if ("SUCCESS".equals(state)) {
					if (invoiceCallback != null) invoiceCallback.onSuccess(res.toString());
				} else {
					if (invoiceCallback != null) invoiceCallback.onFailed(iapProduct.product_id);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				SLog.d("Payment Step 2 Failed after retries - productId: " + iapProduct.product_id + ", status: " + statusCode + ", error: " + (error != null ? error.getMessage() : "Unknown"));
				if (invoiceCallback != null) invoiceCallback.onFailed(iapProduct.product_id);
			}
		}, 1, 0); // maxRetries=1 (2 total attempts: 1 original + 1 retry), currentRetry=0
	}

	/**
	 * Final verification step. It reads order, bundle, product, token, store and signature from
	 * the merged server message, adds the cached price and the static ids, and posts to
	 * /payment/purchase with one retry. Only a JSON reply with status SUCCESS reaches b.onSuccess,
	 * which receives the whole reply. Otherwise b.onFailed gets the product id, which is null if
	 * msg lacked it.
	 */
	public void purchaseRequest(String msg, BuyCallback b) {
		String order_id = null;
		String signature = null;
		String bundle_name = null;
		String paidProductId = null;
		int store = 0;
		String purchase_token = null;
		try {
			JSONObject jsonMsg = new JSONObject(msg);
			// Fields are read in order inside one try, so the first missing key stops all later
			// ones. For example, without bundle_name, the product_id, purchase_token, store and
			// signature fields stay at their defaults. A missing invoice_time likewise leaves
			// signature null.
			order_id = jsonMsg.getString("order_id");
			bundle_name = jsonMsg.getString("bundle_name");
			paidProductId = jsonMsg.getString("product_id");
			purchase_token = jsonMsg.getString("purchase_token");
			store = jsonMsg.getInt("store");
			// invoice_time must be present but is not sent
			jsonMsg.getString("invoice_time");
			signature = jsonMsg.getString("signature");
		} catch (JSONException e) {
			SLog.d("Error parsing IAP result JSON for purchase request: " + e.getMessage());
		}
		long priceInMicros = 0;
		String priceCurrencyCode = "";

		try {
			// With paidProductId null or uncached, the price stays 0. store keeps the value from
			// the server message, unlike the other requests, which always send 1.
			String productJson = getProduct(paidProductId);
			JSONObject json = new JSONObject(productJson);
			priceInMicros = json.getLong("priceAmountMicros");
			priceCurrencyCode = json.getString("priceCurrencyCode");
		} catch (Exception e) {
			SLog.d("Error retrieving product price information: " + e.getMessage());
		}
		Gson gson = new Gson();
		IapProduct2 iapProduct = new IapProduct2();
		iapProduct.aid = Store.applicationId;
		iapProduct.pid = Store.playerId;
		iapProduct.sid = String.valueOf(0);
		iapProduct.user_id = Store.userId;
		iapProduct.bundle_name = bundle_name;
		iapProduct.product_id = paidProductId;
		iapProduct.price = priceInMicros;
		iapProduct.currency = priceCurrencyCode;
		iapProduct.store = store;
		iapProduct.order_id = order_id;
		iapProduct.purchase_token = purchase_token;
		iapProduct.signature = signature;

		SLog.d("Payment Step 3: Sending purchase verification to server (with retry logic)");
		final String data = gson.toJson(iapProduct);
		final String url = IapUnityActivity.serverEndpoint.concat("/payment/purchase");
		StringEntity entity = null;
		try {
			entity = new StringEntity(data);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		SLog.d("Purchase request payload: " + data);
		performHttpRequestWithRetry(url, entity, null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String res = new String(responseBody);
				SLog.d("Payment Step 3 Success - purchase verified: " + url + ", response: " + res + ", status: " + statusCode);
				JSONObject result = null;
				String state = "";
				try {
					result = new JSONObject(res);
					state = result.getString("status");
				} catch (Exception e) {
					SLog.d("Error parsing purchase verification response: " + e.getMessage());
				}

				// A reply that is not JSON leaves result null and is reported as a failure, even
				// with a 2xx status.
				if (result == null) {
					if (b != null) b.onFailed(iapProduct.product_id);
				} else {
					if ("SUCCESS".equals(state)) {
						if (b != null) b.onSuccess(result.toString());
						
					} else {
						if (b != null) b.onFailed(iapProduct.product_id);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				SLog.d("Payment Step 3 Failed after retries - product: " + iapProduct.product_id + ", status: " + statusCode + ", error: " + (error != null ? error.getMessage() : "Unknown"));
				
				if (b != null) b.onFailed(iapProduct.product_id);
			}
		}, 1, 0); // maxRetries=1 (2 total attempts: 1 original + 1 retry), currentRetry=0
	}

	/**
	 * Returns orderId, packageName, purchaseTime, purchaseToken, signature and productId under
	 * camelCase keys, unlike the snake_case server bodies.
	 */
	@Deprecated
	public static String purchaseToJson(Purchase purchase) {
		JSONObject json = new JSONObject();
		try {
			json.put("orderId", purchase.getOrderId());
			json.put("packageName", purchase.getPackageName());
			json.put("purchaseTime", purchase.getPurchaseTime());
			json.put("purchaseToken", purchase.getPurchaseToken());
			json.put("signature", purchase.getSignature());
			json.put("productId", purchase.getProducts().get(0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/** queryInventory Callback Block **/

	public String getOwnedPurchaseDataList() {
		// Builds a JSON array from the stored purchase strings. An entry that is not valid JSON is
		// left out of the array but is still logged with the signature and SKU at the same index.
		JSONArray array = new JSONArray();

		for (int i = 0; i < ownedPurchaseDataList.size(); ++i) {
			String purchaseData = ownedPurchaseDataList.get(i);
			try {
				JSONObject item = new JSONObject(purchaseData);
				array.put(item);
			} catch (Exception e) {
				// The JSON parsing error can occur here. 
				SLog.d("Error building owned purchase data list: " + e.getMessage());
			}

			String signature = ownedSignatureList.get(i);
			String sku = ownedSkus.get(i);
			SLog.d("Owned purchase data: " + purchaseData);
			SLog.d("Purchase signature: " + signature);
			SLog.d("Owned SKU: " + sku);
		}
		return array.toString();
	}

	public void queryRestore(QueryRestoreCallback callback) {
		// Only checks for a client and logs its state; no purchases are queried.
		// callback.onComplete runs synchronously when a client exists and is not called when the
		// client is null.
		if (mBillingClient == null) {
			SLog.d("BillingClient is null - cannot query restore");
			return;
		}
		
		int connectionState = mBillingClient.getConnectionState();
		SLog.d("Query restore starting - connection state: " + connectionStateToString(connectionState) + " (" + connectionState + ")");
		
		if (callback != null) callback.onComplete();
	}

	public String restore() {
		// Serializes historyPurchaseDataList as product_id (first product only), purchase_token
		// and purchase_time. A record that throws while being read is skipped, so the array can be
		// shorter than the list.
		JSONArray jsonArray = new JSONArray();
		for (PurchaseHistoryRecord item : historyPurchaseDataList) {
			try {
				JSONObject product = new JSONObject();
				product.put("product_id", item.getProducts().get(0));
				product.put("purchase_token", item.getPurchaseToken());
				product.put("purchase_time", item.getPurchaseTime());
				jsonArray.put(product);
			} catch (Exception e) {
				SLog.d("Error processing purchase history data: " + e.getMessage());
			}
		}

		return jsonArray.toString();
	}

	public static String sha1FromString(String text) throws NoSuchAlgorithmException {
		// Hashes the UTF-8 bytes with SHA-1 and writes each of the 20 digest bytes as two
		// lowercase hex digits, giving 40 characters. %02x formats a negative byte as its unsigned
		// value, so -1 becomes "ff".
		MessageDigest shaDigest = MessageDigest.getInstance("SHA-1");
		byte[] shaByte = shaDigest.digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder builder = new StringBuilder();
		for(byte b : shaByte) builder.append(String.format("%02x", b));
		return builder.toString();
	}

	/**
	 * 8-4-4-4-12 formatted SHA1 string
	 * @param text origin sha1 string
	 * @return formatted string
	 */
	public static String formattedSHA1String(String text) {
		// Remove the last 8 characters
		String substr = text.toUpperCase().substring(0, text.length() - 8);
		// Keeps the first 32 of the 40 hex characters, upper-cased. Each insert index already
		// counts the dashes added before it: 8, then 13 (after 4 more characters), 18 and 23. That
		// gives 8-4-4-4-12 groups in 36 characters.
		StringBuilder builder = new StringBuilder(substr);
		builder.insert(8, "-");
		builder.insert(13, "-");
		builder.insert(18, "-");
		builder.insert(23, "-");
		return builder.toString();
	}

	public static UUID generateUUID(String text) throws NoSuchAlgorithmException {
		// UUID.fromString turns the 36-character form into a UUID. A malformed string throws
		// IllegalArgumentException, which each caller catches in its Exception handler. The UUID's
		// toString is lowercase, so callers upper-case it before use.
		return UUID.fromString(text);
	}
}
