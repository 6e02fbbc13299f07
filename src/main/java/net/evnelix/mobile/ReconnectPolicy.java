package net.evnelix.mobile;

final class ReconnectPolicy {
    /** Exponential backoff starting at one second, capped at 30 seconds. */
    static long delay(int attempt) {
        // Attempt is clamped to 0..5, so delays run 1, 2, 4, 8, 16 s. Attempt 5 gives 32000, which
        // is capped to 30000. Negative attempts give 1000.
        return Math.min(30000L, 1000L << Math.min(5, Math.max(0, attempt)));
    }

    /**
     * Reads the little-endian status word from the first four bytes; -1 when
     * the response is missing or too short.
     */
    static int status(byte[] response) {
        if (response == null || response.length < 4) return -1;
        return (response[0] & 0xff)
                | ((response[1] & 0xff) << 8)
                | ((response[2] & 0xff) << 16)
                | ((response[3] & 0xff) << 24);
    }

    /**
     * Name of the role at index: records are 42 bytes each after a 5-byte header,
     * the name is NUL-terminated within its first 32 bytes. Empty when invalid.
     */
    static byte[] role(byte[] response, int index) {
        // The length must match the record count exactly: with 2 records it must be 5 + 2*42 = 89
        // bytes. Any other length, a status other than 1, or an index out of range yields an empty
        // result.
        if (status(response) != 1 || response.length < 5 || response.length != 5 + (response[4] & 0xff) * 42
                || index < 0 || index >= (response[4] & 0xff)) return new byte[0];
        int start = 5 + index * 42;
        int end = start;
        while (end < start + 32 && response[end] != 0) end++;
        // No NUL within the first 32 bytes counts as invalid, not as a 32-byte name.
        if (end == start + 32) return new byte[0];
        return java.util.Arrays.copyOfRange(response, start, end);
    }

    /** Index of the role whose name equals expected, or -1. */
    static int findRole(byte[] response, byte[] expected) {
        // Empty or null expected returns -1 up front. Without this, an empty expected would match
        // every invalid record, because role() returns an empty array for those.
        if (expected == null || expected.length == 0 || response == null || response.length < 5) return -1;
        for (int i = 0; i < (response[4] & 0xff); i++) {
            if (java.util.Arrays.equals(expected, role(response, i))) return i;
        }
        return -1;
    }

    /** Statuses 4 and 12 call for a retry. */
    static boolean retryStatus(int status) {
        return status == 4 || status == 12;
    }
}
