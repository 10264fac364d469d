/*
 * Bridges Unity script calls to the Store singleton. Each public static method checks its
 * arguments, logs through SLog and delegates to Store.getInstance(). Asynchronous results come
 * back through callbacks that sendUnityMessage forwards with UnitySendMessage to the GameObject
 * named in gameObject. onCreate captures Unity's current activity, its context, resources and
 * package name, and hands the application_id string resource to Store. init then gives Store the
 * activity plus purchase and disconnect callbacks. State shared between calls lives in static
 * fields, including isSubsQueryable, which coordinates the two-stage product query.
 */
package com.ixlerel.android.iap;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.ixlerel.UnityActivityListener;
import com.unity3d.player.UnityPlayer;

public class IapUnityActivity extends UnityActivityListener {
    /**
     * Created on the first getInstance call and returned unchanged afterwards; nothing in this
     * class resets it.
     */
    private static IapUnityActivity unityActivity;

    public static IapUnityActivity getInstance() {
        if (unityActivity == null) {
            unityActivity = new IapUnityActivity();
        }
        return unityActivity;
    }


    /**
     * Receives every message sent by sendUnityMessage; this default name is used until
     * setGameObject or a direct assignment replaces it.
     */
    public static String gameObject = "LCP";
    /**
     * Default value until setServerEndpoint replaces it with a non-blank URL.
     */
    public static String serverEndpoint = "https://api.example";
    /**
     * onCreate assigns activity first, even when Unity's current activity is null, and fills
     * context, resources and packageName only when it is not null.
     */
    public static Context context;
    public static Activity activity;
    public static Resources resources;
    public static String packageName;
    /**
     * Read from the application_id string resource in onCreate. It stays null if the resource is
     * missing and nothing set it earlier, and it is passed to Store both in onCreate and in init.
     */
    public static String applicationId;
    /**
     * Set once the type-1 stage of queryProduct succeeds, so that stage's own onFailure and
     * onComplete stay silent. Every stage-two callback and the path with no type-2 products clear
     * it again.
     */
    static boolean isSubsQueryable ;


    /**
     * Set the Unity GameObject name for receiving callback messages
     * @param objectName The name of the Unity GameObject
     */
    public static void setGameObject(String objectName) {
        // Whitespace-only names are rejected too, so the previous receiver stays in place and
        // messages keep going to a usable name.
        if (objectName == null || objectName.trim().isEmpty()) {
            SLog.w("setGameObject called with null or empty objectName - ignoring");
            return;
        }
        
        gameObject = objectName;
        SLog.d("Unity game object set to: " + gameObject);
    }
    
    /**
     * Enable or disable debug logging
     * @param enable true to enable debug logging, false to disable
     */
    public static void setDebug(boolean enable) {
        // Every SLog level checks this flag, so passing false also silences warnings and errors,
        // not just debug output.
        SLog.isDebug = enable;
        if (enable) {
            SLog.d("Debug mode enabled for IAP Unity Activity");
        } else {
            SLog.i("Debug mode disabled for IAP Unity Activity");
        }
    }
    
    /**
     * Set the server endpoint URL
     * @param url The server endpoint URL
     */
    public static void setServerEndpoint( String url) {
        // Same rule as setGameObject: a blank URL leaves the current endpoint unchanged.
        if (url == null || url.trim().isEmpty()) {
            SLog.w("setServerEndpoint called with null or empty url - ignoring");
            return;
        }
        
        serverEndpoint = url;
        SLog.d("Server endpoint set to: " + serverEndpoint);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        SLog.d("IapUnityActivity onCreate - Unity IAP bridge initializing");

        // Reads Unity's current activity instead of this instance. If it is null, the method stops
        // before Store receives an application ID.
        activity = UnityPlayer.currentActivity;

        if (activity == null) {
            SLog.e("onCreate - UnityPlayer.currentActivity is null");
            return;
        }

        // 接收上下文
        context = activity.getApplicationContext();
        // Resources and the package name are needed together to look up the application_id string
        // by name below.
        resources = activity.getResources();
        packageName = activity.getPackageName();
        
        SLog.d("onCreate - Activity initialized: " + packageName);

        // 接收applicationId
        int applicationId_res_id = resources.getIdentifier("application_id", "string", packageName);

        // getIdentifier returns 0 when the package has no string resource named application_id.
        // applicationId then keeps its previous value, possibly null, and that value is still
        // handed to Store next.
        if (applicationId_res_id != 0) {
            applicationId = resources.getString(applicationId_res_id);
            SLog.d("Application ID successfully loaded: " + applicationId);
        } else {
            SLog.w("Application ID resource not found in package: " + packageName);
        }

        // 设置applicationId到Store中
        Store.getInstance().setApplicationId(applicationId);
        SLog.d("onCreate completed - Store configured with applicationId");
    }

