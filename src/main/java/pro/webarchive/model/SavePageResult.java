/*
 * An immutable value read from the archive's reply to a save request.
 */
package pro.webarchive.model;

/**
 * The archive's answer to a save request: the archived copy's address, the task to poll and the
 * server's message, which serves as the status.
 */
public class SavePageResult {

    private String url;
    private String taskId;
    private String message;

    public SavePageResult(String url, String taskId, String message) {
        this.url = url;
        this.taskId = taskId;
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public String getTaskId() {
        return taskId;
    }

    /**
     * Returns the message; there is no separate status field.
     */
    public String getStatus() {
        return message;
    }

    /**
     * For logging: prints all three fields, each quoted.
     */
    @Override
    public String toString() {
        return "SavePageResult{" +
                "url='" + url + '\'' +
                ", taskId='" + taskId + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
