/*
 * Holds one global string constant, alongside the inherited BaseColumns column names.
 */
package com.zaldefen.gocamhd.uilib;

import android.provider.BaseColumns;

/**
 * Global Constant definitions.
 *
 */

public interface Constants extends BaseColumns {

    public static final String Skip_Fcm_Gcm_Changed_Msg = "Skip_Gcm_Fcm_Changed_Msg";
}