    @Override
    public void onDestroy() {
        // Only logging happens here; the static fields and the Store configuration keep their
        // values after the activity is destroyed.
        SLog.d("IapUnityActivity onDestroy - Cleaning up Unity IAP bridge");
        super.onDestroy();
    }





    /**
     * Set the player token for authentication
     * @param playerToken The player authentication token
     */
    public static void setPlayerToken( String playerToken) {
        // Only null is rejected; an empty token is still forwarded to Store, unlike the blank
        // check in setGameObject.
        if (playerToken == null) {
            SLog.w("setPlayerToken called with null token - ignoring");
            return;
        }
        
        // Logs at most the first ten characters. A 16-character token appears as its first ten
        // followed by "...", while a token of ten or fewer characters is logged whole.
        SLog.d("Setting player token: " + (playerToken.length() > 10 ? playerToken.substring(0, 10) + "..." : playerToken));
        Store.getInstance().setPlayerToken(playerToken);
    }

    /**
     * Set the player ID for tracking
     * @param playerId The player ID
     */
    public static void setPlayerId( String playerId) {
        // Null is the only rejected value; empty IDs reach Store.
        if (playerId == null) {
            SLog.w("setPlayerId called with null playerId - ignoring");
            return;
        }
        
        SLog.d("Setting player ID: " + playerId);
        Store.getInstance().setPlayerId(playerId);
    }

    /**
     * Set the user ID for tracking
     * @param userId The user ID
     */
    public static void setUserId( String userId) {
        // Same null-only rule as setPlayerId.
        if (userId == null) {
            SLog.w("setUserId called with null userId - ignoring");
            return;
        }
        
        SLog.d("Setting user ID: " + userId);
        Store.getInstance().setUserId(userId);
    }



    /**
     * Derives an upper-case UUID string from the input in three Store steps: SHA-1 of the input, a
     * reformatting of that hash, then generateUUID on the result. Each stage is printed with
     * System.out, so it appears regardless of SLog.isDebug.
     */
    public static String sha1hash( String input) {
        try {
            String sha1String = Store.getInstance().sha1FromString(input);
            System.out.println("sha1String: " + sha1String);
            String formattedString = Store.getInstance().formattedSHA1String(sha1String);
            System.out.println("formattedString: " + formattedString);
            String uuid = Store.getInstance().generateUUID(formattedString).toString().toUpperCase();
            System.out.println("UUID: " + uuid);
            return uuid;

        } catch (Exception e) {
            // 忽略
        }
        // Any exception from the three steps ends here, so callers receive an empty string instead
        // of an error.
        return "";
    }

    public static void init() {
        SLog.d("Store initialization started - checking applicationId: " + (applicationId != null ? "OK" : "NULL"));
        // Runs before the activity check, so Store gets the current applicationId even when init
        // stops early.
        Store.getInstance().setApplicationId(applicationId);
        
        // Re-read from UnityPlayer rather than taken from the static activity field, so init uses
        // whatever activity Unity has at call time.
        final Activity a = UnityPlayer.currentActivity;
        if (a == null) {
            SLog.e("Store init failed - UnityPlayer.currentActivity is null");
            return;
        }
        
        SLog.d("Store init - Setting up callbacks and starting connection");
        // Each BuyCallback outcome becomes the matching OnBuyProductSuccess, OnBuyProductFailed or
        // OnBuyProductCancel message, with Store's string as the payload. A lost connection
        // becomes OnServiceDisconnected with an empty payload.
        Store.getInstance().init(a, new BuyCallback() {
            @Override
            public void onSuccess(String response) {
                SLog.d("Purchase completed successfully: " + response);
                sendUnityMessage("OnBuyProductSuccess", response);
            }

            @Override
            public void onFailed(String errorCode) {
                // The argument is forwarded to Unity unchanged as the failure payload.
                SLog.e("Purchase failed for product: " + errorCode);
                sendUnityMessage("OnBuyProductFailed", errorCode);
            }

            @Override
            public void onCancel(String responseCode) {
                SLog.d("Purchase cancelled - responseCode: " + responseCode);
                sendUnityMessage("OnBuyProductCancel", responseCode);
            }
        }, new ServiceCallback() {
            @Override
            public void onDisconnected() {
                SLog.w("Billing service disconnected - connection lost");
                sendUnityMessage("OnServiceDisconnected", "");
            }
        });
        
        SLog.d("Store initialization completed");
    }

