/*
 * Resolves the reporting service's configuration: injected Spring property values and node URLs,
 * plus a family of directories under one home root. Every directory path starts from getOrbitHome,
 * which picks the root on each call. Each getter then caches its own result in a field on first
 * use, so a later change to the root does not move a path already returned. Most directory getters
 * also create the directory on disk through generateLocationPathIfNotExist, while the bin,
 * scripts, licenses and image-generator getters only build the path. init runs once after
 * injection to copy the web node URL into localUrl.
 */
package com.mivirel.reporting.services.util;

import java.io.File;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class ReportingProperties {

    /**
     * Name of the subdirectory used under both bin and scripts for the image generator tool.
     */
    private static final String IMAGE_GENERATOR = "phantomjs";
    /**
     * The binary file name is picked from these two by operating system in
     * getPhantomjsBinaryLocation.
     */
    private static final String IMAGE_GENERATOR_BINARY_LINUX = "phantomjs";
    private static final String IMAGE_GENERATOR_BINARY_WINDOWS = "phantomjs.exe";

    private final Logger logger = LoggerFactory.getLogger(ReportingProperties.class);

    @Value("${orbit.reporting.base.url}")
    private String baseURL;

    private String logLocation;

    @Autowired
    private Environment environment;

    private String pubLocation;
    private String cpmRepositoryLocation;
    private String uploadLocation;
    private File custClasspathLocation;
    private String localUrl;
    private File phantomjsFileLocation;

    @Value("${orbit.cuba.reporting.office.path}")
    private String librePathLocation;

    @Value("${orbit.cuba.reporting.office.ports}")
    private String librePorts;
    /**
     * Lazily filled caches: null means not yet resolved, and each is set once by its getter and
     * then returned unchanged.
     */
    private String tempLocation;
    private String archiveLocation;
    private String binDirectory;
    private String scriptsDirectory;
    private String licensesDirectory;
    private String imageGeneratorDirectory; //bin directory
    private String imageRenderingScriptDirectory; //script directory
    private String dataLocation;
    private String appDataLocation;
    private String certificatesLocation;

    /**
     * Defaults to 300 when the property is absent.
     */
    @Value("${orbit.cuba.reporting.office.doc-formatter-timeout:300}")
    private int libreTimeOut;

    private String phantomBinaryLocation;

    @Value("${orbit.scheduler-node.url}")
    private String schedulerUrl;

    @Value("${orbit.publisher-node.url}")
    private String publisherUrl;

    @Value("${orbit.web-node.url}")
    private String webNodeUrl;

    @Value("${orbit.reporting.home.path}")
    private String orbitHomeDir;

    @Value("${logging.orbit_meta_data.file.name.prefix}")
    private String metadataLogFileNamePrefix;

    /**
     * Resolves to <home>appdata/ and creates it if missing; getCertificatesLocation builds on
     * this, so certs always sit inside appdata.
     */
    public String getAppDataLocation() {
        if (appDataLocation == null) {
            appDataLocation = getOrbitHome() + "appdata" + File.separator;
            appDataLocation = generateLocationPathIfNotExist(appDataLocation);
        }
        return appDataLocation;
    }

    /**
     * Example: with home /opt/orbit/ this yields /opt/orbit/appdata/certs/, and mkdirs creates
     * both levels if needed.
     */
    public String getCertificatesLocation() {
        if (certificatesLocation == null) {
            certificatesLocation = getAppDataLocation() + "certs" + File.separator;
            certificatesLocation = generateLocationPathIfNotExist(certificatesLocation);
        }
        return certificatesLocation;
    }

    /**
     * Runs after field injection, so webNodeUrl already holds its property value when setLocalUrl
     * copies it.
     */
    @PostConstruct
    public void init() {
        setLocalUrl();
    }

    public String getSchedulerUrl() {
        return this.schedulerUrl;
    }

    public String getPublisherUrl() {
        return this.publisherUrl;
    }

    public String getWebNodeUrl() {
        return this.webNodeUrl;
    }

    /**
     * Chooses the root in this order: the trimmed orbit.reporting.home.path property when not
     * blank, otherwise the ORBIT_HOME entry from the Spring Environment, otherwise orbit_home
     * under the JVM temp directory. The result is not cached here, so each caching getter reads
     * the current values on its first call.
     */
    private String getOrbitHome() {
        String orbitHome = null;

        if (StringUtils.isNotBlank(orbitHomeDir)) {
            orbitHome = orbitHomeDir.trim();
        } else {
            String tempPath = System.getProperty("java.io.tmpdir") + File.separator + "orbit_home" + File.separator;
            orbitHome = environment.getProperty("ORBIT_HOME", tempPath);
        }

        // Guarantees a trailing separator so callers can append a child name directly; e.g.
        // /opt/orbit becomes /opt/orbit/ and getTemporaryFilesDirectory then yields
        // /opt/orbit/temp/.
        if (!orbitHome.endsWith(File.separator)) {
            orbitHome = orbitHome.concat(File.separator);
        }
        return orbitHome;
    }

    public String getTemporaryFilesDirectory() {
        if (tempLocation == null) {
            String path = getOrbitHome() + "temp" + File.separator;
            tempLocation = generateLocationPathIfNotExist(path);
        }
        return tempLocation;
    }

    public String getArchiveDirectory() {
        if (archiveLocation == null) {
            String path = getOrbitHome() + "archive" + File.separator;
            archiveLocation = generateLocationPathIfNotExist(path);
        }
        return archiveLocation;
    }

    /**
     * Unlike the temp, archive and output getters, this only builds the path and never creates the
     * directory; the same holds for the scripts, licenses and image-generator directories.
     */
    public String getBinDirectory() {
        if (binDirectory == null) {
            binDirectory = getOrbitHome() + "bin" + File.separator;
        }
        return binDirectory;
    }

    public String getScriptsDirectory() {
        if (scriptsDirectory == null) {
            scriptsDirectory = getOrbitHome() + "scripts" + File.separator;
        }
        return scriptsDirectory;
    }

    public String getLicensesDirectory() {
        if (licensesDirectory == null) {
            licensesDirectory = getOrbitHome() + "licenses" + File.separator;
        }
        return licensesDirectory;
    }

    /**
     * Yields <home>bin/phantomjs/, the folder in which getPhantomjsBinaryLocation looks for the
     * binary.
     */
    public String getImageGeneratorDirectory() {
        if (imageGeneratorDirectory == null) {
            imageGeneratorDirectory = getBinDirectory() + IMAGE_GENERATOR + File.separator;
        }
        return imageGeneratorDirectory;
    }

    private String getImageRenderingScriptDirectory() {
        if (imageRenderingScriptDirectory == null) {
            imageRenderingScriptDirectory = getScriptsDirectory() + IMAGE_GENERATOR + File.separator;
        }
        return imageRenderingScriptDirectory;
    }

    public int getLibreTimeOut() {
        return libreTimeOut;
    }

    /**
     * get LibreOffice Path Location from application properties.
     *
     * @return Libre Path location
     */
    public String getLibrePathLocation() {
        // Appends a trailing separator and stores it back into the field, so later calls return
        // the same normalised value.
        if (!librePathLocation.endsWith(File.separator)) {
            librePathLocation = librePathLocation.concat(File.separator);
        }

        if (librePathLocation == null)
            throw new IllegalStateException("Office Path is not configured in application.properties. Please configure the path.");
        return librePathLocation;
    }

    /**
     * get LibreOffice Ports assigned to document formatter, default is 6555,6556,6557.
     *
     * @return libre ports
     */
    public Integer[] getLibrePorts() {
        return getPorts(librePorts);
    }

    /**
     * Falls back to 6555,6556,6557 when the value is null or empty. The pattern accepts only
     * digits and commas, so a value with spaces such as "6555, 6556" is rejected with
     * IllegalStateException. Example: "7001,7002" splits into [7001, 7002]. A number too large for
     * int makes parseInt throw NumberFormatException.
     */
    private Integer[] getPorts(String ports) {
        if (ports == null || ports.isEmpty())
            ports = "6555,6556,6557";
        Pattern pattern = Pattern.compile("[0-9,]+");
        if (!pattern.matcher(ports).matches())
            throw new IllegalStateException("Invalid Office Ports " + "assigned");

        String[] stringArray = ports.split(",");
        Integer[] intArray = new Integer[stringArray.length];

        for (int i = 0; i < stringArray.length; i++) {
            String numberAsString = stringArray[i];
            intArray[i] = Integer.parseInt(numberAsString);
        }

        return intArray;
    }

    public String getPubLocation() {
        if (pubLocation == null) {
            String path = getOrbitHome() + "outputs" + File.separator;
            pubLocation = generateLocationPathIfNotExist(path);
        }
        return pubLocation;
    }

    public String getCPMRepositoryLocation() {
        if (cpmRepositoryLocation == null) {
            String path = getOrbitHome() + "interfaces" + File.separator;
            cpmRepositoryLocation = generateLocationPathIfNotExist(path);
        }
        return cpmRepositoryLocation;
    }

    /**
     * mkdirs also creates any missing parents; the input path is returned unchanged whether or not
     * the directory existed, so callers keep the trailing separator.
     */
    private String generateLocationPathIfNotExist(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }


    public String getOrbLogLocation() {
        if (logLocation == null) {
            String path = getOrbitHome() + "logs" + File.separator;
            logLocation = generateLocationPathIfNotExist(path);
        }
        return logLocation;
    }

    public String getScriptUploadDirectory() {
        if (uploadLocation == null) {
            String path = getOrbitHome() + "upload" + File.separator;
            uploadLocation = generateLocationPathIfNotExist(path);
        }
        return uploadLocation;
    }

    /**
     * Returns <home>lib/ wrapped in a File, creating the directory first.
     */
    public File getCustomJobClasspath() {
        if (custClasspathLocation == null) {
            String path = getOrbitHome() + "lib" + File.separator;
            custClasspathLocation = new File(generateLocationPathIfNotExist(path));
        }
        return custClasspathLocation;
    }

    /**
     * Builds <home>data/ and creates it inline with the same exists-then-mkdirs check used by
     * generateLocationPathIfNotExist.
     */
    public String getDataLocation() {
        if (dataLocation == null) {
            dataLocation = getOrbitHome() + "data" + File.separator;
            File file = new File(dataLocation);
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        return dataLocation;
    }


    /**
     * Public, so a caller can refresh localUrl from the web node URL; init calls it once at
     * startup.
     */
    public void setLocalUrl() {
        localUrl = getWebNodeUrl();
    }

    public String getLocalUrl() {
        return localUrl;
    }

    /**
     * Resolves on the first call to <home>scripts/phantomjs/orbit_image_renderer.js; later calls
     * return the cached File.
     */
    public File getPhantomjsFileLocation(Long processId) {
        if (phantomjsFileLocation == null) {
            phantomjsFileLocation = new File(getImageRenderingScriptDirectory() + ("orbit_image_renderer.js"));
        }
        return phantomjsFileLocation;
    }


    /**
     * Reads os.name on each call but uses it only while the path is unset: a name starting with
     * Windows gives phantomjs.exe, anything else gives phantomjs, turned into an absolute path.
     * Example: home /opt/orbit/ on Linux gives /opt/orbit/bin/phantomjs/phantomjs.
     */
    public String getPhantomjsBinaryLocation(Long processId) {

        String osType = System.getProperty("os.name");
        if (phantomBinaryLocation == null) {
            phantomBinaryLocation = new File(getImageGeneratorDirectory() + IMAGE_GENERATOR_BINARY_LINUX).getAbsolutePath();
            if (osType.startsWith("Windows"))
                phantomBinaryLocation = new File(getImageGeneratorDirectory() + IMAGE_GENERATOR_BINARY_WINDOWS).getAbsolutePath();
            logger.debug("Phanthom binary file path is : {}", phantomBinaryLocation);
        }
        return phantomBinaryLocation;
    }

    public String getBaseURL() {
        return baseURL;
    }

    /**
     * Replaces the injected base URL for all later getBaseURL calls.
     */
    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    public String getMetadataLogFileNamePrefix() {
        return this.metadataLogFileNamePrefix;
    }
}
