/*
 * Builds a map of version details. Core and product versions come from a MANIFEST.MF located
 * relative to the classpath root, and a name and version for each add-on come from
 * META-INF/orbit_addons_version.xml. The Extensions attribute comes from the manifest of
 * lib/orbextn.jar, and the languages come from configuration. The core, version and extension
 * values are cached in instance fields after a successful read, so later calls skip those reads;
 * the add-on XML is parsed on every call. Each getter runs getProductVersion only while its own
 * field is null.
 */
package com.mivirel.reporting.web.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This will returns version information like orbit core,orbit version ,extension version
 */

@Component
public class VersionUtil {
    private static final Logger logger = LoggerFactory.getLogger(VersionUtil.class);

    public final static String ORBIT_VERSION ="version";
    public final static String CORE="Core";
    public final static String EXTENSIONS="Extensions";
    public final static String UTF_8="UTF-8";
    /**
     * Add-on keys take _VERSION and _NAME suffixes, which match the keys getProductVersion builds
     * from the add-on XML.
     */
    public static final String GLSENSE_KEY = "GLSENSE";
    public static final String GLSENSE_VERSION = GLSENSE_KEY+"_VERSION";
	public static final String GLSENSE_NAME = GLSENSE_KEY+"_NAME";
	public static final String XLEDGE_VERSION = "XLEDGE_VERSION";
	public static final String XLEDGE_NAME = "XLEDGE_NAME";
	public static final String XLEDGE_KEY = "XLEDGE";
	
	
    /**
     * Cache fields: a null or empty value makes the next getProductVersion call read its source
     * again.
     */
    private String version;
    private String orbitCore;
    private String extnVersion;
    
    /**
     * Reported under the Languages key.
     */
    @Value("${orbit.userlocales}")
    private String userlocales;
    
    @Autowired
    private ResourceLoader resourceLoader;

    /**
	 * This will fetch and returns orbit version details .
	 *
	 * @return Map<String,String>
	 */
	
