/*
 * Uploads one local file to an OSS bucket on its own thread, then sends a signed form POST that
 * registers the uploaded object key as a recorded event. The constructor builds the storage client
 * and an upload request for the bucket and key. run completes that request, uploads, and then
 * calls createWebinar, whose result reaches the caller only through the listener's webinarCreate
 * callback. pause and cancel work on the same client and request from another thread, and each of
 * run, pause and cancel shuts that client down.
 */
package com.pelvador.toolkit;

import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.event.ProgressListener;
import com.aliyun.oss.model.Callback;
import com.aliyun.oss.model.UploadFileRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.http.util.TextUtils;
import org.json.JSONObject;

public class FlashUploadPart extends UploadPart{
	private String userId;
	private File file;
	private Callback callback;
	private ProgressListener listener;
	private String key;
	private String videoName;
	private String subjectName;
	private String accessKeyId="";
	private String accessKeySecret =""; 
	private String securityToken = "";
	private String bucketName = "";
	private String endpoint = "";
	/**
	 * The constructor always replaces this 1048576-byte (1 MiB) default with the caller's part
	 * size.
	 */
	private long partSize = 1048576L;
	private String createWebinarURL="";
	private String APP_KEY = "";
	private String SECRET_KEY = "";
	/**
	 * Created once in the constructor and never replaced, and each of run, pause and cancel calls
	 * shutdown on it.
	 */
	private OSSClient ossClient;
    /**
     * Created in the constructor and completed in run; cancel passes this same object, so the
     * cancellation names the same bucket and key.
     */
    UploadFileRequest uploadFileRequest ;
	public FlashUploadPart(String userId,File file,Callback callback,ProgressListener listener,String key,String videoName,String subjectName,String endpoint
			,String accessKeyId,String accessKeySecret,String securityToken,String bucketName
			,String createWebinarURL,long partSize,String APPKey,String SecretKey) {
		this.userId = userId;
		this.file = file;
		this.callback = callback;
		this.listener = listener;
		this.key = key;
		this.videoName = videoName;
		this.subjectName = subjectName;
		this.endpoint = endpoint;
		this.accessKeyId = accessKeyId;
		this.accessKeySecret = accessKeySecret;
		this.securityToken = securityToken;
		this.bucketName = bucketName;
		this.partSize = partSize;
		this.APP_KEY = APPKey;
		this.SECRET_KEY = SecretKey;
		this.createWebinarURL = createWebinarURL;
		ossClient = new OSSClient(endpoint, accessKeyId, accessKeySecret,securityToken);
        uploadFileRequest = new UploadFileRequest(bucketName, key);
	}

	@Override
	public void pause() {
		// 暂停上传
        ossClient.shutdown();
	}

	@Override
	public void cancel() {
		// 取消上传
        try {
        	// The running client is shut down first, and a separate short-lived client makes the
        	// cancel call; the inner finally shuts that client down even if cancelUpload throws.
        	ossClient.shutdown();
        	OSSClient cancelClient = new OSSClient(endpoint, accessKeyId, accessKeySecret,securityToken);
            try {
            	cancelClient.cancelUpload(uploadFileRequest);
            } finally {
            	cancelClient.shutdown();
            }
            log("上传已取消！");
        } catch (Throwable e) {
            // Failures from either step are printed and swallowed, so the caller of cancel gets no
            // signal.
            e.printStackTrace();
        }
	}

