import com.aliyun.oss.event.ProgressEvent;
import com.aliyun.oss.event.ProgressListener;
import com.pelvador.toolkit.PelvadorUploadKit;
import com.pelvador.toolkit.UploadPart;

import java.io.File;

/**
 * A caller's part, as a short example: initialise the kit, upload a file and build a webinar from it.
 * Arguments: appKey secretKey type file [userId]
 */
public class UploadExample {
	public static void main(String[] args) throws Exception {
		PelvadorUploadKit kit = PelvadorUploadKit.getInstance();
		// The third argument is the upload type, parsed as an int; the tests pass 2 to upload to
		// the PaaS bucket.
		kit.initData(args[0], args[1], Integer.parseInt(args[2]));
		System.out.println("isEnable: " + kit.isEnable());
		// The key comes back before the upload ends, or an error text instead of a key, or null
		// for an unknown user.
		String key = kit.uploadAndBuildWebinar(args.length > 4 ? args[4] : null, new File(args[3]), "Example video",
				"Example", null, new ProgressListener() {
					public void progressChanged(ProgressEvent event) {
						System.out.println("progress: " + event.getEventType() + " " + event.getBytes());
					}

					public void webinarCreate(String filePath, String webinarId, String recordId) {
						System.out.println("webinarCreate: key=" + filePath + " webinarId=" + webinarId + " recordId=" + recordId);
					}
				});
		System.out.println("key: " + key);
		// the upload runs on its own thread, which ends once the webinar is built or the upload has failed
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof UploadPart) {
				// join has no time limit, so a stalled upload keeps the example running.
				thread.join();
			}
		}
	}
}
