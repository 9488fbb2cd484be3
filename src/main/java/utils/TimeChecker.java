package utils;

public class TimeChecker {
    /**
     * 5 * 60 * 1000 = 300000 ms. An offset of exactly that still counts as correct.
     */
    private static final long MAX_OFFSET = 5 * 60 * 1000;
    // Server time less device time, from the last settings upload's answer; null while unknown
    private static Long offset;

    static void setServerTime(long serverTime) {
        // The offset includes the answer's travel time. A server 2 minutes ahead gives +120000.
        offset = serverTime - System.currentTimeMillis();
    }

    // False only when the device clock is more than five minutes off the server's
    public static boolean isTimeCorrect() {
        return offset == null || Math.abs(offset) <= MAX_OFFSET;
    }
}
