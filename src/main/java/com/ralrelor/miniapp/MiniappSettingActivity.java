/*
 * Settings screen for one stored mini app, with switches for fullscreen, landscape and night mode.
 * Each switch writes its new state through MiniApp as soon as it changes, and the switches start
 * from the stored values.
 */
package com.ralrelor.miniapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.valretro.R;
import com.ralrelor.core.BaseProxyActivity;
import com.ralrelor.entity.MiniApp;

public class MiniappSettingActivity extends BaseProxyActivity {

    public static void startActivity(Context context, long miniAppId) {
        Intent intent = createIntent(context, MiniappSettingActivity.class);
        intent.putExtra("miniAppId", miniAppId);
        context.startActivity(intent);
    }

    private long miniAppId;
    private Switch fullscreen;
    private Switch landscape;
    private Switch night;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Falls back to 0 when the extra is absent.
        miniAppId = getIntent().getLongExtra("miniAppId", 0);
        setContentView(R.layout.miniapp_setting);
        fullscreen = getView(R.id.fullscreen, Switch.class);
        landscape = getView(R.id.landscape, Switch.class);
        night = getView(R.id.night, Switch.class);
        // The listeners are attached before the stored values are applied, so the setChecked calls
        // below also fire them and write the loaded values back.
        fullscreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MiniApp.updateFullscreen(miniAppId, isChecked);
            }
        });
        landscape.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MiniApp.updateLandscape(miniAppId, isChecked);
            }
        });
        night.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MiniApp.updateNight(miniAppId, isChecked);
            }
        });
        // Stored flags are ints, and only 1 counts as on.
        MiniApp miniApp = MiniApp.getMiniApp(miniAppId);
        fullscreen.setChecked(miniApp.fullscreen==1);
        landscape.setChecked(miniApp.landscape==1);
        night.setChecked(miniApp.night==1);
    }
}
