package com.jalranex.android.boldapp.utils;

/**
 * Compares the installed app version with the one the server names. Versions are dotted numbers;
 * a leading "v" is ignored, and missing parts count as 0.
 */
public class VersionChecker {

    private final String currentVersion;
    private final String serverVersion;

    public VersionChecker(String currentVersion, String serverVersion) {
        this.currentVersion = currentVersion;
        this.serverVersion = serverVersion;
    }

    /**
     * True when the server's version is newer than the installed one. No server version means no
     * update.
     */
    public boolean isUpdateAvailable() {
        if (serverVersion == null || serverVersion.trim().isEmpty()) {
            return false;
        }
        return compare(serverVersion, currentVersion) > 0;
    }

    public static int compare(String a, String b) {
        int[] pa = parse(a);
        int[] pb = parse(b);
        int length = Math.max(pa.length, pb.length);
        for (int i = 0; i < length; i++) {
            int va = i < pa.length ? pa[i] : 0;
            int vb = i < pb.length ? pb[i] : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    private static int[] parse(String version) {
        String v = version == null ? "" : version.trim();
        if (v.startsWith("v") || v.startsWith("V")) {
            v = v.substring(1);
        }
        if (v.isEmpty()) {
            return new int[0];
        }
        String[] parts = v.split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                numbers[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                numbers[i] = 0;
            }
        }
        return numbers;
    }
}
