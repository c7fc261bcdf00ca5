package com.syrobex.common.utilities.lib;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;

class PostgresqlPropertiesImpl implements PostgresqlSystemHelper.PostgresqlProperties
{
  private static final String BIN = "/bin";

  private final PgVersion mVersion;
  private final File mBinDirectory;
  private final File mLibDirectory;
  private final Optional<String> mUpgradeDirPrefix;

  PostgresqlPropertiesImpl(final PgVersion version,
                           final File binDirectory,
                           final File libDirectory,
                           final Optional<String> upgradeDirPrefix)
  {
    mVersion = Preconditions.checkNotNull(version);
    mBinDirectory = Preconditions.checkNotNull(binDirectory);
    mLibDirectory = Preconditions.checkNotNull(libDirectory);
    mUpgradeDirPrefix = Preconditions.checkNotNull(upgradeDirPrefix);
  }

  @Override
  public PgVersion getVersion()
  {
    return mVersion;
  }

  @Override
  public File getBinDirectory()
  {
    return mBinDirectory;
  }

  @Override
  public File getLibDirectory()
  {
    return mLibDirectory;
  }

  @Override
  public File getUpgradeBinDirectory(final PgVersion pgVersion)
  {
    Preconditions.checkState(mUpgradeDirPrefix.isPresent());
    return new File(getLibDirectory(), mUpgradeDirPrefix.get() + pgVersion.getTextVersion() + BIN);
  }
}