    /**
     * 手动重连Play Billing服务
     * 当服务断开时可以调用此方法重新连接
     */
    public static void clientConnect() {
        // Failures to start the connection are only logged and Unity gets no message. The query
        // methods call this same Store method when they find the client unavailable.
        SLog.d("Manual billing client connection requested");
        try {
            Store.getInstance().clientConnect();
            SLog.d("Billing client connection initiated");
        } catch (Exception e) {
            SLog.e("Failed to initiate billing client connection: " + e.getMessage());
        }
    }

    public static void buy( String productId,  String signData, String paymentId, String planId, String offerId) {
        // A blank productId is reported to Unity at once as OnBuyProductFailed with
        // INVALID_PRODUCT_ID, the same message Unity receives for Store purchase failures.
        if (productId == null || productId.trim().isEmpty()) {
            SLog.e("Purchase request failed - productId is null or empty");
            sendUnityMessage("OnBuyProductFailed", "INVALID_PRODUCT_ID");
            return;
        }
        
        SLog.d("Purchase request initiated - productId: " + productId + ", planId: " + planId + ", offerId: " + offerId);
        // Store.buy takes plan and offer before signData and paymentId, so the arguments are
        // reordered here. The final false is the only difference from buy_uuid.
        Store.getInstance().buy(  productId, planId, offerId, signData, paymentId, false);
    }

    public static void buy_uuid( String productId,  String signData, String paymentId, String planId, String offerId) {
        if (productId == null || productId.trim().isEmpty()) {
            SLog.e("Purchase request failed - productId is null or empty");
            sendUnityMessage("OnBuyProductFailed", "INVALID_PRODUCT_ID");
            return;
        }
        
        SLog.d("Purchase request initiated - productId: " + productId + ", planId: " + planId + ", offerId: " + offerId);
        // Identical to buy except the last argument is true.
        Store.getInstance().buy(  productId, planId, offerId, signData, paymentId, true);
    }

    public static void buy3( String productId, String accountToken, String customData, String paymentId, String originPaymentId, String bundleId) {
        if (productId == null || productId.trim().isEmpty()) {
            SLog.e("Purchase request failed - productId is null or empty");
            sendUnityMessage("OnBuyProductFailed", "INVALID_PRODUCT_ID");
            return;
        }
        
        // accountToken and customData are written to the log in full, whereas setPlayerToken
        // shortens the token it logs.
        SLog.d("Purchase request initiated - productId: " + productId + ", accountToken: " + accountToken + ", customData: " + customData);
        // Arguments pass to Store.buy3 in the order received.
        Store.getInstance().buy3(productId, accountToken, customData, paymentId, originPaymentId, bundleId);
    }


    public static void transaction() {
        SLog.d("Transaction processing started - checking for pending purchases");
        // Pass-through to Store, with no argument checks and no Unity message of its own.
        Store.getInstance().transaction();           
    }

    public static void transaction3(String data) {
        SLog.d("Transaction processing started - checking for pending purchases");
        // data is handed to Store unchecked, including null.
        Store.getInstance().transaction3(data);
    }



    public static void queryRestore() {
        SLog.d("Purchase restore query started");
        
        try {
            // Both outcomes use OnQueryRestoreComplete: an empty payload when Store calls
            // onComplete, and "ERROR" when queryRestore throws synchronously. Unity tells the two
            // apart by the payload.
            Store.getInstance().queryRestore(new QueryRestoreCallback() {
                @Override
                public void onComplete() {
                    SLog.d("Purchase restore query completed successfully");
                    sendUnityMessage("OnQueryRestoreComplete", "");
                }
            });
        } catch (Exception e) {
            SLog.e("Purchase restore query failed: " + e.getMessage());
            sendUnityMessage("OnQueryRestoreComplete", "ERROR");
        }
    }

