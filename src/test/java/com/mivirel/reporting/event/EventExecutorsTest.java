/*
 * The test registers an audit event under a random message as an admin, then polls the audit table
 * until a row with that message appears. Storing the event happens asynchronously, so the test
 * cannot assert right after register returns.
 */
package com.mivirel.reporting.event;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.handler.implementation.jpa.Audit;
import com.mivirel.reporting.event.audit.handler.implementation.jpa.AuditRepository;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Section 3.4: an audit event registered by a service is published on eventTaskExecutor (EventPublisher) and handled
 * there by AuditEventListener, which stores it through the JPA audit handler.
 */
class EventExecutorsTest extends OrbitApplicationTest {

    @Autowired
    private EventRegister<AuditEvent> auditEventRegister;
    @Autowired
    private AuditRepository auditRepository;

    @Test
    void registeredAuditEventIsStoredByTheAsyncListener() throws Exception {
        signInAs(ADMIN);
        // The random suffix keeps rows written by other tests from matching.
        String message = "executor check " + UUID.randomUUID();
        auditEventRegister.register(new AuditEventBuilder(AuditActionType.USER, AuditChangeType.UPDATE, message));

        boolean stored = false;
        // The loop polls at most 50 times, 100 ms apart, so the listener has about five seconds to
        // store the row. It stops at the first match.
        for (int i = 0; i < 50 && !stored; i++) {
            Thread.sleep(100);
            stored = auditRepository.findAll().stream().map(Audit::getMessage).anyMatch(message::equals);
        }
        assertThat(stored).isTrue();
    }
}
