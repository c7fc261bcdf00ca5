package com.syrobex.common.utilities.lib;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Each Atlas host can be described using the <code>atlasId</code>, <code>masterHostId</code>, and
 * <code>hostIds</code> properties, plus one property for each host, where the property key is its
 * unique identifier, and the value is the host name.
 *
 * <p><table summary="shows property keys and values">
 * <tr>
 *      <th>property name</th>
 *      <th>property value</th>
 *      <th>comment</th>
 * </tr>
 * <tr>
 *      <td>atlasId</td>
 *      <td>2dbda38e-c2fa-4cf1-a901-16de977d052c</td>
 *      <td align="center">-</td>
 * </tr>
 * <tr>
 *      <td>masterHostId</td>
 *      <td>00000000-7732-4b53-b604-b4cc37403cf2</td>
 *      <td align="center">-</td>
 * </tr>
 * <tr>
 *      <td>hostIds</td>
 *      <td>['00000000-7732-4b53-b604-b4cc37403cf2','1']</td>
 *      <td align="center">-</td>
 * </tr>
 * <tr>
 *      <td>00000000-7732-4b53-b604-b4cc37403cf2</td>
 *      <td>cspine01.example.com</td>
 *      <td align="center">Host name for host '00000000-7732-4b53-b604-b4cc37403cf2'.</td>
 * </tr>
 * <tr>
 *      <td>1</td>
 *      <td>cspine02.example.com</td>
 *      <td align="center">Host name for host '1'.</td>
 * </tr>
 * </table></p>
 */
public class AtlasHostsProperties {

    /**
     * Wraps a host ID in single quotes for the hostIds list, so a UUID u becomes 'u'. UNQUOTE
     * reverses it.
     */
    private static final Function<UUID, String> QUOTE = new Function<UUID, String>() {
        @Override public String apply(UUID input) {
            // put the UUId in ''
            return "'" + input + "'";
        }
    };

    /**
     * Keeps the text between the first and last single quote. Input without quotes makes substring
     * throw, which extractHostNames turns into an IllegalArgumentException.
     */
    private static final Function<String, UUID> UNQUOTE = new Function<String, UUID>() {
        @Override public UUID apply(String input) {
            // remove the '' around the uuid
            return UUID.fromString(input.substring(input.indexOf('\'') + 1, input.lastIndexOf('\'')));
        }
    };

    private static final String PROPERTY_ATLAS_ID = "atlasId";
    private static final String PROPERTY_HOST_IDS = "hostIds";
    private static final String PROPERTY_MASTER_HOST_ID = "masterHostId";

    private final UUID mAtlasId;
    private final UUID mMasterDirectoryHost;
    /**
     * Host ID to host name. Reading from properties yields a TreeMap ordered by UUID, while the
     * generating constructor yields a HashMap with no defined order. toProperties and getHosts
     * follow whichever order applies.
     */
    private final Map<UUID, String> mHostNames;
        // a map of host ID to host name in order to resolve from one to the other but also to make
        // sure that each host ID is unique
    private final Map<UUID, String> mHostLabels;

    /**
     * Creates a new instance of this type based on the specified properties. The properties must
     * already be well-formed with respect to the expected properties. No files are read/written by
     * this type.
     *
     * @param properties the properties that describe the host parties involved in this Atlas
     *      deployment
     */
    @AssistedInject
    AtlasHostsProperties(@Assisted Properties properties) {
        // Both IDs are required by this constructor; a missing property hands null to
        // UUID.fromString, which throws.
        mAtlasId = UUID.fromString(properties.getProperty(PROPERTY_ATLAS_ID));
        mMasterDirectoryHost = UUID.fromString(properties.getProperty(PROPERTY_MASTER_HOST_ID));
        mHostNames = extractHostNames(properties, mMasterDirectoryHost);
        // No labels are computed from read properties, so getHostLabel returns absent for every
        // host of an instance built here.
        mHostLabels = Maps.newHashMap();
    }