    public static String restore() {
        SLog.d("Getting restored purchase data");
        // Store's result is returned as is, including null; the log reports length 0 for null.
        String result = Store.getInstance().restore();
        SLog.d("Restored purchase data length: " + (result != null ? result.length() : 0));
        return result;
    }

    /**
     * Accepts type codes 0 to 3 only. A blank ID or, for example, productType 4 is only logged, so
     * Unity gets no signal that the product was not registered.
     */
    public static void addProduct( String productId,  int productType) {
        // 参数验证
        if (productId == null || productId.trim().isEmpty()) {
            SLog.e("Product addition failed - productId is null or empty");
            return;
        }

        // 验证productType范围 (根据Store配置确定的product_type配置)
        if (productType < 0 || productType > 3) {
            SLog.e("Product addition failed - invalid productType: " + productType + " (valid range: 0-3)");
            return;
        }

        // getProductTypeString supplies only the log text and Store receives the raw integer; for
        // example, 2 is logged as Subscription/Auto-Renewable and passed as 2.
        SLog.d("Adding product: " + productId + ", type: " + getProductTypeString(productType));
        Store.getInstance().addProduct(productId, productType);

    }

    public static String getProduct( String productId) {
        // 参数验证
        if (productId == null || productId.trim().isEmpty()) {
            SLog.e("Product query failed - productId is null or empty");
            return "";
        }

        // 异常处理
        try {
            // Blank IDs and exceptions from Store both yield an empty string, while a null from
            // Store is returned unchanged.
            String result = Store.getInstance().getProduct(productId);
            SLog.d("Product info retrieved for: " + productId + ", data length: " + (result != null ? result.length() : 0));
            return result;
        } catch (Exception e) {
            SLog.e("Product query error for " + productId + ": " + e.getMessage());
            return "";
        }
    }

    /**
     * Maps the 0 to 3 codes accepted by addProduct to log labels. addProduct rejects all other
     * values first, so it never reaches the default branch.
     */
    private static String getProductTypeString( int productType) {
        // 根据Store配置确定的product_type配置
        switch (productType) {
            case 0:
                return "Consumable";
            case 1:
                return "Non-Consumable";
            case 2:
                return "Subscription/Auto-Renewable";
            case 3:
                return "Non-Subscription/Non-Renewable";
            default:
                return "Unknown(" + productType + ")";
        }
    }

    /**
     * Runs the type-1 query first. Only if Store counts type-2 products does it chain a type-2
     * query, and Unity hears about success only once the whole chain finishes.
     */
    public static void queryProduct() {
        SLog.d("Product query initiated - checking billing client availability");
        
        // Without an available billing client it only starts a reconnect and sends Unity nothing,
        // so the caller must call again later.
        if (!Store.getInstance().clientAvailableCheck()) {
            SLog.w("Billing client not available - attempting reconnection");
            Store.getInstance().clientConnect();
        } else {
            // Cleared before the first stage starts, so a flag left over from an earlier run
            // cannot mute this run's type-1 failure or completion.
            isSubsQueryable = false;
            // 1. 首先查询消耗品 (CONSUMABLE)
            SLog.d("Starting consumable products query (type=1)");
            Store.getInstance().queryProduct(new QueryProductCallback() {

                @Override
                public void onSuccess(String productInfo) {
                    SLog.d("Consumable products query successful");
                    // Set before the type-2 decision so the outer onFailure and onComplete stay
                    // quiet while stage two is pending.
                    isSubsQueryable = true;

                    // 2. 检查是否有订阅产品，如果有则查询
                    int subsProductCount = Store.getInstance().checkProductCount(2);
                    // If checkProductCount(2) returns 3, a second query runs with type 2 and
                    // OnQueryProductSuccess comes only from that query. If it returns 0, success
                    // is sent right away.
                    if (subsProductCount > 0) {
                        SLog.d("Found " + subsProductCount + " subscription products - starting subscription query");
                        Store.getInstance().queryProduct(new QueryProductCallback() {
                            @Override
                            public void onSuccess(String productInfo) {
                                SLog.d("Subscription products query successful - all product queries completed");
                                sendUnityMessage("OnQueryProductSuccess", "");
                                // Every stage-two outcome clears the flag after messaging Unity,
                                // so stage-one callbacks arriving afterwards report again.
                                isSubsQueryable = false;
                            }

                            @Override
                            public void onFailure(String errorCode) {
                                SLog.e("Subscription products query failed: " + errorCode);
                                sendUnityMessage("OnQueryProductFailure", errorCode);
                                isSubsQueryable = false;
                            }

                            @Override
                            public void onComplete() {
                                SLog.d("Subscription products query completed");
                                sendUnityMessage("OnQueryProductComplete", "");
                                isSubsQueryable = false;
                            }
                        }, 2);
                    } else {
                        SLog.d("No subscription products found - product query completed");
                        // 如果没有订阅产品，发送成功信号
                        sendUnityMessage("OnQueryProductSuccess", "");
                        // After this clear, a stage-one onComplete arriving later also sends
                        // OnQueryProductComplete.
                        isSubsQueryable = false;
                    }
                }

                @Override
                public void onFailure(String errorCode) {
                    // Only a failure that arrives before stage one has succeeded reaches Unity.
                    if (!isSubsQueryable) {
                        SLog.e("Consumable products query failed: " + errorCode);
                        sendUnityMessage("OnQueryProductFailure",  errorCode);
                    }
                }

                @Override
                public void onComplete() {
                    if (!isSubsQueryable) {
                        SLog.d("Product query process completed");
                        sendUnityMessage("OnQueryProductComplete", "");
                    }
                }
            }, 1);
        }
    }

