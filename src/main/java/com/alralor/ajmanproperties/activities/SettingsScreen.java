/*
 * Binds two controls to the gabSharedData preferences: a notification switch that defaults to on,
 * and a radio group whose button tags are the nearby distance values, defaulting to tag "2". Each
 * change is written at once with commit.
 */
package com.alralor.ajmanproperties.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.utils.VolleyRequestManager;

public class SettingsScreen extends BaseAcitivity {

    private SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_settings, mFrameLayout);
        VolleyRequestManager.intializeManager(getApplicationContext());
        SplashScreen.initImageLoader(getApplicationContext());
        TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text);
        title.setText("Settings");

        // The two settings MyFirebaseMessagingService and MainScreen read, with their defaults
        pref = getSharedPreferences("gabSharedData", MODE_PRIVATE);

        Switch notificationSwitch = (Switch) findViewById(R.id.settings_notification_switch);
        // The saved state is set before the listener is attached, so restoring it does not write
        // the value back.
        notificationSwitch.setChecked(pref.getBoolean("notification_switch", true));
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("notification_switch", isChecked);
                // commit writes synchronously before returning, so the new value is stored by the
                // time another screen reads it.
                editor.commit();
            }
        });

        RadioGroup distance = (RadioGroup) findViewById(R.id.settings_distance);
        // The stored value is matched against button tags. When no button carries that tag,
        // nothing is checked and the preference is left unchanged.
        RadioButton current = (RadioButton) distance.findViewWithTag(pref.getString("nearByDistance", "2"));
        if (current != null)
            current.setChecked(true);
        distance.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SharedPreferences.Editor editor = pref.edit();
                // The checked button's tag is what gets saved, so every button in the group needs
                // a String tag.
                editor.putString("nearByDistance", (String) group.findViewById(checkedId).getTag());
                editor.commit();
            }
        });
    }
}
