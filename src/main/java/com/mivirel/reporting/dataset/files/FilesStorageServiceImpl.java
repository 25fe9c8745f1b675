/*
 * File-system storage that keeps the active root directory in a ThreadLocal, so each request
 * thread works against the directory it last passed to init. save either copies a single upload or
 * expands a zip archive. In both cases it picks a free name so existing files are not overwritten,
 * and it returns FileInfo records whose URLs point at the controller's download mapping. Every
 * name taken from a caller or a zip entry passes through resolveInside, which rejects paths that
 * normalize outside the root. Each public method depends on init having run earlier on the same
 * thread.
 */
package com.mivirel.reporting.dataset.files;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.utils.FileNameUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.MvcUriComponentsBuilder;

@Service
public class FilesStorageServiceImpl implements FilesStorageService {

	private final Logger logger = LoggerFactory.getLogger(FilesStorageServiceImpl.class);
	/**
	 * Set only by init and never cleared here, so the value seen by other methods is whatever the
	 * current thread last initialized.
	 */
	private final ThreadLocal<Path> root = new ThreadLocal<>();

	@Override
	public void init(String rootDirectory) {
		try {
			root.set(Paths.get(rootDirectory));
			// An existing directory is left as it is; otherwise createDirectories also builds any
			// missing parents.
			if(Files.exists(root.get())){
				logger.debug("User directory already exists:{}",rootDirectory);
			}
			else {
				Files.createDirectories(root.get());
				logger.debug("User directory structure created successfully:{}",rootDirectory);
			}
		} catch (FileAlreadyExistsException e) {
		} catch (IOException e) {
			// Other I/O failures become an unchecked exception, so callers need not declare
			// IOException.
			throw new RuntimeException("Could not initialize folder for upload!");
		}
	}

	@Override
	public List<FileInfo> save(MultipartFile file) {
		try {
			// Only the extension decides the path taken: "report.ZIP" is expanded, and anything
			// else is copied under a free name.
			String fileExtension = FileNameUtils.getExtension(file.getOriginalFilename());
			boolean isZipFile = "zip".equalsIgnoreCase(fileExtension);
			
			if(isZipFile) {
				return unzipFiles(file, root.get());
			}
			
			Path filePath = getFileName(root.get(), file.getOriginalFilename());
			// Files.copy without options fails if the target exists, which getFileName avoids by
			// returning an unused path.
			Files.copy(file.getInputStream(), filePath);
			String createdFileName = filePath.getFileName().toString();
			logger.debug("File stored successfully in the user directory. fileName=>{}",createdFileName);
			List<FileInfo> filesList = new ArrayList<FileInfo>();
			filesList.add(getFileInfo(filePath));
			return filesList;
		} catch (Exception e) {
			// Every failure, including a path rejected by resolveInside, is rethrown as a
			// RuntimeException carrying the cause's text.
			throw new RuntimeException("Could not store the file. Error: " + e.toString());
		}
	}

	@Override
	public Resource load(String filename) {
		try {
			// Resolving inside the root means a name such as "../x" is rejected before any file
			// access.
			Path file = resolveInside(root.get(), filename);
			Resource resource = new UrlResource(file.toUri());

			if (resource.exists() || resource.isReadable()) {
				return resource;
			} else {
				logger.error("Error when returning file contents");
				throw new RuntimeException("File does not exist.");
			}
		} catch (MalformedURLException e) {
			throw new RuntimeException("Error: " + e.getMessage());
		}
	}

	@Override
	public void deleteAll() {
		// The root directory itself is removed along with its contents; a later init recreates it.
		FileSystemUtils.deleteRecursively(root.get().toFile());
		logger.debug("All files in user directory are deleted successfully.");
	}

	@Override
	public Stream<Path> loadAll() {
		try {
			logger.debug("Root directory=>{}",root.get().toAbsolutePath());
			// A depth of 1 lists only direct children, and the regular-file filter drops the start
			// directory and any subfolders along with their contents.
			return Files.walk(root.get(), 1)
					.filter(Files::isRegularFile)
					.filter(path -> !path.equals(root.get()));
		} catch (IOException e) {
			throw new RuntimeException("Could not load the files!");
		}
	}

	@Override
	public void delete(String filename) throws IOException {
		// deleteRecursively removes a directory tree as well as a plain file, and simply returns
		// when the name does not exist.
		final Path file = resolveInside(root.get(), filename);
		FileSystemUtils.deleteRecursively(file);
		logger.debug("{} deleted successfully.",filename);
	}
	
	
	/**
	 * Returns the first unused name: "data.csv" if it is free, otherwise "data1.csv", "data2.csv"
	 * and so on. A directory part such as "dir/a.txt" is kept, giving "dir/a1.txt". Because the
	 * format always inserts a dot, a name with no extension, such as "notes", becomes "notes.".
	 */
	private Path getFileName(final Path dir, final String fileName) {

		final String baseName = FilenameUtils.removeExtension(fileName);
		final String extension = FilenameUtils.getExtension(fileName);
		Path ret = resolveInside(dir, String.format("%s.%s", baseName, extension));
		if (Files.exists(ret) == false) {
			return ret;
		}
		for (int i = 1; i < Integer.MAX_VALUE; i++) {
			ret = resolveInside(dir, String.format("%s%d.%s", baseName, i, extension));
			if (Files.exists(ret) == false) {
				logger.debug("Created new file name {} becuse file alredy exists", fileName,ret.getFileName());
				return ret;
			}
		}
		throw new IllegalStateException("Invalid path when copying file");

	}