	public Map<String,String> getProductVersion(){
		Map<String,String> versionData = new HashMap<>();
		// The classpath root path may contain percent escapes, so it is decoded before any file is
		// opened. For /app/WEB-INF/classes/, the third-last slash gives /app/META-INF/MANIFEST.MF
		// and the second-last gives /app/WEB-INF/lib/orbextn.jar.
		String classPathLocation=VersionUtil.class.getClassLoader().getResource("").getPath();

		// Both core and version must be non-empty to skip the manifest; if either is missing, the
		// file is read again.
		if(!StringUtils.isEmpty(orbitCore) && !StringUtils.isEmpty(version)) {
		    logger.debug("Version info already read, populating existing values");
		    versionData.put(CORE, orbitCore);
		    versionData.put(ORBIT_VERSION, version);
		    versionData.put("Languages", userlocales);
		} 
		else {
		    String manifestFileLocation = classPathLocation.substring(0,StringUtils.lastOrdinalIndexOf(classPathLocation,"/",3)+1).concat("META-INF/MANIFEST.MF");
			try {
				manifestFileLocation=URLDecoder.decode(manifestFileLocation, UTF_8);
			} catch (UnsupportedEncodingException e) {
				logger.error("PATH  error : " ,e);
			}
	
			try(InputStream inputStream = new FileInputStream(new File(manifestFileLocation));BufferedReader br=new BufferedReader(new InputStreamReader(inputStream))) {
				String line = null;
	
				while ((line = br.readLine()) != null) {
					logger.debug("Text : {}" ,line);
					if(line.startsWith(CORE)) {
						// The line is split at colons, so Core: 5.2 stores 5.2 under Core, and
						// only the text before any second colon is kept as the value. Any line
						// that begins with Core matches, and it is stored under the text before
						// its colon.
						String[] data=line.split(":");
						orbitCore = data[1].trim();
						versionData.put(data[0].trim(), data[1].trim());
					}
					else if(line.startsWith("Orbit-Version")) {
						String[] data=line.split(":");
						version = data[1].trim();
						versionData.put(ORBIT_VERSION,data[1].trim());
					}
					// This put sits inside the loop, so Languages appears in a fresh result only
					// if the manifest has at least one line.
					versionData.put("Languages", userlocales);
				}
			} catch (FileNotFoundException e) {
				logger.error("Reading MANIFEST.MF error : {}",e.getMessage());
			} catch (IOException e) {
				logger.error("Error during getting META-INF.MF file", e);
			}
		}
		
		// The path must be set on the shared loader before getResource is called.
		resourceLoader.setFilePath("META-INF/orbit_addons_version.xml");
		
		try(InputStream input = resourceLoader.getResource()) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", ClassLoader.getSystemClassLoader());
			//disabling access to external DTD
			dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, StringUtils.EMPTY);
			//disabling access to external schema
			dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, StringUtils.EMPTY);
			DocumentBuilder db = dbf.newDocumentBuilder(); 
			Document doc = db.parse(input); 
			doc.getDocumentElement().normalize(); 
			// Only the first ORBIT element is read. Each element child adds its first key, name
			// and version, so a child with key XLEDGE, name X and version 2.1 adds
			// XLEDGE_VERSION=2.1 and XLEDGE_NAME=X.
			Node node = doc.getElementsByTagName("ORBIT").item(0);
		    if (node.getNodeType() == Node.ELEMENT_NODE) { 
			        Element element = (Element) node;
			        NodeList childNodes = element.getChildNodes();
			        for (int itr = 0; itr < childNodes.getLength(); itr++) {
			            Node childNode = childNodes.item(itr);
			            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
			                Element childElement = (Element) childNode;
			                String key = childElement.getElementsByTagName("key").item(0).getTextContent();
			                String name = childElement.getElementsByTagName("name").item(0).getTextContent();
			                versionData.put(key+"_VERSION", childElement.getElementsByTagName("version").item(0).getTextContent());
			                versionData.put(key+"_NAME", name);
			            }
			        }
			    }
		} catch (FileNotFoundException e) {
			logger.error("Reading META-INF/orbit_addons_version.xml error :" , e);
		} catch (IOException e) {
			logger.error("Error during getting META-INF/orbit_addons_version.xml file", e);
		} catch (SAXException e) {
			logger.error("SAXException during reading orbit_addons_version.xml file", e);
		} catch (ParserConfigurationException e) {
			logger.error("ParserConfigurationException during reading orbit_addons_version.xml file", e);
		}
		// If the jar or its Extensions attribute cannot be read, Extensions maps to null and
		// extnVersion stays null, so the next call tries again. An exception thrown outside the
		// inner try maps Extensions to an empty string instead.
		if(StringUtils.isEmpty(extnVersion)) {
			try {
				String orbExtLocation = classPathLocation.substring(0,StringUtils.lastOrdinalIndexOf(classPathLocation,"/",2)+1)+"lib/orbextn.jar";
				try {
					orbExtLocation=URLDecoder.decode(orbExtLocation, UTF_8);
				} catch (UnsupportedEncodingException e) {
					logger.error("PATH  error : " , e);
				}
				String extnVer = null;
				try(JarFile jarFile = new JarFile(orbExtLocation)){
					Manifest m = jarFile.getManifest(); 
					Attributes  attributes = m.getMainAttributes();
					extnVer = attributes.getValue(EXTENSIONS);
				}catch (Exception ex) {
					logger.error("Error during getting Extensions version {}",ex.getMessage());
				}

				extnVersion = extnVer;
				versionData.put(EXTENSIONS,extnVer);
				logger.debug("{} : {}",EXTENSIONS,extnVer);
			} 
			catch (Exception e) {
				logger.error("orbextn.jar file doesn't exist in lib folder ");
				versionData.put(EXTENSIONS,"");
			}
		} else { 
		    logger.debug("extnVersion info already read, populating extnVersion");
		    versionData.put(EXTENSIONS,extnVersion);
		}
		return versionData;
	}

	/**
	 * Returns Orbit version.
	 * @return String Orbit Version
	 */
	
	public String getVersion() {
	    // The full read runs only while version is null. If the manifest has no Orbit-Version
	    // line, every call repeats the read and returns null.
	    if(version==null) {
		    getProductVersion();
		}
		return version;
		
	}

	/**
	 * Returns Orbit Core version.
	 * @return String Core Version
	 */
	
	public String getOrbitCore() {
	    // Follows the same lazy pattern as getVersion, keyed on orbitCore.
	    if(orbitCore==null) {
		    getProductVersion();
		}
	    return orbitCore;
	}

	/**
	 * Returns Orbit Extension version.
	 * @return String extnVersion version
	 */
	
	public String getExtnVersion() {
	    // Follows the same lazy pattern, keyed on extnVersion.
	    if(extnVersion==null) {
		    getProductVersion();
		}
		return extnVersion;
	}

}
