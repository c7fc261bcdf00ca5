/*
 * Builds one Guice injector from the library's utilities module and standard deployment module,
 * then gets four services from it and prints what each one produces. The services are an id
 * generator, a configuration-properties factory, the protobuf-to-properties converter and the
 * script utilities.
 */
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.syrobex.common.utilities.lib.CommonScriptUtilities;
import com.syrobex.common.utilities.lib.CommonStandardDeploymentModule;
import com.syrobex.common.utilities.lib.CommonStructures;
import com.syrobex.common.utilities.lib.CommonUtilitiesModule;
import com.syrobex.common.utilities.lib.ConfigurationProperties;
import com.syrobex.common.utilities.lib.IdGenerator;
import com.syrobex.common.utilities.lib.Protobufs;

import java.util.Arrays;
import java.util.Properties;

/**
 * A caller of the library: builds the standard injector and uses a few of its services.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Both modules go into one injector, so the getInstance calls below can resolve bindings
        // from either module.
        Injector injector = Guice.createInjector(new CommonUtilitiesModule(), new CommonStandardDeploymentModule());

        IdGenerator ids = injector.getInstance(IdGenerator.class);
        System.out.println("id with prefix abc: " + ids.randomUuidWithPrefix("abc"));

        ConfigurationProperties config = injector.getInstance(ConfigurationProperties.ConfigurationPropertiesFactory.class)
                .newProperties(Arrays.asList("# ports", "port = 8080", "host = example"));
        // Changes port from the 8080 given in the lines above to 9090 before the lines are
        // printed.
        config.setProperty("port", "9090");
        System.out.println("configuration lines: " + config.getLines());

        Protobufs protobufs = injector.getInstance(Protobufs.class);
        CommonStructures.PortConfiguration ports =
                CommonStructures.PortConfiguration.newBuilder().setMinPort(8000).setMaxPort(8099).build();
        // The same "ports" name is passed back to fromProperties so the properties map back to a
        // PortConfiguration.
        Properties properties = protobufs.toProperties("ports", ports);
        System.out.println("message to properties: " + properties);
        // The message's text form spans several lines, so newlines become spaces to print it on
        // one line.
        System.out.println("and back: " + protobufs.fromProperties(properties, "ports", ports.getDefaultInstanceForType())
                .toString().replace('\n', ' '));

        CommonScriptUtilities scripts = injector.getInstance(CommonScriptUtilities.class);
        // "." is the working folder, the folder the report label names.
        System.out.println("df of the working folder: " + scripts.getMountedDeviceReport("."));
    }
}
