package com.pelvador.toolkit;

import com.aliyun.oss.model.AbortMultipartUploadRequest;
import com.aliyun.oss.model.ListMultipartUploadsRequest;
import com.aliyun.oss.model.MultipartUpload;
import com.aliyun.oss.model.UploadFileRequest;

import java.io.File;

/**
 * The SDK's OSS client with cancelUpload, which the upload threads call to cancel an upload.
 */
public class OSSClient extends com.aliyun.oss.OSSClient {

	public OSSClient(String endpoint, String accessKeyId, String secretAccessKey, String securityToken) {
		super(endpoint, accessKeyId, secretAccessKey, securityToken);
	}

	/**
	 * Aborts the multipart uploads still open for the request's bucket and key, and deletes its
	 * checkpoint file, so that a later upload of the same file starts over.
	 */
	public void cancelUpload(UploadFileRequest request) {
		ListMultipartUploadsRequest list = new ListMultipartUploadsRequest(request.getBucketName());
		list.setPrefix(request.getKey());
		for (MultipartUpload upload : listMultipartUploads(list).getMultipartUploads()) {
			// The prefix also lists longer keys, e.g. a.mp4 matches a.mp4.bak, so only the exact
			// key is aborted.
			if (upload.getKey().equals(request.getKey())) {
				abortMultipartUpload(new AbortMultipartUploadRequest(request.getBucketName(), request.getKey(), upload.getUploadId()));
			}
		}
		// new File(null) would throw, hence the guard.
		if (request.getCheckpointFile() != null) {
			// A missing or undeletable checkpoint is ignored.
			new File(request.getCheckpointFile()).delete();
		}
	}
}
