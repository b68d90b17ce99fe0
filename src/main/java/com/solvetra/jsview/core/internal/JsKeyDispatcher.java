/*
 * Turns Android key events into script key events. dispatchKeyEvent resolves a code through the
 * host-installed sync and normal maps and then the built-in table, records the event in a
 * JsKeyQueue and notifies the message subject; the script side then pulls the queued event as JSON
 * through getKeyDownJson or getKeyUpJson. setMessageSubject must come before any key can be
 * delivered. activate drops stale queued events when dispatch starts, reset drops host mappings
 * and queued events, and simulateKey feeds synthetic events through the same path by mapping a
 * script code back to an Android keycode.
 */
package com.solvetra.jsview.core.internal;

import android.util.Log;
import android.view.KeyEvent;

import com.solvetra.enhance.JSIMessageSubject;
import com.solvetra.jsview.core.UnhandledBackHandler;
import com.solvetra.jsview.core.internal.JsKeyQueue.KeyDownTask;
import com.solvetra.jsview.core.internal.JsKeyQueue.JsKeyEvent;
import com.solvetra.jsview.core.internal.JsKeyQueue.KeyRecord;
import com.solvetra.jsview.core.internal.JsKeyQueue.KeyUpTask;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps android keycodes to dom key codes and dispatches the key events to the javascript layer.
 * The host can add or remove key mappings dynamically.
 *
 * Keys from the "syncKeys" map, and the back/menu keys, are dispatched synchronously when
 * interception is enabled; the result of the javascript handler then tells whether the key
 * is consumed. An unconsumed back key is reported to the unhandled back handler.
 * All other keys are posted asynchronously and reported as consumed.
 */
public class JsKeyDispatcher {

    /**
     * While null, dispatchKeyEvent drops every event and returns false.
     */
    private JSIMessageSubject messageSubject = null;
    private KeyMaps keyMaps = new KeyMaps();
    /**
     * Guards only the host maps in keyMaps; the queue, active and interceptEnabled are used
     * without it.
     */
    private Object lock = new Object();

    /**
     * Tag for every log line of this class.
     */
    private static String logTag = "JsKeyCode";

    /**
     * Set by activate and cleared by reset; isActive reports false while it is false.
     */
    private boolean active = false;
    private void deactivate() {
        active = false;
    }

    // when enabled, back/menu keys and sync-mapped keys are dispatched synchronously
    private boolean interceptEnabled = false;

    /**
     * Each KeyRecord supplies code, label and text, which dispatchKeyEvent copies into the queued
     * event and the JSON exposes as keyCode, key and code.
     */
    public static final KeyRecord keyDigit0 = new KeyRecord(48, "0", "Digit0");
    public static final KeyRecord keyDigit1 = new KeyRecord(49, "1", "Digit1");
    public static final KeyRecord keyDigit2 = new KeyRecord(50, "2", "Digit2");
    public static final KeyRecord keyDigit3 = new KeyRecord(51, "3", "Digit3");
    public static final KeyRecord keyDigit4 = new KeyRecord(52, "4", "Digit4");
    public static final KeyRecord keyDigit5 = new KeyRecord(53, "5", "Digit5");
    public static final KeyRecord keyDigit6 = new KeyRecord(54, "6", "Digit6");
    public static final KeyRecord keyDigit7 = new KeyRecord(55, "7", "Digit7");
    public static final KeyRecord keyDigit8 = new KeyRecord(56, "8", "Digit8");
    public static final KeyRecord keyDigit9 = new KeyRecord(57, "9", "Digit9");

    public static final KeyRecord keyArrowUp = new KeyRecord(38, "ArrowUp", "ArrowUp");
    public static final KeyRecord keyArrowDown = new KeyRecord(40, "ArrowDown", "ArrowDown");
    public static final KeyRecord keyArrowLeft = new KeyRecord(37, "ArrowLeft", "ArrowLeft");
    public static final KeyRecord keyArrowRight = new KeyRecord(39, "ArrowRight", "ArrowRight");

    public static final KeyRecord keyEnter = new KeyRecord(13, "Enter", "Enter");

