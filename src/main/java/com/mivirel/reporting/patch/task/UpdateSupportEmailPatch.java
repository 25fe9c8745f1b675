/*
 * Patch 5 fills the SUPPORT_EMAIL row of orb_global_preferences with the orbit.support.email
 * property, or with a built-in default address when that property is empty, using one JDBC update
 * through the injected data source.
 */
package com.mivirel.reporting.patch.task;

import com.mivirel.reporting.patch.IOrbitPatch;
import com.mivirel.reporting.patch.OrbitPatchExecutionException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UpdateSupportEmailPatch implements IOrbitPatch {
	private static final Logger logger = LoggerFactory.getLogger(UpdateSupportEmailPatch.class);

	@Value("${orbit.support.email}")
	private String fromEmail;

	@Autowired
	private DataSource datasource;

	@Override
	public void execute() throws OrbitPatchExecutionException {
		logger.debug("Started updating from email ID");
		// The "value is null" condition means only an unset preference is filled, so a second run
		// updates zero rows and keeps any value already stored.
		String sql = "update orb_global_preferences set value = ? where p_key = ? and value is null";

		String from = "noreply@reports-mail.example";
		if (StringUtils.isNotEmpty(fromEmail)) {
			from = fromEmail;
		}
		// Try-with-resources closes the statement and the connection even when the update fails.
		try (Connection con = datasource.getConnection();
				PreparedStatement ps = con.prepareStatement(sql);) {

			ps.setString(1, from);
			ps.setString(2, "SUPPORT_EMAIL");
			int executeUpdate = ps.executeUpdate();

			logger.info("{} record updated", executeUpdate);
		} catch (SQLException e) {
			// The SQLException is wrapped so callers only deal with OrbitPatchExecutionException.
			throw new OrbitPatchExecutionException("SQLException occurred", e);
		}

	}

	@Override
	public Long getPatchNumber() {
		return 5L;
	}
}
