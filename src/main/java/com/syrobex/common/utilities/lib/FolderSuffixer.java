package com.syrobex.common.utilities.lib;

import java.util.UUID;

/**
 *	Suffixes the queue folder names.
 */
public interface FolderSuffixer {
    /**
     * Returns the folder name to use for the given location.
     */
    public String suffix(UUID location, String folder);
}
