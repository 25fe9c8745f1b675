package com.mivirel.reporting.externalplugin.executor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the main class of a plugin in a separate JVM, with the plugin folder (its classes and the
 * jars at its top level) as class path and working directory. The process is killed when it runs
 * longer than the timeout; its output goes to the log.
 */
public class JavaExecutor implements TimeoutObserver {

	private final Logger logger = LoggerFactory.getLogger(JavaExecutor.class);

	private final long timeout;
	private volatile Process process;
	private volatile boolean killed;

	/**
	 * @param timeout milliseconds the program may run
	 */
	public JavaExecutor(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * Runs mainClass with the given arguments in dir and waits for it. Throws when the program
	 * cannot start, ends with a non-zero exit code or is killed at the timeout.
	 */
	public void execute(String mainClass, String[] params, File dir) throws IOException, InterruptedException {
		String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String classPath = dir.getAbsolutePath() + File.pathSeparator + dir.getAbsolutePath() + File.separator + "*";

		List<String> command = new ArrayList<>();
		command.add(javaBin);
		command.add("-cp");
		command.add(classPath);
		command.add(mainClass);
		if (params != null) {
			command.addAll(Arrays.asList(params));
		}
		logger.info("Executing plugin program {} in {}", mainClass, dir.getAbsolutePath());

		ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
		Watchdog watchdog = new Watchdog(timeout);
		watchdog.addTimeoutObserver(this);
		killed = false;
		process = builder.start();
		watchdog.start();
		int exitCode;
		try {
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					logger.info("[{}] {}", mainClass, line);
				}
			}
			exitCode = process.waitFor();
		} finally {
			watchdog.stop();
		}
		if (killed) {
			throw new IllegalStateException("Plugin program " + mainClass + " killed after " + timeout + " ms");
		}
		if (exitCode != 0) {
			throw new IllegalStateException("Plugin program " + mainClass + " ended with exit code " + exitCode);
		}
		logger.info("Plugin program {} completed", mainClass);
	}

	@Override
	public void timeoutOccured(Watchdog w) {
		Process p = process;
		if (p != null && p.isAlive()) {
			logger.warn("Plugin program timed out after {} ms, killing it", timeout);
			killed = true;
			p.destroyForcibly();
		}
	}
}
