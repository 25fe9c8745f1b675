package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.security.DeliveryOption;
import com.mivirel.reporting.dto.DeliveryOptionDTO;
import com.mivirel.reporting.repositories.DeliveryOptionRepository;
import com.mivirel.reporting.schedule.enums.DeliveryType;
import com.mivirel.reporting.schedule.service.delivery.TestDeliveryException;
import com.mivirel.reporting.services.exceptions.NameAlreadyExistException;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.MailSendException;

/**
 * B11: e-mail and FTP delivery options are created, made default, looked up and deleted; testing them
 * against a local port where no server listens fails the way the delivery code reports it.
 */
class DeliveryOptionJobsTest extends OrbitApplicationTest {

    @Autowired
    private DeliveryOptionController deliveryOptionController;

    @Autowired
    private DeliveryOptionRepository deliveryOptionRepository;

    @Test
    void managesAndTestsDeliveryOptions() throws Exception {
        signInAs(ADMIN);
        String name = "B11 mail " + UUID.randomUUID();
        DeliveryOptionDTO mail = deliveryOptionController
                .createOrUpdate(List.of(option(DeliveryType.EMAIL, name))).getRecords().iterator().next();
        Long mailId = mail.getId();
        assertThat(mailId).isPositive();
        assertThatThrownBy(() -> deliveryOptionController.createOrUpdate(List.of(option(DeliveryType.EMAIL, name))))
                .isInstanceOf(NameAlreadyExistException.class);
        assertThat(deliveryOptionController.getAll(DeliveryType.EMAIL).getRecords()).extracting(DeliveryOptionDTO::getId)
                .contains(mailId);
        assertThat(deliveryOptionController.getAllDetails().getRecords()).extracting(DeliveryOptionDTO::getName)
                .contains(name);
        assertThat(deliveryOptionController.getDeliveryOptionById(mailId).getPassword()).isEqualTo("secret");

        assertThat(deliveryOptionController.makeDefaultDeliveryOption(mailId, DeliveryType.EMAIL)).isTrue();
        assertThat(deliveryOptionController.getDefaultDeliveryOptionForType(DeliveryType.EMAIL).getId()).isEqualTo(mailId);
        assertThat(deliveryOptionController.makeDefaultDeliveryOption(mailId, DeliveryType.EMAIL)).isTrue();
        assertThat(deliveryOptionRepository.findById(mailId).orElseThrow().getDefaultFlag()).isFalse();

        assertThatThrownBy(() -> deliveryOptionController.onTestEmailServer(mailId, "someone@example.com"))
                .isInstanceOf(MailSendException.class);

        DeliveryOption ftpOption = option(DeliveryType.FTP, "B11 ftp " + UUID.randomUUID());
        Long ftpId = deliveryOptionController.createOrUpdate(List.of(ftpOption)).getRecords().iterator().next().getId();
        assertThatThrownBy(() -> deliveryOptionController.onTestFTPConnection(ftpId))
                .isInstanceOf(TestDeliveryException.class);

        deliveryOptionController.delete(deliveryOptionRepository.findAllById(List.of(mailId, ftpId)));
        assertThat(deliveryOptionRepository.findAllById(List.of(mailId, ftpId))).isEmpty();
    }

    /** A new option may take a name that is only part of an existing option's name. */
    @Test
    void createsAnOptionNamedAfterPartOfAnother() throws Exception {
        signInAs(ADMIN);
        String name = "B11 part " + UUID.randomUUID();
        Long longerId = deliveryOptionController.createOrUpdate(List.of(option(DeliveryType.EMAIL, name + " backup")))
                .getRecords().iterator().next().getId();
        DeliveryOptionDTO shorter = deliveryOptionController.createOrUpdate(List.of(option(DeliveryType.EMAIL, name)))
                .getRecords().iterator().next();
        assertThat(shorter.getName()).isEqualTo(name);

        deliveryOptionController.delete(deliveryOptionRepository.findAllById(List.of(longerId, shorter.getId())));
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
        option.setPort(freePort());
        option.setSecurity("smtp");
        option.setServeralias("orbit@localhost");
        option.setRemotedirectory("/out");
        option.setDefaultFlag(false);
        return option;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
