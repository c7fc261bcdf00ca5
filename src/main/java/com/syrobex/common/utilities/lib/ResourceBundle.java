/*
 * Holds named resources of six kinds (versioned text, text, protobuf descriptor sets, properties,
 * folders and classes), plus the load errors of names that failed, all as immutable maps copied at
 * construction. Each per-name getter first calls assertAvailable and then returns the entry from
 * its kind's map. assertAvailable throws IllegalStateException wrapping the stored error when the
 * name failed to load, or NullPointerException when the name is absent. The set getters expose the
 * names of each kind, so callers can check them before asking.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;
import com.google.protobuf.DescriptorProtos;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;

public class ResourceBundle {

    private final Map<String, SortedMap<ResourceVersion, String>> mVersionedTextResources;

    private final Map<String, String> mTextResources;

    private final Map<String, DescriptorProtos.FileDescriptorSet> mFileDescriptorSets;

    private final Map<String, Properties> mProperties;

    private final Map<String, File> mFolders;

    private final Map<String, Class<?>> mClasses;

    private final Map<String, ResourceBundleException> mUnavailableResources;

    /**
     * ImmutableMap.copyOf takes a snapshot, so later changes to the caller's maps are not seen
     * here; it throws NullPointerException on any null key or value.
     */
    ResourceBundle(
            final Map<String, SortedMap<ResourceVersion, String>> versionedTextResources,
            final Map<String, String> textResources,
            final Map<String, DescriptorProtos.FileDescriptorSet> fileDescriptorSets,
            final Map<String, Properties> properties,
            final Map<String, File> folders,
            final Map<String, Class<?>> classes,
            final Map<String, ResourceBundleException> unavailableResources) {

        mVersionedTextResources = ImmutableMap.copyOf(versionedTextResources);
        mTextResources = ImmutableMap.copyOf(textResources);
        mFileDescriptorSets = ImmutableMap.copyOf(fileDescriptorSets);
        mProperties = ImmutableMap.copyOf(properties);
        mFolders = ImmutableMap.copyOf(folders);
        mClasses = ImmutableMap.copyOf(classes);
        mUnavailableResources = ImmutableMap.copyOf(unavailableResources);
    }

    /**
     * Failed names are kept without their kind, so one failed name blocks that name in every
     * getter, not just the getter for the kind that failed.
     */
    public Set<String> getUnavailableResources() {

        return mUnavailableResources.keySet();
    }

    public SortedMap<ResourceVersion, String> getVersionedTextResource(final String name) {

        assertAvailable(name, mVersionedTextResources);

        // Each call builds a fresh ImmutableSortedMap, ordered by the natural ordering of the
        // ResourceVersion keys.
        return ImmutableSortedMap.copyOf(mVersionedTextResources.get(name));
    }

    public Set<String> getVersionedTextResources() {

        return mVersionedTextResources.keySet();
    }

    public String getTextResource(final String name) {

        assertAvailable(name, mTextResources);

        return mTextResources.get(name);
    }

    public Set<String> getTextResources() {

        return mTextResources.keySet();
    }

    public DescriptorProtos.FileDescriptorSet getFileDescriptorSet(final String name) {

        assertAvailable(name, mFileDescriptorSets);

        return mFileDescriptorSets.get(name);
    }

    public Set<String> getFileDescriptorSets() {

        return mFileDescriptorSets.keySet();
    }

    public Properties getProperties(final String name) {

        assertAvailable(name, mProperties);

        return mProperties.get(name);
    }

    public Set<String> getPropertiesSet() {

        return mProperties.keySet();
    }

    public File getFolder(final String name) {

        assertAvailable(name, mFolders);

        return mFolders.get(name);
    }

    public Set<String> getFolders() {

        return mFolders.keySet();
    }

    /**
     * This overloads Object.getClass() by taking a name; it does not override it.
     */
    public Class<?> getClass(final String name) {

        assertAvailable(name, mClasses);

        return mClasses.get(name);
    }

    public Set<String> getClasses() {

        return mClasses.keySet();
    }

    /**
     * The failure map is checked first because a failed name is normally missing from its kind's
     * map. Checking it first gives the wrapped load error instead of the generic "not present"
     * message. The second check relies on the immutable maps holding no null values.
     */
    private void assertAvailable(
            final String name,
            final Map<String, ?> collection) {

        ResourceBundleException x = mUnavailableResources.get(name);

        if (x != null) {

            throw new IllegalStateException("Failed to load requested resource '" + name + "'", x);
        }

        Preconditions.checkNotNull(
                collection.get(name),
                "Requested resource '" + name + "' is not present in this bundle. Use a '" + ResourceBundleBuilder.class.getName() + "' to create resource bundles");
    }
}
