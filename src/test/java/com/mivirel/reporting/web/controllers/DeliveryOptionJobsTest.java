/*
 * Checks delivery options and e-mail delivery using local sockets only. Options are stored and
 * managed through the delivery option controller, and mails go through the scheduler delivery
 * service to a minimal SMTP listener running on a background thread. Every option starts on a port
 * freed just before use, so connection tests fail unless a test points the option at its own
 * ServerSocket. Names carry a random UUID so runs do not collide with options already stored.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.security.DeliveryOption;
import com.mivirel.reporting.dto.DeliveryOptionDTO;
import com.mivirel.reporting.publisher.model.DashboardModel;
import com.mivirel.reporting.publisher.model.ImageModel;
import com.mivirel.reporting.publisher.model.TableModel;
import com.mivirel.reporting.repositories.DeliveryOptionRepository;
import com.mivirel.reporting.schedule.enums.DeliveryType;
import com.mivirel.reporting.schedule.service.OrbitSchedulerDeliveryService;
import com.mivirel.reporting.schedule.service.delivery.DeliveryOptionContext;
import com.mivirel.reporting.schedule.service.delivery.TestDeliveryException;
import com.mivirel.reporting.schedule.service.delivery.email.EmailCustomPropertiesDTO;
import com.mivirel.reporting.schedule.service.delivery.email.EmailDeliveryOptionContext;
import com.mivirel.reporting.schedule.service.delivery.exception.DeliveryException;
import com.mivirel.reporting.services.exceptions.NameAlreadyExistException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.MailSendException;
import org.springframework.mail.SimpleMailMessage;

/**
 * B11: e-mail and FTP delivery options are created, made default, looked up and deleted; testing them
 * against a local port where no server listens fails the way the delivery code reports it.
 */
class DeliveryOptionJobsTest extends OrbitApplicationTest {

    @Autowired
    private DeliveryOptionController deliveryOptionController;

    @Autowired
    private DeliveryOptionRepository deliveryOptionRepository;

    @Autowired
    private OrbitSchedulerDeliveryService deliveryService;

    @Test
    void managesAndTestsDeliveryOptions() throws Exception {
        signInAs(ADMIN);
        String name = "B11 mail " + UUID.randomUUID();
        // createOrUpdate returns the saved options; the first record is the new e-mail option with
        // its assigned id.
        DeliveryOptionDTO mail = deliveryOptionController
                .createOrUpdate(List.of(option(DeliveryType.EMAIL, name))).getRecords().iterator().next();
        Long mailId = mail.getId();
        assertThat(mailId).isPositive();
        // A second option with exactly the same name is refused with NameAlreadyExistException.
        assertThatThrownBy(() -> deliveryOptionController.createOrUpdate(List.of(option(DeliveryType.EMAIL, name))))
                .isInstanceOf(NameAlreadyExistException.class);
        assertThat(deliveryOptionController.getAll(DeliveryType.EMAIL).getRecords()).extracting(DeliveryOptionDTO::getId)
                .contains(mailId);
        assertThat(deliveryOptionController.getAllDetails().getRecords()).extracting(DeliveryOptionDTO::getName)
                .contains(name);
        // The stored password is returned as it was set.
        assertThat(deliveryOptionController.getDeliveryOptionById(mailId).getPassword()).isEqualTo("secret");

        // The first call makes the option default, and the lookup returns it. The second call on
        // the already-default option still returns true but leaves the stored flag false, so each
        // call switches the flag.
        assertThat(deliveryOptionController.makeDefaultDeliveryOption(mailId, DeliveryType.EMAIL)).isTrue();
        assertThat(deliveryOptionController.getDefaultDeliveryOptionForType(DeliveryType.EMAIL).getId()).isEqualTo(mailId);
        assertThat(deliveryOptionController.makeDefaultDeliveryOption(mailId, DeliveryType.EMAIL)).isTrue();
        assertThat(deliveryOptionRepository.findById(mailId).orElseThrow().getDefaultFlag()).isFalse();

        // Nothing listens on the option's port, so the test mail fails with MailSendException.
        assertThatThrownBy(() -> deliveryOptionController.onTestEmailServer(mailId, "someone@example.com"))
                .isInstanceOf(MailSendException.class);

        DeliveryOption ftpOption = option(DeliveryType.FTP, "B11 ftp " + UUID.randomUUID());
        Long ftpId = deliveryOptionController.createOrUpdate(List.of(ftpOption)).getRecords().iterator().next().getId();
        // The FTP check against the same kind of unused port fails with TestDeliveryException.
        assertThatThrownBy(() -> deliveryOptionController.onTestFTPConnection(ftpId))
                .isInstanceOf(TestDeliveryException.class);

        // delete takes the entities read from the repository; afterwards neither id can be found.
        deliveryOptionController.delete(deliveryOptionRepository.findAllById(List.of(mailId, ftpId)));
        assertThat(deliveryOptionRepository.findAllById(List.of(mailId, ftpId))).isEmpty();
    }

