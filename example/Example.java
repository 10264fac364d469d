/*
 * Runs the plug-in from a script of JSON arrays, one per line, inside a Robolectric test that acts
 * as both the game and the device. run starts a GameServer, launches OverrideUnityActivity, and
 * idles the main looper. It then reads each line that is neither blank nor a "//" line, replaces
 * ${server} with the server URL, passes the parsed array to step, and idles again. step handles
 * "#" lines as host actions: results, permissions, intents, device values, prefs, installs,
 * tokens, pushes and dialog buttons. Every other line goes to call, which picks a public method by
 * name, argument count, static-ness and convertible arguments. idle prints what the code has
 * opened since the last check, and an error on one line is printed without stopping the script.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.firebase.messaging.RemoteMessage;
import com.ixlerel.OverrideUnityActivity;
import com.ixlerel.android.firebase.MessagingService;
import com.ixlerel.stubs.GameServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plays Unity's part: launches OverrideUnityActivity, then runs a script (-Dscript=FILE) of JSON
 * arrays, one a line, calling the bridges' static methods as the game's C# scripts do and acting
 * as the device, the user and the services with the "#" host lines (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Packages that install also registers as http/https browsers with a Custom Tabs service;
     * install only adds a package record for any other package.
     */
    private static final List<String> BROWSERS = Arrays.asList("com.android.chrome", "org.mozilla.firefox", "com.sec.android.app.sbrowser");
    /**
     * Kept so that #intent can deliver a new intent to the running activity.
     */
    private ActivityController<OverrideUnityActivity> controller;
    private Activity activity;
    private GameServer server;
    /**
     * The latest activity started for result with a non-negative request code, recorded by idle;
     * #result answers this one, so a #result line before any such start throws and run prints the
     * error.
     */
    private ShadowActivity.IntentForResult lastForResult;
    /**
     * Toast count already reported, so idle prints a toast only when the count has grown.
     */
    private int toasts;
    /**
     * The dialog idle has already printed, so the same dialog is not printed again on every idle.
     */
    private AlertDialog lastDialog;

    @Test
    public void run() throws Exception {
        // With -Dlogcat set, Log output is written to standard output.
        if (System.getProperty("logcat") != null) ShadowLog.stream = System.out;
        server = GameServer.start();
        controller = Robolectric.buildActivity(OverrideUnityActivity.class).setup();
        activity = controller.get();
        // Idling before the first line runs the work posted during launch, and prints any screens
        // it opened.
        idle();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (line.trim().isEmpty() || line.trim().startsWith("//")) continue;
            System.out.println("> " + line.trim());
            try {
                // ${server} is replaced in the raw text before parsing, so it can appear in any
                // argument.
                step(new JSONArray(line.replace("${server}", server.url())));
            } catch (Throwable e) {
                // Reflection wraps a called method's exception in InvocationTargetException;
                // unwrapping one level prints the method's own exception type and message.
                Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
                System.out.println("!! " + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
            // Runs even after a failed line, so work posted by that line completes before the next
            // line starts.
            idle();
        }
        server.stop();
    }

    private void step(JSONArray a) throws Exception {
        String what = a.getString(0);
        switch (what) {
            case "#wait":
                // Each pass sleeps 50 ms of real time and advances the main looper 50 ms, so
                // ["#wait", 0.2] makes about four passes while delayed posts come due.
                for (long end = SystemClock.uptimeMillis() + (long) (a.getDouble(1) * 1000); SystemClock.uptimeMillis() < end; ) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                }
                break;
            case "#result": {
                Intent data = new Intent();
                // The result data starts with the extras of the request intent, then takes the
                // line's extras at index 2 on top, so a key in both gets the line's value.
                if (lastForResult.intent.getExtras() != null) data.putExtras(lastForResult.intent.getExtras());
                putExtras(data, a.optJSONObject(2));
                // Index 1 is the result code, for example ["#result", -1, {"k":"v"}] answers with
                // Activity.RESULT_OK.
                shadowOf(activity).receiveResult(lastForResult.intent, a.getInt(1), data);
                break;
            }
            case "#permission":
                // The optional fifth element sets whether a rationale should be shown, false when
                // it is absent; it is set before the result so code that checks it inside
                // onRequestPermissionsResult sees the new value.
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(a.getString(2), a.optBoolean(4));
                // true at index 3 maps to 0 (granted) and false to -1 (denied).
                activity.onRequestPermissionsResult(a.getInt(1), new String[]{a.getString(2)}, new int[]{a.getBoolean(3) ? 0 : -1});
                break;
            case "#intent":
                controller.newIntent(putExtras(new Intent(), a.optJSONObject(1)));
                break;
            case "#device":
                // "android_id" writes Settings.Secure; any other name N calls
                // ShadowTelephonyManager.setN(String), so ["#device","SimCountryIso","us"] calls
                // setSimCountryIso, and a name with no such setter throws NoSuchMethodException.
                if (a.getString(1).equals("android_id")) Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, a.getString(2));
                else ShadowTelephonyManager.class.getMethod("set" + a.getString(1), String.class).invoke(shadowOf((TelephonyManager) activity.getApplicationContext().getSystemService(TelephonyManager.class)), a.getString(2));
                break;
            case "#prefs": {
                JSONObject values = a.getJSONObject(2);
                // Each value is stored as a string in the named preferences file.
                SharedPreferences.Editor editor = activity.getSharedPreferences(a.getString(1), Activity.MODE_PRIVATE).edit();
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String k = keys.next();
                    editor.putString(k, values.getString(k));
                }
                // commit writes synchronously, so the values are in place before the next script
                // line reads them.
                editor.commit();
                break;
            }
            case "#install":
                install(a.getString(1));
                break;
            case "#token":
                // setupService builds and creates a new MessagingService for each #token and #push
                // line.
                Robolectric.setupService(MessagingService.class).onNewToken(a.getString(1));
                break;
            case "#push":
                JSONObject n = a.optJSONObject(2);
                // A notification is built only when index 2 is present; missing fields become
                // null.
                RemoteMessage.Notification note = n == null ? null : new RemoteMessage.Notification(n.optString("title", null), n.optString("body", null), n.optString("clickAction", null), n.optString("icon", null), n.optString("sound", null));
                // Index 1 gives the data map with its values as strings, or null when absent; the
                // message id is taken from the looper clock.
                Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(strings(a.optJSONObject(1)), note, "example", "m-" + SystemClock.uptimeMillis(), System.currentTimeMillis(), 2419200));
                break;
            case "#button": {
                // Only the latest dialog is considered, and only while it is showing; if no
                // button's text equals index 1, nothing is clicked and nothing is printed.
                AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE})
                    if (d != null && d.isShowing() && d.getButton(which) != null && a.getString(1).contentEquals(d.getButton(which).getText())) d.getButton(which).performClick();
                break;
            }
            case "#host":
                // Same as the default form, but the arguments start at index 3 instead of 2.
                call(a.getString(1), a.getString(2), a, 3);
                break;
            default:
                // The default form is ["class or @activity or @server", "method", args...].
                call(what, a.getString(1), a, 2);
        }
    }

    /** Calls the public method of that name whose parameters take the arguments, and prints its result; refuses payNextFlow. */
    private void call(String className, String name, JSONArray a, int from) throws Exception {
        // Refused by name alone, whatever the class.
        if (name.equals("payNextFlow")) throw new UnsupportedOperationException("payNextFlow is for tests only: the example can't make a flow pay");
        // "@activity" and "@server" select instance methods of the launched activity or the game
        // server; any other name is loaded as a class, and only its static methods are considered.
        Object target = className.equals("@activity") ? activity : className.equals("@server") ? server : null;
        Class<?> c = target != null ? target.getClass() : Class.forName(className);
        for (Method m : c.getMethods()) {
            // Skips a method when its name or argument count differs, or when its static-ness is
            // wrong: a target needs instance methods, no target needs static ones.
            if (!m.getName().equals(name) || m.getParameterCount() != a.length() - from || Modifier.isStatic(m.getModifiers()) == (target != null)) continue;
            Object[] args = new Object[m.getParameterCount()];
            boolean fits = true;
            for (int i = 0; i < args.length && fits; i++) {
                // The first method whose every argument converts is invoked; getMethods has no set
                // order, so when two overloads both fit, which one runs is not fixed.
                args[i] = convert(a.get(from + i), m.getParameterTypes()[i]);
                fits = args[i] != NO;
            }
            if (!fits) continue;
            Object result = m.invoke(target, args);
            // Void methods print nothing, while a null result prints "<- null".
            if (m.getReturnType() != void.class) System.out.println("<- " + result);
            return;
        }
        throw new NoSuchMethodException(className + "." + name + " taking " + a.length() + " - " + from + " arguments like these");
    }

    /**
     * A sentinel distinct from null, because null is a valid converted argument for JSON null.
     */
    private static final Object NO = new Object();

    private Object convert(Object v, Class<?> t) {
        // JSON null fits any non-primitive parameter.
        if (v == JSONObject.NULL) return t.isPrimitive() ? NO : null;
        // These literals are matched before plain strings, so "@activity" and "@proxy" can never
        // be passed as text.
        if ("@activity".equals(v)) return t.isInstance(activity) ? activity : NO;
        if ("@proxy".equals(v)) return t.isInterface() ? proxy(t) : NO;
        // Strings, objects and arrays fit only String parameters; objects and arrays are passed as
        // their JSON text.
        if (v instanceof String || v instanceof JSONObject || v instanceof JSONArray) return t == String.class ? v.toString() : NO;
        if (v instanceof Boolean) return t == boolean.class || t == Boolean.class ? v : NO;
        Number n = (Number) v;
        // Integer fits int; Integer or Long fits long; any number fits double or float, so 3 fits
        // all four, while 3.5 fits only double and float.
        boolean whole = n instanceof Integer || n instanceof Long;
        if (whole && n instanceof Integer && (t == int.class || t == Integer.class)) return n.intValue();
        if (whole && (t == long.class || t == Long.class)) return n.longValue();
        if (t == double.class || t == Double.class) return n.doubleValue();
        if (t == float.class || t == Float.class) return n.floatValue();
        return NO;
    }

    private Object proxy(Class<?> t) {
        return Proxy.newProxyInstance(t.getClassLoader(), new Class<?>[]{t}, (p, m, args) -> {
            // Object methods are answered here: equals by identity, hashCode by identity hash,
            // toString with a fixed text.
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? p == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : t.getSimpleName() + " proxy";
            // Every interface call is printed and returns null, so the proxy suits callback
            // interfaces whose methods return void or an object.
            System.out.println("proxy " + t.getSimpleName() + "." + m.getName() + " " + (args == null ? "" : Arrays.toString(args)));
            return null;
        });
    }

    private void install(String pkg) {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        pm.installPackage(info);
        if (!BROWSERS.contains(pkg)) return;
        // Component names are made up from the package name.
        ComponentName browser = new ComponentName(pkg, pkg + ".Browser");
        pm.addActivityIfNotPresent(browser);
        // VIEW with BROWSABLE and DEFAULT for http and https, so link resolution finds this
        // package as a browser.
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("http");
        links.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, links);
        ComponentName tabs = new ComponentName(pkg, pkg + ".CustomTabsService");
        pm.addServiceIfNotPresent(tabs);
        // The Custom Tabs action, so queries for Custom Tabs providers find this package.
        pm.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }

    private static Intent putExtras(Intent intent, JSONObject extras) throws Exception {
        if (extras == null) return intent;
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String k = keys.next();
            Object v = extras.get(k);
            // Integer becomes an int extra and Boolean a boolean extra; everything else is passed
            // as its string form, so {"n":2,"x":2.5} gives int 2 and String "2.5".
            if (v instanceof Integer) intent.putExtra(k, (int) v);
            else if (v instanceof Boolean) intent.putExtra(k, (boolean) v);
            else intent.putExtra(k, v.toString());
        }
        return intent;
    }

    private static Map<String, String> strings(JSONObject o) throws Exception {
        // null stays null, so the message carries no data map.
        if (o == null) return null;
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String k = keys.next();
            map.put(k, o.getString(k));
        }
        return map;
    }

    /** Runs the main looper until idle, then shows each screen opened since. */
    private void idle() {
        // idle runs only the tasks that are due now; delayed tasks wait for #wait.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Each new dialog is printed once, and only while it is showing.
        if (d != null && d != lastDialog && d.isShowing()) {
            lastDialog = d;
            System.out.println("=> dialog: " + shadowOf(d).getTitle() + " [" + d.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] [" + d.getButton(AlertDialog.BUTTON_NEUTRAL).getText() + "] [" + d.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
        List<Intent> forResult = new ArrayList<>();
        // Intents started for result are drained first and recorded, so the plain list below skips
        // them and each start is printed once.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; forResult.add(r.intent)) {
            // A negative request code is printed as a plain start and never becomes lastForResult.
            if (r.requestCode >= 0) lastForResult = r;
            System.out.println("=> started" + (r.requestCode >= 0 ? " for result " + r.requestCode : "") + ": " + describe(r.intent));
        }
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (!forResult.contains(i)) System.out.println("=> started: " + describe(i));
        }
        // If several toasts appeared since the last idle, only the latest one's text is printed.
        if (ShadowToast.shownToastCount() > toasts) System.out.println("=> toast " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
    }

    private static String describe(Intent i) {
        // Prints the action, then the data URI or else the component class name, then the package
        // if one is set.
        return i.getAction() + " " + (i.getData() != null ? i.getData() : i.getComponent() != null ? i.getComponent().getClassName() : "") + (i.getPackage() != null ? " in " + i.getPackage() : "");
    }
}