	@Override
	public void run() {
		try {
            // Callback and listener are optional; a null one is simply left off the request.
            if(callback != null){
            	uploadFileRequest.setCallback(callback);
            }
            if(listener != null){
            	uploadFileRequest.setProgressListener(listener);
            }
            uploadFileRequest.setUploadFile(file.getAbsolutePath());
            // Up to five parts are uploaded in parallel, each partSize bytes, with checkpointing
            // on so an interrupted upload can resume.
            uploadFileRequest.setTaskNum(5);
            uploadFileRequest.setPartSize(partSize);
            uploadFileRequest.setEnableCheckpoint(true);
            ossClient.uploadFile(uploadFileRequest);
            log("upload complete!");
            // Reached only when uploadFile returns without throwing, so a failed or cancelled
            // upload creates no event.
            createWebinar(userId, APP_KEY, SECRET_KEY, videoName, subjectName, key, listener);
        } catch (OSSException oe) {
            System.out.println("Caught an OSSException, which means your request made it to OSS, "
                    + "but was rejected with an error response for some reason.");
            System.out.println("Error Message: " + oe.getMessage());
            System.out.println("Error Code:       " + oe.getErrorCode());
            System.out.println("Request ID:      " + oe.getRequestId());
            System.out.println("Host ID:           " + oe.getHostId());
        } catch (ClientException ce) {
            System.out.println("Error Message: " + ce.getMessage());
        }catch (Throwable e) {
            e.printStackTrace();
        }finally {
            ossClient.shutdown();
        }
	}

	@Override
	public void createWebinar(String userId,String APPKey,String SecretKey,final String videoName,final String subjectName,String fileKey,ProgressListener listener) {
		// TextUtils.isEmpty treats null and "" alike; without both keys nothing is sent and the
		// listener is not called.
		if(TextUtils.isEmpty(APPKey) || TextUtils.isEmpty(SecretKey)){
			return ;
		}
		long timemiles = System.currentTimeMillis();
		// The hash input is the secret, then each signed name followed directly by its value, then
		// the secret again. For example, secret S, key A and time 1000 give
		// "Sapp_keyAauth_type2signed_at1000S". The jssdk fields and sdk_child_id are sent but not
		// signed.
		String sign = SecretKey+"app_key"+APPKey+"auth_type2"+"signed_at"+timemiles+SecretKey;
		sign = Md5Encode.getMD5(sign);
		HttpPost httppost = new HttpPost(createWebinarURL);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("app_key", APPKey));
		params.add(new BasicNameValuePair("auth_type", String.valueOf(2)));
		params.add(new BasicNameValuePair("signed_at", String.valueOf(timemiles)));
		params.add(new BasicNameValuePair("jssdk_name", videoName));
		params.add(new BasicNameValuePair("jssdk_subject", subjectName));
		params.add(new BasicNameValuePair("jssdk_url", fileKey));
		if(!TextUtils.isEmpty(userId)){
			params.add(new BasicNameValuePair("sdk_child_id", userId));
				
		}
		params.add(new BasicNameValuePair("sign", sign));
		HttpClient httpClient = HttpClients.createDefault();
		HttpResponse response;
		try {
			httppost.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			response = httpClient.execute(httppost);
			// The listener is called only on HTTP 200, a JSON code of 200 (optInt gives 0 when the
			// code is missing) and a present data object. Missing ids arrive as "" from optString.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				String responseStr = EntityUtils.toString(response.getEntity());
				JSONObject jsonObj  = new JSONObject(responseStr);
				int code = jsonObj.optInt("code");
				String msg = jsonObj.optString("msg");
				if(code == 200){
					JSONObject obj = jsonObj.optJSONObject("data");
					if(obj != null){
						String webinarid = obj.optString("webinar_id");
						String records_id =  obj.optString("records_id");
						if(listener != null)
							listener.webinarCreate(fileKey,webinarid, records_id);
						log("生成回放成功,活动ID："+webinarid+",回放ID："+records_id);	
					}else{
						log("PelvadorError:ErrorCode="+code+" ErrorMsg="+msg);
					}
					
				}else{
					log("PelvadorError:ErrorCode="+code+" ErrorMsg="+msg);
				}	
			}else{
				log("httpError:"+response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			// Network, encoding and JSON errors are only printed, because the method has no return
			// value to report them.
			e.printStackTrace();
		} finally {
			// Runs on every path, so the client is released even after a failed request.
			HttpClientUtils.closeQuietly(httpClient);
		}
	}
	
	private void log(String msg){
		System.out.println("PelvadorLog: "+msg);
	}
}