    public static final KeyRecord keyA = new KeyRecord(65, "A", "KeyA");
    public static final KeyRecord keyB = new KeyRecord(66, "B", "KeyB");
    public static final KeyRecord keyC = new KeyRecord(67, "C", "KeyC");
    public static final KeyRecord keyD = new KeyRecord(68, "D", "KeyD");
    public static final KeyRecord keyE = new KeyRecord(69, "E", "KeyE");
    public static final KeyRecord keyF = new KeyRecord(70, "F", "KeyF");
    public static final KeyRecord keyG = new KeyRecord(71, "G", "KeyG");
    public static final KeyRecord keyH = new KeyRecord(72, "H", "KeyH");
    public static final KeyRecord keyI = new KeyRecord(73, "I", "KeyI");
    public static final KeyRecord keyJ = new KeyRecord(74, "J", "KeyJ");
    public static final KeyRecord keyK = new KeyRecord(75, "K", "KeyK");
    public static final KeyRecord keyL = new KeyRecord(76, "L", "KeyL");
    public static final KeyRecord keyM = new KeyRecord(77, "M", "KeyM");
    public static final KeyRecord keyN = new KeyRecord(78, "N", "KeyN");
    public static final KeyRecord keyO = new KeyRecord(79, "O", "KeyO");
    public static final KeyRecord keyP = new KeyRecord(80, "P", "KeyP");
    public static final KeyRecord keyQ = new KeyRecord(81, "Q", "KeyQ");
    public static final KeyRecord keyR = new KeyRecord(82, "R", "KeyR");
    public static final KeyRecord keyS = new KeyRecord(83, "S", "KeyS");
    public static final KeyRecord keyT = new KeyRecord(84, "T", "KeyT");
    public static final KeyRecord keyU = new KeyRecord(85, "U", "KeyU");
    public static final KeyRecord keyV = new KeyRecord(86, "V", "KeyV");
    public static final KeyRecord keyW = new KeyRecord(87, "W", "KeyW");
    public static final KeyRecord keyX = new KeyRecord(88, "X", "KeyX");
    public static final KeyRecord keyY = new KeyRecord(89, "Y", "KeyY");
    public static final KeyRecord keyZ = new KeyRecord(90, "Z", "KeyZ");

    public static final KeyRecord keyBackquote = new KeyRecord(192, "`", "Backquote");
    public static final KeyRecord keyMinus = new KeyRecord(189, "-", "Minus");
    public static final KeyRecord keyEqual = new KeyRecord(187, "=", "Equal");
    public static final KeyRecord keyBracketLeft = new KeyRecord(219, "[", "BracketLeft");
    public static final KeyRecord keyBracketRight = new KeyRecord(221, "]", "BracketRight");
    public static final KeyRecord keyBackSlash = new KeyRecord(220, "\\", "BackSlash");
    public static final KeyRecord keySemicolon = new KeyRecord(186, ";", "Semicolon");
    public static final KeyRecord keyQuote = new KeyRecord(222, "'", "Quote");
    public static final KeyRecord keySlash = new KeyRecord(191, "/", "Slash");
    public static final KeyRecord keyComma = new KeyRecord(188, ",", "Comma");
    public static final KeyRecord keyPeriod = new KeyRecord(190, ".", "Period");

    public static final KeyRecord keyEscape = new KeyRecord(1, "Escape", "Escape");
    /**
     * Back and menu get codes of their own, so simulateKey(10000, -1) finds the Android back key
     * and sends a down and an up.
     */
    public static final KeyRecord keyBack = new KeyRecord(10000, "KeyBack", "KeyBack");
    public static final KeyRecord keyMenu = new KeyRecord(10001, "KeyMenu", "KeyMenu");

    /**
     * Must be set before dispatchKeyEvent can deliver anything.
     */
    public void setMessageSubject(JSIMessageSubject subject) {
        messageSubject = subject;
    }

