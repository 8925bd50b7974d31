/*
 * Checks a name typed for a route or an NFC record before it is stored. A name may not hold a line
 * break or other control character: the batch export writes one name per line.
 */
package com.alronia.sync;

import android.content.Context;

import com.alronia.utils.GoUtils;

public final class Names {
    private Names() {
    }

    /** 名称可用返回 true；否则提示并返回 false */
    public static boolean validate(Context context, String name) {
        if (name != null) {
            for (int i = 0; i < name.length(); i++) {
                if (Character.isISOControl(name.charAt(i))) {
                    GoUtils.DisplayToast(context, "名称不能包含换行或控制字符");
                    return false;
                }
            }
        }
        return true;
    }
}
