package stub;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in engine's record (the Java half of stubs/native/native.c): every call that the Java side
 * makes into libnative.so, in order, printed as it comes and kept for tests to read.
 */
public final class Engine {
    private static final List<String> calls = new ArrayList<>();
    public static boolean print = true;

    /** Called by native.c for each native call, e.g. {@code GameLoop.nativeSetSize(640, 480)}. */
    public static synchronized void record(String call) {
        calls.add(call);
        if (print)
            System.out.println("native " + call);
        Engine.class.notifyAll();
    }

    public static synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    public static synchronized void clear() {
        calls.clear();
    }

    /** The first recorded call that starts with {@code prefix}, waiting up to {@code millis}; null if none came. */
    public static synchronized String await(String prefix, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            for (String call : calls)
                if (call.startsWith(prefix))
                    return call;
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return null;
            try {
                Engine.class.wait(left);
            } catch (InterruptedException e) {
                return null;
            }
        }
    }
}
