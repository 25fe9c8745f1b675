/*
 * Unzips and zips streams. unzipStream accepts only entries whose names end in "json" and reads
 * their text into content, which getContent then exposes. zipStream writes named input streams,
 * paired by index, as entries of a new zip.
 */
package com.mivirel.reporting.cpm.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    private static final int BUFFER_SIZE = 1024;
    private StringBuilder content;

    public StringBuilder getContent() {
        return content;
    }

    private void readZipContent(ZipInputStream zis) throws IOException {
        // Uses the platform default charset. The reader is left open because closing it would also
        // close zis and stop iteration over the remaining entries.
        BufferedReader reader = new BufferedReader(new InputStreamReader(zis));
        String line;

        // content is replaced for every entry, and line breaks are dropped while appending. After
        // several entries, only the last entry's text, joined into one line, remains.
        content = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            content.append(line);
        }

    }

    public void setContent(StringBuilder content) {
        this.content = content;
    }

    public void unzipStream(final InputStream zipStream) throws IOException {
        ZipEntry entry = null;
        try (ZipInputStream zis = new ZipInputStream(zipStream)) {
            entry = zis.getNextEntry();
            while (entry != null) {
                // The first entry whose name does not end in "json" aborts the whole read with an
                // IOException.
                if (!entry.getName().endsWith("json")) {
                    throw new IOException("Invalid file type contains zip stream");
                }
                // Read unzipped content
                readZipContent(zis);
                // Close current zip entry
                zis.closeEntry();
                entry = zis.getNextEntry();
            }
        }
    }

    public void zipStream(final OutputStream outStream, String[] dataNames, InputStream[] dataStreams)
        throws IOException {
        ZipOutputStream zos = new ZipOutputStream(outStream);

        // Each name is paired with the stream at the same index. Every input stream is closed once
        // its bytes have been copied in BUFFER_SIZE chunks.
        for (int i = 0; i < dataNames.length; i++) {
            // building zip entry
            ZipEntry ze = new ZipEntry(dataNames[i]);
            // write content to zip stream
            zos.putNextEntry(ze);
            byte[] data = new byte[BUFFER_SIZE];
            int byteCount;
            while ((byteCount = dataStreams[i].read(data)) != -1) {
                zos.write(data, 0, byteCount);
            }
            zos.flush();
            zos.closeEntry();
            dataStreams[i].close();
        }
        // Closing the ZipOutputStream writes the zip's central directory and also closes
        // outStream.
        zos.close();
    }
}
