package com.syrobex.common.utilities.lib;

import java.util.UUID;

/**
 *	An implementation of FolderSuffixer's interface class that performs no suffixing.
 */
public class FolderSuffixerImpl implements FolderSuffixer {

    /**
     * @see com.syrobex.common.utilities.lib.FolderSuffixer#suffix(java.util.UUID, java.lang.String)
     */
    @Override
    public String suffix(UUID location, String folder) {
        // The location is ignored, so every location gets the same folder name.
        return folder;
    }

}
