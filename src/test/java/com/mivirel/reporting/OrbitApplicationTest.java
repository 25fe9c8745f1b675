package com.mivirel.reporting;

import com.mivirel.reporting.security.SecurityContextProvider;
import com.mivirel.reporting.security.SecurityUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Starts the whole server once for all test classes that extend it: embedded Tomcat on a random port, a fresh orbit
 * home in a temporary folder (with the SAML keystore that SecurityConfiguration loads) and the H2 metadata database
 * that Liquibase creates and seeds there. Tests act behind the licence check, as the scheduler's jobs do: they sign a
 * user in through {@link SecurityContextProvider}.
 */
@SpringBootTest(classes = OrbitApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class OrbitApplicationTest {

    protected static final String ADMIN = "admin";

    private static final Path HOME = createHome();

    static {
        // application.properties takes orbit home from ORBIT_HOME; set before Spring and logging start
        System.setProperty("ORBIT_HOME", HOME.toString());
    }

    @Autowired
    protected SecurityContextProvider securityContextProvider;

    protected void signInAs(String login) {
        securityContextProvider.initializeOrbitUserSecurity(login, SecurityUtils.DEFAULT_TENANT_ID);
    }

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    protected static Path home() {
        return HOME;
    }

    private static Path createHome() {
        try {
            Path home = Files.createTempDirectory("orbit_home");
            Path certs = Files.createDirectories(home.resolve("appdata/certs"));
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "orbit-saml", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-keystore", certs.resolve("orbit-saml.jks").toString(),
                    "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            return home;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