    @SuppressWarnings("serial")
    private static final HashMap<Integer, KeyRecord> androidKeyMap = new HashMap<Integer, KeyRecord>() {{
        put(29, keyA);
        put(30, keyB);
        put(31, keyC);
        put(32, keyD);
        put(33, keyE);
        put(34, keyF);
        put(35, keyG);
        put(36, keyH);
        put(37, keyI);
        put(38, keyJ);
        put(39, keyK);
        put(40, keyL);
        put(41, keyM);
        put(42, keyN);
        put(43, keyO);
        put(44, keyP);
        put(45, keyQ);
        put(46, keyR);
        put(47, keyS);
        put(48, keyT);
        put(49, keyU);
        put(50, keyV);
        put(51, keyW);
        put(52, keyX);
        put(53, keyY);
        put(54, keyZ);

        put(19, keyArrowUp);
        put(20, keyArrowDown);
        put(21, keyArrowLeft);
        put(22, keyArrowRight);

        put(66, keyEnter);
        put(23, keyEnter);

        put(7, keyDigit0);
        put(8, keyDigit1);
        put(9, keyDigit2);
        put(10, keyDigit3);
        put(11, keyDigit4);
        put(12, keyDigit5);
        put(13, keyDigit6);
        put(14, keyDigit7);
        put(15, keyDigit8);
        put(16, keyDigit9);

        put(55, keyComma);
        put(56, keyPeriod);

        put(68, keyBackquote);
        put(69, keyMinus);
        put(70, keyEqual);
        put(71, keyBracketLeft);
        put(72, keyBracketRight);
        put(73, keyBackSlash);
        put(74, keySemicolon);
        put(75, keyQuote);
        put(76, keySlash);

        // escape
        put(111, keyEscape);

        // back
        put(KeyEvent.KEYCODE_BACK, keyBack);
        put(KeyEvent.KEYCODE_MENU, keyMenu);
    }};

    /**
     * KeyMaps, guarded by lock.
     *
     */
    private class KeyMaps {
        /**
         * A map from Android keycode to dom keycode
         */
        HashMap<Integer, Integer> normalKeyMap = new HashMap<Integer, Integer>();
        /**
         * A map from Android keycode to dom keycode, with synchronous mode.
         */
        HashMap<Integer, Integer> syncKeyMap = new HashMap<Integer, Integer>();

        public void clear() {
            normalKeyMap.clear();
            syncKeyMap.clear();
        }
    }

    /**
     * The built-in table is unaffected, so its keys keep dispatching after a reset.
     */
    public void reset() {
        synchronized(lock) {
            keyMaps.clear();
        }
        keyQueue.clear();
        deactivate();
    }

    /**
     * Removes a host mapping for an Android keycode from both maps; a code found in neither is
     * only logged, and built-in table entries cannot be removed this way.
     */
    public void removeKeyMap(int keycode) {
        synchronized(lock) {
            boolean removed = false;
            if (keyMaps.normalKeyMap.containsKey(keycode)) {
                keyMaps.normalKeyMap.remove(keycode);
                Log.d(logTag, "Remove from normal key map: keycode=" + keycode);
                removed = true;
            }

            if (keyMaps.syncKeyMap.containsKey(keycode)) {
                keyMaps.syncKeyMap.remove(keycode);
                Log.d(logTag, "Remove from sync key map: keycode=" + keycode);
                removed = true;
            }

            if (!removed) {
                Log.e(logTag, "Error: removeKeyMap invalid input keycode:" + keycode);
            }
        }
    }

    /**
     * Called when a synchronously dispatched back key is not consumed by the script.
     */
    private UnhandledBackHandler unhandledBackHandler = null;

