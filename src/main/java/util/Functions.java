package util;

import java.util.Arrays;

public class Functions {

    /**
     * The current thread's stack, for log lines that show who made a call.
     */
    public static String getStackTrace() {
        return Arrays.toString(Thread.currentThread().getStackTrace());
    }
}
