package com.syrobex.common.utilities.lib;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Wraps important fields from hosts.properties. This class allows
 * for the loading, modification, and generation of contents from hosts.properties.
 *
 * <b>Notes on Updating Hosts</b>
 *  Generation of the hosts object can be done with the following:
 *   myInjector.getInstance(MyFactory.class).newAtlasHostsProperties(...)
 *   {@literal @}assistedinject.Factory
 *   public interface MyFactory
 *   {
 *     AtlasHostsProperties newAtlasHostsProperties(Properties existingProperties, int howManyHosts);
 *   }
 *
 *   Such a factory method will load the existing hosts and
 *   modify the contents as requested according to the requested number of hosts. Currently, only
 *   addition of hosts is supported. If the number of hosts is less than the number of hosts
 *   loaded, an {@link IllegalArgumentException} is thrown.
 */
public class AtlasHostsProperties
{
    private static final Function<UUID, String> QUOTE = new Function<UUID, String>()
    {
        @Override
        public String apply(UUID uuid)
        {
            return "'" + uuid + "'";
        }
    };
    private static final Function<String, UUID> UNQUOTE = new Function<String, UUID>()
    {
        @Override
        public UUID apply(String quoted)
        {
            return UUID.fromString(quoted.substring(quoted.indexOf('\'') + 1, quoted.lastIndexOf('\'')));
        }
    };

    private static final String PROPERTY_ATLAS_ID = "atlasId";
    private static final String PROPERTY_HOST_IDS = "hostIds";
    private static final String PROPERTY_MASTER_HOST_ID = "masterHostId";

    private final UUID mAtlasId;
    private final UUID mMasterDirectoryHost;
    private final Map<UUID, String> mHostNames;
    private final Map<UUID, String> mHostLabels;

    @AssistedInject
    AtlasHostsProperties(@Assisted Properties existingProperties)
    {
        mAtlasId = UUID.fromString(existingProperties.getProperty(PROPERTY_ATLAS_ID));
        mMasterDirectoryHost = UUID.fromString(existingProperties.getProperty(PROPERTY_MASTER_HOST_ID));
        mHostNames = extractHostNames(existingProperties, mMasterDirectoryHost);
        mHostLabels = Maps.newHashMap();
    }

    @AssistedInject
    AtlasHostsProperties(@Assisted Properties existingProperties,
            @Assisted int hosts,
            IdGenerator idGenerator,
            @LocalHost String localHost)
    {
        Preconditions.checkArgument(hosts > 0, "Number of requested hosts must be positive");
        Preconditions.checkNotNull(localHost);

        mAtlasId = UUID.fromString(existingProperties.getProperty(PROPERTY_ATLAS_ID, idGenerator.defaultRandomUuid().toString()));
        mMasterDirectoryHost = UUID.fromString(existingProperties.getProperty(PROPERTY_MASTER_HOST_ID, idGenerator.randomUuidWithPrefix("0").toString()));
        mHostNames = newHostNames(existingProperties, idGenerator, localHost, mMasterDirectoryHost, hosts);
        mHostLabels = computeHostLabels(mHostNames, localHost);
    }

    @AssistedInject
    AtlasHostsProperties(@Assisted int hosts,
            IdGenerator idGenerator,
            @LocalHost String localHost)
    {
        this(new Properties(), hosts, idGenerator, localHost);
    }

    public UUID getAtlasId()
    {
        return mAtlasId;
    }

    public UUID getMasterDirectoryHost()
    {
        return mMasterDirectoryHost;
    }

    public Set<UUID> getHosts()
    {
        return ImmutableSet.copyOf(mHostNames.keySet());
    }

