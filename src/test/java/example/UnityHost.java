/*
 * Reflection-driven runner that starts an activity under Robolectric and replays a text file of
 * calls against the app's classes, printing results and failures. For each line, run splits it
 * into words, f_Call picks a public method by name and by the count of non-Activity parameters,
 * f_Convert turns words into arguments, and f_Instance supplies one receiver per class for
 * instance methods. After each call the main looper is idled, so posted work runs before printing.
 * f_PrintMessages prints only the Unity log entries added since its last call.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The example: plays Unity's part, and only that. It starts the launcher activity (or the one
 * that -Dactivity names) under Robolectric, then calls each line "class method [args...]" of
 * the file that -Dcalls names as a Unity script does, printing what each returns and every
 * UnitySendMessage. Runs only when named:
 *   mvn -B -q test -Dtest=UnityHost -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * Group 1 is a double-quoted run without its quotes, and may be empty; group 2 is any run
     * without spaces. For example, A f "a b" 3 splits into A, f, a b and 3.
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    /**
     * One receiver per class, created on first use and reused by every later call.
     */
    private final Map<Class<?>, Object> instances = new HashMap<>();
    /**
     * Index of the first Unity log entry not yet printed, so each message prints once.
     */
    private int printed = 0;

    @Test
    public void run() throws Exception {
        // background work (AsyncTask) runs in turn, so each answer prints after its call
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context _app = RuntimeEnvironment.getApplication();
        // the example's phone has Google Play services
        PackageInfo _playServices = new PackageInfo();
        _playServices.packageName = "com.google.android.gms";
        shadowOf(_app.getPackageManager()).installPackage(_playServices);
        String _name = System.getProperty("activity");
        // Without -Dactivity the app's launcher intent is used; with it, an explicit intent names
        // that class.
        Intent _intent = _name == null
                ? _app.getPackageManager().getLaunchIntentForPackage(_app.getPackageName())
                : new Intent().setClassName(_app, _name);
        Robolectric.buildActivity(Class.forName(_intent.getComponent().getClassName()).asSubclass(Activity.class), _intent).setup();
        System.out.println("started " + UnityPlayer.currentActivity.getClass().getName());
        f_PrintMessages();

        // The calls file defaults to example/calls.txt when -Dcalls is absent.
        for (String _line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            List<String> _words = new ArrayList<>();
            Matcher _matcher = WORD.matcher(_line.trim());
            while (_matcher.find()) {
                _words.add(_matcher.group(1) != null ? _matcher.group(1) : _matcher.group(2));
            }
            // Blank lines, lines with a single word and lines whose first word starts with # are
            // skipped.
            if (_words.size() < 2 || _words.get(0).startsWith("#")) {
                continue;
            }
            System.out.println("> " + _line.trim());
            try {
                Object _result = f_Call(Class.forName(_words.get(0)), _words.get(1), _words.subList(2, _words.size()));
                // Idling the main looper runs work posted by the call before its result is
                // printed.
                shadowOf(Looper.getMainLooper()).idle();
                if (_result != null) {
                    System.out.println("  returned " + _result);
                }
            } catch (Exception _e) {
                // Method.invoke wraps the called method's exception in an
                // InvocationTargetException, so the cause is printed when there is one.
                Throwable _cause = _e.getCause() != null ? _e.getCause() : _e;
                System.out.println("  failed: " + _cause);
            }
            f_PrintMessages();
        }
    }

    private Object f_Call(Class<?> _class, String _name, List<String> _args) throws Exception {
        // getMethods gives public methods, inherited ones included, in no fixed order. The first
        // one with this name and a matching count of non-Activity parameters is used. For example,
        // f_GetAppVersion(Activity) matches a line with no arguments.
        for (Method _method : _class.getMethods()) {
            Class<?>[] _types = _method.getParameterTypes();
            int _count = 0;
            for (Class<?> _type : _types) {
                _count += Activity.class.isAssignableFrom(_type) ? 0 : 1;
            }
            if (!_method.getName().equals(_name) || _count != _args.size()) {
                continue;
            }
            Object[] _values = new Object[_types.length];
            int _next = 0;
            for (int i = 0; i < _types.length; i++) {
                // Activity parameters take the current Unity activity; every other parameter
                // consumes the next word, in order.
                _values[i] = Activity.class.isAssignableFrom(_types[i]) ? UnityPlayer.currentActivity : f_Convert(_types[i], _args.get(_next++));
            }
            // Static methods get a null receiver; instance methods get the cached one.
            Object _target = Modifier.isStatic(_method.getModifiers()) ? null : f_Instance(_class);
            return _method.invoke(_target, _values);
        }
        // No method had this name with this many non-Activity parameters.
        throw new NoSuchMethodException(_class.getName() + "." + _name + " with " + _args.size() + " arguments");
    }

    /** f_GetInstance() where the class has it, else one instance kept per class. */
    private Object f_Instance(Class<?> _class) throws Exception {
        if (!instances.containsKey(_class)) {
            Object _instance;
            try {
                // A public static f_GetInstance, where the class declares one, supplies the
                // receiver; otherwise the no-argument constructor is called, even if it is
                // private.
                _instance = _class.getMethod("f_GetInstance").invoke(null);
            } catch (NoSuchMethodException _e) {
                Constructor<?> _constructor = _class.getDeclaredConstructor();
                _constructor.setAccessible(true);
                _instance = _constructor.newInstance();
            }
            instances.put(_class, _instance);
        }
        return instances.get(_class);
    }

    private static Object f_Convert(Class<?> _type, String _word) {
        if (_type == int.class) return Integer.parseInt(_word);
        if (_type == long.class) return Long.parseLong(_word);
        if (_type == float.class) return Float.parseFloat(_word);
        if (_type == boolean.class) return Boolean.parseBoolean(_word);
        // Any other parameter type receives the word as a String, and the word null becomes a null
        // value.
        return "null".equals(_word) ? null : _word;
    }

    private void f_PrintMessages() {
        List<ShadowLog.LogItem> _items = ShadowLog.getLogsForTag("Unity");
        // Prints only entries logged since the last call, then leaves printed at the log's size.
        for (; printed < _items.size(); printed++) {
            System.out.println("  UnitySendMessage " + _items.get(printed).msg);
        }
    }
}
