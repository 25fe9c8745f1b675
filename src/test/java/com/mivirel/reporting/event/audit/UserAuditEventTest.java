/*
 * Drives audit events end to end. A translator compares an old and a new domain object into an
 * EventContext, AuditEventBuilder turns that context into an AuditEvent, and a handler persists
 * the event. Here the handler writes either through a mocked AuditRepository or through a
 * DataSource whose connection fails. The JPA tests capture the saved Audit to check which changes
 * land in the numbered key and value slots of AuditDetails and which spill into AuditDetailsExt.
 * The data source and cube batch tests call their translators directly and inspect only the change
 * items of the resulting context, with no handler involved.
 */
package com.mivirel.reporting.event.audit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.mivirel.reporting.cpm.entity.FinanceCubeBatch;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;
import com.mivirel.reporting.event.audit.build.translator.DataSourceAuditTranslator;
import com.mivirel.reporting.event.audit.build.translator.FinanceCubeBatchAuditTranslator;
import com.mivirel.reporting.event.audit.build.translator.UserAuditTranslator;
import com.mivirel.reporting.event.audit.handler.implementation.AuditLevel;
import com.mivirel.reporting.event.audit.handler.implementation.EventAuditDatabaseHandler;
import com.mivirel.reporting.event.audit.handler.implementation.EventAuditJPAHandler;
import com.mivirel.reporting.event.audit.handler.implementation.jpa.Audit;
import com.mivirel.reporting.event.audit.handler.implementation.jpa.AuditDetails;
import com.mivirel.reporting.event.audit.handler.implementation.jpa.AuditDetailsExt;
import com.mivirel.reporting.event.audit.handler.implementation.jpa.AuditRepository;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.assertj.core.groups.Tuple;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * A user update goes through its audit translator, the audit event builder and the JPA audit
 * handler, and is saved as an audit row with a details row holding its change items.
 */
@ExtendWith(MockitoExtension.class)
class UserAuditEventTest {

    /**
     * Mockito mock placed into each JPA handler by reflection, so the handler's save call is
     * captured instead of reaching a database.
     */
    @Mock
    private AuditRepository auditRepository;

    @Test
    void changedUserIsSavedAsAuditRowWithItsChangeItems() {
        // Both users get the same id, login and last name from the helper, so only the first name
        // and the email differ and exactly two change items are expected.
        User oldUser = user("jdoe", "John", "Doe", "jdoe@example.com");
        User newUser = user("jdoe", "Jane", "Doe", "jane.doe@example.com");

        // The translator diffs the two users into an EventContext, and the builder needs that
        // context, so the translator must run first.
        EventContext context = new UserAuditTranslator(AuditActionType.USER, "user updated", AuditChangeType.UPDATE,
                oldUser, newUser).getContext();
        AuditEvent event = new AuditEventBuilder(context).build();

        // The handler is built with new rather than by the container, so its auditRepository field
        // is set by reflection to the mock before handle is called.
        EventAuditJPAHandler handler = new EventAuditJPAHandler();
        ReflectionTestUtils.setField(handler, "auditRepository", auditRepository);
        // AuditLevel.ALL is the only level these handler tests exercise.
        handler.setAuditLevel(AuditLevel.ALL);
        handler.handle(event);

        // The captor records the Audit passed to save; verify also fails if save ran zero times or
        // more than once.
        ArgumentCaptor<Audit> saved = ArgumentCaptor.forClass(Audit.class);
        verify(auditRepository).save(saved.capture());
        Audit audit = saved.getValue();
        assertThat(audit.getAction()).isEqualTo(AuditActionType.USER);
        assertThat(audit.getChangeType()).isEqualTo(AuditChangeType.UPDATE);
        // 42 is the id the user helper puts on both users, so the audit's object id comes from the
        // user id.
        assertThat(audit.getObjectId()).isEqualTo(42L);
        assertThat(audit.getMessage()).isEqualTo("user updated");

        AuditDetails details = audit.getAuditDetails();
        // The details row must point back to this exact Audit instance, so both sides of the
        // relation are linked before save.
        assertThat(details.getAudit()).isSameAs(audit);
        // first_name fills slot 1 and email fills slot 2, matching the order of the differing
        // fields; slot 3 stays null because only two fields changed.
        assertThat(details.getKey1()).isEqualTo("first_name");
        assertThat(details.getOldValue1()).isEqualTo("John");
        assertThat(details.getNewValue1()).isEqualTo("Jane");
        assertThat(details.getKey2()).isEqualTo("email");
        assertThat(details.getOldValue2()).isEqualTo("jdoe@example.com");
        assertThat(details.getNewValue2()).isEqualTo("jane.doe@example.com");
        assertThat(details.getKey3()).isNull();
    }

    @Test
    void changesBeyondTheThirdAreSavedAsExtendedDetailsAtLevelAll() {
        // Login, first name, last name and email all differ here, which is more changes than the
        // numbered slots hold.
        User oldUser = user("jdoe", "John", "Doe", "jdoe@example.com");
        User newUser = user("jroe", "Jane", "Roe", "jane.roe@example.com");

        EventContext context = new UserAuditTranslator(AuditActionType.USER, "user updated", AuditChangeType.UPDATE,
                oldUser, newUser).getContext();
        EventAuditJPAHandler handler = new EventAuditJPAHandler();
        ReflectionTestUtils.setField(handler, "auditRepository", auditRepository);
        handler.setAuditLevel(AuditLevel.ALL);
        handler.handle(new AuditEventBuilder(context).build());

        ArgumentCaptor<Audit> saved = ArgumentCaptor.forClass(Audit.class);
        verify(auditRepository).save(saved.capture());
        // containsExactly means email is the only extended entry, so every earlier change fits in
        // the numbered slots of AuditDetails.
        assertThat(saved.getValue().getAuditDetailsExt()).extracting(AuditDetailsExt::getKey, AuditDetailsExt::getOldValue,
                AuditDetailsExt::getNewValue).containsExactly(tuple("email", "jdoe@example.com", "jane.roe@example.com"));
    }

