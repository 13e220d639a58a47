/*
 * Shows the guide screen where the user can log in with the device's own phone number, go to the
 * regular login page or go to registration. On creation it fills in the view, prepares the
 * permission dialog and shows the privacy agreement dialog until it has been accepted once. Phone
 * login needs the phone-state permission (request code 34). It derives a password from the phone
 * number and a device identifier and hands both to LoginController, whose callback saves a login
 * history entry. The callback then queries the user's devices, stores the first one in the shared
 * user info and opens MainActivity.
 */
package com.jaltato.zuanbaocar.activitys;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.zuanbaocar.PhoneApplication;
import com.jaltato.zuanbaocar.R;
import com.jaltato.zuanbaocar.bean.DeviceInfo;
import com.jaltato.zuanbaocar.bean.LoginHistory;
import com.jaltato.zuanbaocar.common.SessionInfo;
import com.jaltato.zuanbaocar.db.DatabaseManager;
import com.jaltato.zuanbaocar.http.DeviceHttpClient;
import com.jaltato.zuanbaocar.http.interfaces.HttpResultListener;
import com.jaltato.zuanbaocar.interfaces.ILoginPagerCallback;
import com.jaltato.zuanbaocar.log.LogUtils;
import com.jaltato.zuanbaocar.login.LoginController;
import com.jaltato.zuanbaocar.utils.ToastUtils;
import com.jaltato.zuanbaocar.views.CustomDialog;
import com.jaltato.zuanbaocar.views.CustomPromissDialog;
import com.jaltato.zuanbaocar.views.LoadingDialog;

import java.util.List;

public class GuideLoginActivity extends AppCompatActivity {

    /**
     * Number read from the SIM at startup and again after the phone-state permission is granted;
     * loginWithPhone uses it only when it has exactly 11 characters, otherwise it reads it again.
     */
    private String phoneNumber ;
    protected PhoneApplication app ;
    //手机号
    public static final String PHONE_NUMBER_PATTERN = "^((13[0-9])|(14[0-7])|(15[0-3,5-9])|(17[0-8])|(18[0-9])|(16[0-9])|(19[0-9]))\\d{8}$";
    private TextView welcomeText;
    private CustomDialog userAgreementDialog;//用户协议
    private LoginController loginController;
    //权限已授予的状态值
    private static final int GRANTED_FLAG = 1 ;
    /**
     * Holds the state of each requested permission by request code; loginWithPhone treats state
     * GRANTED_FLAG for code 34 as permission to read the phone.
     */
    private CustomPromissDialog permissionDialog ;

    private DeviceHttpClient httpRequestManager;
    //加载框的对话框
    private LoadingDialog loadingDialog = null ;
    /**
     * Stores a history row for each successful password login.
     */
    private DatabaseManager historyDatabase ;

