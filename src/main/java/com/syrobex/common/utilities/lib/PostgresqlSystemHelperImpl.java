/*
 * Maps a PgVersion to directory properties. PG_92 is placed under the legacy folder. PG_94, PG_95,
 * PG_103 and PG_12 are placed under /opt/syrobex/. Any other value, including PG_91 and null, is
 * rejected with IllegalArgumentException. Every result carries the "postgresql-" upgrade prefix.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.io.File;

class PostgresqlSystemHelperImpl implements PostgresqlSystemHelper {
    private static final String LEGACY_BASE_FOLDER = "/usr/local/Syrobex/3rd_Party/";
    private static final String BASE_FOLDER = "/opt/syrobex/";
    private static final String POSTGRES_PREFIX = "postgres";
    private static final String POSTGRES_UPGRADE_PREFIX = "postgresql-";
    private static final String LIB = "/lib";
    private static final String LIB64 = "/lib64";
    private static final String BIN = "/bin";

    @Inject
    PostgresqlSystemHelperImpl() {
        // Nothing to do
    }

    @Override
    public PostgresqlProperties getProperties(PgVersion version) {
        // A null version fails both equals checks and falls through to the exception below.
        if (PgVersion.PG_92.equals(version)) {
            return newProperties(LEGACY_BASE_FOLDER, version);
        } else {
            if (PgVersion.PG_94.equals(version)
                    || PgVersion.PG_95.equals(version)
                    || PgVersion.PG_103.equals(version)
                    || PgVersion.PG_12.equals(version)) {
                return newProperties(BASE_FOLDER, version);
            }
        }
        throw new IllegalArgumentException("Postgresql version '" + version + "' is not supported");
    }

    private PostgresqlProperties newProperties(String baseFolder, PgVersion version) {
        // PG_12 uses only the major version and lib64, giving /opt/syrobex/postgres12/bin and
        // /opt/syrobex/postgres12/lib64.
        if (PgVersion.PG_12.equals(version)) {
            return new PostgresqlPropertiesImpl(
                    version,
                    new File(baseFolder + POSTGRES_PREFIX + version.getMajorVersion() + BIN),
                    new File(baseFolder + POSTGRES_PREFIX + version.getMajorVersion() + LIB64),
                    Optional.of(POSTGRES_UPGRADE_PREFIX));
        }

        // Other versions use major.minor and lib, e.g. PG_92 gives
        // /usr/local/Syrobex/3rd_Party/postgres9.2/bin and PG_103 gives
        // /opt/syrobex/postgres10.3/lib.
        return new PostgresqlPropertiesImpl(
                version,
                new File(baseFolder + POSTGRES_PREFIX + version.getMajorMinorVersion() + BIN),
                new File(baseFolder + POSTGRES_PREFIX + version.getMajorMinorVersion() + LIB),
                Optional.of(POSTGRES_UPGRADE_PREFIX));
    }
}
