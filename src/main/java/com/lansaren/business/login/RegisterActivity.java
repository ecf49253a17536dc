/*
 * Collects a business registration and submits it. Five text fields are edited in EntorActivity
 * and come back as a result Uri, routed by request code 1 to 5, which each button carries as its
 * tag. The ID card and licence pictures are picked through SelectPicActivity, cropped, saved and
 * uploaded by UploadUtil. uploadType links the pick, the upload and the preview. The server's
 * returned picture names fill card_pic and license_pic. regist() posts all seven values with the
 * token once none of them is empty.
 */
package com.lansaren.business.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansaren.business.ParentActivity;
import com.lansaren.business.R;
import com.lansaren.business.annex.TwitterRestClient;
import com.lansaren.business.order.EntorActivity;
import com.lansaren.business.upload.SelectPicActivity;
import com.lansaren.business.upload.network.UploadUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 */
public class RegisterActivity extends ParentActivity implements UploadUtil.OnUploadProcessListener {

    private ProgressDialog progressDialog;

    /**
     * Request codes: 6 returns a nickname and TO_SELECT_PHOTO (3) returns a picked picture path;
     * codes 1 to 5 come from the edit buttons' tags.
     */
    private static final int MODIFY_NICK_NAME = 6;
    private String picPath = null;
    /**
     * These "what" codes tag the messages handled by handler.
     */
    protected static final int TO_UPLOAD_FILE = 1;
    protected static final int UPLOAD_FILE_DONE = 2;
    public static final int TO_SELECT_PHOTO = 3;
    private static final int UPLOAD_INIT_PROCESS = 4;
    private static final int UPLOAD_IN_PROCESS = 5;


    /**
     * Each value starts as "" in onCreate, and regist() treats "" as missing. card_pic and
     * license_pic hold the picture names returned by the server, not local paths.
     */
    private String company_name, brand_name, company_address, card_pic, license_pic, contact, contact_number;

    private String nickname;
    private Button brand_name_btn;
    private Button company_name_btn;
    private Button company_address_btn;
    private ImageView card_pic_img, license_pic_img;
    private Bitmap card_pic_img_bitmap, license_pic_img_bitmap;
    private Button card_pic_btn, license_pic_btn;

    private Button contact_btn;

    private Button contact_number_btn;

    /**
     * Lets the anonymous callbacks below reach this activity for toasts and finish().
     */
    final RegisterActivity activity = this;