    private Button phoneRegisterButton ;
    private TextView phoneText ;
    private Context activityContext ;
    // 设置请求返回对象
    private ILoginPagerCallback loginCallback = new ILoginPagerCallback() {
        // Runs when LoginController reports success. It records the login, shows a non-cancelable
        // loading dialog, then asks the server for the user's bound devices before leaving this
        // screen.
        @Override
        public void passwordLoginSuccess() {
            // 密码登录成功保存登录记录
            LoginHistory history = new LoginHistory(app.userInfo.userName,app.userInfo.password,"登录账户",System.currentTimeMillis());
            // The entry is built from app.userInfo, so LoginController must have filled userName
            // and password before calling back.
            historyDatabase.insertLoginHistory(history ,0);

            // Created lazily and reused; both search callbacks set it back to null after
            // dismissing, so a later login builds a fresh one.
            if(loadingDialog == null){
                loadingDialog = new LoadingDialog(GuideLoginActivity.this,R.style.progressDialog);
            }
            // 展示登录Loading框
            loadingDialog.setCanceledOnTouchOutside(false);
            // Any exception from show() is swallowed, so the device search still starts even if
            // the dialog cannot be displayed.
            try{
                loadingDialog.show();
            }catch (Exception ee){

            }

            // 查询当前用户绑定的设备
            httpRequestManager.searchDevices(Integer.parseInt(app.getUserId()), 0, new HttpResultListener.HttpSearchDeviceListener() {
                // A failed device search still counts as a logged-in session: the user goes to
                // MainActivity with the device fields left as they were.
                @Override
                public void fail(String message) {
                    //隐藏登录的loading框
                    if(loadingDialog != null ){
                        // The dialog is only dismissed and cleared when it is showing; if it never
                        // appeared, the reference is kept for reuse.
                        if(loadingDialog.isShowing()){
                            loadingDialog.dismiss();
                            loadingDialog = null ;
                        }
                    }
                    Toast.makeText(GuideLoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(GuideLoginActivity.this, MainActivity.class);
                    // The new task flag together with finish() leaves MainActivity without this
                    // screen behind it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void success(List<DeviceInfo> deviceInfos) {
                    //隐藏登录的loading框
                    if(loadingDialog != null ){
                        if(loadingDialog.isShowing()){
                            loadingDialog.dismiss();
                            loadingDialog = null ;
                        }
                    }
                    // 说明当前用户添加的车
                    if(deviceInfos.size() == 0){
                        // An empty list clears the device number and extra, so MainActivity sees
                        // no device even if an earlier session had set one.
                        app.userInfo.hasDevice = false;
                        Toast.makeText(GuideLoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                        app.userInfo.deviceExtra = "";
                        app.userInfo.deviceNumber = "";
                        app.userInfo.hasDevice = false ;
                    }else{
                        // Only the first returned device is used; deviceExtra is not touched in
                        // this branch.
                        DeviceInfo info =  deviceInfos.get(0);
                        app.userInfo.hasDevice = true ;
                        app.userInfo.deviceNumber = info.getBindNumber();
                        Toast.makeText(GuideLoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    }
                    Intent intent = new Intent(GuideLoginActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            });
        }

        @Override
        public void passwordLoginFail(String message) {
            // The controller's message is shown and the user stays on this screen to retry.
            Toast.makeText(GuideLoginActivity.this,message,Toast.LENGTH_SHORT).show();
        }
    };


    @Override
    public void onBackPressed() {
        // Back does not return to an earlier screen: after finishing, it opens the launcher and
        // then ends the whole process.
        super.onBackPressed();
        finish();
        Intent i = new Intent( Intent.ACTION_MAIN ) ;
        i.addCategory( Intent.CATEGORY_HOME ) ;
        i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) ;
        startActivity( i ) ;
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: activityContext and app must be assigned before initViews and
        // showPrivacyDialog, which use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_login);
        historyDatabase = DatabaseManager.getInstance(this);
        httpRequestManager = DeviceHttpClient.getInstance(this);
        activityContext = this ;

        ImmersionBar.with(this).init();
        app = (PhoneApplication)getApplication() ;

        initViews();

        initPermissionDialog();

        showPrivacyDialog();
        loginController = new LoginController(app,loginCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.spUtils.getInt("sp_user_firast_protatol",0);
    }

    /*获取手机号*/
    @SuppressLint("MissingPermission")
    private String getPhoneNumber(Context context){
        // Returns null when the telephony service is missing or the read throws, and may return an
        // empty string if the SIM holds no number; callers check the length before use.
        TelephonyManager tm =  (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = null ;
        if (tm != null) {
            try{
                phoneNumber = tm.getLine1Number();
            }catch (Exception e){
                LogUtils.i("dev","getPhone -erorr" + e.getMessage());
            }
        }
        LogUtils.i("dev","getPhone ---> " + phoneNumber);
        return phoneNumber;
    }

    @SuppressLint("MissingPermission")
    private String getDeviceId(Context context){
        // Picks the identifier by API level. Q and above use ANDROID_ID, M to P use the IMEI of
        // slot 0, and older versions use the single-slot call. An exception falls back to
        // ANDROID_ID.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String androidId = "";
        try {
            if (null != manager) {
                // Android 10 及以上改用 ANDROID_ID
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    androidId = manager.getDeviceId(0);
                } else {
                    androidId = manager.getDeviceId();
                }
            }
            // Only whether a value exists is logged: "***" or an empty string, never the
            // identifier itself.
            LogUtils.print("dev", "getAndriodID222 ---> " + (TextUtils.isEmpty(androidId) ? "" : "***"));
        } catch (Exception exception) {
            LogUtils.print("dev", "getAndriodID ---> " + (TextUtils.isEmpty(androidId) ? "" : "***"));
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        LogUtils.print("dev", "getAndriodID ---> " + (TextUtils.isEmpty(androidId) ? "" : "***"));
        // A null or empty result is turned into "", so the caller's trim() cannot hit a null.
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        } else {
            return "";
        }
    }

    /**
     *
     * 手机号登录
     * */
    private void loginWithPhone(){
        // When code 34 is already granted, it validates the number and logs in. Otherwise it
        // queues the phone-state permission in the dialog and shows the dialog. The user then has
        // to tap the button again after granting.
        if(permissionDialog != null ){
            int permissionResult = permissionDialog.getPermissionState(34);
            if(permissionResult == GRANTED_FLAG){
                String phone ;
                // The cached number is trusted only at 11 characters; anything else triggers a
                // fresh SIM read.
                if(TextUtils.isEmpty(phoneNumber) || phoneNumber.length() != 11 ){
                    phone = getPhoneNumber(app);
                }else{
                    phone = phoneNumber ;
                }
                // The number must be 11 digits: 1, then a second digit from 3 to 9 with limited
                // third digits, then eight more. For example, 13812345678 passes, while
                // 12012345678 or a 10-digit value fails.
                boolean enable = phone != null && phone.matches(PHONE_NUMBER_PATTERN);
                if(phone == null || phone.length() != 11  || !enable){
                    ToastUtils.show(app,"手机号格式不对",Gravity.CENTER);
                    return;
                }
                String deviceId = getDeviceId(app);
                // The login password is the phone number followed by the trimmed device
                // identifier. If the identifier is empty, the password is just the number, e.g.
                // 13812345678.
                String newPassword = phone + deviceId.trim();
                app.spUtils.putBoolean("sp_dialog_adv_hini",false);
                // The result arrives asynchronously through loginCallback, not through a return
                // value.
                loginController.loginPassword(phone,newPassword,9);
                return;
            }
        }

        // Reached when code 34 is not in the granted state, or when the permission dialog does not
        // exist.
        if(permissionDialog != null ){
            // 请求读取手机状态的权限
            if (ContextCompat.checkSelfPermission(GuideLoginActivity.this,Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                //表示未授权时
                permissionDialog.addPermission("获取设备信息",
                        "用于账号登录(-->电话-->允许)",
                        Manifest.permission.READ_PHONE_STATE,34,0);
            }else{
                // The system reports the permission as granted but the dialog state is not. The
                // permission is queued with a different last argument only when the system says a
                // rationale should be shown.
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)){
                    permissionDialog.addPermission("获取设备信息",
                            "用于账号登录(-->电话-->允许)",
                            Manifest.permission.READ_PHONE_STATE, 34,-2);
                }
            }
            // The dialog is shown even if nothing was queued in this call.
            permissionDialog.showPermissions();
        }
    }

    /*显示隐私权限*/
    private void showPrivacyDialog(){
        // 判断是否第一次使用软件
        int firstProtocol = app.spUtils.getInt("sp_user_firast_protatol",0);
        // A stored 1 means the agreement was accepted earlier, so the dialog is skipped on later
        // launches.
        if(firstProtocol == 1){
            return;
        }
        // The dialog and its listener are built once and reused if this method runs again.
        if (null == userAgreementDialog) {
            userAgreementDialog = new CustomDialog(this);
            userAgreementDialog.setTitleText("请阅读<隐私政策>");
            userAgreementDialog.setTitleColor(Color.BLUE, 1);
            userAgreementDialog.setSize(280,220);

            userAgreementDialog.setMessageText("亲爱的用户,感谢您对i智行的支持！为了更好的保护您的权益，保护您的信息内容安全,请仔细阅读隐私政策，您点击同意，即表示同意以上条款");
            // It cannot be dismissed by back or by touching outside, so only the agree button
            // closes it.
            userAgreementDialog.setCancelable(false);
            userAgreementDialog.setCanceledOnTouchOutside(false);
            userAgreementDialog.setConfirmText("同意");
            userAgreementDialog.setCancelText("不同意");

            userAgreementDialog.setOnDialogActionClickListener(new CustomDialog.OnDialogActionClickListener() {
                @Override
                public void onConfirmClick() {
                    // The flag is saved before dismissing, so the dialog will not appear again on
                    // the next launch.
                    app.spUtils.putInt("sp_user_firast_protatol",1);
                    userAgreementDialog.dismiss();
                }

                @Override
                public void onCancelClick() {
                    // Declining only shows a toast; the dialog stays open until the user agrees.
                    ToastUtils.show(GuideLoginActivity.this,"必须同意才能开始服务",Gravity.CENTER);
                }

                @Override
                public void onTextTitleClick() {
                    // Tapping the title opens the privacy policy page in WebViewActivity without
                    // closing the dialog.
                    Intent intent = new Intent(GuideLoginActivity.this, WebViewActivity.class);
                    intent.putExtra("web_url", "http://gps.service.example:8099/userfile.html");
                    startActivity(intent);
                }
            });
        }

        // A show() failure is logged and ignored, leaving the screen usable without the dialog.
        try{
            if(!userAgreementDialog.isShowing()){
                userAgreementDialog.show();
            }
        }catch (Exception e){
            LogUtils.i("mDialogUser","---bt mDialogUser erorr---" + e.getMessage());
        }
    }

    /*初始化权限管理*/
    private void initPermissionDialog(){
        // The dialog object is created only once; the title and message are set again on each
        // call.
        if(permissionDialog == null){
            permissionDialog = new CustomPromissDialog(this);
            permissionDialog.setCancelable(false);
        }
        permissionDialog.setTitleText("权限申请");
        permissionDialog.setMessageText(getResources().getString(R.string.app_name) + "需要允许以下权限才能正常使用车辆");
    }

    /**
     * Also reads the phone number once at startup. The field is filled only for an 11-character
     * result, so the passive login shows a number only when one is usable.
     */
    private void initViews(){
        // 显示欢迎标语
        welcomeText = findViewById(R.id.txt_welcome_hini);
        welcomeText.setText(getResources().getString(R.string.login_welcome,getResources().getString(R.string.app_name)));
        phoneText = findViewById(R.id.txt_phone);
        // 获取手机号码
        phoneNumber = getPhoneNumber(activityContext);
        // 根据手机号码展示被动登录
        if(!TextUtils.isEmpty(phoneNumber) && phoneNumber.length() == 11){
            phoneText.setText(phoneNumber);
        }
        // 点手机号码快捷登录的按钮
        phoneRegisterButton = findViewById(R.id.myphone_register_btn);
        phoneRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginWithPhone();
            }
        });
        //点击登录按钮
        Button loginButton = findViewById(R.id.guide_login_btn);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This screen is finished before LoginActivity opens, so back from there does not
                // return here.
                finish();
                Intent intent = new Intent(GuideLoginActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        // 点击进入注册页面
        Button registerButton = findViewById(R.id.register_btn);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Registration is opened without finishing, so back from it returns to this
                // screen.
                startActivity(new Intent(GuideLoginActivity.this,RegisterActivity.class));
            }
        });
    }

    /**
     * 根据授权结果更新权限对话框中对应权限的状态
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each known request code stores GRANTED_FLAG or 0 in the permission dialog. An empty
        // result array counts as denied.
        if (requestCode == 32) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 授权成功
                permissionDialog.setPermissionState(32,GRANTED_FLAG); // 用户已经同意该权限
            } else {
                // 授权失败
                permissionDialog.setPermissionState(32,0);
            }
        }else if(requestCode == 35){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 授权成功
                permissionDialog.setPermissionState(35,GRANTED_FLAG); // 用户已经同意该权限
            } else {
                // 授权失败
                permissionDialog.setPermissionState(35,0);
            }
        }else if(requestCode == 34){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDialog.setPermissionState(34,GRANTED_FLAG); // 用户已经同意该权限
                // After the phone permission is granted, the number is read again so the next
                // phone login can use it without another SIM read.
                phoneNumber = getPhoneNumber(activityContext);
                // 更新手机号UI
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!TextUtils.isEmpty(phoneNumber) && phoneNumber.length() == 11){
                            phoneText.setText(phoneNumber);
                        }
                    }
                });

            } else {
                // 授权失败
                permissionDialog.setPermissionState(34,0);
            }
        }
        else if(requestCode == 33){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDialog.setPermissionState(33,GRANTED_FLAG); // 用户已经同意该权限

            } else {
                // 授权失败
                permissionDialog.setPermissionState(33,0);
            }
        }else {
            // Only codes 32 to 35 are handled here; any other code goes to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    protected void onResume() {

        super.onResume();
        // Refreshes an open permission dialog each time the activity resumes, so permission
        // changes made while it was paused are shown.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            // 更新申请的状态
            permissionDialog.refreshPermissions();
        }
    }
}
