/*
 * Checks on a worker thread whether a product and customer pair may run. The outcome is shown as a
 * corner badge on a ForgeCanvas and sent as a JSON message through the session. verifyAuth waits
 * for network and world time. It then either evaluates a policy handed in through setPendingJson,
 * or asks a remote auth service after a delay and falls back to a stored daily quota when no
 * answer comes. Counters live in a KeyValueStore, AES-encrypted with cipherKey under per-pair
 * hashed keys. reset stops the worker, and the next public call starts a new one.
 */
package com.solvetra.jsview.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.seldanix.forge.Compontents.ForgeCanvas;
import com.solvetra.jsview.core.internal.AesUtils;
import com.solvetra.jsview.core.internal.ClientInfo;
import com.solvetra.jsview.core.internal.ConfigLoader;
import com.solvetra.jsview.core.internal.JsViewSession;
import com.solvetra.jsview.core.internal.Md5Util;
import com.solvetra.jsview.core.internal.NetworkHelper;
import com.solvetra.jsview.core.internal.RsaDecryptor;
import com.solvetra.jsview.core.internal.WorldTimeClock;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.media.KeyValueStore;
import app.media.UrlClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthManager {
    private static class StringKeys {
        /**
         * Works in place: byte i is reduced by i, the bytes become a String in the platform
         * charset, the postfix is appended, and with isMd5 the whole text is replaced by its MD5
         * string. Each caller passes a freshly built array, so the in-place change is never
         * applied twice.
         */
        private static String decodeString(byte[] buff, boolean isMd5, String postfix) {
            for (int i = 0; i < buff.length; i++) {
                buff[i] = (byte) (buff[i] - i);
            }
            String ret = new String(buff);
            if (postfix != null) ret += postfix;
            if (isMd5) ret = Md5Util.md5String(ret);
            return ret;
        }

        private static String defaultKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, false, null);
        }

        private static String timeoutKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, false, null);
        }

        private static String maxCountKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, false, null);
        }

        private static String configKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, false, null);
        }

        /**
         * Hashed, so the store's file name is an MD5 string rather than readable text.
         */
        private static String storeNameKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, true, null);
        }

        static void prepare(Context context) {
        }

        /**
         * Instance keys append value, the businessCode plus customerSign text, before hashing, so
         * each pair gets its own date, count and daily-limit entries.
         */
        private String dateKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, true, value);
        }

        private String countKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, true, value);
        }

        private String dailyCountKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, true, value);
        }

        private static String cipherKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, false, null);
        }

        private static String signaturesKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, false, null);
        }

        private static String productIdKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, false, null);
        }

        private static String nameKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, false, null);
        }

        private static String buildTypeKey() {
            byte[] xxx = new byte[]{

            };
            return decodeString(xxx, false, null);
        }

        private static String resultEventKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, false, null);
        }

        private static String stageKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, false, null);
        }

        private static String messageKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, false, null);
        }

        private static String resultCodeKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, false, null);
        }

        private static String timeKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, false, null);
        }

        private static String successKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, false, null);
        }

        private static String flagKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, false, null);
        }

        private static String versionKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, false, null);
        }

        private static String clientInfoKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, false, null);
        }

        private static String versionRangeKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, false, null);
        }

        private static String limitFieldKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, false, null);
        }

        private static String allowedKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, false, null);
        }

        private static String rulesKey() {
            byte[] xxx = new byte[]{

            };
            return decodeString(xxx, false, null);
        }

        private static String expireKey() {
            byte[] xxx = new byte[]{
            };
            return decodeString(xxx, false, null);
        }

        /**
         * Postfix for the per-pair keys; set once from verifyAuth's arguments.
         */
        private final String value;

        StringKeys(String value) {
            this.value = value;
        }
    }

    private boolean debugEnabled;
    /**
     * retryDelayMs is the wait before the remote request when no policy is pending, and timeoutMs
     * bounds the wait for world time; loadConfig may override both.
     */
    private long retryDelayMs = 60 * 1000, timeoutMs = 60 * 1000;
    private final KeyValueStore store;
    /**
     * Used as the quota directly when hasLimitConfig is true; otherwise it only seeds the stored
     * per-pair limit the first time.
     */
    private int dailyLimit = 30;
    private final String cipherKey;

    private ForgeCanvas canvas;
    private final Handler mainHandler;
    /**
     * Cleared by reset; setPendingJson and verifyAuth then start a fresh worker thread before
     * posting.
     */
    private boolean ready = true;
    private Handler workerHandler;
    /**
     * Remember the last badge state on the main thread so a canvas attached after a result still
     * shows it.
     */
    private boolean canvasReady = false;
    private int canvasState = 0;

    /**
     * The serviceVersion of the last completed check; a repeat call with the same value
     * republishes lastResult without checking again.
     */
    private String lastKey = null;
    private Boolean hasLimitConfig = false;
    private HandlerThread workerThread;
    private Context context;
    private JsViewSession session;

    /**
     * Policy JSON to evaluate; null, empty or "{}" sends verifyAuth down the remote-request path
     * instead.
     */
    private String pendingJson = null;

    /**
     * Decrypts the stored text and parses it; text that doesn't parse throws
     * NumberFormatException, which checkQuota catches.
     */
    private long readLong(String k) {
        String sv = store.get(k, null);
        sv = AesUtils.decrypt(sv, cipherKey);
        return Long.parseLong(sv);
    }

    /**
     * Order matters: loadConfig runs before the store and worker exist, and cipherKey and the
     * store must be set before any counter is read or written.
     */
    public AuthManager(Context context, JsViewSession session) {
        StringKeys.prepare(context);
        this.context = context;
        this.session = session;
        loadConfig();
        cipherKey = StringKeys.cipherKey();
        mainHandler = new Handler(Looper.getMainLooper());
        store = new KeyValueStore(context, StringKeys.storeNameKey());
        startWorker();
    }

    /**
     * Posted to the worker rather than assigned directly, so the write is queued behind tasks
     * already posted there.
     */
    public void setPendingJson(String json) {
        if (!ready) startWorker();
        workerHandler.post(() -> {
            this.pendingJson = json;
        });
    }

    public void verifyAuth(String businessCode, String customerSign,
                           String deviceType, String osVersion, String serviceVersion) {
        Log.d("TestDebug", "" + businessCode + " " + customerSign + " " + deviceType + " " + osVersion);
        if (!ready) startWorker();
        // All checking happens off the main thread. If world time is still 0 after waiting up to
        // timeoutMs, the task ends with nothing published.
        workerHandler.post(() -> {
            NetworkHelper.callWhenNetworkConnected(() -> {
                WorldTimeClock.waitForTime(timeoutMs);
                if (WorldTimeClock.getWorldTime() == 0) return;

                long now = WorldTimeClock.getWorldTime();
                // Counter keys for this pair; for example businessCode "p1" and customerSign "c9"
                // give the postfix "p1c9".
                StringKeys keys = new StringKeys(businessCode + customerSign);
                AuthResult result = new AuthResult();
                // No customer sign: publish a reset result (resultType 1, code -8), which the
                // badge shows as state 2.
                if (customerSign == null) {
                    result.reset();
                    publishResult(result);
                    return;
                }
                // Same serviceVersion as last time: repeat the cached result. A null
                // serviceVersion never matches, because lastKey is then stored as null.
                if (lastKey != null && lastKey.equals(serviceVersion)) {
                    publishResult(lastResult);
                    return;
                }
                lastKey = serviceVersion;
                // Creates missing counters before either path can read them.
                initCounters(keys);
                if (pendingJson == null || pendingJson.equals("")
                        || pendingJson.equals("{}")) {
                    // No policy: after retryDelayMs, a remote request sets status to 1 (allowed),
                    // 0 (denied) or -1 (no answer).
                    workerHandler.postDelayed(() -> {
                        int[] status = new int[]{-1};
                        requestAuth(businessCode, customerSign, deviceType, osVersion, serviceVersion, keys, status);
                        if (status[0] >= 0) {
                            // The server answered: code 0 when allowed or -7 when denied, and the
                            // per-pair count starts again at 0.
                            result.setSkipped(status[0] == 1 ? 0 : -7);
                            publishResult(result);
                            storeValue(keys.countKey(), 0);
                        } else {
                            // No answer: fall back to the local quota. Code -105 alone is not
                            // success, so success now depends only on the quota being allowed.
                            int[] checkResult = checkQuota(now, keys);
                            result.setSkipped(-105);
                            result.setQuotaInfo(checkResult[0] == 1, checkResult[1]);
                            publishResult(result);
                        }
                    }, retryDelayMs);
                    return;
                }

                // A policy is pending: evaluate it synchronously, publish, and reset the count, as
                // after a server answer.
                evaluatePolicy(pendingJson, customerSign, businessCode, deviceType, osVersion,
                        now, result);
                publishResult(result);
                storeValue(keys.countKey(), 0);
            });
        });
    }

    /**
     * Runs on the main thread, where publishResult also writes the badge state, so a result that
     * arrived earlier is shown at once.
     */
    public void attachCanvas(ForgeCanvas canvas) {
        mainHandler.post(() -> {
            this.canvas = canvas;
            if (canvasReady) {
                canvas.showAuthCorner(canvasState);
            }
        });
    }

    /**
     * Written on the worker thread by publishResult and read there for repeated serviceVersion
     * calls.
     */
    private AuthResult lastResult = null;

    /**
     * Caches the result, updates the badge on the main thread and sends the JSON report, in that
     * order.
     */
    private void publishResult(AuthResult result) {
        lastResult = result;
        mainHandler.post(() -> {
            canvasReady = true;
            // Badge state: 0 on success, 2 for a reset result, 1 for any other failure.
            int status = result.isSuccess() ? 0 : result.resultType == 1 ? 2 : 1;
            canvasState = status;
            if (canvas != null) {
                canvas.showAuthCorner(status);
            }
        });
        reportResult(result);
    }

    /**
     * Result of one check. resultType is 1 after reset and 2 after setOutcome or setSkipped. stage
     * is 1, 2 or 3 for reset, policy evaluation and the remote/quota path. Success is code 0, or a
     * quota result marked allowed.
     */
    private static class AuthResult {
        /**
         * Defaults (code -100) stand until one of the setters runs.
         */
        int resultType = 0;
        int code = -100;
        int stage = 0;
        String message = "";
        boolean hasPolicy = false;
        boolean allowed = false;
        int flag = 0;

        void reset() {
            resultType = 1;
            code = -8;
            stage = 1;
            message = "";
            allowed = false;
            flag = 0;
        }

        /**
         * The hasPolicy branch lets a quota result succeed even though its code is -105.
         */
        boolean isSuccess() {
            return (code == 0) || (hasPolicy && allowed);
        }

        void setOutcome(int code, String msg) {
            resultType = 2;
            this.code = code;
            stage = 2;
            this.message = msg;
            allowed = false;
            flag = 0;
        }

        /**
         * Clears the message and the allowed flag, so setQuotaInfo must come after it, as in the
         * quota path.
         */
        void setSkipped(int code) {
            resultType = 2;
            this.code = code;
            stage = 3;
            this.message = "";
            allowed = false;
            flag = 0;
        }

        /**
         * Marks the result as decided by the quota; flag holds the call count returned by
         * checkQuota.
         */
        void setQuotaInfo(boolean ok, int flag) {
            hasPolicy = true;
            allowed = ok;
            this.flag = flag;
        }
    }

    /**
     * Builds the report under decoded key names. The success entry holds code == 0, and the time
     * entry holds !isSuccess(). A JSON error is swallowed, so a partly filled object may still be
     * sent.
     */
    private void reportResult(AuthResult result) {
        JSONObject result_json = new JSONObject();
        try {
            result_json.put(StringKeys.successKey(), result.code == 0);
            result_json.put(StringKeys.timeKey(), !result.isSuccess());
            result_json.put(StringKeys.flagKey(), result.flag);

            result_json.put(StringKeys.stageKey(), result.stage);
            result_json.put(StringKeys.messageKey(), result.message);
            result_json.put(StringKeys.resultCodeKey(), result.code);
        } catch (Exception e) {

        }
        logDebug("TestDebug", "" + result_json.toString());
        session.sendMessage(StringKeys.resultEventKey(), result_json.toString());
    }

    /**
     * Creates a new HandlerThread each time, so each start after reset gets a fresh looper.
     */
    private void startWorker() {
        ready = true;
        workerThread = new HandlerThread("TestDebug");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * Reads optional overrides from ConfigLoader. Finding a config also turns on debug logging.
     * Unparsable JSON leaves the defaults in place.
     */
    private void loadConfig() {
        String key = StringKeys.configKey();
        if (ConfigLoader.hasValue(key)) {
            String json = ConfigLoader.loadValue(key);
            debugEnabled = true;
            try {
                JSONObject jo = new JSONObject(json);
                retryDelayMs = jo.optLong(StringKeys.defaultKey(), retryDelayMs);
                timeoutMs = jo.optLong(StringKeys.timeoutKey(), timeoutMs);
                // The limit counts as configured only when its key is present, even if its value
                // is the same as the default.
                if (jo.has(StringKeys.maxCountKey())) {
                    dailyLimit = jo.optInt(StringKeys.maxCountKey(), dailyLimit);
                    hasLimitConfig = true;
                }
            } catch (JSONException ex) {

            }
            logDebug("TestDebug", String.format("set: %d, %d, %d", retryDelayMs, timeoutMs, dailyLimit));
        }
    }

    /**
     * Splits each text into a prefix and its last four characters read as a number. Example:
     * "2.1.0010" and "2.1.0012" share "2.1." and 10 <= 12, so the result is true. A non-numeric
     * tail throws NumberFormatException, which evaluatePolicy maps to -102.
     */
    private static boolean isSameBuildSeries(String current, String remote) {
        String prefix1 = current.substring(0, current.length() - 4);
        String prefix2 = remote.substring(0, remote.length() - 4);
        int lastBits1 = Integer.parseInt(current.substring(current.length() - 4));
        int lastBits2 = Integer.parseInt(remote.substring(remote.length() - 4));
        return prefix1.equals(prefix2) && lastBits1 <= lastBits2;
    }

    /**
     * Returns the sign of comparing the two instants as calendar days in the default time zone:
     * year first, then day of year. Times on the same day give 0 whatever their hour.
     */
    private static int isSameDay(long lastCheckTime, long now) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(lastCheckTime);
        int y1 = c.get(Calendar.YEAR);
        int d1 = c.get(Calendar.DAY_OF_YEAR);

        c.setTimeInMillis(now);
        int y2 = c.get(Calendar.YEAR);
        int d2 = c.get(Calendar.DAY_OF_YEAR);

        if (y1 != y2) return Integer.compare(y1, y2);
        return Integer.compare(d1, d2);
    }

    /**
     * True when now falls on a later calendar day than the yyyy-MM-dd date, so a rule still passes
     * on its expiry day itself.
     */
    private static boolean isPastDate(long now, String date) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date d = sdf.parse(date);
        long t = d.getTime();
        return isSameDay(now, t) > 0;
    }

    /**
     * Decrypts the policy and, if it lists signatures, requires the MD5 of one of the app's
     * signing certificates to appear there, or the result is -1. Otherwise the result is 0 when a
     * rule passes. That rule must be for this businessCode or, when this code has no rule, for
     * "*". Parsing and lookup failures map to -101 to -104, and the decrypted text becomes the
     * result message.
     */
    private void evaluatePolicy(String policy, String customerSign, String businessCode, String deviceType,
                                String osVersion,
                                long now, AuthResult result) {
        int code = -100;
        String decrypted = "";
        try {
            JSONObject json = new JSONObject(policy);
            String policyData = json.getString("");
            logDebug("TestDebug", "" + policyData);
            decrypted = RsaDecryptor.decrypt2("", policyData);
            logDebug("TestDebug", "" + decrypted);
            logDebug("TestDebug", "" + osVersion + " " + deviceType);

            json = new JSONObject(decrypted);
            if (json.has(StringKeys.signaturesKey())) {
                PackageManager packageManager = context.getPackageManager();
                String packageName = context.getPackageName();
                // The app's own signing certificates, compared below as MD5 strings against each
                // listed entry.
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                Signature[] signatures = packageInfo.signatures;

                JSONArray signatureAry = json.getJSONArray(StringKeys.signaturesKey());
                boolean found = false;
                for (int i = 0; i < signatureAry.length(); i++) {
                    String sign = signatureAry.getString(i);
                    for (Signature sign1 : signatures) {
                        logDebug("TestDebug", Md5Util.md5Bytes(sign1.toByteArray()) + " " + sign);
                        if (sign.equals(Md5Util.md5Bytes(sign1.toByteArray()))) {
                            found = true;
                            break;
                        }
                    }
                    if (found) break;
                }
                if (!found) {
                    result.setOutcome(-1, decrypted);
                    return;
                }
            }
            // Each rule checks expiry (-4), version range (-5), build type (-6) and name against
            // customerSign (-3). Within one rule a later failing check overwrites an earlier
            // reason.
            JSONArray rules = json.getJSONArray(StringKeys.rulesKey());
            int ruleMatch = -100;
            // matchCurrent / matchDefault: a rule for this product / for "*" was seen;
            // matchedCurrent / matchedDefault: one of those rules passed
            boolean matchCurrent = false, matchDefault = false,
                    matchedCurrent = false, matchedDefault = false;
            // after the first failing rule of this product or "*", ruleMatch keeps its reason
            boolean ruleFailed = false;
            for (int i = 0; i < rules.length(); i++) {
                json = rules.getJSONObject(i);
                String name = json.getString(StringKeys.nameKey()),
                        productId = json.getString(StringKeys.productIdKey());
                String expire = json.isNull(StringKeys.expireKey()) ? null : json.optString(StringKeys.expireKey(), null);
                String buildType = json.getString(StringKeys.buildTypeKey());
                String versionRange = json.getString(StringKeys.versionRangeKey());

                boolean namePassed = true;
                // The expiry is ignored when absent or the literal "null"; otherwise the rule
                // fails once the date has passed.
                if (expire != null && !(expire.equals("null") ||
                        !isPastDate(now, expire))) {
                    namePassed = false;
                }
                if (!namePassed && !ruleFailed)
                    ruleMatch = -4;
                boolean customerSignPassed = false;
                if (customerSignPassed = isSameBuildSeries(osVersion, versionRange)) {

                } else {
                    if (!ruleFailed)
                        ruleMatch = -5;
                }
                boolean deviceTypePassed = false;
                if (deviceTypePassed = buildType.equals(deviceType)) {

                } else {
                    if (!ruleFailed)
                        ruleMatch = -6;
                }
                boolean businessCodePassed = false;
                if (businessCodePassed = name.equals(customerSign)) {

                } else {
                    if (!ruleFailed)
                        ruleMatch = -3;
                }

                boolean productIdPassed = productId.equals(businessCode);
                // A rule passes only if all four checks pass; productId decides whether it counts
                // as this product's rule or a default.
                boolean match = namePassed && customerSignPassed && deviceTypePassed && businessCodePassed;

                // A single passing rule of a kind is enough; one failing rule freezes ruleMatch,
                // but a later passing rule can still set matchedCurrent or matchedDefault.
                if (productIdPassed) {
                    // current
                    matchedCurrent = matchedCurrent || match;
                    if (!match)
                        ruleFailed = true;
                    matchCurrent = true;
                } else if (productId.equals("*")) {
                    // default
                    matchedDefault = matchedDefault || match;
                    if (!match)
                        ruleFailed = true;
                    matchDefault = true;
                }
            }
            // Default rules matter only when no rule names this product; a failing product rule is
            // not rescued by a passing "*" rule.
            if (!matchCurrent) {
                if (matchDefault) matchedCurrent = matchedDefault;
                else matchedCurrent = false;
            }
            logDebug("TestDebug", "" + matchedCurrent);
            if (!matchedCurrent) {
                // -2 when no rule named this product or "*"; otherwise the kept failure reason.
                code = (!matchDefault && !matchCurrent) ? -2 : ruleMatch;
            } else {
                code = 0;
            }
        } catch (JSONException ex) {
            code = -101;
            logError("TestDebug", "", ex);
        } catch (NumberFormatException ex) {
            code = -102;
            logError("TestDebug", "", ex);
        } catch (ParseException ex) {
            code = -103;
            logError("TestDebug", "", ex);
        } catch (PackageManager.NameNotFoundException ex) {
            code = -104;
            logError("TestDebug", "", ex);
        }
        // Also reached after a caught exception, so the result always gets the code set here, with
        // decrypted holding whatever was decrypted before the failure.
        result.setOutcome(code, decrypted);
    }

    /**
     * Only missing entries are written: the date and count start at 0, and the stored daily limit
     * starts at dailyLimit.
     */
    private void initCounters(StringKeys keys) {
        if (!store.contains(keys.dateKey())) storeValue(keys.dateKey(), 0);
        if (!store.contains(keys.countKey())) storeValue(keys.countKey(), 0);
        if (!store.contains(keys.dailyCountKey())) storeValue(keys.dailyCountKey(), dailyLimit);
    }

    // status[0]: -1 no answer, 0 denied, 1 allowed
    private void requestAuth(String businessCode, String customerSign, String deviceType,
                             String osVersion,
                             String serviceVersion, StringKeys keys, int[] status) {
        // status is an out-parameter because the response callback sets it; it stays -1 on any
        // failure path.
        status[0] = -1;
        try {
            // A missing build type is sent as "release_build".
            if (deviceType == null || deviceType.isEmpty()) deviceType = "release_build";
            JSONObject json = new JSONObject();
            json.put(StringKeys.productIdKey(), businessCode);
            json.put(StringKeys.nameKey(), customerSign);
            json.put(StringKeys.buildTypeKey(), deviceType);
            json.put(StringKeys.versionRangeKey(), osVersion);
            json.put(StringKeys.versionKey(), serviceVersion);
            json.put(StringKeys.clientInfoKey(), ClientInfo.buildInfo(context));
            // The whole request is AES-encrypted with cipherKey and sent form-encoded as a single
            // data field.
            String data = AesUtils.encrypt(json.toString(), cipherKey);
            // A request that can't be sealed is not sent: no answer.
            if (data == null) return;
            data = "data=" + URLEncoder.encode(data, "UTF-8");

            logDebug("TestDebug", "" + json);
            UrlClient client = new UrlClient(true);
            UrlClient.Request req = new UrlClient.Request();
            req.url = "https://auth.example/jsview/auth/product";
            req.method = "POST";
            req.timeout = 5000;
            req.headers = "{\"header\":{\"If-Modified-Since\":\"0\"}}";
            req.responseType = 1;
            // The request is marked non-async, and verifyAuth reads status as soon as this method
            // returns.
            req.async = false;
            req.body = data.getBytes();
            client.send(req, new UrlClient.Callback() {

                @Override
                public void onResponse(UrlClient.Response response) {
                    if (response.statusCode == 200) {
                        String body = new String(response.body);
                        logDebug("TestDebug", "" + body);
                        try {
                            JSONObject json = new JSONObject(body);
                            int code = json.getInt("code");
                            // Only a 200 response with code 0 counts as an answer; any other
                            // status or code leaves status at -1.
                            if (code == 0) {
                                json = json.getJSONObject("data");
                                boolean allowed = false;
                                if (json != null) {
                                    allowed = json.getBoolean(StringKeys.allowedKey());
                                    // dynamic update daily count
                                    if (json.has(StringKeys.limitFieldKey())) {
                                        // A limit sent by the server replaces the stored per-pair
                                        // daily limit used by later quota checks.
                                        int dailyCount = json.getInt(StringKeys.limitFieldKey());
                                        storeValue(keys.dailyCountKey(), dailyCount);
                                    }
                                }
                                status[0] = allowed ? 1 : 0;
                            }
                        } catch (JSONException ex) {
                            logError("TestDebug", "" + body, ex);
                        }
                    } else {
                        logError("TestDebug", "" + response.statusCode, null);
                    }
                }

                @Override
                public void onFinish() {

                }
            });
        } catch (JSONException ex) {
            logError("TestDebug", "", ex);
        } catch (UnsupportedEncodingException ex) {
            logError("TestDebug", "", ex);
        }
    }

    /**
     * Returns {allowed, count}, where allowed is 1 or 0. The count grows by one each time this
     * runs on a different calendar day from the stored date, and the stored date moves to now.
     * Example: limit 30, stored count 30, new day gives count 31 > 30, so allowed is 0.
     */
    private int[] checkQuota(long now, StringKeys keys) {
        int[] ret = new int[]{0, -1};
        int dailyCount = dailyLimit;

        try {
            // A configured limit takes precedence over the stored one; an unreadable stored value
            // leaves dailyLimit.
            if (!hasLimitConfig) dailyCount = (int) readInt(keys.dailyCountKey());
        } catch (NumberFormatException ex) {
            logError("TestDebug", "", ex);
        }

        long lastTimestamp = 0;
        try {
            lastTimestamp = readLong(keys.dateKey());
        } catch (NumberFormatException ex) {
            // An unreadable date counts as today, so the count is neither incremented nor the date
            // rewritten.
            lastTimestamp = now;
            logError("TestDebug", "aa", ex);
        }
        boolean sameDay = isSameDay(now, lastTimestamp) == 0;

        if (!sameDay) storeValue(keys.dateKey(), now);
        try {
            int callCount = readInt(keys.countKey());
            if (!sameDay) storeValue(keys.countKey(), ++callCount);
            ret[1] = callCount;
            // A limit of 0 or less means no limit; any count is allowed.
            if (dailyCount > 0) {
                if (callCount > dailyCount) {
                    ret[0] = 0;
                } else {
                    ret[0] = 1;
                }
            } else {
                ret[0] = 1;
            }
        } catch (NumberFormatException ex) {
            logError("TestDebug", "bb", ex);
            // An unreadable count denies use.
            ret[0] = 0;
        }
        return ret;
    }

    private int readInt(String k) {
        String sv = store.get(k, null);
        sv = AesUtils.decrypt(sv, cipherKey);
        return Integer.parseInt(sv);
    }

    /**
     * Values are stored as their decimal text, encrypted with cipherKey, so readInt and readLong
     * can parse them back.
     */
    private <T> void storeValue(String k, T v) {
        store.put(k, AesUtils.encrypt("" + v, cipherKey));
    }

    /**
     * Logging happens only when loadConfig found a config.
     */
    private void logDebug(String tag, String message) {
        if (debugEnabled)
            Log.d(tag, message);
    }

    private void logError(String tag, String message, Throwable throwable) {
        if (debugEnabled)
            Log.e(tag, message, throwable);
    }

    /**
     * Stops queued work and the worker thread and forgets the cached key, pending policy and
     * canvas. Because ready becomes false, the next public call starts a new worker. lastResult is
     * kept.
     */
    public void reset() {
        if (workerHandler != null)
            workerHandler.removeCallbacksAndMessages(null);
        if (workerThread != null)
            workerThread.quit();
        ready = false;
        canvasState = 0;
        canvasReady = false;
        pendingJson = null;
        lastKey = null;
        canvas = null;
    }
}
