package com.ixlerel.android.rudder;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rudderstack.android.sdk.core.RudderClient;
import com.rudderstack.android.sdk.core.RudderConfig;
import com.rudderstack.android.sdk.core.RudderContext;
import com.rudderstack.android.sdk.core.RudderOption;
import com.rudderstack.android.sdk.core.RudderProperty;
import com.rudderstack.android.sdk.core.RudderTraits;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Unity에서 RudderStack SDK와 연동하기 위한 브릿지 클래스
 * 모든 Rudder SDK 메서드를 제공하며 Option을 전역 관리
 */
public class RudderUnityActivity {
    public static String TAG = "[SDK]Rudder";

    private static RudderClient rudderClient;
    /**
     * Shared by every track, identify, screen, group and alias call. Custom contexts and external
     * IDs added to it are attached to all events sent after that.
     */
    private static RudderOption globalOption = new RudderOption(); // 전역 RudderOption 관리

    /**
     * Unity에서 오브젝트명 설정
     */
    public static String gameObject = "LCP";
    /**
     * Sets the Unity GameObject that receives every UnitySendMessage callback. A null or empty
     * name turns callbacks off.
     */
    public static void setGameObject(final String gameObjectName) {
        gameObject = gameObjectName;
    }

    /**
     * RudderStack 설정 정보
     */
    private static String dataPlaneUrl;
    private static String writeKey;
    /**
     * Unity에서 RudderStack 설정 정보 입력
     * @param url DataPlane URL
     * @param key Write Key
     */
    public static void setRudderConfig(String url, String key) {
        // Only the URL is logged; the write key is never printed.
        dataPlaneUrl = url;
        writeKey = key;
        Log.d(TAG, "Rudder 설정 업데이트: URL=" + url);
    }

    /**
     * Unity에서 개별적으로 DataPlane URL 설정
     */
    public static void setDataPlaneUrl(String url) {
        dataPlaneUrl = url;
        Log.d(TAG, "DataPlane URL 업데이트: " + url);
    }

    /**
     * Unity에서 개별적으로 Write Key 설정
     */
    public static void setWriteKey(String key) {
        writeKey = key;
        Log.d(TAG, "Write Key 업데이트");
    }

    /**
     * 설정된 값들 반환
     */
    public static String getDataPlaneUrl() {
        return dataPlaneUrl;
    }

    public static String getWriteKey() {
        return writeKey;
    }

    /**
     * Rudder 설정 생성
     */
    private static RudderConfig createRudderConfig() {
        // Automatic lifecycle and screen-view events are off, so screen events come only from the
        // screen methods here. Advertising ID collection is on. The write key is passed separately
        // to getInstance.
        return new RudderConfig.Builder()
            .withDataPlaneUrl(dataPlaneUrl)
            .withTrackLifecycleEvents(false)
            .withRecordScreenViews(false)
            .withAutoCollectAdvertId(true)
            .build();
    }

    /**
     * Rudder 초기화 완료 후 공통 처리
     * optOut(false), 로그 출력을 한 곳에서 처리
     */
    private static void onRudderInitialized() {
        if (rudderClient != null) {
            // Runs on every successful initialization, so tracking is enabled afterwards even if
            // optOut(true) was called earlier. Any opt-out must be applied again after init.
            rudderClient.optOut(false);
            Log.d(TAG, "Rudder SDK 초기화 완료 - URL: " + dataPlaneUrl + " (tracking enabled)");
        }
    }