    /**
     * Creates a new instance of this type based on the specified properties. Each missing property
     * will be automatically generated. If the Atlas ID or master host ID are missing, the
     * generator is used to produce them. If the number of requested hosts is greater than the
     * number of existing hosts, the remaining host IDs will be generated using the same generator.
     *
     * @param properties the existing properties that describe this Atlas deployment
     * @param requestedHosts the total number of hosts this deployment needs to find in the
     *      properties, or generate
     * @param generator the generator to use in order to create missing IDs
     * @param localhost the host name to use when mapping host IDs to host names
     */
    @AssistedInject
    AtlasHostsProperties(@Assisted Properties properties, @Assisted int requestedHosts,
            IdGenerator generator, @LocalHost String localhost) {
        checkArgument(requestedHosts > 0, "Number of requested hosts must be positive");
        checkNotNull(localhost);
        // Defaults are used only for absent keys; present values must still parse as UUIDs.
        mAtlasId = UUID.fromString(properties.getProperty(PROPERTY_ATLAS_ID,
                generator.defaultRandomUuid().toString()));
        // A generated master ID uses prefix "0"; hosts added later by newHostNames use their index
        // as prefix.
        mMasterDirectoryHost = UUID.fromString(properties.getProperty(PROPERTY_MASTER_HOST_ID,
                generator.randomUuidWithPrefix("0").toString()));
        // Must follow the master ID assignment: newHostNames keeps the master host and fills up to
        // requestedHosts.
        mHostNames = newHostNames(properties, generator, localhost, mMasterDirectoryHost, requestedHosts);
        // Labels depend on the final host set, so they are computed last.
        mHostLabels = computeHostLabels(mHostNames);
    }

    /**
     * Creates a new instance of this type generating all IDs from the specified generator.
     *
     * @param requestedHosts the number of hosts as part of this Atlas deployment
     * @param generator the generator to use in order to create IDs
     * @param localhost the host name to use when mapping host IDs to host names
     */
    @AssistedInject
    AtlasHostsProperties(@Assisted int requestedHosts, IdGenerator generator, @LocalHost String localhost) {
        this(new Properties(), requestedHosts, generator, localhost);
    }

    /**
     * Gets Atlas ID of the Atlas deployment as read from or written to the properties specified in
     * the constructor.
     *
     * @return The unique identifier of the Atlas deployment that gets computed from the specified
     *     properties.
     */
    public UUID getAtlasId() {
        return mAtlasId;
    }

    /**
     * Gets the master host ID as read from or written to the properties specified in the
     * constructor.
     *
     * @return The master host ID that is associated with the specified master host for this Atlas
     *     deployment.
     */
    public UUID getMasterDirectoryHost() {
        return mMasterDirectoryHost;
    }

    /**
     * Gets all hosts in this Atlas deployment.
     *
     * @return The set of all host IDS, including the master Host ID.
     */
    public Set<UUID> getHosts() {
        return ImmutableSet.copyOf(mHostNames.keySet());
    }

    /**
     * Gets the host name corresponding to the specified host. the host name is as read from or
     * written to the properties from the constructor.
     *
     * @param host the host who's name is required
     * @return the host's host name
     */
    public String getHostName(UUID host) {
        String associatedHostName = mHostNames.get(host);
        // An unknown host ID, or a host mapped to an empty name, throws IllegalArgumentException
        // rather than returning null.
        checkArgument(!Strings.isNullOrEmpty(associatedHostName), "There is no host name associated with host ID '%s'", host);
        return associatedHostName;
    }

    /**
     * Gets the short-hand label associated with the specified host. The host label is the short
     * name following by the first character of the UUID, interspersed by an underscore, eg:
     * {@code cspine1_2}. If there is only one host, then the label is the shortname.
     *
     * @param host the UUID of the host whose short-hand name is required
     * @return the host's short-hand name, if any
     */
    public Optional<String> getHostLabel(UUID host) {
        return Optional.fromNullable(mHostLabels.get(host));
    }

    /**
     * Creates a new properties containing a description of this Atlas deployment that can be
     * written to disk.
     *
     * @return All the properties associated with this Atlas deployment, sorted by key.
     */
    public Properties toProperties() {
        Properties properties = new Properties();
        properties.setProperty(PROPERTY_ATLAS_ID, mAtlasId.toString());
        properties.setProperty(PROPERTY_MASTER_HOST_ID, mMasterDirectoryHost.toString());
        properties.setProperty(PROPERTY_HOST_IDS, computeHostList());
        for (Entry<UUID, String> host : mHostNames.entrySet()) {
            properties.setProperty(host.getKey().toString(), host.getValue());
        }
        return new KeySortedProperties(properties);
    }

    private String computeHostList() {
        // Example: two hosts give "['<id1>','<id2>']" in the map's iteration order.
        // extractHostNames reads the same format back.
        String joinedKeys = Joiner.on(',').join(Lists.transform(Lists.newArrayList(mHostNames.keySet()), QUOTE));
        return "[" + joinedKeys + "]";
    }

