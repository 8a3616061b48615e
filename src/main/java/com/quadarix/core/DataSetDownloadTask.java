package com.quadarix.core;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The DataSetDownloadTask is responsible for downloading a set of map data files using the provided URLs,
 * It extends {@link DownloadTask} and manages the download task for a set of map files
 * The class also provides functionality to execute the download task and monitor its state
 */
class DataSetDownloadTask extends DownloadTask {

    private static final String TAG = DataSetDownloadTask.class.getSimpleName();

    private final MPDataSetCacheItem cacheItem;

    /**
     * Constructs a new DataSetDownloadTask with the given MPDataSetCacheItem, which contains the information
     * about the data set to be downloaded.
     *
     * @param cacheItem The MPDataSetCacheItem containing the information about the data set to be downloaded.
     */
    DataSetDownloadTask(MPDataSetCacheItem cacheItem) {
        this.cacheItem = cacheItem;
    }

    /**
     * Executes the data set download task. Before execution, the provided start callback is invoked.
     * The method then iterates through the list of requests provided in the MPDataSetCacheItem and
     * makes HTTP requests to fetch the data files.
     * After all requests are completed, the task state is updated to FINISHED and the provided finish callback is invoked.
     *
     * @param onStart   An optional callback to be invoked before the task execution starts, can be null.
     * @param onFinish  An optional callback to be invoked after the task execution finishes, can be null.
     */
    void execute(StartCallback onStart, FinishCallback onFinish) {

        setState(TaskState.EXECUTING);

        if (onStart != null)
            onStart.run();

        List requests = cacheItem.getDownloadRequests();
        // One count per request. With an empty list the await returns at once.
        CountDownLatch count = new CountDownLatch(requests.size());
        for (HttpRequest dto : (List<HttpRequest>)requests) {
            UrlClient.fetch(dto, (HttpResponseHandler) (fetchedRequest, data, resultCode, lastModified) -> {
                // Failed responses count down too, so FINISHED does not mean every file arrived.
                count.countDown();
                MPDebugLog.LogI(TAG, "Finished Downloading: " + dto.getUrl() );
            });
        }

        try {
            // Blocks the calling thread until every handler has run. A request that fetch rejects
            // never counts down, so the wait would not end.
            count.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Also reached after an interrupt, so FINISHED may come before all downloads end.
        setState(TaskState.FINISHED);

        if (onFinish != null)
            onFinish.run();
    }
}