    /**
     * 설정된 값으로 Rudder SDK 초기화
     */
    private static void initializeRudderSDK() {
        // Both the write key and the URL must be non-empty. Otherwise no client is created, and
        // Unity receives OnRudderError.
        if (writeKey == null || writeKey.isEmpty() ||
            dataPlaneUrl == null || dataPlaneUrl.isEmpty()) {
            String errorMsg = "Rudder SDK 초기화 실패 - 설정값이 없음";
            Log.w(TAG, errorMsg);
            sendUnityCallback("OnRudderError", errorMsg);
            return;
        }

        try {
            // A later successful call replaces the stored client with the returned instance. If
            // getInstance throws, the previous client stays in place.
            rudderClient = RudderClient.getInstance(
                UnityPlayer.currentActivity,
                writeKey,
                createRudderConfig()
            );

            onRudderInitialized();

            // Unity 콜백
            sendUnityCallback("OnRudderInitialized", "true");

        } catch (Exception e) {
            String errorMsg = "Rudder SDK 초기화 실패: " + e.getMessage();
            Log.e(TAG, errorMsg);
            sendUnityCallback("OnRudderError", errorMsg);
        }
    }
    /**
     * Unity에서 이 메서드로 Rudder SDK 초기화
     * @param url DataPlane URL
     * @param key Write Key
     */
    public static void initializeRudder(String url, String key) {
        // The settings are stored before the init attempt, so they remain even if initialization
        // fails.
        setRudderConfig(url, key);
        initializeRudderSDK();

        Log.d(TAG, "Unity에서 Rudder SDK 수동 초기화 완료");
    }

    /**
     * Unity에서 이 메서드로 Rudder SDK 초기화 (Context 직접 전달)
     * @param context Android Context
     * @param url DataPlane URL
     * @param key Write Key
     */
    public static void initializeRudderWithContext(Context context, String url, String key) {
        setRudderConfig(url, key);
        initializeRudderSDKWithContext(context);

        Log.d(TAG, "Android Context로 Rudder SDK 초기화 완료");
    }

    /**
     * Context를 사용한 Rudder SDK 초기화
     */
    private static void initializeRudderSDKWithContext(Context context) {
        // Unlike initializeRudderSDK, this path sends no Unity callback for missing settings,
        // success or failure; the outcome appears only in the log.
        if (writeKey == null || writeKey.isEmpty() ||
            dataPlaneUrl == null || dataPlaneUrl.isEmpty()) {
            Log.w(TAG, "Rudder SDK 초기화 실패 - 설정값이 없음");
            return;
        }

        try {
            rudderClient = RudderClient.getInstance(
                context,
                writeKey,
                createRudderConfig()
            );

            onRudderInitialized();

        } catch (Exception e) {
            String errorMsg = "Rudder SDK 초기화 실패: " + e.getMessage();
            Log.e(TAG, errorMsg, e);
        }
    }

    /**
     * Rudder 초기화 상태 확인
     * @return 초기화 완료 상태
     */
    public static boolean isRudderInitialized() {
        // Reports only whether a client object is stored, not whether tracking is opted in.
        return rudderClient != null;
    }

    /**
     * RudderClient 인스턴스 반환
     * @return RudderClient 인스턴스
     */
    public static RudderClient getRudderClient() {
        return rudderClient;
    }

    // ===== Track 메서드들 =====

    /**
     * 이벤트 추적
     * @param eventName 이벤트 이름
     */
    public static void track(String eventName) {
        if (!checkInitialized()) return;

        try {
            rudderClient.track(eventName, new RudderProperty(), globalOption);
            Log.d(TAG, "Event tracked: " + eventName);
        } catch (Exception e) {
            handleError("track", e);
        }
    }

    /**
     * 이벤트 추적 (프로퍼티 포함)
     * @param eventName 이벤트 이름
     * @param properties JSON 형태의 프로퍼티
     */
    public static void trackWithProperties(String eventName, String properties) {
        if (!checkInitialized()) return;

        try {
            // Malformed or empty JSON does not stop the event; it is tracked with whatever
            // properties were parsed.
            RudderProperty property = parseJsonToRudderProperty(properties);
            rudderClient.track(eventName, property, globalOption);
            Log.d(TAG, "Event tracked with properties: " + eventName);
        } catch (Exception e) {
            handleError("trackWithProperties", e);
        }
    }

    // ===== Identify 메서드들 =====

    /**
     * 사용자 식별
     * @param userId 사용자 ID
     */
    public static void identify(String userId) {
        if (!checkInitialized()) return;

        try {
            rudderClient.identify(userId, new RudderTraits(), globalOption);
            Log.d(TAG, "User identified: " + userId);
        } catch (Exception e) {
            handleError("identify", e);
        }
    }