    /**
     * 单独查询消耗品
     */
    public static void queryProductConsumable() {
        SLog.d("Consumable product query initiated");
        
        // Same availability rule as queryProduct, but it returns explicitly and runs only the
        // type-1 query. Each callback maps straight to a Unity message, with no flag involved.
        if (!Store.getInstance().clientAvailableCheck()) {
            SLog.w("Billing client not available for consumable query - attempting reconnection");
            Store.getInstance().clientConnect();
            return;
        }

        SLog.d("Starting consumable product query");
        Store.getInstance().queryProduct(new QueryProductCallback() {
            @Override
            public void onSuccess(String productInfo) {
                SLog.d("Consumable product query successful");
                // The productInfo string is dropped; Unity receives only an empty payload.
                sendUnityMessage("OnQueryProductSuccess", "");
            }

            @Override
            public void onFailure(String errorCode) {
                SLog.e("Consumable product query failed: " + errorCode);
                sendUnityMessage("OnQueryProductFailure", errorCode);
            }

            @Override
            public void onComplete() {
                SLog.d("Consumable product query completed");
                sendUnityMessage("OnQueryProductComplete", "");
            }
        }, 1);
    }

    /**
     * 单独查询订阅产品
     */
    public static void queryProductSubscription() {
        SLog.d("Subscription product query initiated");
        
        // Mirrors queryProductConsumable with type 2, and does not first check that any type-2
        // products were added.
        if (!Store.getInstance().clientAvailableCheck()) {
            SLog.w("Billing client not available for subscription query - attempting reconnection");
            Store.getInstance().clientConnect();
            return;
        }

        SLog.d("Starting subscription product query");
        Store.getInstance().queryProduct(new QueryProductCallback() {
            @Override
            public void onSuccess(String productInfo) {
                SLog.d("Subscription product query successful");
                sendUnityMessage("OnQueryProductSuccess", "");
            }

            @Override
            public void onFailure(String errorCode) {
                SLog.e("Subscription product query failed: " + errorCode);
                sendUnityMessage("OnQueryProductFailure", errorCode);
            }

            @Override
            public void onComplete() {
                SLog.d("Subscription product query completed");
                sendUnityMessage("OnQueryProductComplete", "");
            }
        }, 2);
    }



    /**
     * Messages are dropped silently when gameObject or methodName is null, and a null payload is
     * sent as an empty string. Exceptions from UnitySendMessage are logged rather than passed on
     * to the caller.
     */
    private static void sendUnityMessage( String methodName,  String message) {
        try {
            if (gameObject != null && methodName != null) {
                UnityPlayer.UnitySendMessage(gameObject, methodName, message != null ? message : "");
            }
        } catch (Exception e) {
            SLog.e("Failed to send Unity message: " + methodName + " - " + e.getMessage());
        }
    }

}
