/*
 * Purges job runs and schedules along with their files on disk. For a process, each child is
 * purged first: log and output files, statistics rows, and the child's folder under the publish
 * location, then its database row. The parent is purged the same way afterwards. Database rows go
 * last, so ids and paths are still readable while the related data is removed. File and directory
 * errors are only logged; any other exception makes the public method return false.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.Process;
import com.mivirel.reporting.domain.Schedule;
import com.mivirel.reporting.repositories.ProcessRepository;
import com.mivirel.reporting.repositories.ReportStatisticsRepository;
import com.mivirel.reporting.schedule.service.ScheduleService;
import com.mivirel.reporting.schedule.service.SchedulerProxy;
import com.mivirel.reporting.services.util.ReportingProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.transaction.Transactional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PurgeJobService {

	@Autowired
	private ProcessRepository processRepository;

	@Autowired
	private ScheduleService scheduleService;

	@Autowired
	private ReportStatisticsRepository reportStatisticsRepository;

	@Autowired
	private SchedulerProxy schedulerProxy;

	@Autowired
	private ReportingProperties reportingProperties;

	private final Logger logger = LoggerFactory.getLogger(PurgeJobService.class);

	@Transactional
	public boolean deleteProcess(Process process) {
		logger.debug("Entered into Purge Job Service deleteProcess() method.. {}", process.getId());
		try {
			// Reloads by id so the children come from the stored state; an unknown id gives null,
			// and the method skips all work but still reports success.
			process = processRepository.findById(process.getId()).orElse(null);
			if (process != null) {
				List<Process> children = process.getChildren();
				if (CollectionUtils.isNotEmpty(children)) {
					for (Process child : children) {
						// Delete log and output files for the child process
						deleteFile(child.getLogFilePath());
						// Unlike the parent, a child's output path is deleted without the
						// email-server check.
						deleteFile(child.getOutputFilePath());
						// Delete report stats of the process
						deleteProcessStats(child.getId());
						// Delete output folder created in server folder during
						// execution
						deleteDirectory(reportingProperties.getPubLocation() + File.separator + child.getId());
						// deleting process shoud be last action
						processRepository.deleteById(child.getId());
						logger.debug("Deleted child process : {}", child.getId());
					}
				}
				// Delete log file for the parent process
				deleteFile(process.getLogFilePath());
				String outputPath = process.getOutputFilePath();
				// Delete the output file unless the output went to the email server
				if (!"EMAIL SERVER".equals(outputPath)) {
					deleteFile(process.getOutputFilePath());
				}
				// Delete report stats of the process
				deleteProcessStats(process.getId());
				// Delete output folder created in server folder during execution
				deleteDirectory(reportingProperties.getPubLocation() + File.separator + process.getId());
				// deleting process shoud be last action
				processRepository.deleteById(process.getId());
				logger.debug("Purge Job Service deleteProcess() method is executed successfully..");
			}
			// True also when no process with that id existed.
			return true;
		} catch (Exception e) {
			logger.error("Purge Job Service deleteProcess() method is failed : ", e);
			// Any failure, including one in a repository call, ends the purge at that point and is
			// reported as false instead of being thrown.
			return false;
		}
	}

	@Transactional
	public boolean deleteSchedule(Schedule schedule) {
		logger.debug("Entered into Purge Job Service deleteSchedule() method.. {}", schedule.getId());
		try {
			// A null result is skipped, so deleting an absent schedule still returns true.
			schedule = scheduleService.getOne(schedule.getId());
			if (schedule != null) {
				scheduleService.deleteById(schedule.getId());
			}
			return true;
		} catch (Exception e) {
			logger.error("Purge Job Service deleteSchedule() method is failed : ", e);
			return false;
		}
	}

	private void deleteProcessStats(Long processId) {
		logger.debug("checking for stats of the process : {}", processId);
		// Removes every statistics row for the process; both callers run this before the process
		// row itself is deleted.
		reportStatisticsRepository.deleteByProcessId(processId);
	}

	/**
	 * Blank paths are ignored, missing folders are logged and skipped, and IO errors are logged
	 * without stopping the purge.
	 */
	private void deleteDirectory(String dirPath) {
		if (StringUtils.isNotBlank(dirPath)) {
			try {
				File sourceDirPath = new File(dirPath);
				if (sourceDirPath.exists()) {
					logger.debug("Deleting directory {}", dirPath);
					// Deletes the folder together with everything inside it.
					FileUtils.deleteDirectory(sourceDirPath);
				} else {
					logger.debug("directory dosenot exists, skipping delete {}", dirPath);
				}
			} catch (IOException e) {
				logger.error("Error deleting directory.", e);
			}
		}
	}

	/**
	 * Same rules as deleteDirectory: blank is ignored, missing is skipped, and an IOException is
	 * only logged.
	 */
	private void deleteFile(String filePath) {
		if (StringUtils.isNotBlank(filePath)) {
			try {
				File sourceFilePath = new File(filePath);
				if (sourceFilePath.exists()) {
					logger.debug("Deleting file {}", filePath);
					// Files.delete throws an IOException when the delete fails, for example on a
					// non-empty directory; that error is logged below.
					Files.delete(sourceFilePath.toPath());
				} else {
					logger.debug("file dosenot exists, skipping delete {}", filePath);
				}
			} catch (IOException e) {
				logger.error("Error deleting file.", e);
			}
		}
	}

	/**
	 * Delegates clearing of scheduler job details to the scheduler proxy.
	 */
	public void clearJobDetails() {
		schedulerProxy.clearJobDetails();
	}

}