    /**
     * 사용자 식별 (Traits 포함)
     * @param userId 사용자 ID
     * @param traits JSON 형태의 Traits
     */
    public static void identifyWithTraits(String userId, String traits) {
        if (!checkInitialized()) return;

        try {
            // Malformed or empty JSON still identifies the user, with empty or partial traits.
            RudderTraits rudderTraits = parseJsonToRudderTraits(traits);
            rudderClient.identify(userId, rudderTraits, globalOption);
            Log.d(TAG, "User identified with traits: " + userId);
        } catch (Exception e) {
            handleError("identifyWithTraits", e);
        }
    }

    // ===== Screen 메서드들 =====

    /**
     * 화면 타입 이벤트 추적
     * @param screenName 화면 이름
     */
    public static void screen(String screenName) {
        if (!checkInitialized()) return;

        try {
            // The category is left empty; screenWithCategory is the only method that sets one.
            rudderClient.screen(screenName, "", new RudderProperty(), globalOption);
            Log.d(TAG, "Screen tracked: " + screenName);
        } catch (Exception e) {
            handleError("screen", e);
        }
    }

    /**
     * 화면 타입 이벤트 추적 (프로퍼티 포함)
     * @param screenName 화면 이름
     * @param properties JSON 형태의 프로퍼티
     */
    public static void screenWithProperties(String screenName, String properties) {
        if (!checkInitialized()) return;

        try {
            RudderProperty property = parseJsonToRudderProperty(properties);
            rudderClient.screen(screenName, "", property, globalOption);
            Log.d(TAG, "Screen tracked with properties: " + screenName);
        } catch (Exception e) {
            handleError("screenWithProperties", e);
        }
    }

    /**
     * 화면 카테고리 이벤트 추적
     * @param screenName 화면 이름
     * @param category 화면 카테고리
     * @param properties JSON 형태의 프로퍼티
     */
    public static void screenWithCategory(String screenName, String category, String properties) {
        if (!checkInitialized()) return;

        try {
            RudderProperty property = parseJsonToRudderProperty(properties);
            rudderClient.screen(screenName, category, property, globalOption);
            Log.d(TAG, "Screen tracked with category: " + screenName + " (" + category + ")");
        } catch (Exception e) {
            handleError("screenWithCategory", e);
        }
    }

    // ===== Group 메서드들 =====

    /**
     * 그룹 추적
     * @param groupId 그룹 ID
     */
    public static void group(String groupId) {
        if (!checkInitialized()) return;

        try {
            rudderClient.group(groupId, new RudderTraits(), globalOption);
            Log.d(TAG, "Group tracked: " + groupId);
        } catch (Exception e) {
            handleError("group", e);
        }
    }

    /**
     * 그룹 추적 (Traits 포함)
     * @param groupId 그룹 ID
     * @param traits JSON 형태의 Traits
     */
    public static void groupWithTraits(String groupId, String traits) {
        if (!checkInitialized()) return;

        try {
            // As with identify, bad JSON still sends the group call with empty or partial traits.
            RudderTraits rudderTraits = parseJsonToRudderTraits(traits);
            rudderClient.group(groupId, rudderTraits, globalOption);
            Log.d(TAG, "Group tracked with traits: " + groupId);
        } catch (Exception e) {
            handleError("groupWithTraits", e);
        }
    }

    // ===== 기타 메서드들 =====

    /**
     * 별명 설정
     * @param id 새로운 ID
     */
    public static void alias(String id) {
        if (!checkInitialized()) return;

        try {
            rudderClient.alias(id, globalOption);
            Log.d(TAG, "Alias set: " + id);
        } catch (Exception e) {
            handleError("alias", e);
        }
    }

    /**
     * 세션 리셋
     */
    public static void reset() {
        if (!checkInitialized()) return;

        try {
            rudderClient.reset();
            Log.d(TAG, "Rudder session reset");
        } catch (Exception e) {
            handleError("reset", e);
        }
    }

    /**
     * 이벤트 플러시
     */
    public static void flush() {
        if (!checkInitialized()) return;

        try {
            rudderClient.flush();
            Log.d(TAG, "Rudder events flushed");
        } catch (Exception e) {
            handleError("flush", e);
        }
    }

