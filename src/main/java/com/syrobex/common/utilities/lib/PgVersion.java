package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

/**
 * Postgres versions
 */
public enum PgVersion {

    // Enum values should always be sorted by the order in which they should be iterated over, from oldest to most
    // recent. The way this works is that if you want to use map an abstract "latest" value to a concrete PgVersion,
    // then that abstract latest value can map directly to the <i>last</i> value defined here.
    PG_91(9, 1, "9.1", "postgres9.1"),
    PG_92(9, 2, "9.2", "postgres9.2"),
    PG_94(9, 4, "9.4", "postgres9.4"),
    PG_95(9, 5, "9.5", "postgres9.5"),
    PG_103(10, 3, "10", "postgres10.3"),
    PG_12(12, 2, "12", "postgres12");

    /**
     * @return the latest major/minor version of postgres that is supported
     */
    public static PgVersion latest() {
        // Hard-coded rather than taken from the last of values(), so adding a newer constant means
        // changing this line too.
        return PG_12;
    }

    /**
     * Matches the text version exactly and case-sensitively, so "10" finds PG_103 but "10.3" does
     * not; null or unknown text throws IllegalArgumentException.
     */
    public static PgVersion of(String textVersion) {
        for (PgVersion version : PgVersion.values()) {
            if (version.getTextVersion().equals(textVersion)) {
                return version;
            }
        }
        throw new IllegalArgumentException("Unknown PgVersion " + textVersion);
    }

    public static boolean isValid(String textVersion) {
        try {
            of(textVersion);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private final int mMajorVersion;
    private final int mMinorVersion;
    private final String mTextVersion;
    private final String mProductVersionString;

    PgVersion(int majorVersion, int minorVersion, String textVersion, String productVersionString) {
        // A failing check here throws while the enum class initializes, so no constant becomes
        // usable.
        Preconditions.checkArgument(majorVersion >= 0);
        Preconditions.checkArgument(minorVersion >= 0);
        Preconditions.checkArgument(StringUtils.isNotBlank(textVersion));
        Preconditions.checkArgument(StringUtils.isNotBlank(productVersionString));

        mMajorVersion = majorVersion;
        mMinorVersion = minorVersion;
        mTextVersion = Preconditions.checkNotNull(textVersion);
        mProductVersionString = Preconditions.checkNotNull(productVersionString);
    }

    public int getMajorVersion() {
        return mMajorVersion;
    }

    public int getMinorVersion() {
        return mMinorVersion;
    }

    public String getTextVersion() {
        return mTextVersion;
    }

    public String getProductVersionString() {
        return mProductVersionString;
    }

    /**
     * @return major and minor version of Postgresql, e.g. 9.4
     */
    public String getMajorMinorVersion() {
        // Built from the numbers, not the text version: PG_103 gives "10.3" and PG_12 gives
        // "12.2", although their text versions are "10" and "12".
        return String.format("%s.%s", mMajorVersion, mMinorVersion);
    }
}
