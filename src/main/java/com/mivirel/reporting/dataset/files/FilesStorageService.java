/*
 * Storage contract for a per-user file area: init selects the root directory and creates it if
 * needed, and every other method resolves names against that root, so init must be called first.
 */
package com.mivirel.reporting.dataset.files;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.core.io.Resource;
import org.springframework.web.multipart.MultipartFile;

public interface FilesStorageService {
	public void init(String rootDirectory);
	
	public List<FileInfo> save(MultipartFile multipartFile);
	
	public Resource load(String filename);

	public void deleteAll();

	public Stream<Path> loadAll();
	
	public void delete(String filename) throws IOException ;
}