    /**
     * Either "card_pic" or "license_pic", set by the picker buttons. It is sent as "type" with the
     * upload and chooses which preview is updated.
     */
    private String uploadType = "";

    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        // Starting from "" rather than null lets regist() call equals() on every field before it
        // has been edited.
        company_name = "";
        brand_name = "";
        company_address = "";
        card_pic = "";
        license_pic = "";
        contact = "";
        contact_number = "";
        progressDialog = new ProgressDialog(this);
        imageLoader = ImageLoader.getInstance();
        company_name_btn = (Button) findViewById(R.id.company_name_btn);
        brand_name_btn = (Button) findViewById(R.id.brand_name_btn);
        company_address_btn = (Button) findViewById(R.id.company_address_btn);
        card_pic_img = (ImageView) findViewById(R.id.card_pic_img);
        license_pic_img = (ImageView) findViewById(R.id.license_pic_img);
        card_pic_btn = (Button) findViewById(R.id.card_pic_btn);
        license_pic_btn = (Button) findViewById(R.id.license_pic_btn);
        contact_btn = (Button) findViewById(R.id.contact_btn);
        contact_number_btn = (Button) findViewById(R.id.contact_number_btn);

    }

    //编辑信息
    public void edit(View view){
        // The button's tag must parse as an int, and that number becomes the request code; for
        // example, tag "2" sends the result to brand_name. A non-numeric tag throws
        // NumberFormatException. The button text is passed as the editor's title.
        Button btn = (Button)view;
        Intent intent = new Intent(this, EntorActivity.class);
        intent.putExtra("title", btn.getText());
        startActivityForResult(intent, Integer.parseInt(view.getTag().toString()));
    }


     /*
    回调
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A returned photo path is not uploaded here; TO_UPLOAD_FILE is queued on handler, which
        // then calls toUploadFile().
        if (resultCode == RESULT_OK && requestCode == TO_SELECT_PHOTO) {
            picPath = data.getStringExtra("photo_path");
            if (picPath != null) {
                handler.sendEmptyMessage(TO_UPLOAD_FILE);
            }
        } else if (resultCode == RESULT_OK && requestCode == MODIFY_NICK_NAME) {
            // Request code 6 stores the result Uri's text as the nickname.
            Uri uri = data.getData();
            String string =uri.toString();
            nickname=string;
        }
        super.onActivityResult(requestCode, resultCode, data);
        // For any request, a non-empty Uri string is routed by request code; for example, code 5
        // sets company_address and its label. Codes outside 1 to 5 change nothing here.
        if (data != null) {
            Uri resultUri = data.getData();
            if (resultUri != null) {
                String string = resultUri.toString();
                if (!string.equals("")) {

                    switch (requestCode) {
                        case 1:
                            company_name = string;
                            ((TextView) findViewById(R.id.company_name_lab)).setText(string);
                            break;
                        case 2:
                            brand_name = string;
                            ((TextView) findViewById(R.id.brand_name_lab)).setText(string);
                            break;
                        case 3:
                            contact = string;
                            ((TextView) findViewById(R.id.contact_lab)).setText(string);
                            break;
                        case 4:
                            contact_number= string;
                            ((TextView) findViewById(R.id.contact_number_lab)).setText(string);
                            break;
                        case 5:
                            company_address = string;
                            ((TextView) findViewById(R.id.company_address_lab)).setText(string);
                            break;
                    }
                }
            }
        }
    }

    //注册
    public void regist(View view) {

        // Fields are checked in a fixed order, pictures first; only the first empty one is
        // reported, and nothing is sent until all seven are filled.
        if (card_pic.equals("")) {
            Toast.makeText(this, "请上传身份证图片", Toast.LENGTH_LONG).show();
        } else if (license_pic.equals("")) {
            Toast.makeText(this, "请上传执照图片", Toast.LENGTH_LONG).show();
        } else if (company_name.equals("")) {
            Toast.makeText(this, "公司名必填", Toast.LENGTH_LONG).show();
        } else if (brand_name.equals("")) {
            Toast.makeText(this, "品牌名必填", Toast.LENGTH_LONG).show();
        }else if (company_address.equals("")) {
            Toast.makeText(this, "公司地址必填", Toast.LENGTH_LONG).show();
        }else if (contact.equals("")) {
            Toast.makeText(this, "联系人必填", Toast.LENGTH_LONG).show();
        }else if (contact_number.equals("")) {
            Toast.makeText(this, "联系电话必填", Toast.LENGTH_LONG).show();
        } else {
            RequestParams params = new RequestParams();
            params.add("company_name", company_name);
            params.add("brand_name", brand_name);
            params.add("company_address", company_address);
            params.add("card_pic", card_pic);
            params.add("license_pic", license_pic);
            params.add("contact", contact);
            params.add("contact_number", contact_number);
            params.add("token", dataApp.getToken());

            // A response code of 220 means the data was accepted, and the screen closes. Any other
            // code shows the server's message, and a response without the expected keys is shown
            // raw.
            TwitterRestClient.post(urlT + "?r=v2_1_0/member-business/save", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response.getInt("code") == 220) {
                            Toast.makeText(activity, "信息已提交,请耐心等待", Toast.LENGTH_LONG).show();
                            activity.finish();
                        } else {
                            Toast.makeText(activity, response.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity, response.toString(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

    }

    /**
     * uploadType is set before the picker starts so that the upload and preview that follow are
     * tagged as the ID card.
     */
    public void card_pic(View view) {
        uploadType = "card_pic";
        Intent intent = new Intent(activity, SelectPicActivity.class);
        startActivityForResult(intent, TO_SELECT_PHOTO);
    }

    /**
     * Same flow as card_pic, but it tags the upload as the licence picture.
     */
    public void license_pic(View view) {
        uploadType = "license_pic";
        Intent intent = new Intent(activity, SelectPicActivity.class);
        startActivityForResult(intent, TO_SELECT_PHOTO);
    }


    /**
     * Center-crops the picked image to 512x512, saves it as <millis>.jpg on external storage and
     * uploads that file. For example, a 2000x1500 photo is scaled to about 683x512 and then
     * cropped to 512x512. The photo is decoded at the largest power-of-two reduction that keeps
     * its short side at 512 or more; a file that is no picture stops here with a toast.
     */
    private void toUploadFile() {
        progressDialog.setMessage("正在上传文件...");
        progressDialog.show();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // This first decode reads only the width and height, without loading pixels, so that the
        // sample size can be chosen before the real decode.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(this.picPath, opts);
        // Short side divided by 512, at least 1. For example, a 3000x4000 photo gives 3000/512 =
        // 5; the decoder uses 4, so 750x1000 is decoded. A picture smaller than 512 gives 0, which
        // becomes 1.
        opts.inSampleSize = Math.max(1, Math.min(opts.outWidth, opts.outHeight) / 512);
        opts.inJustDecodeBounds = false;
        Bitmap pic = BitmapFactory.decodeFile(this.picPath, opts);
        if (pic == null) {
            progressDialog.dismiss();
            Toast.makeText(activity, "图片无法读取", Toast.LENGTH_LONG).show();
            return;
        }
        pic = ThumbnailUtils.extractThumbnail(pic, 512, 512);

        File extDir = Environment.getExternalStorageDirectory();
        String filename = System.currentTimeMillis() + ".jpg";
        File fullFilename = new File(extDir, filename);
        // picPath now names the cropped copy, so the upload below sends that file rather than the
        // picked original.
        this.picPath = fullFilename.toString();
        saveImg(pic, picPath);
        if (uploadType.equals("card_pic")) {
            card_pic_img_bitmap = pic;
        }else{
            card_pic_img_bitmap = pic;
        }

        // The shared UploadUtil instance gets this activity as its listener on each upload; the
        // file goes in the part named "pic", with "type" and "token" as form fields.
        UploadUtil uploadUtil = UploadUtil.getInstance();
        uploadUtil.setOnUploadProcessListener(this);
        Map<String, String> params = new HashMap<>();
        params.put("type", uploadType);
        params.put("token", dataApp.getToken());
        uploadUtil.uploadFile(picPath, "pic", urlT + "?r=v2_1_0/member-business/upload", params);
    }

    /**
     * Replaces any existing file at picName with a JPEG at quality 100 and closes the stream in
     * finally. Write errors are only printed, so toUploadFile() goes on to the upload even if
     * saving failed.
     */
    public void saveImg(Bitmap bm, String picName) {
        try {
            File f = new File(picName);
            if (f.exists()) {
                f.delete();
            }
            FileOutputStream out = new FileOutputStream(f);
            try {
                bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onUploadDone(int responseCode, String message) {

        // An upload counts as stored only when UploadUtil reports 1 and the server's JSON has code
        // 220. Then the image caches are cleared and datas.pic is saved; any type other than
        // "card_pic" fills license_pic.
        boolean stored = false;
        if (responseCode == 1) {
            JSONObject json_result;
            try {
                json_result = new JSONObject(message);
                Log.e("----", json_result.toString());
                if (json_result.getInt("code") == 220) {
                    imageLoader.clearMemoryCache();
                    imageLoader.clearDiskCache();
                    JSONObject datas = json_result.getJSONObject("datas");
                    if (datas.getString("type").equals("card_pic")) {
                        card_pic = datas.getString("pic");
                    }else{
                        license_pic = datas.getString("pic");
                    }
                    stored = true;
                } else {
                    Toast.makeText(activity, json_result.toString(), Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }
        // The dialog is dismissed whatever the outcome. The preview update goes through the
        // handler, only for a picture the server stored.
        progressDialog.dismiss();
        Message msg = Message.obtain();
        msg.what = UPLOAD_FILE_DONE;
        msg.arg1 = responseCode;
        msg.obj = message;
        if (stored) handler.sendMessage(msg);
    }

    @Override
    public void onUploadProcess(int uploadSize) {
        // Passes the reported upload size to handler in arg1.
        Message msg = Message.obtain();
        msg.what = UPLOAD_IN_PROCESS;
        msg.arg1 = uploadSize;
        handler.sendMessage(msg);
    }

    @Override
    public void initUpload(int fileSize) {

        // Passes the total file size to handler in arg1 before the upload begins.
        Message msg = Message.obtain();
        msg.what = UPLOAD_INIT_PROCESS;
        msg.arg1 = fileSize;
        handler.sendMessage(msg);
    }

    /**
     * Created with the activity, so it handles messages on the thread that built the activity.
     * TO_UPLOAD_FILE starts the crop and upload, and UPLOAD_FILE_DONE shows the stored picture in
     * the preview that uploadType selects.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TO_UPLOAD_FILE:
                    toUploadFile();
                    break;
                case UPLOAD_FILE_DONE:

                    // uploadType is read when the message arrives, so it still refers to the most
                    // recent picker button pressed.
                    if (uploadType.equals("card_pic")) {
                        card_pic_img.setImageBitmap(card_pic_img_bitmap);
                    } else {
                        license_pic_img.setImageBitmap(card_pic_img_bitmap);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

}
