/*
 * Manages audio and video uploads to Alibaba Cloud OSS through one shared instance. initData signs
 * a request with the caller's key pair and fetches temporary STS credentials and a bucket from the
 * saas endpoint. It then uses the app id and secret from that response to fetch a second
 * credential set from the paas endpoint. Uploads are refused until both sets are present and
 * unexpired. uploadAndBuildWebinar checks the file, derives its object key, optionally verifies
 * the user, then starts a FlashUploadPart or H5UploadPart and records it in uploadList so
 * stopUpload and abortUpload can reach it by key.
 */
package com.pelvador.toolkit;

import com.aliyun.oss.event.ProgressListener;
import com.aliyun.oss.model.Callback;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;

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

/**
 * pelvador 上传类
 *
 */
public class PelvadorUploadKit implements UploadKit {
	/**
	 * 1024 * 1024 = 1,048,576 bytes, handed to every upload part object as its part size.
	 */
	private final static long partSize = 1024 * 1024L;// 每块上传大小
	/**
	 * This value and the service URLs below are read from system properties when the class loads,
	 * so the properties must be set before the class is first used.
	 */
	private final static String endpoint = System.getProperty("pelvador.oss", "https://oss-cn-beijing.aliyuncs.com");// OSS
																				// Region
																				// 设置
	private static String userLegalURL = System.getProperty("pelvador.saas", "http://saas.example") + "/api/v2/user/get-user-info";
	private static String getKeyURL_saas = System.getProperty("pelvador.saas", "https://saas.example") + "/api/v2/record/upload-auth-key";
	private static String getKeyURL_paas = System.getProperty("pelvador.paas", "https://paas.example") + "/api/v1/record/upload-auth-key";
	private static String createWebinarURL_saas = System.getProperty("pelvador.saas", "http://saas.example") + "/api/v2/record/create-demand";
	private static String createWebinarURL_paas = System.getProperty("pelvador.paas", "https://paas.example") + "/api/v1/record/create-demand";
	// 合法文件格式
	private static List<String> mimetypes = new ArrayList<String>(Arrays.asList("rmvb","mp4","avi","wmv","mkv","flv","mov","mp3","wav"));
	/**
	 * Keyed by the object key from getKey. Entries are only ever put, never removed, so a finished
	 * or cancelled upload stays here until a new upload of the same key replaces it.
	 */
	private HashMap<String, UploadPart> uploadList=new HashMap<String,UploadPart>();
	/**
	 * Selects the upload class: 1 builds a FlashUploadPart with the saas credentials, any other
	 * value builds an H5UploadPart with the paas ones. initData(String,String) overwrites this
	 * with 1.
	 */
	private int uploadType=2;//1 flash  2html5
	// 初始化单例 (PelvadorUploadKit)
	private static volatile PelvadorUploadKit uploadUtil = null;

	private PelvadorUploadKit() {
	}

	/**
	 * Synchronized, so concurrent first calls still create only one instance, and every caller
	 * shares its credentials and upload map.
	 */
	public static synchronized PelvadorUploadKit getInstance() {
		if (uploadUtil == null) {
			uploadUtil = new PelvadorUploadKit();
		}

		return uploadUtil;
	}
	@Override
	public void initData(String APPKey, String SecretKey) {
		// Defaults the upload type to 1, replacing the field's initial value of 2.
		initData(APPKey,SecretKey,1);
	}
	public void initData(String APPKey, String SecretKey,int type) {
		// Blank keys return without touching uploadType or any credentials, so a fresh instance
		// stays disabled.
		if (TextUtils.isEmpty(APPKey) || TextUtils.isEmpty(SecretKey)) {
			return;
		}
		uploadType=type;
		initSaas(APPKey, SecretKey);
	}

