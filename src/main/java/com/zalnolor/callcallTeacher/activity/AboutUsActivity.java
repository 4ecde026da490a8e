/*
 * Shows an about screen with a back arrow in the title bar, the installed version text, and a
 * button that runs a manual update check through the Umeng update agent. onCreate wires the views
 * and fills the version label once by calling getVersion. The check-update listener registers a
 * result listener before it starts the check, so each result is sent to the Umeng update dialog or
 * to a toast.
 */
package com.zalnolor.callcallTeacher.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.util.SuperToastUtil;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class AboutUsActivity extends BSActivity{
    RelativeLayout titleLayout;
    TextView titleText;
    TextView client_version;
    Button check_update;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        titleLayout = (RelativeLayout)findViewById(R.id.titleLayout);

        ImageView back_icon = (ImageView)titleLayout.findViewById(R.id.left_icon);
        back_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutUsActivity.this.onBackPressed();
            }
        });

        titleText = (TextView)titleLayout.findViewById(R.id.text);
        titleText.setText(getResources().getText(R.string.title_activity_about));

        client_version = (TextView) findViewById(R.id.client_version);
        client_version.setText(getVersion());

        check_update = (Button) findViewById(R.id.check_update);
        check_update.setOnClickListener(mOnCheckUpdateClickListener);
    }




    /**
     * 读取当前使用的客户端版本号
     */
    public String getVersion() {
        // Built from the resource label followed by the package's versionName, e.g. the label plus
        // "1.2" when versionName is "1.2".
        String cur_version;

        // Any failure while reading the package info falls back to the fixed "cannot find version"
        // string, so the screen still opens.
        try {

            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;
            cur_version =  getString(R.string.version_name) + version;

        } catch (Exception e) {
            e.printStackTrace();
            cur_version = getString(R.string.can_not_find_version_name);
        }

        return cur_version;
    }


    /*
    检测版本更新
    */

    View.OnClickListener mOnCheckUpdateClickListener= new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            //设置更新为手动更新
            UmengUpdateAgent.setUpdateAutoPopup(false);
            // The listener is set before forceUpdate so this check's result reaches it. With auto
            // popup turned off, case 0 is the only place the update dialog appears.
            UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                @Override
                public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                    // Only statuses 0 to 3 give feedback. Any other status falls through silently.
                    switch (updateStatus) {
                        case 0: // has update
                            // Hands the server's response to the agent's own dialog, which lets
                            // the user choose whether to update.
                            UmengUpdateAgent.showUpdateDialog(AboutUsActivity.this, updateInfo);
                            break;
                        case 1: // has no update
                            // All three toasts last 2750 ms. "No update" uses the information
                            // style, while the wifi and timeout cases use the warning style.
                            SuperToastUtil.showSuperCardToast(AboutUsActivity.this, "\u5f53\u524d\u5df2\u662f\u6700\u65b0\u7248\u672c", SuperToastUtil.InformationToast,
                                    2750, null);
                            break;
                        case 2: // none wifi
                            SuperToastUtil.showSuperCardToast(AboutUsActivity.this, "\u6ca1\u6709wifi\u8fde\u63a5\uff0c \u53ea\u5728wifi\u4e0b\u66f4\u65b0", SuperToastUtil.WarningToast,
                                    2750, null);
                            break;
                        case 3: // time out
                            SuperToastUtil.showSuperCardToast(AboutUsActivity.this, "\u7f51\u7edc\u8d85\u65f6", SuperToastUtil.WarningToast,
                                    2750, null);
                            break;
                    }
                }
            });
            // Starts the check. The result arrives later in onUpdateReturned above.
            UmengUpdateAgent.forceUpdate(AboutUsActivity.this);
        }
    };
}