	/**
	 * Both sides are normalized before the prefix test, so "sub/../a.txt" is accepted as "a.txt".
	 * Names such as "../a.txt", or an absolute path elsewhere, fail startsWith and are rejected.
	 */
	private Path resolveInside(final Path dir, final String name) {
		final Path base = dir.toAbsolutePath().normalize();
		final Path target = base.resolve(name).normalize();
		if (!target.startsWith(base)) {
			throw new IllegalArgumentException("Invalid file path: " + name);
		}
		return target;
	}

	
	@SuppressWarnings("resource")
	private List<FileInfo> unzipFiles(final MultipartFile file, final Path rootDir) throws IOException {
		// Entries are read in sequence from the upload stream, and each entry name passes through
		// getFileName, so nested folders stay under the root and clashing names get a numeric
		// suffix.
		try (ZipInputStream zis = new ZipInputStream(file.getInputStream())) {
		ZipEntry zipEntry = zis.getNextEntry();
		List<FileInfo> filesList = new ArrayList<FileInfo>();
		Path path;
		while (zipEntry != null) {
			path = getFileName(rootDir, zipEntry.getName());
			logger.debug("Extracting file from zip file={}",zipEntry.getName());
			// Directory entries produce no output; their folders are created when a file inside
			// them is written, via createDirectories on its parent.
			if (!zipEntry.isDirectory()) {
				Files.createDirectories(path.getParent());
				try (OutputStream os = Files.newOutputStream(path);) {
					byte[] buffer = new byte[1024];
					int len;
					// Reads from the zip stream return only the current entry's bytes, in chunks
					// of up to 1024, and stop at that entry's end.
					while ((len = zis.read(buffer)) > 0) {
						os.write(buffer, 0, len);
					}
					// The recorded name is only the last path segment, so an entry "dir/a.txt" is
					// listed as "a.txt".
					filesList.add(getFileInfo(path));
				}
			}
			zipEntry = zis.getNextEntry();
		}
		logger.debug("Zip file extracted successfully.");
		zis.closeEntry();
		zis.close();
		return filesList;
		}
	}
	
	/**
	 * Builds a FileInfo with the same fallbacks as the controller's listing: the creation time
	 * defaults to now and the size to -1 when they cannot be read.
	 */
	private FileInfo getFileInfo(final Path path) {
		String filename = path.getFileName().toString();
		String url = MvcUriComponentsBuilder
				.fromMethodName(FilesController.class, "getFileContents", path.getFileName().toString()).build()
				.toString();
		FileTime fileTime = FileTime.fromMillis(System.currentTimeMillis());
		try {
			BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
			fileTime = attr.creationTime();
		} catch (IOException e) {
			logger.error("Unable to fetch the file upload date",e);
		}
		Long size = -1L;
		try {
			size = Files.size(path);
		} catch (Exception eee) {
			eee.printStackTrace();
		}
		return new FileInfo(filename, url, fileTime.toMillis(), size);
	}
	
	
	
	private static boolean isArchive(File f) {
	    int fileSignature = 0;
	        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
	            fileSignature = raf.readInt();
	        } catch (IOException e) {}

	    return fileSignature == 0x504B0304
	            || fileSignature == 0x504B0506
	            || fileSignature == 0x504B0708;
	}
	
	private List<FileInfo> extractZipFile(final Path zipFileUri, final Path targetDir) throws IOException {
	    List<FileInfo> filesList = new ArrayList<FileInfo>();
		try (FileSystem zipFs = FileSystems.newFileSystem(zipFileUri, (ClassLoader) null)) {
	        Path pathInZip = zipFs.getPath("path", "inside", "zip", "rar");
	        Files.walkFileTree(pathInZip, new SimpleFileVisitor<Path>() {
	            @Override
	            public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) throws IOException {
	                Path relativePathInZip = pathInZip.relativize(filePath);
	                Path targetPath = resolveInside(targetDir, relativePathInZip.toString());
	                Files.createDirectories(targetPath.getParent());
	                Files.copy(filePath, targetPath);
	                String url = MvcUriComponentsBuilder
	    					.fromMethodName(FilesController.class, "getFileContents", filePath.getFileName().toString()).build()
	    					.toString();
	    			filesList.add(new FileInfo(filePath.getFileName().toString(), url, attrs.creationTime().toMillis(), Files.size(filePath)));
	    			return FileVisitResult.CONTINUE;
	            }
	        });
	    }
		return filesList;
	}
}