	/**
	 * Filled from the saas STS response; stays empty until initSaas gets a successful reply.
	 */
	private String accessKeyId_saas = "";// OSS_ID
	private String accessKeySecret_saas = "";// OSS_SECRET
	private String securityToken_saas = "";// OSS_TOKEN
	private String bucketName_saas = "";// OSS_BUCKET
	private String app_key_saas = "";// pelvador APPkey
	private String secret_key_saas = "";// pelvador 秘钥
	private Date expiration_saas=new Date();//过期时间
	private void initSaas(String APPKey, String SecretKey)  {
		if (TextUtils.isEmpty(APPKey) || TextUtils.isEmpty(SecretKey)) {
			return;
		}
		app_key_saas=APPKey;
		secret_key_saas=SecretKey;
		long timemiles = System.currentTimeMillis();
		String keyURL = getKeyURL_saas;
		keyURL += "?app_key=" + APPKey;
		keyURL += "&auth_type=2";// 2混合身份验证
		keyURL += "&signed_at=" + timemiles;
		// The sign is the MD5 of the secret, each parameter name followed by its value, then the
		// secret again. For key A, secret S and time 5, it is the MD5 of
		// "Sapp_keyAauth_type2signed_at5S".
		String sign = SecretKey + "app_key" + APPKey + "auth_type" + 2
				+ "signed_at" + timemiles + SecretKey;
		sign = Md5Encode.getMD5(sign);
		keyURL += "&sign=" + sign;
		//获取权限
		Map<String, String> map=getOssPermit(keyURL,true);
		// A failed request returns an empty map, so these fields become null and isSaasEnable
		// reports false.
		accessKeyId_saas = map.get("accessKeyId");
		accessKeySecret_saas = map.get("accessKeySecret");
		securityToken_saas = map.get("securityToken");
		bucketName_saas= map.get("bucketName");
		// A missing or malformed expiration parses to the current time, which isSaasEnable already
		// treats as expired.
		expiration_saas=getAlternativeIso8601Date(map.get("expiration"));
		// The second key pair comes from the saas response. If it is absent, initPaas returns
		// early and leaves the paas fields unchanged.
		initPaas(map.get("app_id"),map.get("secret_key"));
	}