    @Test
    void databaseHandlerReportsAnAuditItCouldNotWrite() throws Exception {
        // Every getConnection call throws, so the database handler fails before it can write
        // anything.
        DataSource dataSource = mock(DataSource.class);
        when(dataSource.getConnection()).thenThrow(new SQLException("connection refused"));
        EventAuditDatabaseHandler handler = new EventAuditDatabaseHandler();
        // Like the JPA handler, this handler is not container-managed, so its dataSource field is
        // injected by reflection.
        ReflectionTestUtils.setField(handler, "dataSource", dataSource);
        handler.setAuditLevel(AuditLevel.ALL);
        AuditEvent event = new AuditEventBuilder(new UserAuditTranslator(AuditActionType.USER, "user updated",
                AuditChangeType.UPDATE, user("jdoe", "John", "Doe", "jdoe@example.com"),
                user("jdoe", "Jane", "Doe", "jdoe@example.com")).getContext()).build();

        // handle must throw an exception whose direct cause is the SQLException; the failure is
        // wrapped and rethrown rather than swallowed.
        assertThatThrownBy(() -> handler.handle(event)).hasCauseInstanceOf(SQLException.class);
    }

    @Test
    void jdbcUrlDataSourceMovedToHostFieldsIsAudited() {
        // The old source is described only by a JDBC URL and the new one only by host, port and
        // database name. Id, name and dialect come from the helper and are the same on both.
        SqlDataSource oldDataSource = dataSource();
        oldDataSource.setJdbcUrl("jdbc:h2:mem:orbit");
        SqlDataSource newDataSource = dataSource();
        newDataSource.setHostname("dbhost");
        newDataSource.setPort("9092");
        newDataSource.setDatabaseName("orbit");

        AuditEventContext context = (AuditEventContext) new DataSourceAuditTranslator(AuditActionType.DATASOURCE,
                "datasource updated", AuditChangeType.UPDATE, oldDataSource, newDataSource).getContext();

        // getContext must not return null here, so switching between the two ways of addressing
        // the database counts as a change.
        assertThat(context).isNotNull();
        // containsExactly fixes the order of the change items: hostname, then database name, then
        // port, which is not the order the setters were called in.
        assertThat(context.getChanges()).extracting(AuditEventContextChangeItem::getNewValue)
                .containsExactly("dbhost", "orbit", "9092");
    }

    @Test
    void cubeBatchUpdateAuditsAChangedFileOfAKeptDimensionAndAnAddedDimension() {
        // First case: the same dimension key with a different file gives one item carrying both
        // the old and the new file.
        assertThat(batchFileChanges(Map.of("LEDGERS", "ledgers.csv"), Map.of("LEDGERS", "ledgers-2024.csv")))
                .containsExactly(tuple("ledgers.csv", "ledgers-2024.csv"));
        // Second case: the kept dimension's file is unchanged and yields no item, while the added
        // dimension yields an item whose old value is null.
        assertThat(batchFileChanges(Map.of("LEDGERS", "ledgers.csv"),
                Map.of("LEDGERS", "ledgers.csv", "PERIODS", "periods.csv"))).containsExactly(tuple(null, "periods.csv"));
    }

    private static List<Tuple> batchFileChanges(Map<String, String> oldFiles, Map<String, String> newFiles) {
        // The translator takes the new batch first and the old batch second, the reverse of this
        // helper's parameters. Only items keyed "batch load name" are kept, each as an (old, new)
        // tuple.
        AuditEventContext context = (AuditEventContext) new FinanceCubeBatchAuditTranslator(batch(newFiles),
                batch(oldFiles), AuditActionType.FINANCECUBE_BATCH, "Cube Batch Updated", AuditChangeType.UPDATE)
                .getContext();
        return context.getChanges().stream().filter(c -> "batch load name".equals(c.getKey()))
                .map(c -> tuple(c.getOldValue(), c.getNewValue())).collect(Collectors.toList());
    }

    /**
     * Both batches share id, name, status and clear flag, so the batchFiles property is the only
     * difference between them.
     */
    private static FinanceCubeBatch batch(Map<String, String> batchFiles) {
        FinanceCubeBatch batch = new FinanceCubeBatch();
        batch.setId(9L);
        batch.setDefaultLocaleName("batch");
        batch.setDefaultLocaleDescription("");
        batch.setStatus("UNPROCESSED");
        batch.setClearBatch(0);
        batch.setProperty("batchFiles", batchFiles);
        return batch;
    }

    private static SqlDataSource dataSource() {
        SqlDataSource dataSource = new SqlDataSource();
        dataSource.setId(7L);
        dataSource.setDefaultLocaleName("sales");
        dataSource.setDialectType("H2");
        return dataSource;
    }

    /**
     * Every user gets id 42, so an old and a new user built here describe the same record.
     */
    private static User user(String login, String firstName, String lastName, String email) {
        User user = new User();
        user.setId(42L);
        user.setLogin(login);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setEmail(email);
        return user;
    }
}
