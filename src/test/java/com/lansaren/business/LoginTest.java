/*
 * Covers code login and sign-up against the test backend, reading each step through toasts, button
 * states and stored preferences. loginWithCode drives LoginActivity from the phone entry to the
 * login tap, and the tests then follow where the login leads: stored and restored for a known
 * business, refused for missing fields or a wrong code, and on to RegisterActivity for an unknown
 * phone. Sign-up values come from EntorActivity screens and pictures from SelectPicActivity, and
 * their answers are passed back to the form by hand with receiveResult. The form names one missing
 * value at a time, starting with the ID card picture.
 */
package com.lansaren.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;

import com.lansaren.business.login.LoginActivity;
import com.lansaren.business.login.RegisterActivity;
import com.lansaren.business.login.WaitActivity;
import com.lansaren.business.order.EntorActivity;
import com.lansaren.business.upload.SelectPicActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

public class LoginTest extends AppTest {
    /**
     * A phone that the backend knows no business for, so its login leads to sign-up and, once
     * signed up, to WaitActivity.
     */
    private static final String NEW_PHONE = "13900009999";

    /**
     * Checks that the code button turns on once a phone is typed and shows a 60-second countdown
     * after the tap, then waits for the sent toast. It then types the backend's code or a wrong
     * one and taps login without waiting for the reply.
     */
    private LoginActivity loginWithCode(String phone, boolean rightCode) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(login.findViewById(R.id.loginbt).isEnabled());
        type(login, R.id.username, phone);
        assertTrue(login.findViewById(R.id.securityCodeBtn).isEnabled());
        click(login, R.id.securityCodeBtn);
        assertEquals("正在获取(60s)", text(login, R.id.securityCodeBtn));
        waitForToast("验证码已发送");
        type(login, R.id.pass, rightCode ? backend.codeFor(phone) : "000000x");
        click(login, R.id.loginbt);
        return login;
    }

    @Test
    public void approvedBusinessLogsInAndStaysLoggedInAfterRestart() throws Exception {
        final LoginActivity login = loginWithCode(BUSINESS_PHONE, true);
        // The login screen finishes once the login succeeds, and the user JSON and token then sit
        // in the "loginuser" preferences.
        waitFor(login::isFinishing);
        SharedPreferences stored = login.getSharedPreferences("loginuser", Context.MODE_PRIVATE);
        assertEquals("喜临门婚车", new JSONObject(stored.getString("user", "{}")).getString("brand_name"));
        assertEquals(stored.getString("token", null), app().getToken());
        // No log line tagged "login" may contain the token.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.tag.equals("login") && item.msg.contains(app().getToken()));
        }

        // Clearing the in-memory login and rerunning onCreate must restore both the user and the
        // token from the preferences.
        app().setUser(null);
        app().setToken(null);
        app().onCreate();
        assertEquals("13800000001", app().getLoginUser().getString("contact_number"));
        assertNotNull(app().getToken());
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongCode() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A phone with no code is refused by a toast, and the login button stays usable.
        type(login, R.id.username, BUSINESS_PHONE);
        click(login, R.id.loginbt);
        assertEquals("请输入完整信息.", toast());
        assertTrue(login.findViewById(R.id.loginbt).isEnabled());

        type(login, R.id.username, "");
        assertFalse(login.findViewById(R.id.securityCodeBtn).isEnabled());

        // A wrong code keeps the screen open and stores no user.
        final LoginActivity wrong = loginWithCode(BUSINESS_PHONE, false);
        waitForToast("验证码错误");
        assertFalse(wrong.isFinishing());
        assertNull(app().getLoginUser());

        // No answer at all turns the button back on too.
        backend.stop();
        // The login button stays off while the request is out.
        click(wrong, R.id.loginbt);
        assertFalse(wrong.findViewById(R.id.loginbt).isEnabled());
        waitFor(() -> wrong.findViewById(R.id.loginbt).isEnabled());
    }

    @Test
    public void newPhoneSignsUpAndThenWaitsForReview() throws Exception {
        // Logging in with the new phone finishes into RegisterActivity and keeps no user.
        LoginActivity login = loginWithCode(NEW_PHONE, true);
        waitFor(login::isFinishing);
        final RegisterActivity register = next(RegisterActivity.class);
        assertNull(app().getLoginUser());

        click(register, R.id.card_pic_btn);
        upload(register, R.id.card_pic_img);
        click(register, R.id.license_pic_btn);
        upload(register, R.id.license_pic_img);
        // With both pictures uploaded, the next missing value is the company name.
        clickText(register, "提交");
        assertEquals("公司名必填", toast());

        // With these four text fields filled, the contact number is the only value still missing.
        enter(register, R.id.company_name_btn, "填写公司名称", "上海新人婚车有限公司");
        enter(register, R.id.brand_name_btn, "填写品牌名称", "新人婚车");
        enter(register, R.id.contact_btn, "填写联系人", "周先生");
        enter(register, R.id.company_address_btn, "填写公司地址", "上海市长宁区1号");
        clickText(register, "提交");
        assertEquals("联系电话必填", toast());
        enter(register, R.id.contact_number_btn, "填写手机号", NEW_PHONE);
        assertEquals(NEW_PHONE, text(register, R.id.contact_number_lab));

        // Back from the entry screen keeps the old value.
        click(register, R.id.brand_name_btn);
        // The entry screen is started for a result, so its cancelled answer is passed back by
        // hand, and the brand name must stay as it was.
        Intent entry = shadowOf(register).getNextStartedActivityForResult().intent;
        EntorActivity cancelled = Robolectric.buildActivity(EntorActivity.class, entry).setup().get();
        clickText(cancelled, "返回");
        shadowOf(register).receiveResult(entry, shadowOf(cancelled).getResultCode(), shadowOf(cancelled).getResultIntent());
        assertEquals("新人婚车", text(register, R.id.brand_name_lab));

        // With every value present, the form is sent, shows the waiting toast and closes.
        clickText(register, "提交");
        waitForToast("信息已提交,请耐心等待");
        assertTrue(register.isFinishing());

        // Logging in again with a phone that is under review starts WaitActivity.
        LoginActivity again = loginWithCode(NEW_PHONE, true);
        waitFor(() -> started(WaitActivity.class) != null);
    }

    /** Real picture decoding, so a file that is no picture is told apart. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firstMissingSignUpValueIsTheIdCardPictureEvenAfterARefusedUpload() throws Exception {
        // On an empty form, the first value asked for is the ID card picture.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        clickText(register, "提交");
        assertEquals("请上传身份证图片", toast());

        click(register, R.id.card_pic_btn);
        // A JSON file chosen as the picture fails to decode and is refused by a toast.
        choose(register, new File("stubs/backend/seed.json"));
        waitForToast("图片无法读取");

        // With an expired token, a real picture's upload is refused and the toast shows the
        // backend's JSON reply with code 301. The submit then still asks for the ID card picture,
        // so a refused upload is not kept.
        app().setToken("expired");
        click(register, R.id.card_pic_btn);
        choose(register, new File("stubs/backend/img/car.png"));
        waitFor(() -> toast().startsWith("{"));
        assertEquals(301, new JSONObject(toast()).getInt("code"));
        clickText(register, "提交");
        assertEquals("请上传身份证图片", toast());
    }

    /** Types a value into the entry screen the field button opens and hands it back. */
    private void enter(RegisterActivity register, int button, String title, String value) {
        click(register, button);
        Intent entry = shadowOf(register).getNextStartedActivityForResult().intent;
        // Each field button opens EntorActivity titled after it. Only the phone title gets the
        // phone input type, and finish stays off until text is typed.
        assertEquals(title, entry.getStringExtra("title"));
        EntorActivity screen = Robolectric.buildActivity(EntorActivity.class, entry).setup().get();
        EditText field = (EditText) screen.findViewById(R.id.editText);
        assertEquals(title.equals("填写手机号"), field.getInputType() == InputType.TYPE_CLASS_PHONE);
        assertFalse(screen.findViewById(R.id.finish).isEnabled());
        field.setText(value);
        click(screen, R.id.finish);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(register).receiveResult(entry, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
    }

    /** Picks the placeholder car picture in SelectPicActivity and waits for its upload preview. */
    private void upload(RegisterActivity register, final int preview) throws Exception {
        choose(register, new File("stubs/backend/img/car.png"));
        // The preview image is set only some time after the choice, so the test waits for it.
        waitFor(() -> ((ImageView) register.findViewById(preview)).getDrawable() != null);
    }

    /** Picks a file in SelectPicActivity and hands it back to the sign-up form. */
    private static void choose(RegisterActivity register, File file) {
        // The form started SelectPicActivity for a result. Choosing from the album starts one more
        // activity for a result, which is answered here with the file's URI.
        Intent pick = shadowOf(register).getNextStartedActivityForResult().intent;
        SelectPicActivity select = Robolectric.buildActivity(SelectPicActivity.class, pick).setup().get();
        clickText(select, "从相册选择");
        Intent gallery = shadowOf(select).getNextStartedActivityForResult().intent;
        shadowOf(select).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file.getAbsoluteFile())));
        Intent result = shadowOf(select).getResultIntent();
        // SelectPicActivity answers with no URI but a readable photo_path extra, and that answer
        // is handed on to the form.
        assertNull(result.getData());
        assertTrue(new File(result.getStringExtra("photo_path")).canRead());
        shadowOf(register).receiveResult(pick, Activity.RESULT_OK, result);
    }
}
