/*
 * Uploads audio and video files to an OSS bucket using temporary credentials fetched from an HTTP
 * API, then registers each finished upload with that API. A single shared instance comes from
 * getInstance, and initData must succeed first. It fills the key, secret, token, expiry and bucket
 * that isEnable checks and that each upload thread copies into its own client.
 * uploadAndBuildWebinar derives an object key from the file name, optionally validates the user
 * ID, and starts an UploadPart thread that uploads and then posts to the create endpoint. Threads
 * are kept in a map by key so that stopUpload and abortUpload can reach them.
 */
package com.pelvador.toolkit;

import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.event.ProgressListener;
import com.aliyun.oss.model.Callback;
import com.aliyun.oss.model.UploadFileRequest;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PelvadorUploadKitOld {
	/**
	 * Literal T and Z in the pattern; getAlternativeIso8601Date pairs it with a GMT time zone so
	 * the Z suffix is read as UTC.
	 */
	private static final String ALTERNATIVE_ISO8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";//访问权限过期时间的格式
	/**
	 * 分片大小
	 */
	private static final long partSize = 1 * 1024 * 1024L; // 1MB

	/**
	 * The base URL is read from the pelvador.api system property once, at class load, so setting
	 * the property afterwards has no effect on these three URLs.
	 */
	private static String getKeyURL = System.getProperty("pelvador.api", "http://upload-api.example") + "/api/v2/record/upload-auth-key";//获取访问权限的URL
	private static String createWebinarURL = System.getProperty("pelvador.api", "http://upload-api.example") + "/api/v2/record/create-demand";//创建活动
	private static String userLegalURL = System.getProperty("pelvador.api", "http://upload-api.example") + "/api/v2/user/get-user-info";//验证用户第三方ID是否合法


	/**
	 * Like the API URLs, the endpoint is fixed at class load from the pelvador.oss property.
	 */
	private static final String endpoint = System.getProperty("pelvador.oss", "http://oss-cn-beijing.aliyuncs.com");
	private static PelvadorUploadKitOld uploadUtil = null;

	/**
	 * Lowercase extensions without the dot; getKey lowercases the file's extension before looking
	 * it up here.
	 */
	private List<String> mimetypes = null;//文件类型
	private String APP_KEY = "";//APPID
	private String SECRET_KEY = "";//用于加密的KEY
	private String accessKeyId = "";
	private String accessKeySecret = "";
	private String securityToken = "";
	private String bucketName = "";
	/**
	 * Starts at construction time, so isEnable reports false until initData stores a later expiry.
	 */
	private Date expiration = new Date();//访问权限的过期时间

	/**
	 * Maps object key to its upload thread; entries are only ever added, so a finished thread
	 * stays here and later lookups must check isAlive.
	 */
	private HashMap<String,UploadPart> uploadList  = new HashMap<String,UploadPart>();
	
	private PelvadorUploadKitOld() {
		mimetypes = new ArrayList<String>();
		mimetypes.add("rmvb");
		mimetypes.add("mp4");
		mimetypes.add("avi");
		mimetypes.add("wmv");
		mimetypes.add("mkv");
		mimetypes.add("flv");
		mimetypes.add("mov");
		mimetypes.add("mp3");
		mimetypes.add("wav");
	}

	/**
	 * 单例
	 */
	public static synchronized PelvadorUploadKitOld getInstance() {
		// Lazy creation is guarded by the class lock that the static synchronized method holds.
		if (uploadUtil == null) {
			uploadUtil = new PelvadorUploadKitOld();
		}
		return uploadUtil;
	}

	/**
	 * 判断SDK是否可以使用
	 */
	public boolean isEnable() {
		// All three credential strings must be non-empty and the expiry strictly in the future; an
		// expiry equal to now counts as expired.
		if (TextUtils.isEmpty(accessKeyId) || TextUtils.isEmpty(accessKeySecret) || TextUtils.isEmpty(securityToken)) {
			return false;
		} else {
			if (expiration.compareTo(new Date()) <= 0) {
				//访问权限过期
				return false;
			}
			return true;
		}
	}

	/**
	 * 根据APPKey和签名密钥初开权限
	 *
	 * @param APPKey
	 * @param SecretKey
	 */
	public void initData(String APPKey, String SecretKey) {
		// Either argument empty returns without touching any field, so credentials from an earlier
		// call stay in use.
		if (TextUtils.isEmpty(APPKey) || TextUtils.isEmpty(SecretKey)) return;
		APP_KEY = APPKey;
		SECRET_KEY = SecretKey;
		long timemiles = System.currentTimeMillis();
		String keyURL = getKeyURL;
		keyURL += "?app_key=" + APPKey;
		keyURL += "&auth_type=" + 2;
		keyURL += "&signed_at=" + timemiles;
		// Secret, then the parameter names and values in alphabetical name order, then the secret
		// again; with key k, secret s and time 1000 this is "sapp_keykauth_type2signed_at1000s",
		// which is passed to Md5Encode.getMD5 and sent as sign.
		String sign = SecretKey + "app_key" + APPKey + "auth_type" + 2 + "signed_at" + timemiles + SecretKey;
		sign = Md5Encode.getMD5(sign);
		keyURL += "&sign=" + sign;
		HttpGet httpget = new HttpGet(keyURL);
		HttpClient httpClient = HttpClients.createDefault();
		try {
			HttpResponse response = httpClient.execute(httpget);
			// Only an HTTP 200 response whose JSON code is also 200 changes state; every other
			// outcome just logs or prints, and the previous fields remain.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String responseStr = EntityUtils.toString(response.getEntity());
				JSONObject jsonObj = new JSONObject(responseStr);
				int code = jsonObj.optInt("code");
				String msg = jsonObj.optString("msg");
				if (code == 200) {
					JSONObject data = jsonObj.optJSONObject("data");
					if (data != null) {
						JSONObject stsInfo = data.optJSONObject("stsArr");
						// When stsArr is absent the credentials stay as they were, yet the bucket
						// is still replaced and completion is still logged.
						if (stsInfo != null) {
							accessKeyId = stsInfo.optString("AccessKeyId");
							accessKeySecret = stsInfo.optString("AccessKeySecret");
							securityToken = stsInfo.optString("SecurityToken");
							expiration = getAlternativeIso8601Date(stsInfo.optString("Expiration"));//获取访问权限的过期时间
						}
						bucketName = data.optString("oss_bucket");
						log("init complete!");
					}
				} else log("PelvadorError:ErrorCode=" + code + " ErrorMsg=" + msg);
			} else log("httpError:" + response.getStatusLine().getStatusCode());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}
	}

	private Date getAlternativeIso8601Date(String dateStr) {
		SimpleDateFormat df = new SimpleDateFormat(ALTERNATIVE_ISO8601_DATE_FORMAT, Locale.US);
		// The pattern treats Z as plain text, so the zone must be set explicitly to UTC here.
		df.setTimeZone(new SimpleTimeZone(0, "GMT"));
		try {
			return df.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
			// A parse failure yields the current time, which isEnable then treats as already
			// expired.
			return new Date();
		}
	}

	/**
	 * 上传并生成活动
	 *
	 * @param userId      用户第三方ID
	 * @param file        上传的文件
	 * @param videoName   视频名称
	 * @param subjectName 活动名称
	 * @param callback    回调函数
	 * @param listener    进度监听
	 */
	public String  uploadAndBuildWebinar(final String userId, final File file, final String videoName, final String subjectName,
								final Callback callback, final ProgressListener listener) {
		if (!isEnable()) {
			log("PelvadorError:ErrorMsg=请先初始化SDK");
			return null;
		}
		// A null file, a name without an extension or an unsupported extension gives null, and
		// nothing is started.
		String  fileKey= getKey(file);
		if(TextUtils.isEmpty(fileKey))return null;
		// The key depends only on the file name, so a repeat call for the same file while its
		// thread is still running returns the existing key instead of starting a second upload.
		if(uploadList.containsKey(fileKey)){
			UploadPart  uploadPart= uploadList.get(fileKey);
			if(uploadPart!=null&&uploadPart.isAlive()){
				log("PelvadorError:ErrorMsg=文件正在上传");
				return fileKey;
			}
		}
		// The user check runs only for a non-empty userId; a rejected ID aborts before any thread
		// is created.
		if (!TextUtils.isEmpty(userId) && !isUserLegal(userId)) return null;//验证第三方用户ID是否合法

		UploadPart  uploadPart= new UploadPart(userId, file, callback, listener,fileKey,videoName,subjectName);
		// The thread is started before it is stored, so a stop or abort for this key can only find
		// it after the put below.
		uploadPart.start();
		uploadList.put(fileKey,uploadPart);
		return fileKey;
	}
	/**
	 * One thread per upload; the constructor copies the credentials and bucket current at
	 * creation, so a later initData does not affect a running upload.
	 */
	class UploadPart extends Thread{

		private String userId;
		private File file;
		private Callback callback;
		private ProgressListener listener;
		private String key;
		private String videoName;
		private String subjectName;
		private OSSClient ossClient = null;//上传类
		UploadFileRequest  uploadFileRequest;
		public UploadPart(String userId, File file, Callback callback, ProgressListener listener,String key,String videoName, String subjectName){
			this.userId=userId;
			this.file=file;
			this.callback=callback;
			this.listener=listener;
			this.key=key;
			this.videoName=videoName;
			this.subjectName=subjectName;
			// Each upload gets its own client, which run, pause and cancel all shut down.
			ossClient = new OSSClient(endpoint, accessKeyId, accessKeySecret, securityToken);
			uploadFileRequest= new UploadFileRequest(bucketName, key);
		}

		@Override
		public void run() {
			try {
				if (callback != null) uploadFileRequest.setCallback(callback);//设置回调
				if (listener != null) {

					uploadFileRequest.setProgressListener(listener);//设置进度监听
				}
				uploadFileRequest.setUploadFile(file.getAbsolutePath());
				// Five concurrent tasks and 1 MB parts, with checkpointing requested on the
				// request.
				uploadFileRequest.setTaskNum(5);
				uploadFileRequest.setPartSize(partSize);
				uploadFileRequest.setEnableCheckpoint(true);
				ossClient.uploadFile(uploadFileRequest);

				log("upload complete!");
				//上传成功，创建活动
				createWebinar(userId, APP_KEY, SECRET_KEY, videoName, subjectName, key, listener);
			} catch (OSSException oe) {
				System.out.println("Caught an OSSException, which means your request made it to OSS, "
						+ "but was rejected with an error response for some reason.");
				System.out.println("Error Message: " + oe.getMessage());
				System.out.println("Error Code:       " + oe.getErrorCode());
				System.out.println("Request ID:      " + oe.getRequestId());
				System.out.println("Host ID:           " + oe.getHostId());
			} catch (ClientException ce) {
				// 网络错误，或暂停、取消时客户端被关闭
				System.out.println("Error Message: " + ce.getMessage());
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				// The client is shut down on success and failure alike, so this thread cannot be
				// reused after run ends.
				ossClient.shutdown();
			}
		}

		/**
		 * Pausing only closes the client; the thread ends through the exception path in run and
		 * stays in uploadList, so a new uploadAndBuildWebinar for the file can start a fresh
		 * thread.
		 */
		public void pause() {
			ossClient.shutdown();
		}

		public void cancel() {
			try {
				ossClient.shutdown();
				// A second client is needed because the thread's own client was shut down on the
				// previous line.
				OSSClient cancelClient = new OSSClient(endpoint, accessKeyId, accessKeySecret, securityToken);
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
	}

	/**
	 * 暂停上传
	 */
	public boolean stopUpload(String fileKey) {
		// False for an empty key, a disabled SDK or an unknown key; true only means pause was
		// invoked, even on a thread that had already finished.
		if(TextUtils.isEmpty(fileKey)){
			return false;
		}
		if (!isEnable()) {
			log("PelvadorError:ErrorMsg=请先初始化SDK");
			return false;
		}
		if(uploadList.containsKey(fileKey)){
			UploadPart uploadPart=uploadList.get(fileKey);
			if(uploadPart!=null){
				uploadPart.pause();
				return true;
			}
		}
		return false;
	}
	/**
	 * 取消上传
	 */
	public boolean abortUpload(String fileKey) {
		// Same checks and return meaning as stopUpload, but calls cancel instead of pause.
		if(TextUtils.isEmpty(fileKey)){
			return false;
		}
		if (!isEnable()) {
			log("PelvadorError:ErrorMsg=请先初始化SDK");
			return false;
		}
		if(uploadList.containsKey(fileKey)){
			UploadPart uploadPart=uploadList.get(fileKey);
			if(uploadPart!=null){
				uploadPart.cancel();
				return true;
			}
		}
		return false;
	}

	private String getKey(final File file) {
		if (file == null) {
			log("PelvadorError:ErrorMsg=请设置上传文件");
			return null;
		}
		String fileName = file.getName();
		int separatePos = fileName.lastIndexOf(".");
		// A position of -1 (no dot) or 0 (a name such as ".mp4") is rejected.
		if (separatePos <= 0) {
			log("PelvadorError:ErrorMsg=上传文件格式不正确！");
			return null;
		}
		String name = fileName.substring(0, separatePos);
		String extension = fileName.substring(separatePos);
		// extension keeps the dot and original case for the key, while ext is lowercased for
		// matching: "Clip.MP4" gives name "Clip", extension ".MP4" and ext "mp4", so the key is
		// "demand/" plus getMD5("Clip") plus ".MP4".
		String ext = fileName.substring(separatePos + 1).toLowerCase();

		if (!mimetypes.contains(ext)) {
			log("PelvadorError:ErrorMsg=上传文件格式不正确，只支持音、视频类文件上传！");
			return null;
		}

		// Only the base name is hashed, so same-named files in different folders share one key.
		String  fileKey="demand/"+Md5Encode.getMD5(name) + extension;
		return fileKey;
	}


	private void createWebinar(String userId, String APPKey, String SecretKey, String videoName, String subjectName, String fileKey, ProgressListener listener) {
		if (TextUtils.isEmpty(APPKey) || TextUtils.isEmpty(SecretKey)) return;
		long timemiles = System.currentTimeMillis();
		// Built the same way as in initData; only app_key, auth_type and signed_at enter the
		// signature, while the other form fields are sent alongside it.
		String sign = SecretKey + "app_key" + APPKey + "auth_type" + 2 + "signed_at" + timemiles + SecretKey;
		sign = Md5Encode.getMD5(sign);
		HttpPost httppost = new HttpPost(createWebinarURL);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("app_key", APPKey));
		params.add(new BasicNameValuePair("auth_type", String.valueOf(2)));
		params.add(new BasicNameValuePair("signed_at", String.valueOf(timemiles)));
		params.add(new BasicNameValuePair("jssdk_name", videoName));
		params.add(new BasicNameValuePair("jssdk_subject", subjectName));
		params.add(new BasicNameValuePair("jssdk_url", fileKey));
		// The child ID field is sent only for a non-empty userId.
		if (!TextUtils.isEmpty(userId)) params.add(new BasicNameValuePair("sdk_child_id", userId));
		params.add(new BasicNameValuePair("sign", sign));
		HttpClient httpClient = HttpClients.createDefault();
		try {
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpClient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String responseStr = EntityUtils.toString(response.getEntity());
				JSONObject jsonObj = new JSONObject(responseStr);
				int code = jsonObj.optInt("code");
				String msg = jsonObj.optString("msg");
				if (code == 200) {
					JSONObject obj = jsonObj.optJSONObject("data");
					if (obj != null) {
						String webinarid = obj.optString("webinar_id");
						String records_id = obj.optString("records_id");
						if (listener != null) {
							// The listener is notified on the upload thread, with the object key
							// and the IDs from the response.
							listener.webinarCreate(fileKey, webinarid, records_id);
						}
						log("生成回放成功,活动ID：" + webinarid + ",回放ID：" + records_id);
					} else log("PelvadorError:ErrorCode=" + code + " ErrorMsg=" + msg);
				} else log("PelvadorError:ErrorCode=" + code + " ErrorMsg=" + msg);
			} else log("httpError:" + response.getStatusLine().getStatusCode());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}
	}

	/**
	 * 用户第三方ID合法性验证
	 */
	private boolean isUserLegal(String userId) {
		if (!isEnable()) {
			return false;
		}
		long timemiles = System.currentTimeMillis();
		// Names appear in alphabetical order (app_key, auth_type, fields, signed_at, user_id)
		// between two copies of the secret; userId is always signed, and the only caller passes a
		// non-empty one.
		String sign = SECRET_KEY + "app_key" + APP_KEY + "auth_type" + 2 + "fields" + "third_user_id" + "signed_at" + timemiles + "user_id" + userId + SECRET_KEY;
		sign = Md5Encode.getMD5(sign);
		HttpPost httppost = new HttpPost(userLegalURL);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("app_key", APP_KEY));
		params.add(new BasicNameValuePair("auth_type", String.valueOf(2)));
		params.add(new BasicNameValuePair("signed_at", String.valueOf(timemiles)));
		if (!TextUtils.isEmpty(userId)) params.add(new BasicNameValuePair("user_id", userId));
		params.add(new BasicNameValuePair("fields", "third_user_id"));
		params.add(new BasicNameValuePair("sign", sign));
		HttpClient httpClient = HttpClients.createDefault();
		try {
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpClient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String responseStr = EntityUtils.toString(response.getEntity());
				JSONObject jsonObj = new JSONObject(responseStr);
				int code = jsonObj.optInt("code");
				String msg = jsonObj.optString("msg");
				// True requires both HTTP 200 and JSON code 200; any other response or any caught
				// exception falls through to false.
				if (code == 200) {
					return true;
				} else {
					log("PelvadorError:ErrorCode=" + code + " ErrorMsg=" + msg);
				}
			} else log("httpError:" + response.getStatusLine().getStatusCode());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}
		return false;
	}

	private void log(String msg) {
		// All diagnostics go to standard output with a fixed prefix.
		System.out.println("PelvadorLog: " + msg);
	}
}
