/*
 * Describes one mounted filesystem: its name, block counts, used-capacity percentage and
 * mount-point directory.
 */
package com.syrobex.common.utilities.lib;

import java.io.File;

public interface MountedDevice {

    String getFilesystem();

    long getTotalBlocks();

    long getBlocksUsed();

    long getBlocksAvailable();

    int getCapacityPercentage();

    File getMountPoint();

}
