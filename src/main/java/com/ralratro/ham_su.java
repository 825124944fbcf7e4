/*
 * Helpers that read a string from default shared preferences with a fallback and turn string
 * equality into a 1 or 0 flag.
 */
package com.ralratro;

import android.content.Context;
import android.preference.PreferenceManager;

public class ham_su
{
    //---저장된 설정값 읽기, 없으면 기본값---------------------
    public String init_read(Context context, String key, String default_str)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, default_str);
    }

    //---두 문자열이 같으면 1, 다르면 0---------------------
    public int str_check(String str_a, String str_b)
    {
        // str_a must not be null, since equals is called on it; a null str_b just gives 0.
        if (str_a.equals(str_b)) return 1;
        return 0;
    }
}