    /**
     * 옵트아웃 설정
     * @param enable 옵트아웃 여부
     */
    public static void optOut(boolean enable) {
        if (!checkInitialized()) return;

        try {
            rudderClient.optOut(enable);
            Log.d(TAG, "Rudder opt-out set to: " + enable);
        } catch (Exception e) {
            handleError("optOut", e);
        }
    }

    // ===== 유틸리티 메서드들 =====

    /**
     * 초기화 상태 확인
     * @return 초기화 완료 여부
     */
    private static boolean checkInitialized() {
        // Every public call made before initialization logs an error and also sends OnRudderError
        // to Unity, one callback per call.
        if (!isRudderInitialized()) {
            String errorMsg = "RudderClient가 초기화되지 않음";
            Log.e(TAG, errorMsg);
            sendUnityCallback("OnRudderError", errorMsg);
            return false;
        }
        return true;
    }

    /**
     * 에러 처리
     * @param methodName 메서드 이름
     * @param e 예외 객체
     */
    private static void handleError(String methodName, Exception e) {
        // Sends the failing method name and the exception message to Unity under OnRudderError.
        String errorMsg = methodName + " 실패: " + e.getMessage();
        Log.e(TAG, errorMsg, e);
        sendUnityCallback("OnRudderError", errorMsg);
    }

    /**
     * Unity 콜백 전송
     * @param methodName Unity 메서드 이름
     * @param message 전송할 메시지
     */
    private static void sendUnityCallback(String methodName, String message) {
        try {
            // Callbacks are skipped when gameObject is null or empty. Any exception from
            // UnitySendMessage is logged and swallowed, so it never reaches the calling method.
            if (gameObject != null && !gameObject.isEmpty()) {
                UnityPlayer.UnitySendMessage(gameObject, methodName, message);
                Log.d(TAG, "Unity callback sent: " + methodName + " -> " + message);
            }
        } catch (Exception e) {
            Log.e(TAG, "Unity 콜백 전송 실패: " + e.getMessage());
        }
    }

    // ===== JSON 파싱 및 변환 메서드들 =====

