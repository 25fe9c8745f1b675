package com.mivirel.reporting.web.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Loads a file from the classpath (templates, seed XML, images). The path is given at construction
 * or set before each read.
 */
public class ResourceLoader {

    private String filePath;

    public ResourceLoader() {
    }

    public ResourceLoader(String filePath) {
        this.filePath = filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * @return a new stream of the classpath file; the caller closes it
     * @throws FileNotFoundException when the classpath has no such file
     */
    public InputStream getResource() throws FileNotFoundException {
        InputStream inputStream = getClassLoader().getResourceAsStream(filePath);
        if (inputStream == null) {
            throw new FileNotFoundException("Classpath resource not found: " + filePath);
        }
        return inputStream;
    }

    /**
     * @return the whole classpath file read as UTF-8 text
     * @throws FileNotFoundException when the classpath has no such file
     */
    public String getResourceAsString() throws FileNotFoundException {
        try (InputStream inputStream = getResource()) {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return the URL of the classpath file or folder, or null when there is none
     */
    public URL getResourceAsUrl() {
        return getClassLoader().getResource(filePath);
    }

    private ClassLoader getClassLoader() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        return classLoader != null ? classLoader : ResourceLoader.class.getClassLoader();
    }
}
