/*
 * Lets a web client list, upload, download and delete the data files attached to a physical table,
 * and list a dataset's file-backed tables. Reads and deletes go straight to the repositories or to
 * DataFileService. An upload is first written to a timestamped file in the temporary directory,
 * and that file is then handed to DataFileService.saveFileData together with the table id and
 * optional file id. A download resolves the stored relative path against the data location and
 * streams the bytes back. No state is kept between requests beyond the injected collaborators.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.dataset.nodes.FileNode;
import com.mivirel.reporting.domain.metaobjects.business.DataFile;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.dto.DataFileDTO;
import com.mivirel.reporting.repositories.DataFileRepository;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.services.DataFileService;
import com.mivirel.reporting.services.util.ReportingProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Controller("DataFileController")
public class DataFileController extends AbstractController{

    private static final Logger logger = LoggerFactory.getLogger( DataFileController.class );

    /**
     * Supplies two different roots: the temporary directory that receives uploads and the data
     * location that downloads read from.
     */
    @Autowired
    private ReportingProperties reportingProperties;

    @Autowired
    private DataFileService dataFileService;

    @Autowired
    private DataFileRepository dataFileRepository;

    @Autowired
    private MetaObjectRepository metaObjectRepository;

    /**
     * Retrieve a list of the uploaded file from the specific Physical table
     *
     * @return items List
     */
    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    public ExtDirectStoreResult<DataFileDTO> getUploadedFilesList(@RequestParam(value = "physicalTableId", required = true) Long physicalTableId) {
        // The repository returns DTOs directly, so the list is wrapped for the Ext store as it is,
        // with no mapping here.
        List<DataFileDTO> filesList = dataFileRepository.findAllByPhysicalTableId(physicalTableId);
        return new ExtDirectStoreResult<>(filesList);
    }

    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    public ExtDirectStoreResult<JSONObject> getFileNodes(@RequestParam(value = "datasetId", required = true) Long datasetId)
    {
        // The dataset id must refer to a Domain, because the looked-up object is cast to that
        // type.
        Domain domain = (Domain)metaObjectRepository.getOne(datasetId);
        List<JSONObject> fileNodes = new ArrayList<>();
        // A domain with no logical models yields an empty store result rather than an error.
        if(CollectionUtils.isNotEmpty(domain.getLogicalModels())){
            // The first model is the fallback. Any model whose object key equals the domain's
            // MAIN_LOGICAL_MODEL_KEY property replaces it, and if several match, the last one
            // wins. For example, with models A and B and the key of B, B is used.
            LogicalModel logicalModel  = domain.getLogicalModels().get(0);
            for (LogicalModel LModel : domain.getLogicalModels())
            {
                if (LModel.getObjectKey().equals(domain.getProperty("MAIN_LOGICAL_MODEL_KEY")))
                    logicalModel = LModel;
            }
            List<LogicalTable> fileTables = dataFileService.getFileUploadNodes(logicalModel);
            for(LogicalTable logicalTable:fileTables){
                JSONObject jsonObject = new JSONObject();
                // The store row id is the physical table id, not the logical table id. That is the
                // value getUploadedFilesList and uploadFile expect as physicalTableId.
                jsonObject.put("id",logicalTable.getPhysicalTable().getId());
                jsonObject.put("name", logicalTable.getDefaultLocaleName());
                FileNode fileNode = null;
                // Tables without a DATA_NODE property still appear, but only with id and name and
                // without the three refresh fields.
                if( logicalTable.getProperty("DATA_NODE") != null){
                    fileNode =  (FileNode)logicalTable.getProperty("DATA_NODE");
                    jsonObject.put("nodeType", fileNode.getFileType());
                    jsonObject.put("refreshType",fileNode.getDataLoadSyncMode());
                    jsonObject.put("refreshFilePattern",fileNode.getLoadFilePattern());
                }
                fileNodes.add(jsonObject);
            }
        }
        return  new ExtDirectStoreResult<>(fileNodes);
    }



    @PostMapping("/web/secure/uploadDataSetFile")
    public ResponseEntity<com.mivirel.reporting.dataset.files.ResponseMessage> uploadFile(@RequestParam("file") MultipartFile file,
                                                                     @RequestParam(name = "physicalTableId", required = true) String physicalTableId,
                                                                     @RequestParam(name = "fileId", required = false) String fileId) throws IOException {
        String message = "";
        try {
            // A missing fileId is passed as null. Only IllegalStateException becomes a 417 reply;
            // NumberFormatException from the id parsing and IOException from convertToFile
            // propagate out of this method.
            dataFileService.saveFileData(convertToFile(file), Long.valueOf(Long.parseLong(physicalTableId)), fileId != null ? Long.valueOf(Long.parseLong(fileId)) : null, file.getOriginalFilename());
            logger.debug("Entry is created for the uploaded file successfully.");
            message = "Uploaded the file successfully: " + file.getOriginalFilename();
            return ResponseEntity.status(HttpStatus.OK).body(new com.mivirel.reporting.dataset.files.ResponseMessage(message, null));
        } catch (IllegalStateException e) {
            message = "Error when uploading file. Error=>" + e.getMessage();
            return ResponseEntity.status(HttpStatus.EXPECTATION_FAILED).body(new com.mivirel.reporting.dataset.files.ResponseMessage(message, null));
        }
    }

    private File convertToFile(MultipartFile file) throws IOException {
        String dataLocation = reportingProperties.getTemporaryFilesDirectory();
        // keep only the name part so the client cannot escape the temporary directory
        File convFile = new File(dataLocation, "tmp" + System.currentTimeMillis() + "-" + FilenameUtils.getName(file.getOriginalFilename()));
        // transferTo runs only when createNewFile reports that it created the file. The
        // millisecond timestamp in the name separates uploads of the same file name.
        if (convFile.createNewFile()) {
            file.transferTo(convFile);
        }
        return convFile;
    }

    @ExtDirectMethod
    public void deleteFile(Long fileId) {
        dataFileService.deleteFile(fileId);
        logger.debug("Data file deleted successfully.");
    }

    /**
     * Download a file
     *
     * @param response
     * @throws MalformedURLException
     * @throws IOException
     */
    @GetMapping("/web/secure/dataset-file-download")
    public void downloadDatasetFile(
            @RequestParam(value = "fileId", required = true) Long fileId,
            HttpServletResponse response) throws MalformedURLException, IOException {
        // Resolves the file's stored metadata before touching the disk, because both the path and
        // the response headers come from it.
        DataFile dataFile = dataFileRepository.getOne(fileId);
        String dataLocation = reportingProperties.getDataLocation();
        // The stored path is appended with no separator, so it must begin with one unless the data
        // location ends with one, e.g. "/data" + "/t1/a.csv".
        String fileLocation = dataLocation + dataFile.getFilePath();
        logger.debug("File location=>{}",fileLocation);

        // Opening the stream before setting headers means a missing file fails while the response
        // can still carry a 500 status.
        try (FileInputStream file = new FileInputStream(fileLocation)) {
            response.setHeader("Content-Disposition", "inline;filename=\"" + dataFile.getFileName() + "\"");
            response.setContentType(dataFile.getFileType());
            IOUtils.copy(file, response.getOutputStream());
        } catch (IOException ex) {
            logger.error(this + "exception in MonitoringReportFileDownload", ex);
            // Once bytes have been written the response is committed and the status cannot change,
            // so the error is only logged.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }
}
