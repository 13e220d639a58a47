/*
 * Shows and edits the settings of the Bluetooth-linked vehicle held by the shared application
 * object. Switches and menu items become sendSetting or sendCommand calls on bleCTools. The
 * vehicle's state reports come back through bleListener, which redraws every switch and row
 * through refreshSwitchStates on the main thread. Row visibility comes from the stored JSON card
 * config, getFeatureBit, getDeviceCapability, device type and reduced mode. Firmware update runs
 * as a chain that shares one progressDialog: UpdateManage checks, progressClickListener downloads,
 * and OtaUpdater flashes and reports through otaCallback. messageHandler supplies two delayed
 * actions: a password-change timeout and a reconnect after a finished update.
 */
package com.jaltato.zuanbaocar.activitys

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import com.gyf.immersionbar.ImmersionBar
import com.jaltato.zuanbaocar.PhoneApplication
import com.jaltato.zuanbaocar.R
import com.jaltato.zuanbaocar.ble.BleCTools
import com.jaltato.zuanbaocar.http.DeviceHttpClient
import com.jaltato.zuanbaocar.http.interfaces.HttpResultListener
import com.jaltato.zuanbaocar.log.LogUtils
import com.jaltato.zuanbaocar.update.OtaUpdater
import com.jaltato.zuanbaocar.update.UpdateManage
import com.jaltato.zuanbaocar.utils.ConnectModeSelector
import com.jaltato.zuanbaocar.utils.ToastUtils
import com.jaltato.zuanbaocar.views.CarSetView
import com.jaltato.zuanbaocar.views.CustomBindDialog
import com.jaltato.zuanbaocar.views.CustomDialog
import com.jaltato.zuanbaocar.views.CustomPromissDialog
import com.jaltato.zuanbaocar.views.DialogView
import com.jaltato.zuanbaocar.views.LoadingDialog2
import com.jaltato.zuanbaocar.views.ProgressDialogView
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.OtaManager
import com.jieli.jl_bt_ota.model.base.BaseError
import org.json.JSONObject
import java.io.File

class CarSetActivity : BaseActivity() {
    /**
     * Created lazily by the firmware-update click. It is released and set to null when an update
     * stops or the activity is destroyed. progressClickListener and otaCallback dereference it
     * with !!, so they rely on it still being set when they run.
     */
    private var otaUpdater: OtaUpdater? = null
    /**
     * UpdateManage singleton fetched in onCreate. The update click handler and
     * progressClickListener dereference it with !!, so it must be set before either runs.
     */
    private var updateManage: UpdateManage? = null
    /**
     * One progress dialog reused through the whole check, download and flashing sequence.
     * Whichever step runs first while it is null creates it.
     */
    private var progressDialog: ProgressDialogView? = null

    /**
     * Last parsed copy of the "sp_json_type" preference. After parsing, only the values copied
     * into mApplication are read.
     */
    private var jsonConfig: JSONObject? = null
    /**
     * Replaced by a new instance each time showPasswordDialog finds no open dialog. Whether it is
     * showing decides if refreshSwitchStates may close the loading dialog.
     */
    private var passwordDialog: CustomDialog? = null
    private var loadingDialog: LoadingDialog2? = null
    private var dialogView: DialogView? = null
    private var distancePopup: PopupMenu? = null
    /**
     * Kept after it is dismissed, so type 0 refresh calls can move its state on while a HID
     * pairing runs.
     */
    private var hidBindDialog: CustomBindDialog? = null
    /**
     * Created on the first user request and then reused. Its state decides what a refresh call to
     * showAudioBindDialog does.
     */
    private var audioBindDialog: CustomBindDialog? = null
    /**
     * Shared by requestStoragePermission and onRequestPermissionsResult. The second passes grant
     * results for request codes 32 to 35 back into it.
     */
    private var permissionDialog: CustomPromissDialog? = null
    /**
     * False only inside a type 1 call to showAudioBindDialog, between clearing it and setting it
     * back. That lets the call skip both the refresh branch and the early return, and go on to
     * build the dialog.
     */
    private var audioDialogAllowed = true
    /** Set while refreshSwitchStates shows the vehicle's state, so the switches send nothing back. */
    private var refreshingSwitches = false