    // simulate the key; action -1 sends a down followed by an up.
    public void simulateKey(int keycode, int action) {
        // look in the default key map at first.
        boolean matched = false;
        // Reverse lookup from a script code to an Android keycode: built-in table first, then the
        // sync map, then the normal map; no loop stops early, so the last match in iteration order
        // wins. E.g. simulateKey(38, -1) finds keyArrowUp and dispatches a down and an up for
        // Android code 19.
        int androidKeyCode = 0;
        for (HashMap.Entry<Integer, KeyRecord> e:androidKeyMap.entrySet()) {
            if (e.getValue().code == keycode) {
                matched = true;
                androidKeyCode = e.getKey();
            }
        }

        // find others
        if (!matched) {
            // The host maps are read under the same lock that guards their changes.
            synchronized(lock) {
                for (HashMap.Entry<Integer, Integer> e:keyMaps.syncKeyMap.entrySet()) {
                    if (e.getValue() == keycode) {
                        matched = true;
                        androidKeyCode = e.getKey();
                    }
                }
                if (!matched) {
                    for (HashMap.Entry<Integer, Integer> e:keyMaps.normalKeyMap.entrySet()) {
                        if (e.getValue() == keycode) {
                            matched = true;
                            androidKeyCode = e.getKey();
                        }
                    }
                }
            }
        }

        // A code with no mapping, or any action other than ACTION_DOWN, ACTION_UP or -1, is
        // rejected before anything is dispatched.
        if (!matched ||
                (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP && action != -1)) {
            Log.e(logTag, "Simulate key failed for keycode=" + keycode + " action=" + action);
            return;
        }

        Log.d(logTag, "do simulate key jscode=" + keycode + " javacode=" + androidKeyCode);
        // Synthetic events get the same lookup order and sync handling as real ones; the consumed
        // result is ignored here.
        if (action == -1) {
            // a downup
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, androidKeyCode));
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, androidKeyCode));
        } else {
            dispatchKeyEvent(new KeyEvent(action, androidKeyCode));
        }
    }

    /**
     * Asks the queue through pollUp for an up event with this script keycode and returns it as
     * JSON, or null when none matches or the JSON cannot be built; for host-mapped keys "key" and
     * "code" are empty strings, since only the built-in table supplies label and text.
     */
    public String getKeyUpJson(int keycode) {
        KeyUpTask task = keyQueue.pollUp(keycode);
        if (task != null) {
            try {
                JSONObject jsonEvent = new JSONObject();
                jsonEvent.put("keyCode", task.event.code);
                jsonEvent.put("key", task.event.label);
                jsonEvent.put("code", task.event.text);
                jsonEvent.put("timeStamp", task.timestamp);
                return jsonEvent.toString();
            } catch (JSONException e) {
                Log.e(logTag, "Json error of code(up)=" + task.event.code);
                return null;
            }
        }
        return null;
    }

    /**
     * Clears queued events only on the change from inactive to active, so repeated calls keep
     * pending events.
     */
    public void activate() {
        if (!active) {
            keyQueue.clear();
            active = true;
        }
    }

    /**
     * Returns whether the key counts as consumed; false means it was not handled here. Host
     * mappings are checked before the built-in table, so a host mapping overrides a built-in one
     * for the same Android code, and a code in both host maps is treated as sync.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (messageSubject == null) {
            Log.w(logTag, "MessageSubject is not ready, ignore to post keyevent" + event);
            return false;
        }

        long time = System.currentTimeMillis();
        int androidKeycode = event.getKeyCode();
        boolean synced = false;
        int keycode = -1;
        String label = "";
        String text = "";
        // Stays true unless a synchronous script handler says otherwise, so asynchronous posts
        // always report consumed.
        boolean consumed = true;
        String jsonData;
        String eventType;

        // check the key mapped or not, if not, fallback to system
        boolean mapped = false;
        try {
            synchronized(lock) {
                if (keyMaps.syncKeyMap.containsKey(androidKeycode)) {
                    keycode = keyMaps.syncKeyMap.get(androidKeycode);
                    mapped = true;
                    synced = true;
                } else if (keyMaps.normalKeyMap.containsKey(androidKeycode)) {
                    keycode = keyMaps.normalKeyMap.get(androidKeycode);
                    mapped = true;
                    synced = false;
                }
            }
            if (!mapped) {
                // check in default android key map
                if (androidKeyMap.containsKey(androidKeycode)) {
                    KeyRecord key = androidKeyMap.get(androidKeycode);
                    keycode = key.code;
                    label = key.label;
                    text = key.text;
                    mapped = true;
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "Error: mapping exception,", e);
        }

        // An unknown key returns false without queuing or notifying anything.
        if (!mapped) {
            // not mapped, fallback
            Log.d(logTag, androidKeycode + " is not maped to javascript keycode. back it to system");
            return false;
        }

        // back/menu and sync-mapped keys may be dispatched synchronously
        boolean javaProcessedKey = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                || event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            javaProcessedKey = true;
        } else if (synced) {
            javaProcessedKey = true;
        }

        JsKeyEvent jsKeyEvent = new JsKeyEvent();
        // label and text stay empty for host-mapped codes.
        jsKeyEvent.code = keycode;
        jsKeyEvent.label = label;
        jsKeyEvent.text = text;
        // E.g. a back key with interception off gets sync false, is posted asynchronously and
        // reports consumed; with interception on it waits for the script's answer.
        jsKeyEvent.sync = javaProcessedKey && interceptEnabled;

        // post it to js layer
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Any action other than ACTION_DOWN, including ACTION_MULTIPLE, is queued as an up;
            // the enqueue result, turned into a string, is the event data sent to the script.
            jsonData = "" + keyQueue.enqueueDown(jsKeyEvent, event.getRepeatCount());
            eventType = "onForgeKeyDown";
        } else {
            jsonData = "" + keyQueue.enqueueUp(jsKeyEvent);
            eventType = "onForgeKeyUp";
        }

        //synchronous handling
        if (jsKeyEvent.sync) {
            // The script's reply must be a Boolean or null, and null counts as consumed.
            Object consumedObj = messageSubject.notifyForResult(eventType, jsonData);
            consumed = (consumedObj != null) ? (Boolean)consumedObj : true;
            if (!consumed) {
                // Only the back key reaches the fallback; an unconsumed menu or sync-mapped key
                // just returns false.
                if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
                    unhandledBackHandler.onUnhandledBackKeyEvent(event.getAction());
                }
            }
        } else {
            // asynchronized
            messageSubject.notifyAsync(eventType, jsonData);
        }

        // The logged cost includes the synchronous round trip to the script when one happens.
        long timeCost = System.currentTimeMillis() - time;
        Log.i(logTag, "JsView dispatch key consumed " + consumed + ", cost " + timeCost + "ms.");
        return consumed;
    }

    /**
     * Merges host mappings from JSON such as {"keys":{"131":112},"syncKeys":{"132":113}}: names
     * are Android keycodes, values are script codes, and existing entries are overwritten. "keys"
     * is loaded before "syncKeys"; a missing section is skipped, and a bad entry stops the load
     * while entries already put stay in place.
     */
    public void addKeyMap(String jsonString) {
        synchronized(lock) {
            try {
                // key-code mapping
                JSONObject json = new JSONObject(jsonString);
                JSONObject keysJson = json.optJSONObject("keys");
                loadKeyMap(keysJson, false);
                JSONObject syncKeysJson = json.optJSONObject("syncKeys");
                loadKeyMap(syncKeysJson, true);
            } catch (Exception e) { // includes NumberFormatException
                Log.e(logTag, "Error: addKeyMap json parse failed.", e);
            }
        }
    }

    /**
     * True only while active and the queue holds a pending down event.
     */
    public boolean isActive() {
        if (!active) {
            return false;
        }
        return keyQueue.hasDown();
    }

    /**
     * Same lookup and JSON as getKeyUpJson but through takeDown, plus "repeat", which is true for
     * an Android repeat count of 1 or more.
     */
    public String getKeyDownJson(int keycode) {
        KeyDownTask task = keyQueue.takeDown(keycode);
        if (task != null) {
            try {
                JSONObject jsonEvent = new JSONObject();
                jsonEvent.put("keyCode", task.event.code);
                jsonEvent.put("key", task.event.label);
                jsonEvent.put("code", task.event.text);
                jsonEvent.put("repeat", task.repeatCount >= 1);
                jsonEvent.put("timeStamp", task.timestamp);
                return jsonEvent.toString();
            } catch (JSONException e) {
                Log.e(logTag, "Json error of code(down)=" + task.event.code);
                return null;
            }
        }
        return null;
    }

    /**
     * Key names must parse as ints and values must be ints, or the exception reaches addKeyMap;
     * runs under the lock taken there.
     */
    private void loadKeyMap(JSONObject json, boolean isSync) throws JSONException {
        if (json == null) {
            return;
        }
        HashMap<Integer, Integer> map = (isSync) ? keyMaps.syncKeyMap : keyMaps.normalKeyMap;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            int keycode = Integer.parseInt(k);
            int mappedKey = json.getInt(k);
            map.put(keycode, mappedKey);
            Log.d(logTag, "Enable key map " + keycode + " -> " + mappedKey);
        }
    }

    /**
     * Read by dispatchKeyEvent without the lock; decides whether back, menu and sync-mapped keys
     * wait for the script's result.
     */
    public void setInterceptEnabled(boolean state) {
        this.interceptEnabled = state;
    }

    // keys/events queue
    private JsKeyQueue keyQueue = null;
    /**
     * fallback is called without a null check whenever a synchronous back key is not consumed.
     */
    public JsKeyDispatcher(UnhandledBackHandler fallback) {
        unhandledBackHandler = fallback;
        keyQueue = new JsKeyQueue();
    }
}
