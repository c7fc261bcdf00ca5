/*
 * Checks that the binding annotations produced by ServiceName and ProtocolName constants match the
 * @Service and @Protocol annotations on injected fields. It also checks three things about
 * ServiceAtApplication values: they print as name@uuid and parse back, they sort by application
 * before service, and malformed text is rejected. The only state the tests share is the two fixed
 * application ids.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ServiceNameTest {

    /**
     * Both fields get values only through injectMembers, so a plain new Client() followed by
     * member injection is enough.
     */
    static class Client {
        @Inject
        @Service(ServiceName.DirectoryService)
        String mDirectory;

        @Inject
        @Protocol(ProtocolName.Messaging)
        String mMessaging;
    }

    /**
     * Fixed ids make the sort order predictable, since APP_1 compares below APP_2.
     */
    private static final UUID APP_1 = UUID.fromString("00000000-0000-0000-0000-000000000001");
    private static final UUID APP_2 = UUID.fromString("00000000-0000-0000-0000-000000000002");

    @Test
    void annotationsFromTheEnumsBindWhatAnnotatedFieldsAskFor() {
        Injector injector = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                // Guice matches the annotation instance returned by annotation() against the
                // field's @Service(DirectoryService) by equality, so the field is filled only if
                // the two are equal.
                bind(String.class).annotatedWith(ServiceName.DirectoryService.annotation()).toInstance("directory");
                bind(String.class).annotatedWith(ProtocolName.Messaging.annotation()).toInstance("messaging");
            }
        });
        Client client = new Client();
        injector.injectMembers(client);
        assertEquals("directory", client.mDirectory);
        assertEquals("messaging", client.mMessaging);
    }

    @Test
    void serviceAtApplicationRoundTripsThroughItsStringAndSortsByApplicationThenService() {
        ServiceAtApplication service = ServiceName.AlphaService.at(APP_1);
        assertEquals("AlphaService@" + APP_1, service.toString());
        assertEquals(service, ServiceAtApplication.fromString(service.toString()));

        // This yields one entry per application, in list order APP_2 then APP_1, and the TreeSet
        // reorders them.
        List<ServiceAtApplication> atBoth = ServiceName.at(ServiceName.NotesService, List.of(APP_2, APP_1));
        TreeSet<ServiceAtApplication> sorted = new TreeSet<>(atBoth);
        sorted.add(ServiceName.AlphaService.at(APP_2));
        // Expected order: the single APP_1 entry first, then within APP_2 AlphaService before
        // NotesService, so application decides before service.
        assertEquals(List.of(ServiceName.NotesService.at(APP_1), ServiceName.AlphaService.at(APP_2),
                             ServiceName.NotesService.at(APP_2)),
                     List.copyOf(sorted));
    }

    @Test
    void malformedServiceAtApplicationStringsAreRejected() {
        // These are rejected with IllegalArgumentException: no '@', two '@' separators, and a text
        // after '@' that is not a UUID.
        assertThrows(IllegalArgumentException.class, () -> ServiceAtApplication.fromString("AlphaService"));
        assertThrows(IllegalArgumentException.class, () -> ServiceAtApplication.fromString("A@" + APP_1 + "@x"));
        assertThrows(IllegalArgumentException.class, () -> ServiceAtApplication.fromString("AlphaService@not-a-uuid"));
        // An empty string, or an empty service part before '@', raises NullPointerException rather
        // than IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> ServiceAtApplication.fromString(""));
        assertThrows(NullPointerException.class, () -> ServiceAtApplication.fromString("@" + APP_1));
    }
}
