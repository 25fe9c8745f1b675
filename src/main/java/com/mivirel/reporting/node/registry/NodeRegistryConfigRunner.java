/*
 * Registers the running node with a node registry once the application has started, and removes it
 * again when the Spring context shuts down. Both steps are skipped unless the registry properties
 * are enabled. Both look up the registry service through the factory, using the configured
 * registry type. The node is identified by a key built from host name, host address and alias.
 * Registration and deregistration each rebuild that key in the same way, so they address the same
 * entry only while those three values stay unchanged.
 */
package com.mivirel.reporting.node.registry;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.node.registry.dto.NodeRegistryDTO;
import com.mivirel.reporting.node.registry.service.INodeRegistryService;

import java.net.InetAddress;
import java.util.Date;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

@Component
public class NodeRegistryConfigRunner implements ApplicationRunner {
    private static final Logger LOGGER = LoggerFactory.getLogger(NodeRegistryConfigRunner.class);

    @Autowired
    private OrbitNodeRegistryProperties nodeRegistryProperties;

    @Autowired
    private OrbitNodeProperties nodeProperties;

    @Autowired
    private NodeRegistryFactory nodeRegistryFactory;

    @Autowired
    private OrbitNodeLogConfig nodeLogConfig;

    @Autowired
    private ObjectMapper mapper;

    /**
     * Base URL of this node, stored on the registration record; the placeholder has no default, so
     * the property must be present for the bean to be created.
     */
    @Value("${orbit.web-node.url}")
    private String currentNodeUrl;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        LOGGER.info("Checking for node registry configuration...");
        LOGGER.info("Node registry configuration enabled? : {}", nodeRegistryProperties.isEnabled());
        if (nodeRegistryProperties.isEnabled()) {
            INodeRegistryService nodeRegistryService = nodeRegistryFactory.getNodeRegistryService(nodeRegistryProperties.getType());
            NodeRegistryDTO nodeRegistry = new NodeRegistryDTO();

            nodeRegistry.setNodeAliasName(nodeProperties.getAliasName());
            // Jackson serialises the four log file names through their getters, so logInfo holds a
            // JSON object with metadataLogFile, logFile, jobsFile and jpaLogFile keys.
            String logInfo = mapper.writeValueAsString(nodeLogConfig);
            LOGGER.info("Node registering with log info : {}", logInfo);
            nodeRegistry.setLogInfo(logInfo);
            nodeRegistry.setNodeType(nodeProperties.getType());
            nodeRegistry.setRegisteredTime(new Date());
            // A freshly registered node is marked active, stamped with the time of this call.
            nodeRegistry.setStatus(true);
            nodeRegistry.setUrl(currentNodeUrl);

            String ip = InetAddress.getLocalHost().getHostAddress();
            String hostname = InetAddress.getLocalHost().getHostName();
            String nodeUniqueId = hostname + "_" + ip + "_" + nodeProperties.getAliasName();

            LOGGER.info("Node registering with id : {}", nodeUniqueId);
            nodeRegistry.setNodeUniqueName(nodeUniqueId);

            nodeRegistryService.registerNode(nodeRegistry);
        }
    }

    /**
     * Runs while the context shuts down, rebuilding the key afresh rather than keeping the one
     * computed in run.
     */
    @PreDestroy
    public void onDestroy() throws Exception {
        if (nodeRegistryProperties.isEnabled()) {
            INodeRegistryService nodeRegistryService = nodeRegistryFactory.getNodeRegistryService(nodeRegistryProperties.getType());
            String ip = InetAddress.getLocalHost().getHostAddress();
            String hostname = InetAddress.getLocalHost().getHostName();

            // Must match the format used in run exactly, or deregistration names a different entry
            // than the one registered.
            String nodeUniqueId = hostname + "_" + ip + "_" + nodeProperties.getAliasName();
            LOGGER.info("Node de registering with id : {}", nodeUniqueId);
            nodeRegistryService.deRegisterNode(nodeUniqueId);
        }
    }
}
