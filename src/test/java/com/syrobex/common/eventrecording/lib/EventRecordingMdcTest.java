/*
 * Tests EventRecordingMdc built with a context factory and two empty ThreadLocals supplied by the
 * test. One test checks that the first setApplicationContext call wins and later calls are
 * ignored. The other checks that the traceable entity is held per thread, can be registered only
 * once, and is cleared by removeTraceableEntity and by clean.
 */
package com.syrobex.common.eventrecording.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrobex.common.utilities.lib.CommonStructures;
import com.syrobex.common.utilities.lib.ProtobufAndMetadata;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class EventRecordingMdcTest {

    /**
     * Fixed UUIDs let assertions tell the application id from the host id; the second test reuses
     * them as entity ids.
     */
    private static final UUID APP = UUID.fromString("00000000-0000-0000-0000-000000000001");
    private static final UUID HOST = UUID.fromString("00000000-0000-0000-0000-000000000002");

    private static ApplicationContext context(String name, UUID applicationId, UUID hostId) {
        return new ApplicationContext() {
            public String getApplicationName() { return name; }
            public UUID getApplicationId() { return applicationId; }
            public UUID getApplicationRunningId() { return null; }
            public UUID getHostUuid() { return hostId; }
            public String getHostname() { return null; }
            public CommonStructures.AtlasVersion getAtlasVersion() { return null; }
        };
    }

    private static TraceableEntity entity(UUID id) {
        return new TraceableEntity() {
            public UUID getId() { return id; }
            public UUID getClassId() { return id; }
            public <T> void addValue(EmitterArgument<T> value) { }
            public void addCreatedRemoteCommand(ProtobufAndMetadata command) { }
            public void addServicedRemoteCommand(ProtobufAndMetadata command) { }
        };
    }

    /**
     * JUnit creates a new test instance per method, so each test gets fresh ThreadLocals and no
     * registration leaks between tests.
     */
    private final EventRecordingMdc mMdc =
            new EventRecordingMdc(EventRecordingMdcTest::context, new ThreadLocal<>(), new ThreadLocal<>());

    @Test
    void applicationContextComesFromTheCallersFactoryOnce() {
        assertNull(mMdc.getApplicationContext());
        mMdc.setApplicationContext("app", APP, HOST);
        // The ids are swapped here: if this call took effect, the application id and host
        // assertions below would fail.
        mMdc.setApplicationContext("other", HOST, APP);

        ApplicationContext context = mMdc.getApplicationContext();
        assertEquals("app", context.getApplicationName());
        assertEquals(APP, context.getApplicationId());
        assertEquals(HOST, context.getHostUuid());
    }

    @Test
    void eachThreadHoldsOneTraceableEntity() throws Exception {
        TraceableEntity first = entity(APP);
        mMdc.registerTraceableEntity(first);
        // A second registration on the same thread throws, and the first entity stays in place.
        assertThrows(IllegalStateException.class, () -> mMdc.registerTraceableEntity(entity(HOST)));
        assertSame(first, mMdc.getTraceableEntity());

        TraceableEntity other = entity(HOST);
        // The async task runs on another thread, which sees no entity and can register its own
        // without touching the test thread's.
        assertNull(CompletableFuture.supplyAsync(() -> {
            TraceableEntity seen = mMdc.getTraceableEntity();
            mMdc.registerTraceableEntity(other);
            return seen;
        }).get());
        assertSame(first, mMdc.getTraceableEntity());

        assertSame(first, mMdc.removeTraceableEntity());
        assertNull(mMdc.getTraceableEntity());
        mMdc.registerTraceableEntity(other);
        // clean also clears an entity registered after an earlier remove.
        mMdc.clean();
        assertNull(mMdc.getTraceableEntity());
    }
}
