/*
 * Shows a short toast at the given gravity with no offset; @JvmStatic lets Java call
 * ToastUtils.show directly.
 */
package com.jaltato.zuanbaocar.utils

import android.content.Context
import android.widget.Toast

/**
 * Short toasts at a given gravity.
 */
class ToastUtils {
    companion object {
        @JvmStatic
        fun show(context: Context, text: String, gravity: Int) {
            val toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)
            toast.setGravity(gravity, 0, 0)
            toast.show()
        }
    }
}
