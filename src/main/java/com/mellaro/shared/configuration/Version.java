/*
 * Represents a four-part dotted version with integer major, minor, build and revision, all zero
 * when empty. version parses text leniently, toString writes four dotted parts back, and compare
 * orders versions numerically through zero-padded strings.
 */
package com.mellaro.shared.configuration;

import android.text.TextUtils;

public class Version {

    public int major;
    public int minor;
    public int build;
    public int revision;

    @Override
    public String toString() {
        return String.format("%d.%d.%d.%d", major, minor, build, revision);
    }

    public static Version version(String version) {
        Version r = new Version();
        if (TextUtils.isEmpty(version)) {
            return r;
        }

        String[] vs = version.split("\\.");
        for (int i = 0; i < vs.length; i++) {
            String s = vs[i];
            int n = 0;
            for (int j = 0; j < s.length(); j++) {
                char ch = s.charAt(j);
                if (ch < '0' || ch > '9') {
                    break;
                }
                n++;
            }
            if (n > 0) {
                int val = Integer.parseInt(s.substring(0, n));
                if (i == 0) {
                    r.major = val;
                }
                if (i == 1) {
                    r.minor = val;
                }
                if (i == 2) {
                    r.build = val;
                }
                if (i == 3) {
                    r.revision = val;
                }
            }
        }
        return r;
    }

    public Version(int major, int minor, int build, int revision) {
        this.major = major;
        this.minor = minor;
        this.build = build;
        this.revision = revision;
    }

    public Version() {
        setEmpty();
    }

    public int compare(Version ver) {
        String s1 = String.format("%05d%05d%05d%05d", major, minor, build, revision);
        String s2 = String.format("%05d%05d%05d%05d", ver.major, ver.minor, ver.build, ver.revision);
        return s1.compareTo(s2);
    }

    public void setEmpty() {
        major = 0;
        minor = 0;
        build = 0;
        revision = 0;
    }

    public boolean isEmpty() {
        return major == 0 && minor == 0 && build == 0 && revision == 0;
    }

    /**
     * Only major and minor contribute, so 2.3.x.y gives 2000 + 300 = 2300.
     */
    public int toInteger(){
        return major * 1000 + minor * 100;
    }
}
