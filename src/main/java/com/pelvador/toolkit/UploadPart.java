/*
 * An abstract thread base for upload workers; subclasses add pause, cancel and post-upload event
 * creation.
 */
package com.pelvador.toolkit;

import com.aliyun.oss.event.ProgressListener;

public abstract class UploadPart extends Thread{
	abstract void pause();
	abstract void cancel();
	abstract void createWebinar(String userId, String APPKey,String SecretKey,String videoName,
			String subjectName,String fileKey,ProgressListener listener);
}
