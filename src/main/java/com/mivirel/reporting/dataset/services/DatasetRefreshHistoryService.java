/*
 * Records the lifecycle of a dataset refresh run by stamping a DatasetRefreshHistory entity and
 * persisting it through the repository. A caller is expected to call startLoadData first, which
 * marks the run RUNNING with a start time. It then calls endLoadData or errorLoadData, which set
 * the end time and a final status. Each method runs in its own transaction and returns the
 * instance that save hands back, and callers should keep using that instance rather than the one
 * they passed in.
 */
package com.mivirel.reporting.dataset.services;

import com.mivirel.reporting.domain.DatasetRefreshHistory;
import com.mivirel.reporting.repositories.DatasetRefreshHistoryRepository;

import java.util.Date;
import java.util.List;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatasetRefreshHistoryService {

    @Autowired
    private DatasetRefreshHistoryRepository datasetRefreshHistoryRepository;

    @Transactional
    public DatasetRefreshHistory startLoadData(DatasetRefreshHistory datasetRefreshHistory) {
        datasetRefreshHistory.setMessage("Loading data started");
        datasetRefreshHistory.setStatus("RUNNING");
        datasetRefreshHistory.setStartTime(new Date());

        // The repository's save may return a different instance from its argument, for example one
        // carrying a generated id, which is why the result is reassigned and returned.
        datasetRefreshHistory = datasetRefreshHistoryRepository.save(datasetRefreshHistory);

        return datasetRefreshHistory;
    }

    @Transactional
    public DatasetRefreshHistory endLoadData(DatasetRefreshHistory datasetRefreshHistory) {
        // Unlike errorLoadData, the message is left untouched, so whatever startLoadData or the
        // caller last set remains on a completed run.
        datasetRefreshHistory.setEndTime(new Date());
        datasetRefreshHistory.setStatus("COMPLETED");

        datasetRefreshHistory = datasetRefreshHistoryRepository.save(datasetRefreshHistory);
        return datasetRefreshHistory;
    }

    @Transactional
    public DatasetRefreshHistory errorLoadData(DatasetRefreshHistory datasetRefreshHistory, String message) {
        datasetRefreshHistory.setEndTime(new Date());
        datasetRefreshHistory.setStatus("ERROR");
        datasetRefreshHistory.setMessage(message);
        datasetRefreshHistory = datasetRefreshHistoryRepository.save(datasetRefreshHistory);

        return datasetRefreshHistory;
    }

    @Transactional
    public List<DatasetRefreshHistory> saveAll(List<DatasetRefreshHistory> datasetRefreshHistory) {
        datasetRefreshHistory = datasetRefreshHistoryRepository.saveAll(datasetRefreshHistory);
        return datasetRefreshHistory;
    }

    @Transactional
    public DatasetRefreshHistory save(DatasetRefreshHistory datasetRefreshHistory) {
        datasetRefreshHistory = datasetRefreshHistoryRepository.save(datasetRefreshHistory);
        return datasetRefreshHistory;
    }

}