    /* ---------------- 初始化 ---------------- */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_car_set)
        // Sets up the immersive status bar for this window before any dialogs are shown.
        ImmersionBar.with(this).init()
        updateManage = UpdateManage.getInstance(applicationContext)
        // The loading dialog appears only when Bluetooth is connected and mCarType is still below
        // 1. refreshSwitchStates closes it when the first state report arrives, unless the
        // password dialog is open at that moment.
        if (mApplication.bleCTools.mCarType < 1 && mApplication.bleCTools.isConnected()) {
            showLoadingDialog(1, this, "加载中")
        }

        // 解析JSON配置
        val jsonContent = mApplication.spUtils.getString("sp_json_type", "default")
        // "default" is the fallback passed to getString, so it marks a missing preference and
        // parsing is skipped. Malformed JSON throws inside the try and is only logged, which
        // leaves the earlier card values in mApplication unchanged.
        if (jsonContent != "default") {
            try {
                jsonConfig = JSONObject(jsonContent)
                // Keys missing from the JSON take the defaults given here. onResume runs after
                // onCreate and parses again with 0 as the default for most of these keys, so its
                // values are the ones the screen ends up with.
                mApplication.cardJsonVersion = jsonConfig!!.optInt("card_jsonversion", 0)
                mApplication.cardAutoFlame = jsonConfig!!.optInt("card_autoFlame", 1)
                mApplication.cardWarnType = jsonConfig!!.optInt("card_warnType", 1)
                mApplication.cardCarFindType = jsonConfig!!.optInt("card_carFindType", 1)
                mApplication.cardCarBtConnect = jsonConfig!!.optInt("card_carbtConnect", 0)
                mApplication.cardStartType = jsonConfig!!.optInt("card_startType", 1)
                LogUtils.print("CarSet", "-----mjsonUpdate---- $jsonConfig")
            } catch (e: Exception) {
                LogUtils.i("CarSet", "-----mjsonUpdate----" + e.message)
            }
        }

        // The listener is registered under localClassName, the same key onDestroy uses to remove
        // it. Registering before the two queries below means their replies reach onBleHealderMsg.
        mApplication.bleCTools.addBleListener(bleListener, this.localClassName)
        // queryState and sendQuery ask the vehicle for its current state. The answer arrives
        // through bleListener, which refreshes the whole screen.
        mApplication.bleCTools.queryState()
        mApplication.bleCTools.sendQuery(1, 0, 0, 0, 0, 0)
        // setupSwitches runs before initListeners, so the visibility choices made in initListeners
        // for lin_auto_flame, lin_voice_lock and the OTA row are the ones left in place on create.
        setupSwitches()
        initListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        // otaUpdater is only non-null while an update has been started and has not yet stopped, so
        // release is only called on an updater that exists.
        if (this@CarSetActivity.otaUpdater != null) {
            otaUpdater?.release()
        }
        mApplication.bleCTools.removeBleListener(bleListener, this@CarSetActivity.localClassName)
        // Clearing needChekDeveConnect makes any later showHidBindDialog(0) return early, because
        // the refresh path requires that flag.
        mApplication.bleCTools.needChekDeveConnect = false
    }

    /**
     * Handles the four request codes used by the custom permission dialog and marks each result 1
     * when granted and 0 otherwise. An empty grantResults array, as when a request is interrupted,
     * counts as denied. Every other code goes to the base class.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == 32) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDialog!!.setPermissionState(32, 1)
            } else {
                permissionDialog!!.setPermissionState(32, 0)
            }
        } else if (requestCode == 35) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDialog!!.setPermissionState(35, 1)
            } else {
                permissionDialog!!.setPermissionState(35, 0)
            }
        } else if (requestCode == 34) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDialog!!.setPermissionState(34, 1)
            } else {
                permissionDialog!!.setPermissionState(34, 0)
            }
        } else if (requestCode == 33) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDialog!!.setPermissionState(33, 1)
            } else {
                permissionDialog!!.setPermissionState(33, 0)
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Acts only on API 23 and above and only while write storage is not granted; otherwise it does
     * nothing. The entry is added with request code 33, which onRequestPermissionsResult maps back
     * to this dialog.
     */
    private fun requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            // The dialog is created once and reused for later requests.
            if (permissionDialog == null) permissionDialog = CustomPromissDialog(this)
            // Clearing first stops a reused dialog from listing the storage entry twice.
            permissionDialog?.clearPermissions()
            permissionDialog?.setTitleText("储存权限申请")
            permissionDialog?.setCancelable(true)
            permissionDialog?.setType(1)
            permissionDialog?.setMessageText(
                resources.getString(R.string.app_name) + "需要储存权限才能使用相关功能"
            )
            permissionDialog?.addPermission(
                "储存权限",
                "用于更新和升级--始终允许",
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                33,
                0
            )
            permissionDialog?.showPermissions()
        }
    }

    /* ---------------- 开关设置 ---------------- */
    private fun setupSwitches() {

        // 自动点火开关，开关状态取反
        findViewById<Switch>(R.id.switch_auto_flame).isChecked =
            mApplication.bleCTools.autoFlameState == 0
        // The auto flame switch is checked when autoFlameState is 0. Checking it sends setting 4
        // and clearing it sends setting 3. refreshSwitchStates never sets this switch, so its
        // checked state is only read from autoFlameState when the screen is created.
        findViewById<Switch>(R.id.switch_auto_flame)
            .setOnCheckedChangeListener { _, isChecked ->
                LogUtils.i("xhd", "isChecked = $isChecked")
                if (isChecked) {
                    mApplication?.bleCTools?.sendSetting(4)
                } else {
                    mApplication?.bleCTools?.sendSetting(3)
                }
            }
        // Opens the lamp settings screen with a plain intent.
        findViewById<RelativeLayout>(R.id.lamp_set).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@CarSetActivity, LampMainActivity::class.java)
                startActivity(intent)
            }
        })
        // The connect-mode icon is shown only when getFeatureBit(11, 5) returns 1 and reduced mode
        // is off; in every other case it is hidden.
        if (mApplication != null && mApplication.getFeatureBit(11, 5) == 1 && mApplication != null && !mApplication.isReducedMode()) {
            findViewById<ImageView?>(R.id.bt_set_item_img)?.visibility = View.VISIBLE
        } else {
            findViewById<ImageView?>(R.id.bt_set_item_img)?.visibility = View.GONE
        }

        // The dealer-mode row first asks the server whether the device serial is activated. A null
        // userInfo sends a null serial.
        findViewById<RelativeLayout>(R.id.jxs_mode).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val sn = if (mApplication?.userInfo != null)
                    mApplication?.userInfo?.btSn
                else
                    null
                DeviceHttpClient.getInstance(mApplication).checkActivation(sn, object : HttpResultListener.HttpRemoteControlListener{
                    // Only the exact failure text "未激活" opens the unauthorized dialog. Any other
                    // non-null text is shown as a toast, and a null result shows a generic error
                    // toast.
                    override fun fail(resultBean: String?) {
                        if (resultBean != null && resultBean == "未激活") {
                            showUnauthorizedDialog()
                        } else {
                            if (resultBean != null) {
                                ToastUtils.show(this@CarSetActivity, resultBean, Gravity.CENTER)
                            } else {
                                ToastUtils.show(this@CarSetActivity, "未知错误", Gravity.CENTER)
                            }
                        }
                    }

                    // Activation confirmed: the second step is the local password check in
                    // showAdvancedDialog.
                    override fun success() {
                        showAdvancedDialog()
                    }

                })
            }
        })
        findViewById<RelativeLayout>(R.id.contor_mode).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@CarSetActivity, EcuSetActivity::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        })
        findViewById<ImageView>(R.id.bt_set_item_img).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The mode dialog reports which radio button was chosen. The HID option opens the
                // HID pairing dialog and the SPP option opens the audio pairing dialog, both with
                // type 1, the user-request path.
                ConnectModeSelector.getInstance().showConnectModeDialog(
                    this@CarSetActivity,
                    RadioGroup.OnCheckedChangeListener { group, checkedId ->
                        if (checkedId == R.id.car_set_radiobtn_hid) {
                            showHidBindDialog(1);
                        } else if (checkedId == R.id.car_set_radiobtn_spp) {
                            showAudioBindDialog(1);
                        }
                    }
                    ,mApplication
                )
            }
        })
        // Voice lock is inverted: the switch is checked when voiceLockState is 0.
        findViewById<Switch>(R.id.switch_bt_voice_lock).isChecked =
            mApplication.bleCTools.voiceLockState == 0 //语音锁车提示
        // Clearing the switch sends setting 12 and checking it sends 13. Setting isChecked from
        // code also fires this listener; the refreshingSwitches check stops a refresh from sending
        // the vehicle's own state back as a new command.
        findViewById<Switch>(R.id.switch_bt_voice_lock)
            .setOnCheckedChangeListener { _, isChecked ->
                if (refreshingSwitches) return@setOnCheckedChangeListener
                if (!isChecked) {
                    mApplication?.bleCTools?.sendSetting(12)
                } else {
                    mApplication?.bleCTools?.sendSetting(13)
                }
            }
        // Checked when autoLockState is 1. Checking sends setting 10 and clearing sends 11, with
        // the same refresh guard as the voice lock switch.
        findViewById<Switch>(R.id.switch_bt_auto_lock).isChecked =
            mApplication.bleCTools.autoLockState == 1 //自动落锁开关
        findViewById<Switch>(R.id.switch_bt_auto_lock)
            .setOnCheckedChangeListener { _, isChecked ->
                if (refreshingSwitches) return@setOnCheckedChangeListener
                if (isChecked) {
                    mApplication?.bleCTools?.sendSetting(10)
                } else {
                    mApplication?.bleCTools?.sendSetting(11)
                }
            }
        // Checked when toneState is 1. Turning it on sends setting 7 and turning it off sends 8.
        findViewById<Switch>(R.id.switch_bt_tone).isChecked =
            mApplication.bleCTools.toneState == 1 //提示音
        findViewById<Switch>(R.id.switch_bt_tone)
            .setOnCheckedChangeListener { _, isChecked ->
                if (refreshingSwitches) return@setOnCheckedChangeListener
                if (isChecked) mApplication?.bleCTools?.sendSetting(7) else mApplication?.bleCTools?.sendSetting(8)
            }
        // Sets the shared title bar text and its back button, which only finishes this activity.
        findViewById<TextView>(R.id.title_black_bar).text = "车辆设置"

        findViewById<ImageView>(R.id.black_title_bar_goback).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        if (mApplication.getSupportedCardVersion() >= mApplication.cardJsonVersion) {
            if (mApplication.cardAutoFlame >= 0) {
            }
        }

        if (mApplication.getSupportedCardVersion() >= mApplication.cardJsonVersion) {
            if (mApplication.cardCarBtConnect >= 0) {
            }
        }
        if (mApplication.getSupportedCardVersion() >= mApplication.cardJsonVersion) {
            if (mApplication.cardStartType >= 0) {
            }
        }
        if (mApplication.getSupportedCardVersion() >= mApplication.cardJsonVersion) {
            if (mApplication.cardCarFindType >= 0) {
            }
        }
        if (mApplication.getSupportedCardVersion() >= mApplication.cardJsonVersion) {
            if (mApplication.cardWarnType >= 0) {
            }
        }
        //动态显示隐藏配置JSONs
        if ((mApplication.getFeatureBit(10, 0) == 1)) {
            // Besides showing the key start row, this writes 1 into
            // mApplication.cardCarKeyStarType. Nothing here resets that value when the bit is 0.
            findViewById<CarSetView>(R.id.set_card_carKeyStarType).visibility = View.VISIBLE
            mApplication.cardCarKeyStarType = 1
        }
        if ((mApplication.getFeatureBit(10, 1) == 0)) {
            findViewById<CarSetView>(R.id.set_carnaviSwitch).visibility = View.GONE
        }
        // The time switch row is hidden on every device, whatever the feature bits say.
        findViewById<CarSetView>(R.id.set_cartimeSwitch).visibility = View.GONE
        if ((mApplication.getFeatureBit(10, 4) == 0)) {
            findViewById<CarSetView>(R.id.set_cardaymodeSwitch).visibility = View.GONE
        }
        if ((mApplication.getFeatureBit(10, 6) == 1)) {
        }
        if ((mApplication.getFeatureBit(10, 7) == 1)) {
            findViewById<CarSetView>(R.id.set_card_nfc_433).visibility = View.VISIBLE
        }
        if ((mApplication.getFeatureBit(11, 1) == 1)) {
        }
        if ((mApplication.getFeatureBit(11, 2) == 1)) {
            findViewById<CarSetView>(R.id.set_card_btcall).visibility = View.VISIBLE
        }
        if ((mApplication.getFeatureBit(11, 7) == 1)) {
        }
        if ((mApplication.getFeatureBit(13, 4) == 1)) {
            // The dealer and controller rows become visible only through these bits. A 0 bit
            // leaves them as the layout defines them.
            findViewById<RelativeLayout>(R.id.jxs_mode).visibility = View.VISIBLE
        }
        if ((mApplication.getFeatureBit(13, 5) == 1)) {
            findViewById<RelativeLayout>(R.id.contor_mode).visibility = View.VISIBLE
        }
        if ((mApplication.getFeatureBit(14, 1) == 1)) {
            findViewById<CarSetView>(R.id.set_card_trunSwitch).visibility = View.VISIBLE
        }
        // Device types 1 and 2 both hide the auto-lock card. Any other type leaves it as the
        // layout has it.
        if (mApplication.getDeviceType() == 2) {
            findViewById<CarSetView>(R.id.set_card_autolock).visibility = View.GONE
        } else if (mApplication.getDeviceType() == 1) {
            findViewById<CarSetView>(R.id.set_card_autolock).visibility = View.GONE
        }
        // Reduced mode is applied after the feature-bit checks, so it overrides them. For example,
        // contor_mode is shown when getFeatureBit(13, 5) is 1 and then hidden again here.
        if (mApplication.isReducedMode()) {
            findViewById<CarSetView>(R.id.set_card_yingxiao).visibility = View.GONE
            findViewById<CarSetView>(R.id.set_card_warnType).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.contor_mode).visibility = View.GONE
            findViewById<CarSetView>(R.id.set_card_password).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.lin_auto_lock).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rela_updown_hini).visibility = View.GONE
        }

        // Opens the three-digit password dialog; its confirm handler validates the input and sends
        // it to the vehicle.
        findViewById<CarSetView>(R.id.set_card_password).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showPasswordDialog(this@CarSetActivity)
            }
        })
    }

    /* ---------------- 无权限提示 ---------------- */
    private fun showUnauthorizedDialog() {
        // Informational only: the single button closes the dialog with no action.
        AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle("设备未授权")
            .setMessage("车辆未开通高级功能,如需使用高级功能,请联系经销商开通")
            .setNegativeButton("确定") { _, _ -> }
            .show()
    }

    /* ---------------- 绑定对话框 & 回调 ---------------- */
    private fun showHidBindDialog(type: Int) {
        // Type 0 is the refresh path called from refreshSwitchStates; type 1 is a user request. A
        // refresh does nothing unless the dialog already exists and needChekDeveConnect is set.
        // When bleCTools is null, only the dialog check applies.
        if (type == 0) {
            if (hidBindDialog == null) return
            val tools = mApplication?.bleCTools
            if (tools != null && !tools.needChekDeveConnect) return
        }
        // While the dialog is open, a call only moves it on, and only when hidBindMode is 1. State
        // 1 becomes 3; any other state is reset to 0 and the dialog is closed. An open dialog is
        // never rebuilt, so a user request made during pairing also ends here.
        if (hidBindDialog != null && hidBindDialog?.isShowing() == true) {
            if (mApplication.hidBindMode == 1) {
                if (hidBindDialog?.getState() == 1) {
                    hidBindDialog?.setState(3)
                } else {
                    hidBindDialog?.setState(0)
                    if (hidBindDialog?.isShowing == true) hidBindDialog?.dismiss()
                }
            }
            return
        }
        val hidName = mApplication.getHidName()
        // The bind type is set once, when the dialog is created. The title, text, buttons and
        // state 0 are reapplied every time it is shown again.
        if (hidBindDialog == null) {
            hidBindDialog = CustomBindDialog(this)
            hidBindDialog?.setBindType(1)
        }
        hidBindDialog?.setTitleText("HID感应连接")
        hidBindDialog?.setCanceledOnTouchOutside(false)
        // Starting from state 0 means a later refresh closes the dialog rather than advancing it,
        // until the dialog itself moves to state 1.
        hidBindDialog?.setState(0) // 设置初始状态
        hidBindDialog?.setMessageText("是否配对HID感应车辆:$hidName,配对后解绑车辆请同步清除手机蓝牙的配对")
        hidBindDialog?.setConfirmText("下一步")
        hidBindDialog?.setCancelText("取消")

        // show() can throw when the window cannot be attached; the exception is caught and only
        // logged.
        try {
            if (hidBindDialog?.isShowing() == false) {
                hidBindDialog?.show()
            }
        } catch (t: Exception) {
            LogUtils.i("mDialogHIDBT", "---bt showBtHIDdialog erorr---" + t.message)
        }
    }

    private fun showAudioBindDialog(type: Int?) {
        // A refresh with no dialog yet returns at once unless BindingDeviceActivity.isBinding is
        // set. Even then it still returns further down, because audioDialogAllowed is true outside
        // type 1 calls.
        if (type == 0 && audioBindDialog == null && !BindingDeviceActivity.isBinding) {
            return
        }
        // A user request clears the flag, so it bypasses the refresh branch and the early return
        // that follow.
        if (type == 1) {
            audioDialogAllowed = false
        }

        // Refresh path, taken only with an existing dialog, audioBindMode 0 and the flag set. In
        // state 1 with no binding in progress, it moves to state 3 and starts audio sensing. While
        // BindingDeviceActivity.isBinding is set, it calls bindBluetoothProfile, which does the
        // same once the car's audio device is found connected. A dialog in state 3 with no binding
        // running is reset to 0 and closed.
        if (audioBindDialog != null && mApplication.audioBindMode == 0 && audioDialogAllowed) {
            // 音频感应模式需要特殊处理
            if (audioBindDialog != null && audioBindDialog?.getState() == 1) {
                if (!BindingDeviceActivity.isBinding) {
                    audioBindDialog?.setState(3)
                    mApplication.bleCTools.startAudioSense()
                } else {
                    bindBluetoothProfile()
                }
            } else {
                if (!BindingDeviceActivity.isBinding && audioBindDialog?.getState() == 3) {
                    audioBindDialog?.setState(0)
                    if (audioBindDialog?.isShowing == true) audioBindDialog?.dismiss()
                }
            }
            return
        }
        // Any refresh that did not take the branch above stops here. Only a type 1 call gets past
        // this point, and it restores the flag before building the dialog.
        if (audioDialogAllowed) return
        audioDialogAllowed = true

        val carBtName = mApplication?.getCarBtName()
        // Created once and reused. Its text, buttons and state 0 are set on every user request,
        // using the car Bluetooth name read just before.
        if (audioBindDialog == null) audioBindDialog = CustomBindDialog(this)
        audioBindDialog?.setTitleText("音频感应")
        audioBindDialog?.setCanceledOnTouchOutside(false)
        audioBindDialog?.setState(0)
        audioBindDialog?.setMessageText("切换音频感应需要连接车辆蓝牙:$carBtName,取消HID配对,是否进行设置？")
        audioBindDialog?.setConfirmText("下一步")
        audioBindDialog?.setCancelText("取消")
        try {
            if (audioBindDialog != null && audioBindDialog?.isShowing() == false) {
                audioBindDialog?.show()
            }
        } catch (t: Exception) {
            LogUtils.i(" mDialogBT_SPP?", "---bt showBtHinidialog erorr---" + t.message)
        }
    }

    /* ---------------- 密码对话框 ---------------- */
    private fun showPasswordDialog(activity: Activity?) {
        // Returns without doing anything while a password dialog is open. Otherwise a fresh dialog
        // replaces the previous one, so the listener below always refers to the current instance.
        if (passwordDialog != null && passwordDialog?.isShowing()!!) return
        passwordDialog = CustomDialog(activity)
        passwordDialog?.setDialogType(1)
        passwordDialog?.setCanceledOnTouchOutside(true)
        // Input mode 2 and the hint configure the field for the three-digit entry checked in
        // onConfirmClick.
        passwordDialog?.setInputMode(2)
        passwordDialog?.setInputHint(true, "请输入3位数密码")
        passwordDialog?.setOnDialogActionClickListener(object : CustomDialog.OnDialogActionClickListener {
            override fun onCancelClick() {
                passwordDialog?.dismiss()
            }

            // The checks run in order: empty after trimming, length not 3, then "000". Because the
            // length must be exactly 3, the "000" check rejects only that one value. An input such
            // as "007" passes and is sent as the integer 7. A non-digit input like "12a" makes
            // toInt throw, and the catch turns that into a format-error toast.
            override fun onConfirmClick() {
                val password: String? =
                    passwordDialog?.getInputText()?.trim()

                if (TextUtils.isEmpty(password)) {
                    ToastUtils.show(activity!!, "密码不能为空", Gravity.CENTER)
                } else {
                    if (password!!.length != 3) {
                        ToastUtils.show(activity!!, "密码只支持3位数", Gravity.CENTER)
                    } else {
                        if (password.contains("000")) {
                            ToastUtils.show(activity!!, "密码太过于简单", Gravity.CENTER)
                        } else {
                            try {
                                val i: Int = password.toInt()
                                mApplication.bleCTools?.setPassword(i)
                                // The message changes to show that the setting is in progress.
                                // Success is reported later through bleListener message 12, not by
                                // this call.
                                passwordDialog?.setMessageText("设置中...")

                                // Arms a 5 second timeout. If bleListener does not remove it
                                // first, messageHandler closes the dialog and shows a failure
                                // toast. Removing any earlier copy first keeps repeated confirms
                                // from stacking several timeouts.
                                messageHandler.removeMessages(1)
                                messageHandler.sendEmptyMessageDelayed(
                                    1,
                                    (5 * 1000).toLong()
                                )
                            } catch (throwable: Exception) {
                                LogUtils.i(
                                    "xhd",
                                    "---bt showCostomDialog_password erorr---" + throwable.message
                                )
                                ToastUtils.show(
                                    activity!!,
                                    "设置格式出错" + throwable.message,
                                    Gravity.CENTER
                                )
                            }
                        }
                    }
                }
            }

            override fun onTextTitleClick() {
                // 处理标题点击事件（无操作）
            }
        })
        passwordDialog?.setTitleText("修改密码")
        passwordDialog?.setMessageText("修改密码后,可以通过一键启动输入密码开机")
        passwordDialog?.setConfirmText("确定")
        passwordDialog?.setCancelText("取消")

        try {
            if (passwordDialog != null && passwordDialog?.isShowing == false) {
                passwordDialog?.show()
            }
        } catch (throwable: Exception) {
            LogUtils.i("costom_dialog", "---bt dialog erorr---" + throwable.message)
        }
    }

    /* ---------------- 开锁距离菜单 ---------------- */
    private fun showDistanceMenu(anchor: View) {
        // Requires a live Bluetooth connection and shows a toast otherwise. The popup is created
        // once, anchored to the first view passed in, and then reused.
        if (!mApplication.bleCTools.isConnected()) {
            ToastUtils.show(this, "蓝牙未连接", Gravity.CENTER)
            return
        }
        if (distancePopup == null) {
            distancePopup = PopupMenu(this, anchor)
            distancePopup?.menuInflater?.inflate(R.menu.distance_menu, distancePopup?.menu)
            distancePopup?.setOnMenuItemClickListener(distanceMenuListener)
        }
        distancePopup?.show()
    }

    /* ---------------- 高级设置对话框 ---------------- */
    private fun showAdvancedDialog() {
        // The dialog and its listener are built once and reused, so the expected password is
        // worked out again on every confirm.
        if (dialogView == null) {
            dialogView = DialogView(this)
            dialogView?.setTitleText("高级设置")
            dialogView?.setHint("请输入密码")
            // The password input type masks what is typed.
            dialogView?.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD) // 掩码显示输入密码
            dialogView?.setClickListener(object : DialogView.ClickListenerInterface {
                override fun onclik(type: Int, code: String?) {
                    // Only type 0 is handled. Without a serial, the fixed default string is
                    // expected. With a serial, the value stored under "set_psw_" plus the serial
                    // is used instead. A missing entry returns "0", which is shorter than 3
                    // characters, so the last six characters of the serial are used; for example,
                    // serial "AB12345678" gives "345678".
                    if (type == 0) {
                        var psw = "123456"
                        if (!TextUtils.isEmpty(mApplication.userInfo.btSn)){  // 没有读取到sn0，则使用默认密码
                            psw = mApplication?.spUtils?.getString(
                                "set_psw_" + mApplication?.userInfo?.btSn,
                                "0"
                            )!!

                            if (psw == "" || psw.length < 3) {
                                psw = mApplication?.userInfo?.btSn?.substring(mApplication?.userInfo?.btSn?.length!! - 6)!!
                            }
                        }

                        // The comparison ignores case. The dealer settings screen opens only when
                        // the password matches and Bluetooth is still connected; otherwise a toast
                        // explains which condition failed.
                        if (!TextUtils.isEmpty(code) && code.equals(psw, ignoreCase = true)) {
                            if (mApplication?.bleCTools?.isConnected() == true) {
                                val intent = Intent(this@CarSetActivity, JinXiaoShangSetActivity::class.java)
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(intent)
                            } else {
                                Toast.makeText(mApplication!!, "蓝牙未连接，请检查蓝牙连接", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            Toast.makeText(mApplication!!, "密码不对", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
        }
        dialogView?.show()
    }

    /* ---------------- 加载对话框 ---------------- */
    private fun showLoadingDialog(on_off: Int, activity: Activity?, txt: String?) {
        // on_off 1 shows the dialog, creating it with the given activity on first use and updating
        // the text when txt is non-null. on_off 0 dismisses it if it is showing. Any other value
        // does nothing. A null activity is passed only on the dismiss path, where it is never
        // used.
        if (on_off == 1) {
            if (loadingDialog == null) {
                loadingDialog = LoadingDialog2(activity)
            }
            txt?.let { loadingDialog!!.setMessageText(it) }
            loadingDialog!!.setCanceledOnTouchOutside(false)
            if (!loadingDialog!!.isShowing) {
                loadingDialog!!.show()
            }
        } else if (on_off == 0) {
            if (loadingDialog != null && loadingDialog!!.isShowing) {
                loadingDialog!!.dismiss()
            }
        }
    }

    /* ---------------- 刷新开关状态 ---------------- */
    private fun refreshSwitchStates() {
        // 刷新绑定对话框
        showHidBindDialog(0)
        // Called on the UI thread from onBleHealderMsg each time the vehicle reports its state.
        // Together with the HID call above, this gives both bind dialogs a type 0 call, so a
        // pairing in progress can move on or close.
        showAudioBindDialog(0)

        // 密码对话框未显示时关闭加载框
        if (passwordDialog == null || !passwordDialog?.isShowing!!) {
            // The loading dialog from onCreate is closed by the first state report, but not while
            // the password dialog is open.
            showLoadingDialog(0, null, null)
        }

        // 刷新所有开关状态
        refreshingSwitches = true
        // These assignments fire the switch listeners. refreshingSwitches is set around them so
        // that no command goes out. It must be cleared afterwards, or later user toggles would be
        // ignored.
        findViewById<Switch>(R.id.switch_bt_voice_lock).isChecked =
            mApplication.bleCTools.voiceLockState == 0
        findViewById<Switch>(R.id.switch_bt_auto_lock).isChecked =
            mApplication.bleCTools.autoLockState == 1
        findViewById<Switch>(R.id.switch_bt_tone).isChecked =
            mApplication.bleCTools.toneState == 1
        refreshingSwitches = false

        // Each CarSetView row redraws itself from the state just received.
        findViewById<CarSetView>(R.id.set_card_autoFlame).refresh()
        findViewById<CarSetView>(R.id.set_card_carKeyStarType).refresh()
        findViewById<CarSetView>(R.id.set_card_warnType).refresh()
        findViewById<CarSetView>(R.id.set_card_carspeedWarnSwitch).refresh()
        findViewById<CarSetView>(R.id.set_cardaymodeSwitch).refresh()
        findViewById<CarSetView>(R.id.set_card_wugankongche).refresh()
        findViewById<CarSetView>(R.id.set_card_autolock).refresh()
        findViewById<CarSetView>(R.id.set_card_btcall).refresh()
        findViewById<CarSetView>(R.id.set_card_distance).refresh()

        if (mApplication.getSupportedCardVersion() >= mApplication.cardJsonVersion) {
            if (mApplication.cardStartType >= 0) {
            }
        }
        if (mApplication.getSupportedCardVersion() >= mApplication.cardJsonVersion) {
            if (mApplication.cardCarFindType >= 0) {
            }
        }
        if (mApplication.getSupportedCardVersion() >= mApplication.cardJsonVersion) {
            if (mApplication.cardWarnType >= 0) {
            }
        }
        //动态显示隐藏配置JSONs
        if ((mApplication != null) && (mApplication.getFeatureBit(10, 0) == 1)) {
            // The feature-bit visibility rules from setupSwitches are applied again on each
            // report, so the rows follow the latest getFeatureBit results. The (13, 5) check, the
            // connect-mode icon and the reduced-mode hiding are not repeated here.
            findViewById<CarSetView>(R.id.set_card_carKeyStarType).visibility = View.VISIBLE
            mApplication.cardCarKeyStarType = 1
        }
        if ((mApplication != null) && (mApplication.getFeatureBit(10, 1) == 0)) {
            findViewById<CarSetView>(R.id.set_carnaviSwitch).visibility = View.GONE
        }
        findViewById<CarSetView>(R.id.set_cartimeSwitch).visibility = View.GONE
        if ((mApplication != null) && (mApplication.getFeatureBit(10, 4) == 0)) {
            findViewById<CarSetView>(R.id.set_cardaymodeSwitch).visibility = View.GONE
        }
        if ((mApplication != null) && (mApplication.getFeatureBit(10, 6) == 1)) {
        }
        if ((mApplication != null) && (mApplication.getFeatureBit(10, 7) == 1)) {
            findViewById<CarSetView>(R.id.set_card_nfc_433).visibility = View.VISIBLE
        }
        if ((mApplication != null) && (mApplication.getFeatureBit(11, 1) == 1)) {
        }
        if ((mApplication != null) && (mApplication.getFeatureBit(11, 2) == 1)) {
            findViewById<CarSetView>(R.id.set_card_btcall).visibility = View.VISIBLE
        }
        if ((mApplication != null) && (mApplication.getFeatureBit(11, 7) == 1)) {
        }
        if ((mApplication != null) && (mApplication.getFeatureBit(13, 4) == 1)) {
            findViewById<RelativeLayout>(R.id.jxs_mode).visibility = View.VISIBLE
        }
        if ((mApplication != null) && (mApplication.getFeatureBit(14, 1) == 1)) {
            findViewById<CarSetView>(R.id.set_card_trunSwitch).visibility = View.VISIBLE
        }
        // As on create, device types 1 and 2 both hide the auto-lock card.
        if (mApplication != null && mApplication.getDeviceType() == 2) {
            findViewById<CarSetView>(R.id.set_card_autolock).visibility = View.GONE
        } else if (mApplication != null && mApplication.getDeviceType() == 1) {
            findViewById<CarSetView>(R.id.set_card_autolock).visibility = View.GONE
        }
    }

    /* ---------------- 主线程绑定回调 ---------------- */
    private val messageHandler: Handler = object : Handler(Looper.getMainLooper()) {
        // The base dispatch runs first, then the message code is checked. Code 0 reconnects to the
        // bound device's stored MAC and is posted 3 seconds after an update finishes. Code 1 is
        // the password-change timeout armed in showPasswordDialog and removed on success.
        override fun dispatchMessage(msg: Message) {
            super.dispatchMessage(msg)
            if (msg.what == 0) {
                if (mApplication != null) {
                    mApplication
                        .bleCTools
                        .connectDevice(mApplication.userInfo.btMac)
                }
            } else if (msg.what == 1) {
                // The timeout closes the password dialog if it is still open and reports failure.
                if (passwordDialog != null && passwordDialog?.isShowing()!!) {
                    passwordDialog?.dismiss()
                }
                ToastUtils.show(this@CarSetActivity, "设置失败", Gravity.CENTER)
            }
        }
    }

    // 音频绑定检查
    private fun bindBluetoothProfile() {
        // Asks bleCTools for a profile proxy; the connected devices are read in
        // onServiceConnected.
        if (mApplication != null) {
            mApplication
                .bleCTools
                ?.getProfileProxy(object : BluetoothProfile.ServiceListener {
                    @SuppressLint("MissingPermission")
                    public override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                        // Looks through the devices connected on the returned profile for one
                        // whose name equals getCarBtName(). On a match it stores 1 under
                        // "sp_location_carbt_bind", moves the audio dialog to state 3 and starts
                        // audio sensing. With no match, a null list or an empty list, nothing
                        // changes.
                        val devices: MutableList<BluetoothDevice?>? = proxy.getConnectedDevices()
                        var found = false
                        if (devices != null && devices.size > 0) {
                            for (i in 0..<devices.size) {
                                val device = devices[i]
                                val name = device?.getName()
                                if (!TextUtils.isEmpty(name) && name == mApplication.getCarBtName()) {
                                    found = true
                                    break
                                }
                            }
                            if (found) {
                                mApplication.spUtils.putInt("sp_location_carbt_bind", 1)
                                audioBindDialog?.setState(3)
                                mApplication.bleCTools.startAudioSense()
                            }
                        }
                    }

                    override fun onServiceDisconnected(profile: Int) {
                    }
                })
        }
    }

    /* ---------------- 初始化listener ---------------- */
    private fun initListeners() {
        // Long-pressing this label opens HID pairing as a user request. It needs a live connection
        // and getFeatureBit(11, 5) equal to 1. It returns false in every case, so the long click
        // is never marked as consumed.
        findViewById<TextView>(R.id.text_jiange).setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                if (mApplication != null && mApplication.bleCTools != null && !mApplication.bleCTools.isConnected()) {
                    ToastUtils.show(
                        mApplication,
                        "车辆蓝牙未连接，请到车况界面刷新蓝牙连接",
                        Gravity.CENTER
                    )
                    return false
                }
                if (mApplication != null && mApplication.getFeatureBit(11, 5) == 1) {
                    showHidBindDialog(1)
                } else {
                    ToastUtils.show(mApplication, "该版本不支持此功能", Gravity.CENTER)
                }
                return false
            }
        })

        // 自动点火
        if (mApplication!!.getDeviceCapability(9) > 0) {
            findViewById<View>(R.id.lin_auto_flame).visibility = View.GONE
            // 语音锁车
            findViewById<View>(R.id.lin_voice_lock).visibility = View.GONE
        }
        // contains is a substring test, so any device string that includes one of these five codes
        // matches. This check runs after the capability 9 check, so for these devices the auto
        // flame row is shown again under a new label.
        if (mApplication.GetDevices().contains("B2-001") || mApplication.GetDevices().contains("B2-002") ||
            mApplication.GetDevices().contains("B2-003") || mApplication.GetDevices().contains("B2-004") ||
            mApplication.GetDevices().contains("B2-005")
        ) {
            findViewById<View>(R.id.lin_auto_flame).visibility = View.VISIBLE
            findViewById<TextView>(R.id.app_auto_switch_txt).text = "APP感应开关"
        } else {
            // For other devices, capability 8 equal to 1 relabels the row, hides its hint and
            // hides the auto flame row.
            if (mApplication!!.getDeviceCapability(8) == 1) {
                findViewById<TextView>(R.id.app_auto_switch_txt).text = "无感控车"
                findViewById<View>(R.id.app_autotxt_hini).visibility = View.GONE
                findViewById<View>(R.id.lin_auto_flame).visibility = View.GONE
            }
        }
        initListenersTail()
    }

    //初始化listener后半段
    private fun initListenersTail() {
        // Sends setting 9 straight away, with no connection check and no confirmation.
        findViewById<ImageView>(R.id.imag_betery_lock).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mApplication?.bleCTools?.sendSetting(9)
            }
        })

        // 开锁距离
        findViewById<RelativeLayout>(R.id.lin_lock_distance).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showDistanceMenu(findViewById<TextView>(R.id.txt_lock_distance))
            }
        })

        // 蓝牙功率设置
        findViewById<LinearLayout>(R.id.lin_btpower).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@CarSetActivity, BtSetActivity::class.java)
                startActivity(intent)
            }
        })

        // 固件升级
        if (!mApplication!!.isOtaSupported()) {
            findViewById<View>(R.id.lin_btota).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.txt_ota_version).text =
                mApplication.GetDevices()
            findViewById<View>(R.id.lin_btota).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // 检查储存权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        (ContextCompat.checkSelfPermission(this@CarSetActivity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED)
                    ) {
                        // Without write storage permission, the click only asks for it; the user
                        // has to tap again once the permission is granted.
                        requestStoragePermission()
                        return
                    }
                    // The preconditions are checked in order: first bound and connected, then
                    // ignition on (ignitionState 1) or mCarType still below 1. Each failed check
                    // shows its own toast.
                    if (mApplication!!.userInfo.isBind && mApplication.bleCTools.isConnected()) {
                        if (mApplication.bleCTools.ignitionState == 1 ||
                            mApplication.bleCTools.mCarType < 1
                        ) {
                            //需要先初始化
                            if (otaUpdater == null) {
                                otaUpdater = OtaUpdater(this@CarSetActivity)
                            }
                            if (otaUpdater != null) {
                                // Clearing updateJson makes the later steps rely only on the
                                // result of this check. onStopOTA reads it afterwards to find the
                                // downloaded file.
                                updateManage!!.updateJson = null
                                if (progressDialog == null) progressDialog =
                                    ProgressDialogView(
                                        this@CarSetActivity
                                    )
                                progressDialog?.setTitleText("检测中")
                                progressDialog?.updateProgress(-1, null)
                                if (!progressDialog!!.isShowing) {
                                    progressDialog?.show()
                                }

                                // Result types: 0 means no update is needed, 1 means a new version
                                // was found, 2 means the check is still running, and any other
                                // value is an error. Each result is posted with runOnUiThread, so
                                // the dialog is only touched on the main thread whatever thread
                                // calls back.
                                updateManage!!.checkUpdate(object : UpdateManage.UPdateChekLissenner {
                                    override fun updateChekResult(type: Int, result: String?) {
                                        if (type == 0) {
                                            //无需更新
                                            runOnUiThread(object : Runnable {
                                                override fun run() {
                                                    if (progressDialog!!.isShowing) {
                                                        progressDialog?.dismiss()
                                                    }
                                                    if (mApplication != null) {
                                                        ToastUtils.show(
                                                            mApplication,
                                                            "无需更新",
                                                            Gravity.BOTTOM
                                                        )
                                                    }
                                                }
                                            })
                                        } else if (type == 1) {
                                            //询问升级
                                            runOnUiThread(object : Runnable {
                                                override fun run() {
                                                    // Turns the dialog into a confirm prompt. The button
                                                    // is wired to progressClickListener with buttonMode
                                                    // 0.
                                                    progressDialog!!.setTitleText("检测到新版本，确认升级")
                                                    progressDialog?.updateProgress(
                                                        -1,
                                                        null
                                                    )
                                                    progressDialog?.setButtonText("确认")
                                                    // buttonMode is a static on ProgressDialogView,
                                                    // shared by every instance. This code sets 0 for the
                                                    // confirm prompt, 1 after completion, and 2 after an
                                                    // error or a reset to the start button.
                                                    ProgressDialogView.buttonMode = 0
                                                    progressDialog?.setClickListener(progressClickListener)
                                                    if (!progressDialog!!.isShowing) {
                                                        progressDialog?.show()
                                                    }
                                                }
                                            })
                                        } else if (type == 2) {
                                            //检测中
                                            runOnUiThread(object : Runnable {
                                                override fun run() {
                                                    progressDialog!!.setTitleText("检测中")
                                                    progressDialog?.updateProgress(-1, null)
                                                    if (!progressDialog!!.isShowing) {
                                                        progressDialog?.show()
                                                    }
                                                }
                                            })
                                        } else {
                                            //未知错误
                                            runOnUiThread(object : Runnable {
                                                override fun run() {
                                                    // Both the no-update and the error paths close the
                                                    // dialog and leave only a toast.
                                                    if (progressDialog!!.isShowing) {
                                                        progressDialog?.dismiss()
                                                    }
                                                    if (mApplication != null) {
                                                        ToastUtils.show(
                                                            mApplication,
                                                            "更新异常",
                                                            Gravity.BOTTOM
                                                        )
                                                    }
                                                }
                                            })
                                        }
                                    }
                                }, 1)
                            } else {
                                if (mApplication != null) {
                                    ToastUtils.show(
                                        mApplication,
                                        "升级失败，连接失败",
                                        Gravity.CENTER
                                    )
                                }
                            }
                        } else {
                            if (mApplication != null) {
                                ToastUtils.show(
                                    mApplication,
                                    "升级请先将车辆点火，在点火状态下升级",
                                    Gravity.CENTER
                                )
                            }
                        }
                    } else {
                        if (mApplication != null) {
                            ToastUtils.show(
                                mApplication,
                                "请先检查蓝牙连接或者设备是否绑定成功",
                                Gravity.CENTER
                            )
                        }
                    }
                }
            })
        }
    }

    /* ---------------- BLE listener ---------------- */
    private val bleListener: BleCTools.BleLissenner = object : BleCTools.BleLissenner {
        // Only message 12 is handled. It closes the password dialog if open, cancels the pending 5
        // second failure timeout before it fires, and shows a success toast.
        override fun onBleCommonMsg(what: Int) {
            if (what == 12) {
                runOnUiThread(object : Runnable {
                    override fun run() {
                        if (passwordDialog != null && passwordDialog!!.isShowing) {
                            passwordDialog?.dismiss()
                        }
                        messageHandler.removeMessages(1)
                        ToastUtils.show(this@CarSetActivity, "设置成功", Gravity.CENTER)
                    }
                })
            }
        }

        override fun onBleState(state: Int, code: Int) {
        }

        override fun onBleMsg(what: Int, msg: String) {

        }

        override fun getdate(bytes: ByteArray, code: Int) {
        }

        // Fires when the vehicle sends a state report. refreshSwitchStates is posted to the UI
        // thread because it touches views.
        override fun onBleHealderMsg() {
            runOnUiThread(object : Runnable {
                override fun run() {
                    refreshSwitchStates()
                }
            })
        }
    }

    /**
     * Receives the flashing events from OtaUpdater after startOTA. Each handler posts its UI work
     * to the main thread and creates the dialog from the application context if it is null at that
     * point.
     */
    private val otaCallback = object : IUpgradeCallback {
        override fun onStartOTA() {
            runOnUiThread(object : Runnable {
                override fun run() {
                    if (progressDialog == null) progressDialog =
                        ProgressDialogView(mApplication)
                    progressDialog?.setTitleText("开始固件更新")
                    progressDialog?.setButtonText(null)
                    if (!progressDialog!!.isShowing) {
                        progressDialog?.show()
                    }
                }
            })
        }

        override fun onNeedReconnect(address: String?, isNewReconnectWay: Boolean) {
        }

        override fun onProgress(type: Int, progress: Float) {
            runOnUiThread(object : Runnable {
                override fun run() {
                    if (progressDialog == null) progressDialog =
                        ProgressDialogView(mApplication)
                    // Type 0 is shown as file verification and any other type as the upgrade
                    // itself. Progress is cut to an integer, so 42.7 shows as 42.
                    if (type == 0) {
                        progressDialog?.setTitleText("文件校验中")
                        progressDialog?.setButtonText(null)
                        progressDialog?.updateProgress(progress.toInt(), null)
                        if (!progressDialog!!.isShowing) {
                            progressDialog?.show()
                        }
                    } else {
                        progressDialog?.setTitleText("固件升级中")
                        progressDialog?.setButtonText(null)
                        progressDialog?.updateProgress(progress.toInt(), null)
                        if (!progressDialog!!.isShowing) {
                            progressDialog?.show()
                        }
                    }
                }
            })
        }

        override fun onStopOTA() {
            runOnUiThread(object : Runnable {
                override fun run() {
                    if (progressDialog == null) progressDialog =
                        ProgressDialogView(mApplication)
                    // Completion sets buttonMode 1 with a back button and passes the -3 progress
                    // value.
                    progressDialog?.setTitleText("更新完成")
                    ProgressDialogView.buttonMode = 1
                    progressDialog?.updateProgress(-3, null)
                    progressDialog?.setButtonText("返回")

                    if (mApplication != null) {
                        ToastUtils.show(mApplication, "更新完成", Gravity.CENTER)
                    }
                    // The updater is released and dropped so the next update click builds a new
                    // one. Three seconds later, messageHandler message 0 reconnects to the stored
                    // device MAC.
                    otaUpdater!!.release()
                    otaUpdater = null
                    System.gc()
                    messageHandler.removeMessages(0)
                    messageHandler.sendEmptyMessageDelayed(0, (3 * 1000).toLong())
                }
            })

            // Runs on the callback's thread, outside the posted runnable. It deletes the
            // downloaded firmware at the external cache directory's parent plus "/Update/" plus
            // ota_version; for example, ota_version "fw_2.bin" gives a path ending in
            // "/Update/fw_2.bin". Nothing is deleted when updateJson or ota_version is missing, or
            // when the path is not an existing regular file.
            if (UpdateManage.getInstance(mApplication).updateJson != null) {
                val otaVersion = UpdateManage.getInstance(mApplication).updateJson.optString("ota_version")
                if (!TextUtils.isEmpty(otaVersion)) {
                    val path = StringBuilder()
                    path.append(mApplication!!.externalCacheDir?.getParent()).append("/Update/")
                        .append(otaVersion)
                    val firmwareFile = File(path.toString())
                    if (firmwareFile.exists() && firmwareFile.isFile) {
                        firmwareFile.delete()
                    }
                }
            }
        }

        override fun onCancelOTA() {
        }

        override fun onError(baseError: BaseError) {
            LogUtils.i(OtaUpdater.TAG, "---onError----" + baseError.toString())
            if (baseError.code == OtaManager.ERROR_FILE) {
            } else if (baseError.code == 16387) {
            } else if (baseError.code == 16388) {
            } else if (baseError.code == 16389) {
            } else if (baseError.code == 16391) {
            } else if (baseError.code == 16393) {
            } else if (baseError.code == 16396) {
            }
            // Whatever the error code, the dialog ends up the same way: an empty title, buttonMode
            // 2 with a retry button, and the -4 progress value with a fixed instruction text.
            runOnUiThread(object : Runnable {
                override fun run() {
                    progressDialog!!.setTitleText("")
                    ProgressDialogView.buttonMode = 2
                    progressDialog?.setButtonText("重新升级")
                    progressDialog?.updateProgress(
                        -4,
                        "升级出错\n请不要解绑车辆，重新升级。\n若一直升级不成功，请断开空开电源30s后重新升级或联系客服"
                    )
                    if (!progressDialog!!.isShowing) {
                        progressDialog?.show()
                    }
                    if (mApplication != null) {
                        // The error's message is shown as a short toast.
                        ToastUtils.show(mApplication, "--" + baseError.message, Gravity.BOTTOM)
                    }
                }
            })
        }
    }

    /**
     * Runs on every return to the screen. It re-reads the JSON card config, refreshes the
     * permission dialog if it is showing, and sends command 29 with argument 1.
     */
    override fun onResume() {
        super.onResume()
        // 解析JSON数据
        val jsonContent = mApplication.spUtils.getString("sp_json_type", "default")
        if (jsonContent != "default") {
            try {
                jsonConfig = JSONObject(jsonContent)
                mApplication.cardJsonVersion = jsonConfig!!.optInt("card_jsonversion", 0)
                mApplication.cardAutoFlame = jsonConfig!!.optInt("card_autoFlame", 0)
                mApplication.cardWarnType = jsonConfig!!.optInt("card_warnType", 0)
                // cardCarBarrelLock is only filled while it is still 0, so a nonzero value the
                // application already holds is kept.
                if (mApplication.cardCarBarrelLock == 0) {
                    mApplication.cardCarBarrelLock = jsonConfig!!.optInt("card_carBarrellock", 0)
                }
                mApplication.cardCarBtConnect = jsonConfig!!.optInt("card_carbtConnect", 0)
                mApplication.cardStartType = jsonConfig!!.optInt("card_startType", 0)
                mApplication.cardCarSpeedWarnSwitch = jsonConfig!!.optInt("card_carspeedWarnSwitch", 0)
                LogUtils.print("CarSet", "-----mjsonUpdate---- $jsonConfig")
            } catch (e: Exception) {
                LogUtils.i("CarSet", "-----mjsonUpdate----" + e.message)
            }
        }

        // Reads the permission states again while the dialog is visible, so it reflects any change
        // made since it was last drawn.
        if (permissionDialog != null && permissionDialog?.isShowing() == true) {
            permissionDialog?.refreshPermissions()
        }

        if (mApplication.bleCTools != null) {
            mApplication.bleCTools.sendCommand(29, 1)
        }
    }

    //开锁距离位置菜单列表响应
    private val distanceMenuListener =
        PopupMenu.OnMenuItemClickListener { option ->
            when (option.itemId) {
                // Far, mid and near send settings 2, 1 and 0. The success toast appears before the
                // setting is sent, without waiting for a reply. Returning false for every item
                // leaves the click unconsumed.
                R.id.menu_far -> {
                    ToastUtils.show(this, "设置成功", Gravity.CENTER)
                    mApplication.bleCTools.sendSetting(2)
                }

                R.id.menu_mid -> {
                    ToastUtils.show(this, "设置成功", Gravity.CENTER)
                    mApplication.bleCTools.sendSetting(1)
                }

                R.id.menu_near -> {
                    ToastUtils.show(this, "设置成功", Gravity.CENTER)
                    mApplication.bleCTools.sendSetting(0)
                }
            }
            false
        }

    //固件升级interface
    private val progressClickListener: ProgressDialogView.ClickListenerInterface =
        object : ProgressDialogView.ClickListenerInterface {
            // Type 1 closes the dialog and finishes the activity. Type 0 resets the dialog to a
            // start button with buttonMode 2 and the -2 progress value. Any other type starts the
            // download-then-flash sequence.
            override fun onclik(type: Int, code: String?) {
                if (type == 1) {
                    if (progressDialog != null && progressDialog?.isShowing()!!) {
                        progressDialog?.dismiss()
                    }
                    this@CarSetActivity.finish()
                } else if (type == 0) {
                    this@CarSetActivity.runOnUiThread(object : Runnable {
                        override fun run() {
                            progressDialog!!.setTitleText("")
                            progressDialog?.updateProgress(-2, null)
                            ProgressDialogView.buttonMode = 2
                            progressDialog?.setButtonText("升级")
                            if (!progressDialog!!.isShowing) {
                                progressDialog?.show()
                            }
                        }
                    })
                } else {
                    // otaUpdater must still be set at this point; it is prepared before the
                    // download starts and the dialog switches to the download message.
                    otaUpdater!!.prepare()
                    progressDialog!!.setTitleText("正在下载更新软件")
                    progressDialog?.updateProgress(-1, null)
                    progressDialog?.setButtonText(null)
                    if (!progressDialog!!.isShowing) {
                        progressDialog?.show()
                    }
                    // Download results: code -1 closes the dialog and shows a failure toast, code
                    // 1 carries the downloaded file path in result, and any other code is ignored.
                    updateManage!!.startDownload(object : UpdateManage.UPdateLissenner {
                        override fun updateState(code: Int, result: String?) {
                            if (code == -1) {
                                this@CarSetActivity.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        progressDialog!!.setTitleText("下载失败")
                                        progressDialog?.updateProgress(-1, null)
                                        progressDialog?.setButtonText(null)
                                        if (progressDialog!!.isShowing) {
                                            progressDialog?.dismiss()
                                        }
                                        if (mApplication != null) {
                                            ToastUtils.show(
                                                mApplication,
                                                "下载失败",
                                                Gravity.CENTER
                                            )
                                        }
                                    }
                                })
                            } else if (code == 1) {
                                this@CarSetActivity.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        progressDialog!!.setTitleText("下载成功,开始升级")
                                        progressDialog?.updateProgress(-1, null)
                                        progressDialog?.setButtonText(null)
                                        if (!progressDialog!!.isShowing) {
                                            progressDialog?.show()
                                        }
                                    }
                                })
                                // Runs on the download callback's thread. The file path goes into
                                // the OTA config, the thread pauses for one second, and then
                                // flashing starts with otaCallback reporting progress and
                                // completion.
                                otaUpdater!!.getOtaConfig().setFilePath(result)
                                Thread.sleep(1000)
                                otaUpdater!!.startOTA(otaCallback)
                            }
                        }
                    }, 1)
                }
            }
        }
}
