package com.syrobex.common.utilities.lib;

import java.util.UUID;

/**
 *	Appends an underscore and the first character of the location UUID to the folder name.
 */
public class FolderSuffixerDevImpl implements FolderSuffixer {

    @Override
    public String suffix(UUID location, String folder) {
        // Keeps only one character of the UUID, so "queue" with a UUID starting "3f" becomes
        // "queue_3".
        return folder + "_" + location.toString()
                .charAt(0);
    }

}
