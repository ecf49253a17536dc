/*
 * Sends one file plus string fields as a single multipart/form-data POST. uploadFile checks that
 * the file exists and starts a worker thread. upload writes the field parts, the file part and the
 * closing boundary, then reads the reply, and done hands back the outcome. A single shared
 * instance holds one listener, which must be set before uploadFile, since even the missing-file
 * case calls it.
 */
package com.lansaren.business.upload.network;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * Uploads one file with its form fields as a multipart POST on a thread of its own. The listener
 * hears the file size, the bytes sent and the end: 1 with the reply body when the server answered
 * 200, another code with the error otherwise. The calls come on the main thread, where the
 * listener may show them.
 */
public class UploadUtil {
    public static final int UPLOAD_SUCCESS_CODE = 1;
    public static final int UPLOAD_FILE_NOT_EXISTS_CODE = 2;
    public static final int UPLOAD_SERVER_ERROR_CODE = 3;

    private static final String LINE_END = "\r\n";
    /**
     * Created eagerly, this instance is shared by every caller, and so is the listener field.
     */
    private static final UploadUtil uploadUtil = new UploadUtil();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnUploadProcessListener onUploadProcessListener;

    public interface OnUploadProcessListener {
        void onUploadDone(int responseCode, String message);

        void onUploadProcess(int uploadSize);

        void initUpload(int fileSize);
    }

    private UploadUtil() {
    }

    public static UploadUtil getInstance() {
        return uploadUtil;
    }

    public void setOnUploadProcessListener(OnUploadProcessListener onUploadProcessListener) {
        this.onUploadProcessListener = onUploadProcessListener;
    }

    public void uploadFile(final String filePath, final String fileKey, final String requestURL,
                           final Map<String, String> param) {
        final File file = new File(filePath);
        if (!file.exists()) {
            // This report is made at once on the caller's thread, and no upload thread is started.
            onUploadProcessListener.onUploadDone(UPLOAD_FILE_NOT_EXISTS_CODE, "文件不存在");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(file, fileKey, requestURL, param);
            }
        }).start();
    }

    private void done(final int responseCode, final String message) {
        // The listener is captured when the outcome is known, so the posted call goes to whichever
        // listener was set at that moment.
        final OnUploadProcessListener listener = onUploadProcessListener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUploadDone(responseCode, message);
            }
        });
    }

    private void upload(File file, String fileKey, String requestURL, Map<String, String> param) {
        // Using a random UUID as the boundary makes it very unlikely that the separator matches
        // text in the fields or the file bytes.
        String boundary = UUID.randomUUID().toString();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            StringBuilder fields = new StringBuilder();
            if (param != null) {
                for (Map.Entry<String, String> entry : param.entrySet()) {
                    // Each field part is "--" plus the boundary, a Content-Disposition line naming
                    // the key, a blank line, then the value and a CRLF.
                    fields.append("--").append(boundary).append(LINE_END)
                            .append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"")
                            .append(LINE_END).append(LINE_END)
                            .append(entry.getValue()).append(LINE_END);
                }
            }
            // After this part header and its blank line the raw file bytes follow; the part's type
            // is always declared as image/jpeg.
            fields.append("--").append(boundary).append(LINE_END)
                    .append("Content-Disposition: form-data; name=\"").append(fileKey)
                    .append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END)
                    .append("Content-Type: image/jpeg").append(LINE_END).append(LINE_END);
            out.write(fields.toString().getBytes("UTF-8"));

            final OnUploadProcessListener listener = onUploadProcessListener;
            // The size is posted before any bytes are sent, so the listener can measure progress
            // against it.
            final int fileSize = (int) file.length();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.initUpload(fileSize);
                }
            });
            InputStream is = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int sent = 0;
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                sent += len;
                final int uploaded = sent;
                // Progress is posted once per chunk as a running total: a 10,000-byte file reports
                // 4,096, then 8,192, then 10,000.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUploadProcess(uploaded);
                    }
                });
            }
            is.close();
            // The leading CRLF ends the file data, and the boundary followed by "--" closes the
            // whole body.
            out.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
            out.flush();
            out.close();

            int code = conn.getResponseCode();
            // Only 200 counts as success; any other code, even another 2xx, is reported as a
            // server error with the code in the message.
            if (code == 200) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // The buffer and len are reused to read the whole reply into memory, which is then
                // decoded as UTF-8.
                while ((len = in.read(buffer)) != -1) {
                    body.write(buffer, 0, len);
                }
                in.close();
                done(UPLOAD_SUCCESS_CODE, body.toString("UTF-8"));
            } else {
                done(UPLOAD_SERVER_ERROR_CODE, "上传失败: code=" + code);
            }
            conn.disconnect();
        } catch (IOException e) {
            // Failures while connecting, writing or reading all end here and are reported as a
            // server error with the exception message.
            done(UPLOAD_SERVER_ERROR_CODE, "上传失败: " + e.getMessage());
        }
    }
}
