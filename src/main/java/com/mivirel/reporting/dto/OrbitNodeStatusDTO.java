/*
 * Holds the status of one named server node: its name, status, log file name, URL, string
 * properties and diagnostic info. Every field is set through a setter, except that the
 * constructors can fill in just the name, or the name and the status.
 */
package com.mivirel.reporting.dto;

import com.mivirel.reporting.remote.services.NodeNameType;
import com.mivirel.reporting.remote.services.NodeStatusType;
import com.mivirel.reporting.services.diagnostics.NodeInfo;

import java.util.Map;

public class OrbitNodeStatusDTO {

    private NodeNameType name;
    private NodeStatusType status;
    private String logFileName;
    private String nodeUrl;
    private Map<String, String> properties;
    private NodeInfo info;

    public OrbitNodeStatusDTO() {
    }

    public OrbitNodeStatusDTO(NodeNameType nodeName) {
        this.name = nodeName;
    }

    public OrbitNodeStatusDTO(NodeNameType nodeName, NodeStatusType status) {
        this.name = nodeName;
        this.status = status;
    }

    public NodeNameType getName() {
        return name;
    }

    public void setName(NodeNameType name) {
        this.name = name;
    }

    public NodeStatusType getStatus() {
        return status;
    }

    public void setStatus(NodeStatusType status) {
        this.status = status;
    }

    public String getLogFileName() {
        return logFileName;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    public String getNodeUrl() {
        return nodeUrl;
    }

    public void setNodeUrl(String nodeUrl) {
        this.nodeUrl = nodeUrl;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public NodeInfo getInfo() {
        return info;
    }

    public void setInfo(NodeInfo info) {
        this.info = info;
    }

    /**
     * Prints all six fields in order. Null fields show as "null", and the map and info appear
     * through their own toString.
     */
    @Override
    public String toString() {
        return "OrbitNodeStatusDTO [name=" + name + ", status=" + status + ", logFileName=" + logFileName
                + ", nodeUrl=" + nodeUrl + ", properties=" + properties + ", info=" + info + "]";
    }

}
