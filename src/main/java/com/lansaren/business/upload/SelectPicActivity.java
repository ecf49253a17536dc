/*
 * Starts the gallery picker, and when an image comes back, copies its content Uri into a new file
 * in the cache directory. The caller then gets a plain file path, the kind UploadUtil.uploadFile
 * takes. A cancelled pick leaves this screen open, and so does a failed copy, which also shows a
 * toast.
 */
package com.lansaren.business.upload;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.lansaren.business.ParentActivity;
import com.lansaren.business.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick an image from the gallery and returns RESULT_OK with the extra "photo_path",
 * a readable copy of that image in the app's cache. The result carries no data Uri.
 */
public class SelectPicActivity extends ParentActivity {
    /**
     * Request code that identifies the picker's result in onActivityResult.
     */
    private static final int PICK_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_pic);
    }

    public void pickPhoto(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other requests, cancellations and replies without a Uri are ignored, so the
        // screen stays open for another pick.
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            // The millisecond timestamp gives each copy its own file name, so earlier copies are
            // not overwritten.
            File photo = new File(getCacheDir(), "photo_" + System.currentTimeMillis());
            copy(data.getData(), photo);
            Intent result = new Intent();
            result.putExtra("photo_path", photo.getAbsolutePath());
            setResult(RESULT_OK, result);
            finish();
        } catch (IOException e) {
            Toast.makeText(this, "无法读取图片", Toast.LENGTH_LONG).show();
        }
    }

    private void copy(Uri uri, File target) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            // openInputStream may return null; turning that into an IOException sends it to the
            // same toast as a read failure.
            throw new IOException("no stream for " + uri);
        }
        OutputStream out = new FileOutputStream(target);
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.close();
        in.close();
    }
}