    /** A new option may take a name that is only part of an existing option's name. */
    @Test
    void createsAnOptionNamedAfterPartOfAnother() throws Exception {
        signInAs(ADMIN);
        String name = "B11 part " + UUID.randomUUID();
        // The longer name is created first, so the shorter one is checked against an existing name
        // that contains it.
        Long longerId = deliveryOptionController.createOrUpdate(List.of(option(DeliveryType.EMAIL, name + " backup")))
                .getRecords().iterator().next().getId();
        DeliveryOptionDTO shorter = deliveryOptionController.createOrUpdate(List.of(option(DeliveryType.EMAIL, name)))
                .getRecords().iterator().next();
        assertThat(shorter.getName()).isEqualTo(name);

        deliveryOptionController.delete(deliveryOptionRepository.findAllById(List.of(longerId, shorter.getId())));
    }

    /** A report mailed through an option with the date flag is attached under its name with the date appended. */
    @Test
    void mailsAReportUnderTheNameItsOptionAsksFor() throws Exception {
        signInAs(ADMIN);
        Path report = Files.writeString(home().resolve("mailed.csv"), "REGION\nNorth\n");
        try (ServerSocket server = new ServerSocket(0)) {
            DeliveryOption mail = option(DeliveryType.EMAIL, "B11 dated " + UUID.randomUUID());
            mail.setPort(server.getLocalPort());
            // With the date flag set, the attachment from mailed.csv is expected as mailed_
            // followed by today's date in yyyyMMdd form, then .csv.
            mail.setDateFlag(true);
            // The listener is started before sendEmail so that a thread is ready to accept the
            // service's connection; the future completes with the message data once QUIT arrives.
            CompletableFuture<String> received = receiveOneMail(server);
            deliveryService.sendEmail(mailContext(mail, report.toString(), false), "CSV", null);
            assertThat(received.get(30, TimeUnit.SECONDS))
                    .contains("filename=mailed_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".csv");
        }
    }

    /** A report to be mailed inline whose HTML file is missing fails the delivery instead of going out empty. */
    @Test
    void refusesToMailAMissingInlineReport() throws Exception {
        signInAs(ADMIN);
        DeliveryOption mail = option(DeliveryType.EMAIL, "B11 inline " + UUID.randomUUID());
        String missing = home().resolve("missing-" + UUID.randomUUID() + ".html").toString();
        // Inline mode with a path to a file that does not exist must raise DeliveryException.
        assertThatThrownBy(() -> deliveryService.sendEmail(mailContext(mail, missing, true), "HTML", null))
                .isInstanceOf(DeliveryException.class);
    }

    /** A dashboard mailed inline whose dashboard holds a table part besides a chart goes out with the chart embedded. */
    @Test
    void mailsAnInlineDashboardWithATablePart() throws Exception {
        signInAs(ADMIN);
        Path html = Files.writeString(home().resolve("dashboard-1.html"), "<p>North</p>");
        ImageModel chart = new ImageModel(Files.write(home().resolve("chart.jpg"), new byte[] { 1, 2, 3 }).toString());
        DashboardModel dashboard = new DashboardModel();
        // The table part comes before the chart, so the service has to pass over a part that is
        // not an image before it embeds the chart.
        dashboard.getParts().add(new TableModel());
        dashboard.getParts().add(chart);
        try (ServerSocket server = new ServerSocket(0)) {
            DeliveryOption mail = option(DeliveryType.EMAIL, "B11 dashboard " + UUID.randomUUID());
            mail.setPort(server.getLocalPort());
            DeliveryOptionContext context = mailContext(mail, html.toString(), true);
            context.getEmailDeliveryOptionContext().getEmailCustomPropertiesDTO().setPublishModel(dashboard);
            CompletableFuture<String> received = receiveOneMail(server);
            deliveryService.sendEmail(context, "HTML", null);
            // The mail data must contain the HTML body and the chart's image id in angle brackets.
            assertThat(received.get(30, TimeUnit.SECONDS)).contains("<p>North</p>", "<" + chart.getImageId() + ">");
        }
    }

    /** A mail to one recipient carrying the given file, as SendEmailJob builds it. */
    private static DeliveryOptionContext mailContext(DeliveryOption option, String attachmentPath, boolean inline)
            throws Exception {
        // The sender is the option's server alias and the single recipient is fixed; the
        // attachment path and inline flag travel in the custom properties of the context.
        SimpleMailMessage message = new SimpleMailMessage();
        message.setTo("someone@example.com");
        message.setFrom(option.getServeralias());
        EmailCustomPropertiesDTO properties = new EmailCustomPropertiesDTO();
        properties.setAttachmentPath(attachmentPath);
        properties.setInlineFlag(inline);
        EmailDeliveryOptionContext email = new EmailDeliveryOptionContext();
        email.setEmailCustomPropertiesDTO(properties);
        email.setSimpleMailMessage(message);
        return new DeliveryOptionContext.DeliveryOptionContextBuilder(option).setEmailDeliveryOptionContext(email).build();
    }

    /** Takes one mail on the server's port in a bare SMTP dialogue and gives back its data. */
    private static CompletableFuture<String> receiveOneMail(ServerSocket server) {
        // The dialogue sends a 220 greeting, answers 354 after DATA, and answers 250 to every
        // other command and to the closing "." line. Lines between DATA and "." are collected,
        // each ending in "\n". QUIT ends the loop with 221, and the collected data completes the
        // future.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket socket = server.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
                // The 30 second read timeout stops the thread from blocking forever if the client
                // stops talking; an IOException is rethrown unchecked and fails the future.
                socket.setSoTimeout(30000);
                StringBuilder data = new StringBuilder();
                boolean inData = false;
                out.print("220 localhost\r\n");
                out.flush();
                for (String line = in.readLine(); line != null && !line.startsWith("QUIT"); line = in.readLine()) {
                    if (inData && !".".equals(line)) {
                        data.append(line).append('\n');
                        continue;
                    }
                    out.print(line.startsWith("DATA") ? "354 go on\r\n" : "250 ok\r\n");
                    out.flush();
                    // A "." line resets inData because it does not start with DATA, so later
                    // commands get 250 again.
                    inData = line.startsWith("DATA");
                }
                out.print("221 bye\r\n");
                out.flush();
                return data.toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /**
     * A new option as the client form sends it (negative id, not default), with its server on a local port
     * where nobody listens.
     */
    private static DeliveryOption option(DeliveryType type, String name) throws IOException {
        DeliveryOption option = new DeliveryOption();
        option.setId(-1L);
        option.setDeliveryType(type);
        option.setName(name);
        option.setUsername("orbit");
        option.setPassword("secret");
        option.setServername("localhost");
        // Each option gets its own freed port, so nothing answers there unless a test sets another
        // port.
        option.setPort(freePort());
        option.setSecurity("smtp");
        option.setServeralias("orbit@localhost");
        option.setRemotedirectory("/out");
        option.setDefaultFlag(false);
        return option;
    }

    /**
     * The server socket closes when the method returns, which leaves the port unbound.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
