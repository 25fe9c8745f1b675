package com.mivirel.reporting.web.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Saves uploaded pictures into a server folder and crops them (profile and image widget pictures).
 */
public final class ImageUtil {

    private ImageUtil() {
    }

    /**
     * Writes the upload as fileName into directory.
     *
     * @return the saved file, or null when the upload is empty or the name leads outside directory
     */
    public static File uploadFileToServer(MultipartFile file, String fileName, String directory) throws IOException {
        if (file == null || file.isEmpty()) {
            return null;
        }
        File baseDir = new File(directory).getCanonicalFile();
        File target = new File(baseDir, fileName).getCanonicalFile();
        if (!target.toPath().startsWith(baseDir.toPath())) {
            return null;
        }
        FileUtils.copyInputStreamToFile(file.getInputStream(), target);
        return target;
    }

    /**
     * Cuts the rectangle (x, y, width, height) out of the image file.
     *
     * @return the cropped picture as PNG
     */
    public static ByteArrayOutputStream crop(File imageFile, int x, int y, int width, int height) throws IOException {
        BufferedImage image = ImageIO.read(imageFile);
        if (image == null) {
            throw new IOException("Not a readable image: " + imageFile.getName());
        }
        BufferedImage cropped = image.getSubimage(x, y, width, height);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ImageIO.write(cropped, "png", outputStream);
        return outputStream;
    }
}
