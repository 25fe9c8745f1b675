/*
 * Renames a user's login in the metadata database as a Quartz job. It reads the old and new login
 * from the job parameters, then loads the JDBC driver, URL and credentials from
 * application.properties on the classpath, and finally runs one UPDATE on orb_user. A failure in
 * the database step is logged and rethrown as JobExecutionException, and the outer catch clauses
 * pass that type through unchanged so it is not wrapped a second time.
 */
package com.mivirel.reporting.job.custom;

import com.mivirel.reporting.job.OrbitInterruptableQuartzJob;
import com.mivirel.reporting.job.OrbitJobContext;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.Properties;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class UserRenameJob extends OrbitInterruptableQuartzJob {

	@Override
	public void executeJob(JobExecutionContext context) throws JobExecutionException {
		OrbitJobContext orbitJobContext = getOrbitJobContext(context, this);
		try {
			orbitJobContext.getJobLogger().debug("Entered into custom UserRenameJob...");
			Map<String, Object> jobDataMap = orbitJobContext.getJobParams();
			
			String existingUserName = (String) jobDataMap.get("existingUserName");
			String newUserName = (String) jobDataMap.get("newUserName");
			// Both parameters must be non-null and non-empty. Otherwise no update runs and only
			// the completion message is logged.
			if (existingUserName != null && !existingUserName.isEmpty() && newUserName != null && !newUserName.isEmpty()) {
	
				orbitJobContext.getJobLogger().debug("existingUserName : {}", existingUserName);
				orbitJobContext.getJobLogger().debug("newUserName : {}", newUserName);
				String filename = "application.properties";
	
				try (InputStream input = UserRenameJob.class.getClassLoader().getResourceAsStream(filename)) {
					Properties prop = new Properties();
					// If the properties resource is not on the classpath, the job returns here,
					// before the update and before the completion log.
					if (input == null) {
						return;
					}
					
					prop.load(input);
					String driver = prop.getProperty("orb_meta_db_driver");
					String url = prop.getProperty("orb_meta_db_url");
					String user = prop.getProperty("orb_meta_db_user");
					String password = prop.getProperty("orb_meta_db_password");
					
					Class.forName(driver); 
			        try (Connection connection = DriverManager.getConnection(url, user, password); 
			       			PreparedStatement pstmt = connection.prepareStatement("update orb_user set login = ? where login = ?")) { 
							orbitJobContext.getJobLogger().debug("connecting to database {}", url);
							orbitJobContext.getJobLogger().debug("username: {}", user);
							
							pstmt.setString(1, newUserName);
							pstmt.setString(2, existingUserName);
							// The changed-row count is not checked, so a login that matches no row
							// still ends the job normally.
							pstmt.executeUpdate();
	
			        }
			        catch ( Exception ex) {
						// Errors are logged and rethrown, so Quartz sees the job as failed.
						orbitJobContext.getJobLogger().error("error occurred : {}", ex);
						throw new JobExecutionException(ex);
					}
	
				}
				catch (JobExecutionException ex) {
					throw ex;
				}
				catch ( Exception ex) {
					orbitJobContext.getJobLogger().error("error : {}", ex);
					throw new JobExecutionException(ex);
				}
			}
			orbitJobContext.getJobLogger().debug("UserRenameJob execution completed.....");
		}
		catch (JobExecutionException ex) {
			throw ex;
		}
		catch ( Exception ex) {
			orbitJobContext.getJobLogger().error("error : {}", ex);
		}
	}

}
