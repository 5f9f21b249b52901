/*
 * Sends device details and C++-style error locations to Firebase Crashlytics. setHardwareMetadata
 * stores the OpenGL renderer and vendor from GameLoop, plus the CPU model and chipset read from
 * /proc/cpuinfo, as custom keys. reportError parses a source path, a function signature and a line
 * number, then records an exception whose top stack frame points at that location. init only runs
 * the native JNI setup. Any exception in either reporting path is caught and ignored.
 */
package com.obvovel.canteenonlinehd;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.seldera.gear.GameLoop;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;

public class Crashlytics
{
    static public void init()
    {
        nativeSetupJNI();
    }

    /**
     * Writes the first non-empty value found among metaKeys, tried in array order, under destKey.
     * Nothing is written if no key matches.
     */
    static private void tryAddMeta(HashMap<String, String> cpuinfoDict,
                                   String[] metaKeys, String destKey)
    {
        String value;
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        for (String k : metaKeys)
        {
            if (cpuinfoDict.containsKey(k) &&
                    (value = cpuinfoDict.get(k)) != null && !value.isEmpty())
            {
                crashlytics.setCustomKey(destKey, value);
                return;
            }
        }
    }

    static public void setHardwareMetadata()
    {
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            String str;

            str = GameLoop.getOpenGLRenderer();
            if (str != null && !str.isEmpty())
            {
                crashlytics.setCustomKey("gl_renderer", str);
            }

            str = GameLoop.getOpenGLVendor();
            if (str != null && !str.isEmpty())
            {
                crashlytics.setCustomKey("gl_vendor", str);
            }

            // The reader is closed automatically. A read error lands in the outer catch after the
            // GL keys have already been set.
            try (BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo")))
            {
                HashMap<String, String> cpuinfoDict = new HashMap<>();
                String line;
                String[] keyval;

                while ((line = br.readLine()) != null)
                {
                    // Only the text between the first and second colon becomes the value. A key
                    // that repeats, such as one per core, keeps the last value read.
                    keyval = line.split(":");
                    if (keyval.length > 1)
                    {
                        cpuinfoDict.put(keyval[0].trim(), keyval[1].trim());
                    }
                }

                // The array order sets priority, so "Processor" wins over "model name" when both
                // are present.
                tryAddMeta(cpuinfoDict, new String[]{"Processor", "model name", "model_name",
                        "processor"}, "cpu_model");
                tryAddMeta(cpuinfoDict, new String[]{"Hardware", "hardware"}, "chipset");
            }
        } catch (Exception ignored) {}
    }

    /**
     * For example, "/src/game/foo.cpp" becomes "foo.cpp". A string without a slash is returned
     * unchanged.
     */
    static private String fileNameFromPath(@NonNull String path)
    {
        // Strip off path
        int slashPos = path.lastIndexOf('/');
        if (slashPos != -1)
            path = path.substring(slashPos + 1);

        return path;
    }

    /**
     * For example, "void ns::Cls::run(int)" gives "run". Without a colon it falls back to the last
     * space, so "void run()" also gives "run". Input without '(' is returned unchanged.
     */
    static private String functionName(@NonNull String callback)
    {
        // Strip off the arguments
        int paramsPos = callback.lastIndexOf('(');
        if (paramsPos != -1)
        {
            int funcPos = callback.lastIndexOf(':', paramsPos);
            if (funcPos == -1)
                funcPos = callback.lastIndexOf(' ', paramsPos);
            if (funcPos != -1)
                callback = callback.substring(funcPos + 1, paramsPos);
        }
        return callback;
    }

    /**
     * For example, "void ns::Cls::run(int)" gives "ns.Cls" and "void run()" gives "<global>".
     * Input without '(' or without a space before it is returned as is, with no "::" replacement.
     */
    static private String functionPath(@NonNull String callback)
    {
        int paramsPos = callback.lastIndexOf('(');
        if (paramsPos == -1)
            return callback;
        // Find the space in front of the function
        int funcPos = callback.lastIndexOf(' ', paramsPos);
        if (funcPos == -1)
            return callback;
        // Find the last scope separator before the arguments
        int scope, lastScope = funcPos;
        // The bound against paramsPos keeps a "::" inside the argument list from being taken as
        // the scope.
        while ((scope = callback.indexOf("::", lastScope + 1)) != -1 && scope <= paramsPos)
            lastScope = scope;

        if (lastScope > funcPos) // Namespaces present
            callback = callback.substring(funcPos + 1, lastScope);
        else
            callback = "<global>";

        // Replace C++ namespaces with Java package ('.' instead of '::')
        callback = callback.replace("::", ".");
        return callback;
    }

    static public void reportError(String sourceFile, String sourceCallback, int sourceLine,
                                   String error)
    {
        try
        {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

            sourceFile = fileNameFromPath(sourceFile);
            // Turns the name into a single token. For example, "void Cls::operator()()" yields
            // "operator()", which becomes "operator_".
            String sourceFunction = functionName(sourceCallback).replaceAll("[\\s():]+", "_");
            String sourcePath = functionPath(sourceCallback);

            Exception e = new Exception(error);
            StackTraceElement[] stackTrace = e.getStackTrace();
            // Only the top frame, which belongs to this method, is replaced with the native
            // location. The Java frames below it are kept.
            stackTrace[0] = new StackTraceElement(sourcePath, sourceFunction, sourceFile, sourceLine);
            e.setStackTrace(stackTrace);
            crashlytics.recordException(e);
        }
        catch (Exception ignored)
        {}
    }

    /**
     * Implemented in a native library, which must be loaded before init is called.
     */
    public native static void nativeSetupJNI();
}
