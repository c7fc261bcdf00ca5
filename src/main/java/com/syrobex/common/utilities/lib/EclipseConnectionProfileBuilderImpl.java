/*
 * Builds the XML text of a database connection profile for a PostgreSQL database, and the path of
 * the file to store it in. newConnectionProfile checks for the driver jar under the directory from
 * the injected LbeSystemHelper. It derives a description, display name and JDBC URL from host,
 * port and database, and takes a random UUID from the injected IdGenerator as the profile id. It
 * then fills the template with MessageFormat after XML-attribute escaping the values.
 * getConnectionProfileFile shares no state with it and only builds a file name from the database
 * and an optional suffix.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;
import com.google.inject.Inject;

import java.io.File;
import java.text.MessageFormat;

public class EclipseConnectionProfileBuilderImpl implements EclipseConnectionProfileBuilder {

    /**
     * Relative path that newConnectionProfile resolves against mLbe.getLbeDirectory(); the full
     * path of the jar is written into the profile.
     */
    private static final String POSTGRES_JAR =
            "java/postgresql-jdbc4.jar";

    // {0} description
    // {1} id
    // {2} name
    // {3} location of Postgres jar
    // {4} user
    // {5} db name
    // {6} password
    // {7} connection url
    private static final String POSTGRES_9_2_PROFILE =
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
                    + "<DataTools.ServerProfiles version=\"1.0\">\n"
                    + "    <profile autoconnect=\"No\" desc=\"{0}\" id=\"{1}\" name=\"{2}\" providerID=\"org.eclipse.datatools.connectivity.db.generic.connectionProfile\">\n"
                    + "        <baseproperties>\n"
                    + "            <property name=\"org.eclipse.datatools.connectivity.db.connectionProperties\" value=\"\"/>\n"
                    + "            <property name=\"org.eclipse.datatools.connectivity.db.savePWD\" value=\"true\"/>\n"
                    + "            <property name=\"org.eclipse.datatools.connectivity.drivers.defnType\" value=\"org.eclipse.datatools.connectivity.db.generic.genericDriverTemplate\"/>\n"
                    + "            <property name=\"jarList\" value=\"{3}\"/>\n"
                    + "            <property name=\"org.eclipse.datatools.connectivity.db.username\" value=\"{4}\"/>\n"
                    + "            <property name=\"org.eclipse.datatools.connectivity.db.driverClass\" value=\"org.postgresql.Driver\"/>\n"
                    + "            <property name=\"org.eclipse.datatools.connectivity.db.databaseName\" value=\"{5}\"/>\n"
                    + "            <property name=\"org.eclipse.datatools.connectivity.db.password\" value=\"{6}\"/>\n"
                    + "            <property name=\"org.eclipse.datatools.connectivity.db.version\" value=\"1.0\"/>\n"
                    + "            <property name=\"org.eclipse.datatools.connectivity.db.URL\" value=\"{7}\"/>\n"
                    + "            <property name=\"org.eclipse.datatools.connectivity.db.vendor\" value=\"Generic JDBC\"/>\n"
                    + "        </baseproperties>\n" + "    </profile>\n" + "</DataTools.ServerProfiles>\n";

    /**
     * Appended to every file name built by getConnectionProfileFile.
     */
    private static final String CONNECTION_PROFILE_SUFFIX = ".connection_profile";

    private final IdGenerator mIdGenerator;
    private final LbeSystemHelper mLbe;

    @Inject
    EclipseConnectionProfileBuilderImpl(IdGenerator idGenerator, LbeSystemHelper lbe) {
        // Null dependencies fail here with NullPointerException instead of later inside
        // newConnectionProfile.
        mIdGenerator = Preconditions.checkNotNull(idGenerator);
        mLbe = Preconditions.checkNotNull(lbe);
    }

    @Override
    public String newConnectionProfile(String host, int port, String database, String user, String password) {
        File driverJar = new File(mLbe.getLbeDirectory(), POSTGRES_JAR);
        // A missing jar throws IllegalStateException naming its absolute path before any id is
        // generated or text is built.
        Preconditions.checkState(driverJar.exists(), "Unable to find db driver jar '%s'", driverJar.getAbsolutePath());

        String description = getDbDescription(database, host);
        // A UUID string holds only hex digits and hyphens, so it is the one argument passed to the
        // template unescaped.
        String id = mIdGenerator.defaultRandomUuid().toString();
        String name = getDbName(database, host, port);
        String dbUrl = getDbUrl(database, host, port);

        // The attribute escaper also escapes double quotes, so a password or name containing one
        // cannot end its value attribute early.
        Escaper xml = XmlEscapers.xmlAttributeEscaper();
        // Only strings reach MessageFormat, so the port, already joined into the name and URL,
        // appears as 5432 rather than as a locale-grouped number like 5,432.
        return MessageFormat.format(POSTGRES_9_2_PROFILE, xml.escape(description), id, xml.escape(name),
                xml.escape(driverJar.toString()), xml.escape(user), xml.escape(database), xml.escape(password),
                xml.escape(dbUrl));
    }

    @Override
    public File getConnectionProfileFile(File parent, String database, String suffix) {
        // For database "atlas" and suffix "dev" this gives "atlas_dev.connection_profile"; a null
        // or empty suffix gives "atlas.connection_profile".
        String fileName = database + (Strings.isNullOrEmpty(suffix) ? "" : "_" + suffix) + CONNECTION_PROFILE_SUFFIX;
        return new File(parent, fileName);
    }

    private String getDbDescription(String database, String host) {
        return "Atlas db " + database + " on " + host;
    }

    private String getDbName(String database, String host, int port) {
        // For database "atlas", port 5432 and host "localhost" this gives "atlas_5432@localhost".
        return database + "_" + port + "@" + host;
    }

    private String getDbUrl(String database, String host, int port) {
        return "jdbc:postgresql://" + host + ":" + port + "/" + database;
    }
}
