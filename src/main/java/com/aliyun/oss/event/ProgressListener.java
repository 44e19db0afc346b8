package com.aliyun.oss.event;

/**
 * <p>
 * 进度处理接口，通过该接口的{@link #progressChanged}回调进度事件。继承并实现该接口以响应进度变化。
 * </p>
 */
public interface ProgressListener {

    /**
     * 进度变化，会在整个传输过程中几次被回调。实现必须是线程安全的。
     * 
     * @param progressEvent
     *            变化事件
     */
    void progressChanged(ProgressEvent progressEvent);

    /**
     * 创建活动成功后的回调
     *
     * @param filePath 文件
     * @param webinarId 活动ID
     * @param recordId 录播ID
     */
    void webinarCreate(String filePath, String webinarId, String recordId);

    /**
     * Shared listener that ignores both callbacks, for callers that need a non-null listener but
     * want no progress or webinar notifications.
     */
    static ProgressListener NOOP = new ProgressListener() {

        public void progressChanged(ProgressEvent progressEvent) {
            // ignore goes here
        }

        public void webinarCreate(String filePath, String webinarId, String recordId) {
            // ignore goes here
        }
    };
}