    public String getHostName(UUID host)
    {
        String hostName = mHostNames.get(host);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(hostName),
            "There is no host name associated with host ID '%s'",
            host);
        return hostName;
    }

    public Optional<String> getHostLabel(UUID host)
    {
        return Optional.fromNullable(mHostLabels.get(host));
    }

    public Properties toProperties()
    {
        Properties properties = new Properties();
        properties.setProperty(PROPERTY_ATLAS_ID, mAtlasId.toString());
        properties.setProperty(PROPERTY_MASTER_HOST_ID, mMasterDirectoryHost.toString());
        properties.setProperty(PROPERTY_HOST_IDS, computeHostList());
        for (Map.Entry<UUID, String> host : mHostNames.entrySet()) {
            properties.setProperty(host.getKey().toString(), host.getValue());
        }
        return new KeySortedProperties(properties);
    }

    private String computeHostList()
    {
        String hostList = Joiner.on(',').join(Lists.transform(Lists.newArrayList(mHostNames.keySet()), QUOTE));
        return '[' + hostList + ']';
    }

    private static Map<UUID, String> extractHostNames(Properties properties, UUID masterDirectoryHost)
    {
        String hostsProperty = properties.getProperty(PROPERTY_HOST_IDS);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(hostsProperty),
            "The %s property is empty but it should contain at least the master directory host '%s'",
            PROPERTY_HOST_IDS,
            masterDirectoryHost);
        List<UUID> hostList;
        try {
            hostList = Lists.transform(
                Lists.newArrayList(Splitter.on(',').trimResults().split(hostsProperty.substring(hostsProperty.indexOf('[') + 1, hostsProperty.indexOf(']')))),
                UNQUOTE);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(
                "Property '" + PROPERTY_HOST_IDS
                + "' must be in the format \"['<UUID>', '<UUID>', ...]\" but parsing failed:\n"
                + hostsProperty,
                e);
        }
        if (hostList.isEmpty()) {
            throw new IllegalArgumentException("At least the master directory host '" + masterDirectoryHost + "' must be present in the " + PROPERTY_HOST_IDS + " property");
        }

        Map<UUID, String> hosts = Maps.newTreeMap();
        for (UUID host : hostList) {
            hosts.put(host, getHostName(properties, host));
        }
        Preconditions.checkArgument(hosts.containsKey(masterDirectoryHost),
            "The master host ID '" + masterDirectoryHost + "' is not present in the following list of hosts:\n" + hosts);
        return hosts;
    }

    private static String getHostName(Properties properties, UUID hostId)
    {
        // host names are stored in properties with hostId as key, see toProperties()
        String hostName = properties.getProperty(hostId.toString());
        Preconditions.checkArgument(!Strings.isNullOrEmpty(hostName),
            "No host name available for host '%s'",
            hostId);
        return hostName;
    }

    private static Map<UUID, String> newHostNames(Properties existingProperties, IdGenerator idGenerator, String localHost, UUID masterDirectoryHost, int numHosts)
    {
        Map<UUID, String> hosts = Maps.newHashMap();
        if (existingProperties.isEmpty()) {
            hosts.put(masterDirectoryHost, localHost);
        } else {
            hosts.putAll(new AtlasHostsProperties(existingProperties).mHostNames);
        }
        Preconditions.checkArgument(hosts.size() <= numHosts,
            "Host removal is not yet supported, however there are %s existing hosts and the number of requested hosts is %s",
            hosts.size(),
            numHosts);
        for (int i = hosts.size(); i < numHosts; i++) {
            hosts.put(idGenerator.randomUuidWithPrefix(String.valueOf(i)), localHost);
        }
        return hosts;
    }

    private static Map<UUID, String> computeHostLabels(final Map<UUID, String> hostNames, final String localHost)
    {
        if (hostNames.isEmpty()) {
            return Maps.newHashMap();
        }

        String shortname;
        int dot = localHost.indexOf('.');
        if (dot < 0) {
            shortname = localHost;
        } else {
            shortname = localHost.substring(0, dot);
        }

        if (hostNames.size() == 1) {
            // No suffix:
            return hostNames.keySet().stream().collect(Collectors.toMap(java.util.function.Function.identity(), h -> shortname));
        } else {
            // Append the first character of the (numeric) host ID
            // Note that this assumes that < 10 host IDs exist
            return hostNames.keySet().stream().collect(Collectors.toMap(java.util.function.Function.identity(), h -> shortname + '_' + h.toString().charAt(0)));
        }
    }
}