    /**
     * JSON 문자열을 RudderProperty로 변환
     * @param jsonString JSON 문자열
     * @return RudderProperty 객체
     */
    private static RudderProperty parseJsonToRudderProperty(String jsonString) {
        RudderProperty property = new RudderProperty();
        if (jsonString == null || jsonString.trim().isEmpty()) {
            return property;
        }

        try {
            JsonObject jsonObject = JsonParser.parseString(jsonString).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                String key = entry.getKey();
                JsonElement value = entry.getValue();

                if (value.isJsonPrimitive()) {
                    if (value.getAsJsonPrimitive().isBoolean()) {
                        property.put(key, value.getAsBoolean());
                    } else if (value.getAsJsonPrimitive().isNumber()) {
                        Number number = value.getAsNumber();
                        double doubleValue = number.doubleValue();
                        // Whole numbers become int when they fit in 32 bits and long otherwise;
                        // anything with a fraction stays double. For example, 42 and 3.0 give int
                        // 42 and 3, 3000000000 gives long, and 2.5 gives double. Keep this rule
                        // the same as in convertNumber and the traits parser.
                        if (doubleValue == Math.floor(doubleValue) && !Double.isInfinite(doubleValue)) {
                            // 정수인 경우
                            long longValue = number.longValue();
                            if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
                                // Integer 범위 내면 int로 저장
                                property.put(key, (int)longValue);
                            } else {
                                // Integer 범위를 벗어나면 long으로 저장
                                property.put(key, longValue);
                            }
                        } else {
                            // 소수인 경우 - double로 저장
                            property.put(key, doubleValue);
                        }
                    } else {
                        // String values stay strings, even numeric text such as "5".
                        property.put(key, value.getAsString());
                    }
                } else if (value.isJsonNull()) {
                    // A JSON null is stored as a null value under its key.
                    property.put(key, null);
                } else {
                    // 복합 타입은 문자열로 변환
                    property.put(key, value.toString());
                }
            }
        } catch (Exception e) {
            // Parse errors are only logged. Entries added before the failure are kept, and input
            // that is not a JSON object, such as "[1]", yields an empty property, so the event is
            // still sent.
            Log.e(TAG, "JSON 파싱 실패: " + e.getMessage());
        }

        return property;
    }

    /**
     * JSON 문자열을 RudderTraits로 변환
     * @param jsonString JSON 문자열
     * @return RudderTraits 객체
     */
    private static RudderTraits parseJsonToRudderTraits(String jsonString) {
        RudderTraits traits = new RudderTraits();
        if (jsonString == null || jsonString.trim().isEmpty()) {
            return traits;
        }

        try {
            JsonObject jsonObject = JsonParser.parseString(jsonString).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                String key = entry.getKey();
                JsonElement value = entry.getValue();

                if (value.isJsonPrimitive()) {
                    if (value.getAsJsonPrimitive().isBoolean()) {
                        traits.put(key, value.getAsBoolean());
                    } else if (value.getAsJsonPrimitive().isNumber()) {
                        // Same int, long and double rule as convertNumber.
                        Number number = value.getAsNumber();
                        double doubleValue = number.doubleValue();
                        if (doubleValue == Math.floor(doubleValue) && !Double.isInfinite(doubleValue)) {
                            // 정수인 경우
                            long longValue = number.longValue();
                            if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
                                // Integer 범위 내면 int로 저장
                                traits.put(key, (int)longValue);
                            } else {
                                // Integer 범위를 벗어나면 long으로 저장
                                traits.put(key, longValue);
                            }
                        } else {
                            // 소수인 경우 - double로 저장
                            traits.put(key, doubleValue);
                        }
                    } else {
                        traits.put(key, value.getAsString());
                    }
                } else if (value.isJsonNull()) {
                    traits.put(key, null);
                } else {
                    // 복합 타입은 문자열로 변환
                    traits.put(key, value.toString());
                }
            }
        } catch (Exception e) {
            // Same as the property parser: errors are logged, and an empty or partial traits
            // object is returned.
            Log.e(TAG, "JSON 파싱 실패: " + e.getMessage());
        }

        return traits;
    }

    /**
     * 숫자를 적절한 타입으로 변환하는 헬퍼 함수
     * @param number 변환할 숫자
     * @return 적절한 타입으로 변환된 Object (int, long, double)
     */
    private static Object convertNumber(Number number) {
        // For example, 7.0 gives int 7, 2147483648 gives long and -0.5 gives double. NaN fails the
        // whole-number test and is returned as a double.
        double doubleValue = number.doubleValue();
        if (doubleValue == Math.floor(doubleValue) && !Double.isInfinite(doubleValue)) {
            // 정수인 경우
            long longValue = number.longValue();
            if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
                // Integer 범위 내면 int 반환
                return (int)longValue;
            } else {
                // Integer 범위를 벗어나면 long 반환
                return longValue;
            }
        } else {
            // 소수인 경우 - double 반환
            return doubleValue;
        }
    }

    /**
     * JSON 문자열을 Map<String, Object>로 변환
     * @param jsonString JSON 문자열
     * @return Map<String, Object> 객체
     */
    private static Map<String, Object> parseJsonToMap(String jsonString) {
        Map<String, Object> map = new HashMap<>();
        if (jsonString == null || jsonString.trim().isEmpty()) {
            return map;
        }

        try {
            JsonObject jsonObject = JsonParser.parseString(jsonString).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                String key = entry.getKey();
                JsonElement value = entry.getValue();

                // Top-level values follow the same rules as the property parser, except that
                // objects become nested maps.
                if (value.isJsonPrimitive()) {
                    if (value.getAsJsonPrimitive().isBoolean()) {
                        map.put(key, value.getAsBoolean());
                    } else if (value.getAsJsonPrimitive().isNumber()) {
                        Number number = value.getAsNumber();
                        map.put(key, convertNumber(number));
                    } else {
                        map.put(key, value.getAsString());
                    }
                } else if (value.isJsonNull()) {
                    map.put(key, null);
                } else if (value.isJsonObject()) {
                    // 중첩된 JSON 객체는 Map으로 변환
                    Map<String, Object> nestedMap = new HashMap<>();
                    JsonObject nestedObj = value.getAsJsonObject();
                    for (Map.Entry<String, JsonElement> nestedEntry : nestedObj.entrySet()) {
                        JsonElement nestedValue = nestedEntry.getValue();
                        if (nestedValue.isJsonPrimitive()) {
                            if (nestedValue.getAsJsonPrimitive().isBoolean()) {
                                nestedMap.put(nestedEntry.getKey(), nestedValue.getAsBoolean());
                            } else if (nestedValue.getAsJsonPrimitive().isNumber()) {
                                // 중첩된 객체 내 숫자도 적절한 타입으로 변환
                                Number nestedNumber = nestedValue.getAsNumber();
                                nestedMap.put(nestedEntry.getKey(), convertNumber(nestedNumber));
                            } else {
                                nestedMap.put(nestedEntry.getKey(), nestedValue.getAsString());
                            }
                        } else {
                            // Only one nesting level is converted. A deeper object, an array or a
                            // JSON null inside a nested object is stored as its JSON text, so a
                            // nested null becomes the string "null", while a top-level null stays
                            // a real null.
                            nestedMap.put(nestedEntry.getKey(), nestedValue.toString());
                        }
                    }
                    map.put(key, nestedMap);
                } else {
                    // 배열 등 기타 타입은 문자열로 변환
                    map.put(key, value.toString());
                }
            }
        } catch (Exception e) {
            // On failure the partly filled map is returned, and putCustomContext still stores it.
            Log.e(TAG, "JSON to Map 파싱 실패: " + e.getMessage());
        }

        return map;
    }

    // ===== RudderOption 관리 메서드들 =====

    /**
     * CustomContext 추가/업데이트
     * @param key 컨텍스트 키 (예: "amplitude")
     * @param jsonValue JSON 형태의 값 (예: "{\"device_id\": \"android-123\"}")
     */
    public static void putCustomContext(String key, String jsonValue) {
        // The JSON text is converted to a Map before it is stored. Invalid JSON stores an empty or
        // partial map rather than raising an error.
        try {
            Map<String, Object> mapValue = parseJsonToMap(jsonValue);
            globalOption.putCustomContext(key, mapValue);
            Log.d(TAG, "CustomContext 추가/업데이트: " + key + " -> " + jsonValue);
        } catch (Exception e) {
            Log.e(TAG, "putCustomContext 실패: " + e.getMessage());
            sendUnityCallback("OnRudderError", "putCustomContext 실패: " + e.getMessage());
        }
    }

    /**
     * ExternalId 추가
     * @param type ID 타입 (예: "appsflyerId", "adjustId")
     * @param id 실제 ID 값
     */
    public static void putExternalId(String type, String id) {
        // Works before initialization, because it only changes the shared option.
        try {
            globalOption.putExternalId(type, id);
            Log.d(TAG, "ExternalId 추가: " + type + " -> " + id);
        } catch (Exception e) {
            Log.e(TAG, "putExternalId 실패: " + e.getMessage());
            sendUnityCallback("OnRudderError", "putExternalId 실패: " + e.getMessage());
        }
    }

    /**
     * CustomContext 제거 (개별)
     * @param key 제거할 컨텍스트 키
     */
    public static void removeCustomContext(String key) {
        try {
            // 빈 Map으로 덮어쓰기
            globalOption.putCustomContext(key, new HashMap<>());
            Log.d(TAG, "CustomContext 제거: " + key);
        } catch (Exception e) {
            Log.e(TAG, "removeCustomContext 실패: " + e.getMessage());
            sendUnityCallback("OnRudderError", "removeCustomContext 실패: " + e.getMessage());
        }
    }

    /**
     * 모든 CustomContext와 ExternalId 초기화
     */
    public static void clearAllCustomContext() {
        // 새로운 RudderOption 객체로 초기화
        globalOption = new RudderOption();
        Log.d(TAG, "모든 RudderOption 초기화 완료");
    }

    /**
     * 현재 설정된 RudderOption 확인
     * @return RudderOption 객체
     */
    public static RudderOption getGlobalOption() {
        // Returns the live shared object, so changes to it affect every later call. After
        // clearAllCustomContext swaps in a new instance, a reference obtained earlier no longer
        // affects tracked events.
        return globalOption;
    }

    // ===== 광고 및 디바이스 정보 메서드들 =====

    /**
     * 광고 ID 설정
     * @param advertisingId 광고 ID
     */
    public static void putAdvertisingId(String advertisingId) {
        // These static setters skip the initialization check and send no Unity callback, unlike
        // the event methods.
        RudderClient.putAdvertisingId(advertisingId);
        Log.d(TAG, "Advertising ID 설정: " + advertisingId);
    }

    /**
     * 익명 ID 설정
     * @param anonymousId 익명 ID
     */
    public static void putAnonymousId(String anonymousId) {
        RudderClient.putAnonymousId(anonymousId);
        Log.d(TAG, "Anonymous ID 설정: " + anonymousId);
    }

    /**
     * 디바이스 토큰 설정
     * @param deviceToken 디바이스 토큰
     */
    public static void putDeviceToken(String deviceToken) {
        RudderClient.putDeviceToken(deviceToken);
        Log.d(TAG, "Device Token 설정 완료");
    }

    /**
     * 유니티에서 RudderContext의 광고 ID 조회
     * @return 광고 ID (없으면 null)
     */
    public static String getAdvertisingId() {
        if (!checkInitialized()) return null;
        // Only NoClassDefFoundError is caught here; other exceptions from the context reach the
        // caller.
        try {
            RudderContext ctx = rudderClient.getRudderContext();
            if (ctx != null) {
                String adId = ctx.getAdvertisingId();
                Log.d(TAG, "Advertising ID 조회: " + adId);
                return adId;
            }
        } catch (NoClassDefFoundError e) {
            Log.w(TAG, "getAdvertisingId - 라이브러리 없음");
        }
        return null;
    }

    /**
     * 유니티에서 RudderContext의 광고 추적 활성화 여부 조회
     * @return 광고 추적 활성화 여부
     */
    public static boolean isAdTrackingEnabled() {
        if (!checkInitialized()) return false;
        // Only NoClassDefFoundError is caught; a missing context or class yields false.
        try {
            RudderContext ctx = rudderClient.getRudderContext();
            if (ctx != null) {
                boolean enabled = ctx.isAdTrackingEnabled();
                Log.d(TAG, "Ad Tracking Enabled: " + enabled);
                return enabled;
            }
        } catch (NoClassDefFoundError e) {
            Log.w(TAG, "isAdTrackingEnabled - 라이브러리 없음");
        }
        return false;
    }

    /**
     * 유니티에서 RudderContext의 광고 정보 전체 조회 (JSON String 반환)
     * @return 광고 정보 JSON 문자열
     */
    public static String getAdvertisingInfo() {
        // Each of these calls checkInitialized. Before initialization, Unity therefore gets two
        // OnRudderError callbacks, and the result is
        // {"advertisingId":"","adTrackingEnabled":false}.
        String advertisingId = getAdvertisingId();
        boolean adTrackingEnabled = isAdTrackingEnabled();

        JsonObject result = new JsonObject();
        // A missing ID is sent as an empty string, so the JSON always carries both keys.
        result.addProperty("advertisingId", advertisingId != null ? advertisingId : "");
        result.addProperty("adTrackingEnabled", adTrackingEnabled);

        String jsonString = result.toString();
        Log.d(TAG, "Advertising Info: " + jsonString);
        return jsonString;
    }

    /**
     * 디바이스 정보 조회
     * @return 디바이스 정보 문자열
     */
    public static String getDeviceInfo() {
        // Model name and Android release, joined by " / ".
        return Build.MODEL + " / " + Build.VERSION.RELEASE;
    }

    /**
     * SDK 버전 정보
     * @return SDK 버전 문자열
     */
    public static String getSdkVersion() {
        return "RudderStack Unity Bridge v1.0.0";
    }
}
