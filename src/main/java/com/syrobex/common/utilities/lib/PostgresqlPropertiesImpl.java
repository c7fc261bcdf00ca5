/*
 * Holds one Postgres version's bin and lib directories, with an optional prefix used to build the
 * bin directory of another version for upgrades; every constructor argument must be non-null.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;

/**
 * To keep a central place to manage all postgresql bin/lib directory mapping.
 * 
 * <pre>
 *          /opt/syrobex       /usr/local/Syrobex/
 *  <b>9.2</b>           false          true
 *  <b>9.4</b>           true           false
 *  <b>9.5</b>           true           false
 *  <b>10</b>            true           false
 *  <b>12</b>            true           false
 * </pre>
 */
class PostgresqlPropertiesImpl implements PostgresqlSystemHelper.PostgresqlProperties {
    private static final String BASE_FOLDER = "/opt/syrobex/";
    private static final String BIN = "/bin";
    private final PgVersion mVersion;
    private final File mBinDirectory;
    private final File mLibDirectory;
    private final Optional<String> mUpgradeDirPrefix;

    PostgresqlPropertiesImpl(
            PgVersion version,
            File binDirectory,
            File libDirectory,
            Optional<String> upgradeDirPrefix) {

        mVersion = Preconditions.checkNotNull(version);
        mBinDirectory = Preconditions.checkNotNull(binDirectory);
        mLibDirectory = Preconditions.checkNotNull(libDirectory);
        mUpgradeDirPrefix = Preconditions.checkNotNull(upgradeDirPrefix);
    }

    @Override
    public PgVersion getVersion() {
        return mVersion;
    }

    @Override
    public File getBinDirectory() {
        return mBinDirectory;
    }

    @Override
    public File getLibDirectory() {
        return mLibDirectory;
    }

    @Override
    public File getUpgradeBinDirectory(PgVersion pgVersion) {
        // Asking for an upgrade directory without a prefix throws IllegalStateException.
        Preconditions.checkState(mUpgradeDirPrefix.isPresent());

        // PG_12 is rooted at the base folder, others under this instance's lib directory; with
        // prefix "postgresql-", PG_12 gives /opt/syrobex/postgresql-12.2/bin, while PG_95 with lib
        // /opt/syrobex/postgres9.5/lib gives /opt/syrobex/postgres9.5/lib/postgresql-9.5/bin.
        if (PgVersion.PG_12.equals(pgVersion)) {
            return new File(BASE_FOLDER, mUpgradeDirPrefix.get() + pgVersion.getMajorMinorVersion() + BIN);
        }

        return new File(getLibDirectory(), mUpgradeDirPrefix.get() + pgVersion.getMajorMinorVersion() + BIN);
    }
}
