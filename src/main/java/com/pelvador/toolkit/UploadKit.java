/*
 * Declares an upload facade: configure it with an app key pair, check whether it is available,
 * upload a file and build an event from it, then stop or abort by key.
 */
package com.pelvador.toolkit;

import com.aliyun.oss.event.ProgressListener;
import com.aliyun.oss.model.Callback;

import java.io.File;

public interface UploadKit {
		
		public boolean isEnable();
		
		public void initData(String appKey,String appSecretKey);
		
		public String uploadAndBuildWebinar(String userId,File file,String videoName,String subjectName,Callback callback,ProgressListener listener);

		public boolean stopUpload(String key);
		
		public boolean abortUpload(String key);
		
		/**
		 * Returns the key for the given file.
		 */
		public String getKey(File file);
		
		
		public void log(String log);
}
