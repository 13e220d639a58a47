/*
 * Applies a user's switch toggle in the car settings list by branching on the view's current item
 * type. Most branches write a 0/1 flag into the application object, flip one bit in the BLE
 * helper's cfgA or cfgB byte arrays, or both, and send a numbered command carrying the new value.
 * Some flags are also written through spUtils, and a few branches show a warning instead of
 * applying the change. The listener keeps no state of its own: it reads carSetView.currentType at
 * toggle time, so that field must already name the row whose switch fired.
 */
package com.jaltato.zuanbaocar.views

import android.view.View
import android.widget.CompoundButton
import android.widget.RadioGroup
import com.jaltato.zuanbaocar.R

/**
 * Reacts to switch toggles in the car settings list: updates the cached state in the
 * application and the BLE config bytes, then sends the matching command to the vehicle.
 */
internal class CarSetViewCheckedListener(private val carSetView: CarSetView) :
    CompoundButton.OnCheckedChangeListener {
    /**
     * The switch that fired is used only for isPressed; which command goes out depends solely on
     * carSetView.currentType.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Only react to user taps, not to programmatic state changes
        if (buttonView.isPressed) {
            when (carSetView.currentType) {
                // Type 1: turning on stores sw1 = 0 and pushes it with setMode(0); turning off
                // leaves app state alone and hands the reset to the view's resetItem.
                1 -> if (isChecked) {
                    carSetView.app?.sw1 = 0
                    carSetView.app?.bleTools()?.setMode(0)
                } else {
                    carSetView.resetItem()
                }

                // Type 7: sw2 mirrors the switch (1 on, 0 off) and is sent as command 2 after it
                // is updated, so the device receives the new value.
                7 -> {
                    if (isChecked)
                        carSetView.app?.sw2 = 1
                    else
                        carSetView.app?.sw2 = 0
                    carSetView.app?.bleTools()
                        ?.send(2, carSetView.app?.sw2!!)
                }

                // Type 3: with app.mode equal to 1 the enable is refused through showWarningF, and
                // neither sw5 nor the device changes; otherwise sw5 becomes 1 and goes out as
                // command 6.
                3 -> if (isChecked) {
                    if (carSetView.app?.mode == 1) {
                        carSetView.showWarningF()
                    } else {
                        carSetView.app?.sw5 = 1
                        carSetView.app?.bleTools()
                            ?.send(6, carSetView.app?.sw5!!)
                    }
                } else {
                    // When getFeatureBit(10, 0) is 0 the warning is shown and sw5 keeps its previous
                    // value, but command 6 is still sent below with that unchanged value.
                    if (carSetView.app?.getFeatureBit(10, 0) == 0) {
                        carSetView.showWarningK()
                    } else {
                        carSetView.app?.sw5 = 0
                    }
                    carSetView.app?.bleTools()
                        ?.send(6, carSetView.app?.sw5!!)
                }

                // Type 8: timeSync is kept in the app and written under "sp_time_yb_sync".
                // Enabling also calls syncTime before command 7; disabling sends only command 7
                // with 0.
                8 -> {
                    if (isChecked) {
                        carSetView.app?.timeSync = 1
                        // Unlike the surrounding ?. calls, app!! throws a NullPointerException
                        // here when app is null.
                        carSetView.app!!.spUtils
                            .putInt("sp_time_yb_sync", 1)
                        carSetView.app?.bleTools()?.syncTime()
                    } else {
                        carSetView.app?.timeSync = 0
                        carSetView.app!!.spUtils
                            .putInt("sp_time_yb_sync", 0)
                    }
                    carSetView.app?.bleTools()
                        ?.send(7, carSetView.app?.timeSync!!)
                }

                // Type 9: naviSync is only cached and written under "sp_navi_yb_sync"; this branch
                // sends no BLE command.
                9 -> if (isChecked) {
                    carSetView.app?.naviSync = 1
                    carSetView.app!!.spUtils
                        .putInt("sp_navi_yb_sync", 1)
                } else {
                    carSetView.app?.naviSync = 0
                    carSetView.app!!.spUtils
                        .putInt("sp_navi_yb_sync", 0)
                }

                // Type 10: sw4 mirrors the switch and is sent as command 3.
                10 -> {
                    if (isChecked)
                        carSetView.app?.sw4 = 1
                    else
                        carSetView.app?.sw4 = 0
                    carSetView.app?.bleTools()?.send(3, carSetView.app?.sw4!!)
                }

                // Type 11: uses the same mode == 1 guard as type 3. Enabling clears flag, sets
                // state 4 and subMode 3, then calls setMode(0). Disabling sets flag 1 and state 3
                // and leaves subMode as it was.
                11 -> if (isChecked) {
                    if (carSetView.app?.mode == 1) {
                        carSetView.showWarningF()
                    } else {
                        carSetView.app?.bleTools()?.flag = 0
                        carSetView.app?.bleTools()?.setState(4)
                        carSetView.app?.subMode = 3
                        carSetView.app?.bleTools()?.setMode(0)
                    }
                } else {
                    carSetView.app?.bleTools()?.flag = 1
                    carSetView.app?.bleTools()?.setState(3)
                }

                // Type 12: subMode becomes 3 when on and 0 when off, and setMode(0) is called
                // either way. The radio group car_set_radioGrop is hidden while the switch is on
                // and shown while it is off.
                12 -> {
                    if (isChecked)
                        carSetView.app?.subMode = 3
                    else
                        carSetView.app?.subMode = 0
                    carSetView.app?.bleTools()?.setMode(0)
                    if (isChecked) {
                        val group = carSetView.findViewById<RadioGroup>(R.id.car_set_radioGrop)
                        group.visibility = View.GONE
                    } else {
                        val group = carSetView.findViewById<RadioGroup>(R.id.car_set_radioGrop)
                        group.visibility = View.VISIBLE
                    }
                }

                // Type 13: sw6 mirrors the switch and is sent as command 8.
                13 -> {
                    if (isChecked)
                        carSetView.app?.sw6 = 1
                    else
                        carSetView.app?.sw6 = 0
                    carSetView.app?.bleTools()?.send(8, carSetView.app?.sw6!!)
                }

                // Type 14: nothing is cached; command 9 carries 1 when on and 16 when off.
                14 -> if (isChecked) {
                    carSetView.app?.bleTools()?.send(9, 1)
                } else {
                    carSetView.app?.bleTools()?.send(9, 16)
                }

                // Type 16 is matched here so that it does nothing and never reaches the ItemType
                // checks in the else branch.
                16 -> {}

                // Type 18: enabling sends command 14 with 1, blocks the calling thread for 300 ms,
                // then reconnects to bleTools().device. Disabling only sends command 14 with 0.
                18 -> if (isChecked) {
                    carSetView.app?.bleTools()?.send(14, 1)
                    Thread.sleep(300)
                    carSetView.app?.bleTools()
                        ?.connect(carSetView.app?.bleTools()?.device)
                } else {
                    carSetView.app?.bleTools()?.send(14, 0)
                }

                // Kotlin tests when branches in order, so this branch is reached only if
                // APP_SET_TRUN_SWITCH.value differs from every number above. Command 62 and
                // appState both mirror the switch.
                CarSetView.ItemType.APP_SET_TRUN_SWITCH.value -> if (isChecked) {
                    carSetView.app?.bleTools()?.send(62, 1)
                    carSetView.app?.appState = 1
                } else {
                    carSetView.app?.bleTools()?.send(62, 0)
                    carSetView.app?.appState = 0
                }

                else -> if (isChecked) {
                    // Item types not matched above land here. Each listed row sets one bit with OR
                    // and sends its command, and types not listed do nothing.
                    when (carSetView.currentType) {
                        CarSetView.ItemType.TCSMODE.value -> {
                            // OR 0x80 sets the top bit of cfgB[6], e.g. 0x12 becomes 0x92. cfgB[6]
                            // also holds DOUPOHUANJIANG (0x10), PODAOZHUCHE (0x20) and OTA_LX
                            // (0x01), so each branch must change only its own bit.
                            carSetView.app?.bleTools()?.cfgB!![6] =
                                (carSetView.app?.bleTools()?.cfgB!![6]
                                    .toInt() or 0x80).toByte()
                            carSetView.app?.bleTools()?.send(20, 1)
                        }

                        // Sets bit 0x10 of cfgB[6] and sends command 49.
                        CarSetView.ItemType.ECU_DOUPOHUANJIANG.value -> {
                            carSetView.app?.bleTools()?.cfgB!![6] =
                                (carSetView.app?.bleTools()?.cfgB!![6]
                                    .toInt() or 0x10).toByte()
                            carSetView.app?.bleTools()?.send(49, 1)
                        }

                        // Sets bit 0x08 of cfgB[9], which it shares with ECU_VOL_DEFSTATE (0x20),
                        // and sends command 58.
                        CarSetView.ItemType.ECU_SET_SET_zuodianganying.value -> {
                            carSetView.app?.bleTools()?.cfgB!![9] =
                                (carSetView.app?.bleTools()?.cfgB!![9]
                                    .toInt() or 0x08).toByte()
                            carSetView.app?.bleTools()?.send(58, 1)
                        }

                        CarSetView.ItemType.ECU_PODAOZHUCHE.value -> {
                            carSetView.app?.bleTools()?.cfgB!![6] =
                                (carSetView.app?.bleTools()?.cfgB!![6]
                                    .toInt() or 0x20).toByte()
                            carSetView.app?.bleTools()?.send(48, 1)
                        }

                        // Sets bit 0x04 of cfgB[5], which it shares with ECU_THREESP (0x40) and
                        // ECU_SET_Start_DANCHENG (0x01), and sends command 23.
                        CarSetView.ItemType.ECU_TUICHE.value -> {
                            carSetView.app?.bleTools()?.cfgB!![5] =
                                (carSetView.app?.bleTools()?.cfgB!![5]
                                    .toInt() or 0x04).toByte()
                            carSetView.app?.bleTools()?.send(23, 1)
                        }

                        // Uses sendFull instead of send, with 1 when on. The off path sends 2
                        // rather than 0.
                        CarSetView.ItemType.ECU_VOL_DEFSTATE.value -> {
                            carSetView.app?.bleTools()?.cfgB!![9] =
                                (carSetView.app?.bleTools()?.cfgB!![9]
                                    .toInt() or 0x20).toByte()
                            carSetView.app?.bleTools()
                                ?.sendFull(11, 1, 0, 0, 0, 0)
                        }

                        // This row, ECU_SET_Start_DANCHENG and ECU_OTA_LX send first and update
                        // cfgB afterwards, the reverse of the other rows.
                        CarSetView.ItemType.ECU_THREESP.value -> {
                            carSetView.app?.bleTools()
                                ?.sendFull(10, 1, 0, 0, 0, 0)
                            carSetView.app?.bleTools()?.cfgB!![5] =
                                (carSetView.app?.bleTools()?.cfgB!![5]
                                    .toInt() or 0x40).toByte()
                        }

                        CarSetView.ItemType.ECU_SET_Start_DANCHENG.value -> {
                            carSetView.app?.bleTools()
                                ?.sendFull(13, 1, 0, 0, 0, 0)
                            carSetView.app?.bleTools()?.cfgB!![5] =
                                (carSetView.app?.bleTools()?.cfgB!![5]
                                    .toInt() or 0x01).toByte()
                        }

                        CarSetView.ItemType.ECU_OTA_LX.value -> {
                            carSetView.app?.bleTools()
                                ?.sendFull(15, 1, 0, 0, 0, 0)
                            carSetView.app?.bleTools()?.cfgB!![6] =
                                (carSetView.app?.bleTools()?.cfgB!![6]
                                    .toInt() or 0x01).toByte()
                        }

                        // The two cfgA rows each set bit 0x10, in cfgA[0] here with command 22 and
                        // in cfgA[2] for ECU_BAOJING_MODE with command 54.
                        CarSetView.ItemType.ECU_STARSW_HW.value -> {
                            carSetView.app?.bleTools()?.cfgA!![0] =
                                (carSetView.app?.bleTools()?.cfgA!![0]
                                    .toInt() or 0x10).toByte()
                            carSetView.app?.bleTools()?.send(22, 1)
                        }

                        CarSetView.ItemType.ECU_BAOJING_MODE.value -> {
                            carSetView.app?.bleTools()?.cfgA!![2] =
                                (carSetView.app?.bleTools()?.cfgA!![2]
                                    .toInt() or 0x10).toByte()
                            carSetView.app?.bleTools()?.send(54, 1)
                        }
                    }
                } else {
                    // The off path clears the same bit with an AND mask that is the 8-bit
                    // complement of the OR mask, e.g. 0x10 gives 0xEF. toInt sign-extends negative
                    // bytes, but toByte keeps only the low 8 bits, so 0x92 AND 0x7F still gives
                    // 0x12.
                    when (carSetView.currentType) {
                        CarSetView.ItemType.TCSMODE.value -> {
                            // TCSMODE sends command 20 before clearing bit 0x80, the reverse of
                            // the order in its on path.
                            carSetView.app?.bleTools()?.send(20, 0)
                            carSetView.app?.bleTools()?.cfgB!![6] =
                                (carSetView.app?.bleTools()?.cfgB!![6]
                                    .toInt() and 0x7F).toByte()
                        }

                        CarSetView.ItemType.ECU_DOUPOHUANJIANG.value -> {
                            carSetView.app?.bleTools()?.cfgB!![6] =
                                (carSetView.app?.bleTools()?.cfgB!![6]
                                    .toInt() and 0xEF).toByte()
                            carSetView.app?.bleTools()?.send(49, 0)
                        }

                        CarSetView.ItemType.ECU_SET_SET_zuodianganying.value -> {
                            carSetView.app?.bleTools()?.cfgB!![9] =
                                (carSetView.app?.bleTools()?.cfgB!![9]
                                    .toInt() and 0xF7).toByte()
                            carSetView.app?.bleTools()?.send(58, 0)
                        }

                        CarSetView.ItemType.ECU_PODAOZHUCHE.value -> {
                            carSetView.app?.bleTools()?.cfgB!![6] =
                                (carSetView.app?.bleTools()?.cfgB!![6]
                                    .toInt() and 0xDF).toByte()
                            carSetView.app?.bleTools()?.send(48, 0)
                        }

                        // Clears bit 0x04 of cfgB[5] and sends command 23 with 0.
                        CarSetView.ItemType.ECU_TUICHE.value -> {
                            carSetView.app?.bleTools()?.cfgB!![5] =
                                (carSetView.app?.bleTools()?.cfgB!![5]
                                    .toInt() and 0xFB).toByte()
                            carSetView.app?.bleTools()?.send(23, 0)
                        }

                        CarSetView.ItemType.ECU_VOL_DEFSTATE.value -> {
                            carSetView.app?.bleTools()?.cfgB!![9] =
                                (carSetView.app?.bleTools()?.cfgB!![9]
                                    .toInt() and 0xDF).toByte()
                            // Disabling this row sends 2 through sendFull, not 0.
                            carSetView.app?.bleTools()
                                ?.sendFull(11, 2, 0, 0, 0, 0)
                        }

                        CarSetView.ItemType.ECU_THREESP.value -> {
                            carSetView.app?.bleTools()
                                ?.sendFull(10, 0, 0, 0, 0, 0)
                            carSetView.app?.bleTools()?.cfgB!![5] =
                                (carSetView.app?.bleTools()?.cfgB!![5]
                                    .toInt() and 0xBF).toByte()
                        }

                        // Sends command 13 with 0, then clears bit 0x01 of cfgB[5].
                        CarSetView.ItemType.ECU_SET_Start_DANCHENG.value -> {
                            carSetView.app?.bleTools()
                                ?.sendFull(13, 0, 0, 0, 0, 0)
                            carSetView.app?.bleTools()?.cfgB!![5] =
                                (carSetView.app?.bleTools()?.cfgB!![5]
                                    .toInt() and 0xFE).toByte()
                        }

                        CarSetView.ItemType.ECU_OTA_LX.value -> {
                            carSetView.app?.bleTools()
                                ?.sendFull(15, 0, 0, 0, 0, 0)
                            carSetView.app?.bleTools()?.cfgB!![6] =
                                (carSetView.app?.bleTools()?.cfgB!![6]
                                    .toInt() and 0xFE).toByte()
                        }

                        // Clears bit 0x10 of cfgA[0] and sends command 22 with 0.
                        CarSetView.ItemType.ECU_STARSW_HW.value -> {
                            carSetView.app?.bleTools()?.cfgA!![0] =
                                (carSetView.app?.bleTools()?.cfgA!![0]
                                    .toInt() and 0xEF).toByte()
                            carSetView.app?.bleTools()?.send(22, 0)
                        }

                        // Clears bit 0x10 of cfgA[2] and sends command 54 with 0. This is the last
                        // row handled, and any other type on the off path changes nothing.
                        CarSetView.ItemType.ECU_BAOJING_MODE.value -> {
                            carSetView.app?.bleTools()?.cfgA!![2] =
                                (carSetView.app?.bleTools()?.cfgA!![2]
                                    .toInt() and 0xEF).toByte()
                            carSetView.app?.bleTools()?.send(54, 0)
                        }
                    }
                }
            }
        }
    }
}
