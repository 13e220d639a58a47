package com.jaltato.zuanbaocar.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.jaltato.zuanbaocar.PhoneApplication

/** SKELETON */
class CarSetView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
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

    fun refresh() {}
    fun resetItem() {}
    fun showWarningF() {}
    fun showWarningK() {}
}
