/*
 * Uploads a local file to an OSS bucket on its own thread, then registers it with two signed HTTP
 * services in turn. After uploadFile returns, run calls createWebinar, which first issues a signed
 * GET through createWebinar_paas to get a record id. It then sends a signed form POST carrying
 * that id, and the response returns event and record ids. Each successful step reports through the
 * listener's webinarCreate, so one upload can trigger two callbacks. pause, cancel and run share
 * one storage client and one upload request, both built in the constructor.
 */
package com.pelvador.toolkit;

import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.event.ProgressListener;
import com.aliyun.oss.model.Callback;
import com.aliyun.oss.model.UploadFileRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.http.util.TextUtils;
import org.json.JSONObject;

public class H5UploadPart  extends UploadPart{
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
	private long partSize = 1048576L;
	/**
	 * The _paas URL and key pair drive the record-creation GET, and the _saas set drives the later
	 * POST.
	 */
	private String createWebinarURL_saas="";
	private String createWebinarURL_paas="";
	private String APPKey_saas = "";
	private String SecretKey_saas = "";
	private String APPKey_paas = "";
	private String SecretKey_paas = "";
	private OSSClient ossClient;
    /**
     * Completed in run; cancel passes this same object, so the cancellation names the same bucket
     * and key.
     */
    UploadFileRequest uploadFileRequest ;
	public H5UploadPart(String userId,File file, Callback callback, ProgressListener listener, String key,String videoName,String subjectName,String endpoint
			,String accessKeyId,String accessKeySecret,String securityToken,String bucketName
			,String createWebinarURL_saas,long partSize,String createWebinarURL_paas, String APPKey_saas, String SecretKey_saas, String APPKey_paas,String SecretKey_paas) {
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
		this.createWebinarURL_saas = createWebinarURL_saas;
		this.createWebinarURL_paas = createWebinarURL_paas;
		this.APPKey_saas = APPKey_saas;
		this.SecretKey_saas = SecretKey_saas;
		this.APPKey_paas = APPKey_paas;
		this.SecretKey_paas = SecretKey_paas;
		this.partSize = partSize;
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
        	// A separate client makes the cancel call after the running one is stopped, and the
        	// inner finally shuts it down even if cancelUpload throws.
        	ossClient.shutdown();
        	OSSClient cancelClient = new OSSClient(endpoint, accessKeyId, accessKeySecret,securityToken);
            try {
            	cancelClient.cancelUpload(uploadFileRequest);
            } finally {
            	cancelClient.shutdown();
            }
            log("上传已取消！");
        } catch (Throwable e) {
            e.printStackTrace();
        }
	}

	@Override
	public void createWebinar(String userId,String APPKey,String SecretKey,final String videoName,final String subjectName,String fileKey,ProgressListener listener) {
		// The record step runs first, whether or not the _saas keys are set. It yields "" when
		// skipped or failed, and that empty id is still signed and sent below.
		String recordid = createWebinar_paas(fileKey,videoName,listener);
		
		// TextUtils.isEmpty treats null and "" alike; without both keys the POST is skipped.
		if(TextUtils.isEmpty(APPKey) || TextUtils.isEmpty(SecretKey)){
			return ;
		}
		long timemiles = System.currentTimeMillis();
		// The hash input is the secret, then each signed name followed by its value, then the
		// secret again. For example, secret S, key A, record R1 and time 1000 give
		// "Sapp_keyAauth_type2player2record_idR1signed_at1000S".
		String sign = SecretKey+"app_key"+APPKey+"auth_type2"+"player2"+"record_id"+recordid+"signed_at"+timemiles+SecretKey;
		sign = Md5Encode.getMD5(sign);
		HttpPost httppost = new HttpPost(createWebinarURL_saas);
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
		// These two come after sign in the form, but both values are already part of the signature
		// input.
		params.add(new BasicNameValuePair("player", String.valueOf(2)));
		params.add(new BasicNameValuePair("record_id", recordid));
		HttpClient httpClient = HttpClients.createDefault();
		HttpResponse response;
		try {
			httppost.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			response = httpClient.execute(httppost);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				String responseStr = EntityUtils.toString(response.getEntity());
				JSONObject jsonObj  = new JSONObject(responseStr);
				int code = jsonObj.optInt("code");
				String msg = jsonObj.optString("msg");
				// Success needs HTTP 200, a JSON code of 200 and a data object; any other outcome
				// is only logged.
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
			e.printStackTrace();
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}
	}
	
	/**
	 * Sends a GET with app_id, signed_at, source_url, subject and sign in the query. It returns
	 * the response's record_id, or "" when the _paas keys are missing, the request fails or the
	 * response is not a success.
	 */
	private String createWebinar_paas(String fileKey,String videoName,ProgressListener listener){
		String recordid = "";
		if(TextUtils.isEmpty(APPKey_paas) || TextUtils.isEmpty(SecretKey_paas)){
			return  "";
		}
		// A null name becomes "", so the query and the signature both carry an empty subject
		// rather than the text null.
		if(TextUtils.isEmpty(videoName)){
			videoName = "";
		}
		long timemiles = System.currentTimeMillis();
		// Query values are URL-encoded, but the signature below is computed over the raw values.
		// For example, a subject "a b" appears as a+b in the URL but as "a b" in the hash input.
		createWebinarURL_paas += "?app_id="+encodeParam(APPKey_paas);
		createWebinarURL_paas += "&signed_at="+timemiles;
		createWebinarURL_paas += "&source_url="+encodeParam(fileKey);
		createWebinarURL_paas += "&subject="+encodeParam(videoName);
		
		// Same scheme as the POST: the secret, then app_id, signed_at, source_url and subject,
		// each followed by its value, then the secret again.
		String sign = SecretKey_paas+"app_id"+APPKey_paas+"signed_at"+timemiles+"source_url"+fileKey+"subject"+videoName+SecretKey_paas;
		sign = Md5Encode.getMD5(sign);
		createWebinarURL_paas += "&sign="+sign;
		HttpGet httpget = new HttpGet(createWebinarURL_paas);
		HttpClient httpClient = HttpClients.createDefault();
		HttpResponse response;
		try {
			response = httpClient.execute(httpget);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				String responseStr = EntityUtils.toString(response.getEntity());
				JSONObject jsonObj  = new JSONObject(responseStr);
				int code = jsonObj.optInt("code");
				String msg = jsonObj.optString("msg");
				if(code == 200){
					JSONObject obj = jsonObj.optJSONObject("data");
					if(obj != null){
						recordid =  obj.optString("record_id");
						if(listener != null)
							listener.webinarCreate(fileKey,null, recordid);
						log("生成录播成功,recordID："+recordid);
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
			// Errors are printed and recordid stays "", and createWebinar then continues with that
			// empty id.
			e.printStackTrace();
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}
		
		return recordid;
		
	}

	// Encodes a value for use in a query string; null is kept as the text "null".
	private static String encodeParam(String value){
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	@Override
	public void run() {
		try {
            if(callback != null){
            	uploadFileRequest.setCallback(callback);
            }
            if(listener != null){
            	uploadFileRequest.setProgressListener(listener);
            }
            uploadFileRequest.setUploadFile(file.getAbsolutePath());
            // Up to five parts are uploaded in parallel, each partSize bytes, with checkpointing
            // enabled for resuming.
            uploadFileRequest.setTaskNum(5);
            uploadFileRequest.setPartSize(partSize);
            uploadFileRequest.setEnableCheckpoint(true);
            ossClient.uploadFile(uploadFileRequest);
            log("upload complete!");
            // Reached only after a successful upload. It passes the _saas pair, while
            // createWebinar_paas reads the _paas pair from fields.
            createWebinar(userId, APPKey_saas, SecretKey_saas, videoName, subjectName, key, listener);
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
            // Runs on success and on every exception, so each run ends with the client shut down.
            ossClient.shutdown();
        }
	}
	private void log(String msg){
		System.out.println("PelvadorLog: "+msg);
	}
}
