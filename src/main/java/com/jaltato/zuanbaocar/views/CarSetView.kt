package com.jaltato.zuanbaocar.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.jaltato.zuanbaocar.PhoneApplication
import com.jaltato.zuanbaocar.R
import com.jaltato.zuanbaocar.ble.BleCTools
import com.jaltato.zuanbaocar.utils.ToastUtils

/**
 * A settings card: a title and a switch for one vehicle setting, chosen by the layout attribute
 * currentType. A user tap on the switch is handled by CarSetViewCheckedListener; refresh() shows
 * the app's cached state. Type 16 cards are entries without a switch, opened by a click.
 */
class CarSetView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /** Types beyond the listener's literal ones (1, 3, 7..14, 16, 18); values must not collide. */
    enum class ItemType(val value: Int) {
        APP_SET_TRUN_SWITCH(19),
        TCSMODE(20),
        ECU_DOUPOHUANJIANG(21),
        ECU_SET_SET_zuodianganying(22),
        ECU_PODAOZHUCHE(23),
        ECU_TUICHE(24),
        ECU_VOL_DEFSTATE(25),
        ECU_THREESP(26),
        ECU_SET_Start_DANCHENG(27),
        ECU_OTA_LX(28),
        ECU_STARSW_HW(29),
        ECU_BAOJING_MODE(30)
    }

    var app: PhoneApplication? = context.applicationContext as? PhoneApplication
    var currentType: Int = 0

    private val switchView: Switch
    private val checkedListener = CarSetViewCheckedListener(this)

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_car_set, this, true)
        switchView = findViewById(R.id.car_set_switch)
        val a = context.obtainStyledAttributes(attrs, R.styleable.CarSetView)
        currentType = a.getInt(R.styleable.CarSetView_currentType, 0)
        findViewById<TextView>(R.id.car_set_title).text = a.getString(R.styleable.CarSetView_title)
        a.recycle()
        if (currentType == 16) {
            switchView.visibility = View.GONE
            findViewById<View>(R.id.car_set_arrow).visibility = View.VISIBLE
        }
        switchView.setOnCheckedChangeListener(checkedListener)
        refresh()
    }

    /** Sets the switch from the app's state for this card's type, without acting on the change. */
    fun refresh() {
        val a = app ?: return
        val tools = a.bleTools() ?: return
        val on = when (currentType) {
            1 -> a.mode == 0 && a.sw1 == 0
            3 -> a.sw5 == 1
            7 -> a.sw2 == 1
            8 -> a.timeSync == 1
            9 -> a.naviSync == 1
            10 -> a.sw4 == 1
            11 -> tools.flag == 0
            12 -> a.subMode == 3
            13 -> a.sw6 == 1
            14 -> tools.autoLockState == 1
            ItemType.APP_SET_TRUN_SWITCH.value -> a.appState == 1
            else -> ecuBit(tools)
        }
        // Detached while set, so a refresh from inside the listener cannot re-enter it.
        switchView.setOnCheckedChangeListener(null)
        switchView.isChecked = on
        switchView.setOnCheckedChangeListener(checkedListener)
    }

    /** The cfgA/cfgB bit CarSetViewCheckedListener keeps for the ECU types; false for others. */
    private fun ecuBit(tools: BleCTools): Boolean {
        val (bytes, index, mask) = when (currentType) {
            ItemType.TCSMODE.value -> Triple(tools.cfgB, 6, 0x80)
            ItemType.ECU_DOUPOHUANJIANG.value -> Triple(tools.cfgB, 6, 0x10)
            ItemType.ECU_SET_SET_zuodianganying.value -> Triple(tools.cfgB, 9, 0x08)
            ItemType.ECU_PODAOZHUCHE.value -> Triple(tools.cfgB, 6, 0x20)
            ItemType.ECU_TUICHE.value -> Triple(tools.cfgB, 5, 0x04)
            ItemType.ECU_VOL_DEFSTATE.value -> Triple(tools.cfgB, 9, 0x20)
            ItemType.ECU_THREESP.value -> Triple(tools.cfgB, 5, 0x40)
            ItemType.ECU_SET_Start_DANCHENG.value -> Triple(tools.cfgB, 5, 0x01)
            ItemType.ECU_OTA_LX.value -> Triple(tools.cfgB, 6, 0x01)
            ItemType.ECU_STARSW_HW.value -> Triple(tools.cfgA, 0, 0x10)
            ItemType.ECU_BAOJING_MODE.value -> Triple(tools.cfgA, 2, 0x10)
            else -> return false
        }
        return bytes[index].toInt() and mask != 0
    }

    /** Turns type 1 off: sw1 1 and mode 1 sent to the vehicle. */
    fun resetItem() {
        app?.sw1 = 1
        app?.bleTools()?.setMode(1)
        refresh()
    }

    /** Refuses a change while another sensing mode is on. */
    fun showWarningF() {
        ToastUtils.show(context, "请先关闭其他感应模式", Gravity.CENTER)
        refresh()
    }

    /** Refuses turning off a setting the device cannot turn off. */
    fun showWarningK() {
        ToastUtils.show(context, "该设备不支持关闭", Gravity.CENTER)
        refresh()
    }
}
