package com.mivirel.reporting.services.diagnostics;

import com.mivirel.reporting.domain.common.OrbitVersion;
import com.mivirel.reporting.dto.OrbitNodeStatusDTO;
import com.mivirel.reporting.repositories.OrbitVersionRepository;
import com.mivirel.reporting.services.OrbitRestServerService;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.services.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.AbstractEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class DiagnosticsService {
	private final Logger logger = LoggerFactory.getLogger(DiagnosticsService.class);
	
	@Autowired
	private ReportingProperties reportingProperties;
	
	@Autowired
	private OrbitVersionRepository versionRepository;
	
	@Autowired
	private OrbitRestServerService orbitRestServerService;
	
	@Autowired
    Environment env;

    /**
     * Writes text dumps into a timestamped directory under the temporary files directory. It then
     * zips that directory, deletes it and returns the zip path.
     */
    public String generateDiagnostics() throws IOException{
    	logger.debug("Started generating diagnostics....");
    	// Uses $ and _ instead of / and : so the result is usable in a file name. With one-second
    	// resolution, two calls in the same second share a directory.
    	SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy$HH_mm_ss");
    	
    	String dirName = "diag"+dateFormat.format(new Date());
    	logger.debug("diag dir name : {}",dirName);
    	
    	String temporaryFilesDirectory = reportingProperties.getTemporaryFilesDirectory();
    	
    	
    	// The directory setting is concatenated as is, so it must end with a separator.
    	String tempPath = temporaryFilesDirectory+dirName+File.separator;    	
    	
    	File file  = new File(tempPath);
    	if(!file.exists()){
    		// mkdir creates only the last level, so the temporary files directory must already
    		// exist.
    		file.mkdir();
    	}
    	logger.debug("diag path : {}",tempPath);
    	
    	writeFile(tempPath+"WEB_info.txt", new NodeInfo().toString());
    	writeFile(tempPath+"system_properties.txt", getSystemProperties());
    	writeFile(tempPath+"system_env.txt", getSystemEnv());
    	writeFile(tempPath+"spring_properties.txt", getSpringProperties());
    	writeFile(tempPath+"orbit_versions.txt", getVersionInfo());
    	
    	// Writes one extra file per node, named "<node name>_info.txt". Nodes whose info is null
    	// are skipped.
    	List<OrbitNodeStatusDTO> nodesDetail = getSchedulerInfo();
    	for(OrbitNodeStatusDTO nodesInfo : nodesDetail){
    		if(nodesInfo.getInfo() != null){
    			StringBuilder sb = new StringBuilder();
    			sb.append(System.lineSeparator());
    			sb.append("**************************************************");
    			sb.append(System.lineSeparator());
    			
    			for(Map.Entry<String, String> entry : nodesInfo.getProperties().entrySet()){
    				sb.append(entry.getKey()+": "+entry.getValue());
    				sb.append(System.lineSeparator());
    			}
    			String string = sb.append(nodesInfo.getInfo().toString()).toString();
    			writeFile(tempPath+nodesInfo.getName()+"_info.txt", string);
    			
    		}
        }
    	
    	String zipDirName = temporaryFilesDirectory+dirName+".zip";
    	// The zip goes beside the directory, not inside it, so it does not include itself.
    	Util.zipDirectory(new File(tempPath), zipDirName);
    	
    	FileUtils.deleteDirectory(new File(tempPath));
    	
    	return zipDirName;
    }
    
    private void writeFile(String infoname, String info) throws IOException{
    	FileUtils.writeStringToFile(new File(infoname), info, StandardCharsets.UTF_8);
    }
    
    /**
     * Keys containing "credentials" or "password", in any case, are left out of every dump.
     * Locale.ROOT keeps the lowercasing independent of the default locale. A null key is not
     * excluded.
     */
    private boolean isCredentialKey(String key) {
    	if (key == null) {
    		return false;
    	}
    	String lowerKey = key.toLowerCase(Locale.ROOT);
    	return lowerKey.contains("credentials") || lowerKey.contains("password");
    }
    
    private List<OrbitNodeStatusDTO> getSchedulerInfo() {
        logger.debug("Strated getSchedulerInfo");
        return orbitRestServerService.getNodeStatusDetails();
    }

    private String getSystemProperties(){
    	logger.debug("Strated getSystemProperties");
    	StringBuilder sb = new StringBuilder();
    	Properties p = System.getProperties(); 
    	Enumeration<Object> keys = p.keys(); 
    	while (keys.hasMoreElements()) { 
    		// Assumes every system property key is a String; any other key type throws
    		// ClassCastException.
    		String key = (String)keys.nextElement(); 
    		if (isCredentialKey(key)) {
    			continue;
    		}
    		String value = (String)p.get(key);
    		sb.append(key + ": " + value);
    		sb.append(System.lineSeparator());
    	}
    	return sb.toString();
    }
    
    private String getSpringProperties(){
    	logger.debug("Strated getSpringProperties");
    	StringBuilder sb = new StringBuilder();
    	
    	Map<String, List<String>> keys = new HashMap<>();
    	// Assumes env is an AbstractEnvironment. Only enumerable sources are listed. The sections
    	// are keyed by source name in a HashMap, so their order is not fixed.
    	Iterator it = ((AbstractEnvironment)env).getPropertySources().iterator();
        while (it.hasNext()) {
        	Object obj = it.next();
        	if (obj instanceof EnumerablePropertySource) {
                EnumerablePropertySource eps = (EnumerablePropertySource) obj;
                String source = eps.getName();
                String[] propertyNames = eps.getPropertyNames();
                keys.put(source, Arrays.asList(propertyNames));
            }
        }
        
        for(Map.Entry<String, List<String>> entry : keys.entrySet()){
        	sb.append("***********************"+entry.getKey() +"***************************");
			sb.append(System.lineSeparator());        	
        	for(String key: entry.getValue())
        	{
        		if(isCredentialKey(key)) {
        			continue;
        		}
        		// getProperty resolves across all sources. A line under one section may therefore
        		// show a value that another source overrides.
        		sb.append(key+": "+env.getProperty(key));
        		sb.append(System.lineSeparator());
        	}
        }
    	return sb.toString();
    }
    
    private String getSystemEnv() {
        logger.debug("Strated getSystemEnv");
        StringBuilder sb = new StringBuilder();
        
        // Copying into Properties lets the same enumeration loop as system properties be used. Key
        // order is unspecified.
        Properties p = new Properties();
        p.putAll(System.getenv());
        
        Enumeration<Object> keys = p.keys(); 
    	while (keys.hasMoreElements()) { 
    		String key = (String)keys.nextElement(); 
    		if (isCredentialKey(key)) {
    			continue;
    		}
    		String value = (String)p.get(key);
    		sb.append(key + ": " + value);
    		sb.append(System.lineSeparator());
    	}
        return sb.toString();
    }
    
    private String getVersionInfo() {
        logger.debug("Strated getVersionInfo");
        StringBuilder sb = new StringBuilder();
        sb.append(System.lineSeparator());
        // Writes one line per row, as version : build : date installed.
        List<OrbitVersion> versoins = versionRepository.findAll();
        for(OrbitVersion orbitVersion : versoins){
        	sb.append(orbitVersion.getOrbitVersion());
        	sb.append(" : ");
        	sb.append(orbitVersion.getOrbitBuild());
        	sb.append(" : ");
        	sb.append(orbitVersion.getDateInstalled());
        	sb.append(System.lineSeparator());
        }
        return sb.toString();
    }
	
}
