/*
 * Spring service that receives the application's JDBC DataSource by injection and offers
 * loadObjects, taking a connection, a dialect type and an array of object names.
 */
package com.mivirel.reporting.services;

import java.sql.Connection;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JdbcMetadataService {
	
	@Autowired
	private DataSource dataSource;
	
	public void loadObjects(Connection conn, String dialectType, String[] names) {
		
	}

}