	/**
	 * Filled from the paas STS response fetched with the key pair that the saas response supplied.
	 */
	private String accessKeyId_paas = "";// OSS_ID
	private String accessKeySecret_paas = "";// OSS_SECRET
	private String securityToken_paas = "";// OSS_TOKEN
	private String bucketName_paas = "";// OSS_BUCKET
	private String app_key_paas = "";// pelvador APPkey
	private String secret_key_paas = "";// pelvador 秘钥
	private Date expiration_paas=new Date();//过期时间
	private static final String ALTERNATIVE_ISO8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private void initPaas(String APPKey, String SecretKey)  {
		if (TextUtils.isEmpty(APPKey) || TextUtils.isEmpty(SecretKey)) {
			return;
		}
		app_key_paas=APPKey;
		secret_key_paas=SecretKey;
		long timemiles = System.currentTimeMillis();
		String keyURL = getKeyURL_paas;
		keyURL += "?app_id=" + APPKey;
		keyURL += "&signed_at=" + timemiles;
		// Same signing scheme as initSaas, but over app_id and signed_at only, with no auth_type.
		String sign =SecretKey + "app_id" + APPKey + "signed_at" + timemiles
			+ SecretKey;
		sign = Md5Encode.getMD5(sign);
		keyURL += "&sign=" + sign;
		//获取权限
		Map<String, String> map=getOssPermit(keyURL,false);
		accessKeyId_paas = map.get("accessKeyId");
		accessKeySecret_paas = map.get("accessKeySecret");
		securityToken_paas = map.get("securityToken");
		bucketName_paas= map.get("bucketName");
		expiration_paas=getAlternativeIso8601Date(map.get("expiration"));
	}
	/**
	 * 获取上传权限 
	 */
	private Map<String, String> getOssPermit(String getKeyURL,boolean isSaas) {
		// 获取OSS Token
		HttpGet httpget = new HttpGet(getKeyURL);
		// A new client for each call, closed in the finally block whatever the outcome.
		HttpClient httpClient =HttpClients.createDefault();
		HttpResponse response = null;
		Map<String, String> map=new HashMap<String, String>(4);
		try {
			response = httpClient.execute(httpget);
			// A non-200 HTTP status, a body code other than 200, or an exception leaves the map
			// empty or partial. Callers detect this only through the missing entries.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String responseStr = EntityUtils
						.toString(response.getEntity());
				JSONObject jsonObj = new JSONObject(responseStr);
				int code = jsonObj.optInt("code");
				String msg = jsonObj.optString("msg");
				if (code == 200) {
					JSONObject data = jsonObj.optJSONObject("data");
					if (data != null) {
						// stsArr holds the temporary credentials. bucketName is stored even when
						// absent, as an empty string.
						JSONObject stsInfo = data.optJSONObject("stsArr");
						if (stsInfo != null) {
							map.put("accessKeyId", stsInfo.optString("AccessKeyId"));
							map.put("accessKeySecret", stsInfo.optString("AccessKeySecret"));
							map.put("securityToken", stsInfo.optString("SecurityToken"));
							map.put("expiration", stsInfo.optString("Expiration"));
						}
						map.put("bucketName", data.optString("oss_bucket"));
						// Only the saas response carries the paas_sdk block with the second key
						// pair.
						if(isSaas){
							JSONObject paasInfo = data.optJSONObject("paas_sdk");
							map.put("app_id", paasInfo.optString("app_id"));
							map.put("secret_key", paasInfo.optString("secret_key"));
						}
						log("init complete!");
					}
				} else {
					log("PelvadorError:" + "ErrorCode=" + code + " ErrorMsg=" + msg);
				}
			} else {
				log("httpError:" + response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}
		return map;
	}
	/**
	 * 解析 ISO8601 格式（UTC）的时间，解析失败时返回当前时间
	 */
    private Date getAlternativeIso8601Date(String dateStr) {
        SimpleDateFormat df = new SimpleDateFormat(ALTERNATIVE_ISO8601_DATE_FORMAT, Locale.US);
        // The GMT zone makes the literal trailing Z read as UTC. A null input throws
        // NullPointerException, which is caught below like a parse error.
        df.setTimeZone(new SimpleTimeZone(0, "GMT"));
        try {
        	return df.parse(dateStr);
        } catch(ParseException | NullPointerException e) {
        	e.printStackTrace();
        	return new Date();
        }
    }
	/**
	 * 判断是否初始化成功
	 *
	 * @return
	 */
	@Override
	public boolean isEnable() {
		boolean flag=false;
		// Expiry is checked on every call, so this turns false as soon as either token lapses,
		// even with no new init.
		if(isSaasEnable()&&isPaasEnable()){
			flag=true;
		}
		return flag;
	}
	private boolean isSaasEnable(){
		if (TextUtils.isEmpty(accessKeyId_saas)
				|| TextUtils.isEmpty(accessKeySecret_saas)
				|| TextUtils.isEmpty(securityToken_saas)) {
			return false;
		}
		// An expiration exactly equal to now already counts as expired.
		if(expiration_saas.compareTo(new Date())<=0) {
			return false;
		}
		return true;
	}
	private boolean isPaasEnable(){
		if (TextUtils.isEmpty(accessKeyId_paas)
				|| TextUtils.isEmpty(accessKeySecret_paas)
				|| TextUtils.isEmpty(securityToken_paas)) {
			return false;
		}
		if(expiration_paas.compareTo(new Date())<=0) {
			return false;
		}
		return true;
	}
	/**
	 * @param userId  用户 id
	 * @param file  上传文件
	 * @param videoName  视频名称
	 * @param subjectName  专题名称（加在视频前面）
	 * @param callback   oss回调数据
	 * @param listener  oss上传进度监听
	 * @return 本地上传文件KEY
	 */
	@Override
	public String uploadAndBuildWebinar(String userId,final File file,
			String videoName, String subjectName,Callback callback,final ProgressListener listener) {
		if (!isEnable()) {
			log("PelvadorError:" + "ErrorMsg=请先初始化SDK");
			return "PelvadorError:ErrorMsg=请先初始化SDK";
		}
		String fileKey="";
		// getKey reports errors by returning a message string, so only a result starting with
		// demand/ is a usable key.
		if(!(fileKey=getKey(file)).startsWith("demand/")){//文件类型不支持
			return "文件类型错误";
		}
		// 如果文件正在上传不允许上传，，如果不在uploadList,或者得到为空，或者不在上传中，继续执行代码
		if(uploadList.containsKey(fileKey)){
			UploadPart upload=uploadList.get(fileKey);
			//文件在队列中且在上传，返回文件key
			if(upload!=null&&upload.isAlive()){
				log("PelvadorError:"+"ErrorMsg=文件正在上传");
				return fileKey;
			}
		}
		//检查用户是否存在
		if(!TextUtils.isEmpty(userId)){
			// A blank userId skips the check. A rejected user gets null rather than an error
			// string.
			if(!isUserLegal(userId)){
				return null;
			}
		}
		
		UploadPart upload=null;
		// Flash uploads get the saas credentials and bucket. H5 uploads get the paas ones plus
		// both create URLs and both key pairs.
		if(uploadType==1){
			upload=new FlashUploadPart(userId, file, callback, listener, fileKey, videoName, subjectName,
				endpoint, accessKeyId_saas, accessKeySecret_saas, securityToken_saas, bucketName_saas, createWebinarURL_saas, partSize, app_key_saas, secret_key_saas);
		}else{
			upload=new H5UploadPart(userId, file, callback, listener, fileKey, videoName, subjectName,
					endpoint, accessKeyId_paas, accessKeySecret_paas, securityToken_paas, bucketName_paas, createWebinarURL_saas, partSize,createWebinarURL_paas, app_key_saas, secret_key_saas , app_key_paas, secret_key_paas);
		}
		upload.start();
		// The thread is started before it is stored, and any earlier entry under this key is
		// replaced.
		uploadList.put(fileKey,upload);
		return fileKey;
	}
	  
	   /**
       * 判断用户ID是否合法
       *
     */
	 private boolean isUserLegal(String userId){
		 	// The saas key and secret used for signing are only set once init has run, so the
		 	// check is refused while disabled.
		 	if (!isEnable()) {
	            return false;
	        }
		 	long timemiles = System.currentTimeMillis();
        // Parameter names appear in alphabetical order, each followed by its value, between two
        // copies of the secret, matching the form fields sent below.
        String sign = secret_key_saas + "app_key" + app_key_saas + "auth_type"
                + 2 + "fields" + "third_user_id" +
                "signed_at" + timemiles + "user_id" + userId + secret_key_saas;
        sign = Md5Encode.getMD5(sign);
		HttpPost httppost = new HttpPost(userLegalURL);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("app_key", app_key_saas));
		params.add(new BasicNameValuePair("auth_type", String.valueOf(2)));
		params.add(new BasicNameValuePair("signed_at", String.valueOf(timemiles)));
		if (!TextUtils.isEmpty(userId)) {
			params.add(new BasicNameValuePair("user_id", userId));
		}
        params.add(new BasicNameValuePair("fields", "third_user_id"));
        params.add(new BasicNameValuePair("sign", sign));
        HttpClient httpClient=HttpClients.createDefault();
        HttpResponse response=null;
        try {
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			response = httpClient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			    String responseStr = EntityUtils.toString(response.getEntity());
					JSONObject jsonObj = new JSONObject(responseStr);
					int code=jsonObj.optInt("code");
					String msg=jsonObj.optString("msg");
					// Only body code 200 counts as legal. Any other code, an HTTP error or an
					// exception falls through to false.
					if(code==200){
						return true;
					}
				log("PelvadorError:" + "ErrorCode=" + code + " ErrorMsg=" + msg);
			}else{
				log("httpError:" + response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}
        return false;
   }
	/**
	 * 暂停上传
	 * 
	 * @return true 设置成功 false 设置失败
	 */
	@Override
	public boolean stopUpload(final String fileKey) {
		if(TextUtils.isEmpty(fileKey)){
			return false;
		}
		if (!isEnable()) {
			log("PelvadorError:" + "ErrorMsg=请先初始化SDK");
			return false;
		}
		if(uploadList.containsKey(fileKey)){
			UploadPart upload=uploadList.get(fileKey);
			if (upload!=null){
				// Returns true once a pause is requested on any stored entry, even if its thread
				// has already finished.
				upload.pause();
				return true;
			}
		}
		return false;
	}
	/**
	 * 取消上传
	 * @return true 设置成功 false 设置失败
	 */
	@Override
	public boolean abortUpload(final String fileKey) {
		if(TextUtils.isEmpty(fileKey)){
			return false;
		}
		if (!isEnable()) {
			log("PelvadorError:" + "ErrorMsg=请先初始化SDK");
			return false;
		}
		if(uploadList.containsKey(fileKey)){
			UploadPart upload=uploadList.get(fileKey);
			if (upload!=null){
				// The entry stays in uploadList after cancel. A later upload of the same file
				// starts a new part once this thread is no longer alive.
				upload.cancel();
				return true;
			}
		}
		return false;
	}
	/**
	 * 获取文件KEY
	 * @return
	 */
	@Override
	public String getKey(final File file) {
		if (file == null) {
			log("PelvadorError:" + "ErrorMsg=请设置上传文件");
			return "PelvadorError:ErrorMsg=请设置上传文件";
		}
		String fileName = file.getName();
		// A result of zero or less rejects names with no dot and names that start with a dot, such
		// as .mp4.
		int separatePos = fileName.lastIndexOf(".");
		if (separatePos <= 0) {
			log("PelvadorError:" + "ErrorMsg=上传文件格式不正确！");
			return "hallError:ErrorMsg=上传文件格式不正确！";
		}
		String name = fileName.substring(0, separatePos);
		// extension keeps the dot and the original case for the key, while ext drops the dot and
		// is lowercased for the check. For example, Clip.MP4 gives ext mp4 and key demand/ +
		// MD5("Clip") + .MP4.
		String extension = fileName.substring(separatePos);
		String ext = fileName.substring(separatePos+1).toLowerCase();
		if (!mimetypes.contains(ext)) {
			log("PelvadorError:" + "ErrorMsg=上传文件格式不正确，只支持音、视频类文件上传！");
			return "PelvadorError:ErrorMsg=上传文件格式不正确，只支持音、视频类文件上传！";
		}
		//上传文件名称、格式
		String fileKey="demand/"+Md5Encode.getMD5(name)+extension;
		return fileKey;
	}
	@Override
	public void log(String msg) {
		// Writes to standard output with a fixed prefix; every logged error in this class goes
		// through here.
		System.out.println("PelvadorLog: " + msg);
	}
}