    private static Map<UUID, String> extractHostNames(Properties properties, UUID masterDirectoryHost) {
        String hostsElement = properties.getProperty(PROPERTY_HOST_IDS);
        checkArgument(!Strings.isNullOrEmpty(hostsElement), "The " + PROPERTY_HOST_IDS + " property is empty but it "
                + "should contain at least the master directory host '" + masterDirectoryHost + "'");
        List<UUID> hostIds;
        try {
            // A missing ']' makes substring throw, and "[]" yields one empty element that UNQUOTE
            // rejects. Both errors are rethrown below with the raw property value.
            hostIds = Lists.transform(Lists.newArrayList(
                    Splitter.on(',').trimResults().split(hostsElement.substring(hostsElement.indexOf('[') + 1, hostsElement.indexOf(']')))),
                    UNQUOTE);
            // Lists.transform is lazy, so this copy forces every UNQUOTE inside the try. Without
            // it, parse errors would surface later and unwrapped.
            hostIds = Lists.newArrayList(hostIds);
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException("Property '" + PROPERTY_HOST_IDS + "' must be in the format "
                    + "\"['<UUID>', '<UUID>', ...]\" but parsing failed:\n" + hostsElement, ex);
        }
        if (hostIds.isEmpty()) {
            throw new IllegalArgumentException("At least the master directory host '" + masterDirectoryHost + "' must "
                    + "be present in the " + PROPERTY_HOST_IDS + " property");
        }
        // The TreeMap orders hosts by UUID and merges duplicate IDs from the list into one entry.
        Map<UUID, String> hostNames = Maps.newTreeMap();
        for (UUID hostId : hostIds) {
            // Every listed host needs its own non-empty property named by its UUID, or this
            // throws.
            hostNames.put(hostId, getHostName(properties, hostId));
        }
        // Checked only after all names resolve, so a missing host name is reported before a
        // missing master ID.
        checkArgument(hostNames.containsKey(masterDirectoryHost), "The master host ID '" + masterDirectoryHost
                + "' is not present in the following list of hosts:\n" + hostNames);
        return hostNames;
    }

    private static String getHostName(Properties properties, UUID hostId) {
        String hostName = properties.getProperty(hostId.toString());
        checkArgument(!Strings.isNullOrEmpty(hostName), "No host name available for host '%s'", hostId);
        return hostName;
    }

    private static Map<UUID, String> newHostNames(Properties existingProperties, IdGenerator generator,
            String localhost, UUID masterDirectoryHost, int requestedHosts) {
        Map<UUID, String> hostNames = Maps.newHashMap();
        // Only a completely empty Properties counts as a new deployment. Any other content must
        // carry a valid hostIds list, or extractHostNames throws.
        if (existingProperties.isEmpty()) {
            // defaults the master host name which is assumed to be the host running this process
            hostNames.put(masterDirectoryHost, localhost);
        } else {
            hostNames.putAll(extractHostNames(existingProperties, masterDirectoryHost));
        }
        // we don't remove hosts yet
        checkArgument(hostNames.size() <= requestedHosts, "Host removal is not yet supported, however there are %s existing hosts and the number of requested hosts is %s", hostNames.size(), requestedHosts);
        // we add new hosts when they're missing
        for (int i = hostNames.size() ; i < requestedHosts ; i++) {
            hostNames.put(generator.randomUuidWithPrefix(String.valueOf(i)), localhost);
        }
       return hostNames;
    }

    private static Map<UUID, String> computeHostLabels(Map<UUID, String> hostNames) {
        if (hostNames.isEmpty()) {
            return Maps.newHashMap();
        }
        // each host's label starts with the short name of that host's own host name
        java.util.function.Function<UUID, String> shortname = h -> {
            String hostName = hostNames.get(h);
            int dot = hostName.indexOf('.');
            return dot < 0 ? hostName : hostName.substring(0, dot);
        };
        // With one host the label is the short name, so cspine01.example.com gives cspine01. With
        // several, the short name, an underscore and the UUID's first character are joined, as in
        // cspine01_0. Two IDs on the same host name sharing a first character get the same label.
        if (hostNames.size() == 1) {
            return hostNames.keySet().stream()
                    .collect(Collectors.toMap(java.util.function.Function.identity(), shortname));
        }
        return hostNames.keySet().stream()
                .collect(Collectors.toMap(java.util.function.Function.identity(), h -> shortname.apply(h) + "_" + h.toString().charAt(0)));
    }
}
