package com.quadarix.core;

/**
 * The FileDownloadTask is responsible for downloading a single file using the provided URL,
 * It extends {@link DownloadTask} and manages the download task for a single file
 * The class also provides functionality to execute the download task and monitor its state
 */
class FileDownloadTask extends DownloadTask {

    private static final String TAG = FileDownloadTask.class.getSimpleName();

    private final String url;
    private final String headerName;
    private final String headerValue;

    /**
     * Constructs a new FileDownloadTask with the given URL and optional header name and value.
     *
     * @param url          The URL of the file to be downloaded.
     * @param headerName   The name of the optional header to be included in the request.
     *                     This should be a valid HTTP header name.
     * @param headerValue  The value of the optional header to be included in the request.
     *                     This should be the value corresponding to the header name parameter.
     */
    FileDownloadTask(String url, String headerName, String headerValue) {
        this.url = url;
        this.headerName = headerName;
        this.headerValue = headerValue;
    }

    /**
     * Executes the file download task. Before execution, the provided start callback is invoked.
     * The method makes an HTTP request to the file URL and includes the specified header.
     * After the download is complete, the task state is updated to FINISHED and the provided finish callback is invoked.
     *
     * @param onStart   An optional callback to be invoked before the task execution starts, can be null.
     * @param onFinish  An optional callback to be invoked after the task execution finishes, can be null.
     */
    void execute(DownloadTask.StartCallback onStart, DownloadTask.FinishCallback onFinish) {

        // The state is set to EXECUTING before onStart runs, and execute returns before the
        // download ends.
        setState(TaskState.EXECUTING);

        if (onStart != null)
            onStart.run();

        // FINISHED and onFinish happen on any response code, including errors. If fetch rejects
        // the url, the handler never runs and the task stays EXECUTING.
        UrlClient.fetch(new HttpRequest.HttpRequestBuilder(this.url).addHeader(headerName, headerValue).build(), (HttpResponseHandler) (request, data, responseCode, lastModified) -> {
            MPDebugLog.LogI(TAG, "Finished Downloading: " + this.url );
            setState(TaskState.FINISHED);

            if (onFinish != null)
                onFinish.run();
        });
    }
}
