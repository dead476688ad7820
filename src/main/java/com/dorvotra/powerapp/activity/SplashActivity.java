/*
 * Shows the launch splash screen and then opens WindowActivity on the "root" window. onCreate
 * inflates a randomly chosen splash layout and starts two jobs side by side. A worker thread
 * handles a push-notice payload, starts the push service and prepares the run directory. An
 * asynchronous OkHttp request fetches the boot-page image; when it answers, a returning user gets
 * a countdown ending in toNextActivity, while a first-time user gets a privacy popup whose OK
 * button requests permissions before moving on. mHandler carries timer ticks and wait-dialog
 * requests onto the main thread, and isJump turns every call of toNextActivity after the first
 * into a no-op.
 */
package com.dorvotra.powerapp.activity;

import android.Manifest.permission;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.dorvotra.powerapp.AppDefine;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.core.PowerAssetManager;
import com.dorvotra.powerapp.core.SplashBean;
import com.dorvotra.powerapp.service.PowerFileMgr;
import com.dorvotra.powerapp.service.PowerStorage;
import com.dorvotra.powerapp.service.PowerWidgetOne;
import com.dorvotra.powerapp.service.PowerWindow;
import com.dorvotra.powerapp.utils.CommonPopupWindow;
import com.dorvotra.yygljar.R;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements CommonPopupWindow.ViewInterface so that the privacy popup built in showDialog hands
 * its inflated view back to getChildView for wiring.
 */
public class SplashActivity extends Activity implements CommonPopupWindow.ViewInterface {

    /**
     * Storage key, in slot 0 of pexStorage, of the flag read before the countdown; hasPermission
     * writes false to it.
     */
    private static String ISFIRSTOPEN="is_first_open";
    private static final int SPLASH_MIN_TIME = 3000;
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_CREATEWAITDLG = 1;
    private static final int MSG_CLOSEWAITDLG = 2;
    private static final int MSG_SKIP=3;
    private static final Logger log = LoggerFactory.getLogger(SplashActivity.class);
    private RelativeLayout mLayout = null;
    private ProgressDialog progressDialog = null;
    ImageView splash_Iv;
    PowerApplication app;
    RelativeLayout skipRl;
    TextView skipText;
    boolean isJump=false;
    /**
     * Countdown value shown next to the skip label; each MSG_SKIP shows it and then decrements it.
     */
    private int recLen=3;
    /**
     * Shared by the countdown and cancelled both in toNextActivity and in onDestroy; a cancelled
     * Timer takes no new tasks.
     */
    Timer timer = new Timer();
    // 权限集合
    private String[] permissions = new String[] {
            permission.WRITE_EXTERNAL_STORAGE,
            permission.READ_EXTERNAL_STORAGE,
            permission.INSTALL_PACKAGES,
            permission.READ_PHONE_STATE

    };

    private static boolean mBFirstTime = true;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
     * thread, so these cases may touch views and dialogs.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS:
                    break;
                case MSG_CREATEWAITDLG:
                    progressDialog = new ProgressDialog(SplashActivity.this);
                    progressDialog.setMessage("首次运行初始化中...");
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    break;
                case MSG_CLOSEWAITDLG:
                    // The null check makes a close without an open harmless, and clearing the
                    // field lets a later MSG_CREATEWAITDLG build a fresh dialog.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    break;
                case MSG_SKIP:
                {
                    Log.e("MSG_SKIP",recLen+"");
                    skipText.setText( recLen + " 跳过");
                    // Trace with recLen starting at 3: ticks show 3, 2, 1 and 0, and the fourth
                    // tick drops it to -1, so the jump comes on the fourth tick, about 4000 ms
                    // after scheduling.
                    if(--recLen < 0)
                    {
                        toNextActivity();
                    }
                    break;
                }
            }

        }
    };

    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {

            PowerApplication application = (PowerApplication) getApplication();

            // 获取配置中指定的闪屏时间（ms）
            String splashTimeStr = "0";
            // getRID returns a boxed id, and null means the resource is absent, in which case the
            // configured time is not read.
            Integer resId = application.getRserviceInstance().getRID("R.string.splash_sleep");
            int splashTime;

            if (resId != null) {
                splashTimeStr = SplashActivity.this.getString(resId);
                splashTime = Integer.parseInt(splashTimeStr);
            }

            log.debug("here is log");
            long  sStartTime = System.currentTimeMillis();

            String notifyparam = getIntent().getStringExtra("POWER_NOTIFY_MESSAGE_PARAM");
            // A missing extra becomes "", so the test below reacts only to a non-empty payload.
            if(notifyparam==null) {
                notifyparam="";
            }
            Log.d("debug","debugpushmsg: notifyparam:"+notifyparam);
            if (notifyparam != null && (!"".equals(notifyparam))) {
                // Window 1 being present means a WindowActivity is already open: the payload goes
                // into its page as a quoted JavaScript string, a "jpush" window opens, and the
                // splash finishes without starting the push service.
                WindowActivity activity = application.getServiceManagerInstance().getActivity(1);
                Log.d("debug","debugpushmsg: windowactivity:"+activity);
                if(activity!=null) {
                    activity.execScript("root", "javascript:window._PowerWindow.onShellCommand("+jsStringLiteral(notifyparam)+")");
                    PowerWindow pexWindow = (PowerWindow)PowerApplication.getInstance().getServiceManagerInstance().getService("pexWindow");
                    pexWindow.open(1,"jpush",notifyparam,0,0);
                    SplashActivity.this.finish();
                    return;
                }
                else
                {
                    // With no open window the payload is only stored in slot 0 under the same key
                    // as the intent extra.
                    PowerStorage storage = (PowerStorage) application.getServiceManagerInstance().getService("pexStorage");
                    storage.init(SplashActivity.this);
                    storage.setItem(0, "POWER_NOTIFY_MESSAGE_PARAM", notifyparam);
                }
            }

            Intent pushServiceIntent = new Intent();
            // Action "<package>.PushService" restricted to this package, so only this app's own
            // service can match.
            pushServiceIntent.setAction(getPackageName()+".PushService");
            pushServiceIntent.setPackage(getPackageName());
            startService(pushServiceIntent);

            PowerAssetManager.checkAppRunDir(SplashActivity.this);
            // 通知初始化结束
            mHandler.obtainMessage(MSG_SUCCESS).sendToTarget();
        }
    };

    private static String jsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '%' || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("in splashactivity onCreate");

        Window window = getWindow();

        View decorView = window.getDecorView();

        // Lets the layout extend under the status bar, which the branch below then makes
        // transparent.
        int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        decorView.setSystemUiVisibility(option);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // 允许应用程序绘制系统栏背景。通过调用 -setStatusBarColor(int)，可以设置自定义状态栏的颜色，
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            //将设置这个 flag 的 Window 负责绘制 status bar 的背景。若 flag  FLAG_TRANSLUCENT_STATUS不被设置，则这个 status bar 将有一个由 getStatusBarColor()指定（默认为黑色）的透光背景  ,将 status bar 的颜色设置为指定的颜色。  (只有这个值的顶部bits 是有效的）,注意：这个构造器需要 API Level 21
            window.setStatusBarColor(Color.TRANSPARENT);

        }

        app = (PowerApplication) getApplication();
        // Math.random() lies in [0, 1), so the truncated product indexes 0 to length-1; with three
        // layouts and 0.7 it picks 3 × 0.7 = 2.1, so index 2.
        AppDefine.setSplash_r_id(AppDefine.splashs[(int) (Math.random()*AppDefine.splashs.length)]);
        mLayout = (RelativeLayout) LayoutInflater.from(this).inflate(AppDefine.getSplash_r_id(), null);
        setContentView(mLayout);
        // The worker thread and the image request in getSplashImg run at the same time, so neither
        // waits for the other.
        new Thread(mRunnable).start();
        getSplashImg();
    }

    private void getSplashImg()
    {
        OkHttpClient okClient = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/json;charset=utf-8");
        // Posts the JSON body {"code": "client_bootpage"}; enqueue runs the callbacks on an OkHttp
        // thread, not the main thread.
        okClient.newCall(new Request.Builder().url(AppDefine.BOOTPAGE_URL).post(RequestBody.create(mediaType,"{\"code\": \"client_bootpage\"}")).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Without an answer there is no boot-page image, but the countdown or the privacy
                // dialog still starts.
                Log.d("OkHttpClient", "onFailure: ");
                onResponse(call, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // An entry missing from the response leaves its value as "". When codes repeat,
                // the last entry wins. No response (see onFailure), an error page or an answer
                // without a data list gives no entries.
                String fileName= "",fileUrl="";
                SplashBean bean = null;
                try {
                    String json = response == null ? "" : response.body().string();
                    bean= JSON.parseObject(json, SplashBean.class);
                } catch (Exception e) {
                    Log.d("OkHttpClient", "onResponse: " + e);
                }
                if (bean == null || bean.getData() == null) {
                    bean = new SplashBean();
                }
                for(SplashBean.Data entry:bean.getData())
                {
                    if("name".equals(entry.getDictValueCode()))
                    {
                        fileName=entry.getDictValueName();
                    }
                    else if("url".equals(entry.getDictValueCode()))
                    {
                        fileUrl=entry.getDictValueName();
                    }
                }
                // Copies into effectively final locals so the Runnable below may capture them.
                String finalFileName = fileName;
                String finalFileUrl = fileUrl;
                // Views and Glide must be used on the main thread, hence the hop from the OkHttp
                // callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The splash may already be gone, e.g. after handing a push notice to
                        // window 1: then it loads no image and starts no countdown.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        splash_Iv=mLayout.findViewById(R.id.splashIv);
                        skipRl=mLayout.findViewById(R.id.skipRl);
                        skipText=mLayout.findViewById(R.id.skipTv);
                        // A copy already stored under bootpage/ is preferred over the remote URL;
                        // whichever source is chosen is kept by AppDefine.setSplash_url and passed
                        // on as SPLAURL by toNextActivity.
                        String path=PowerWidgetOne.getBasePath(1,"xjbt")+"bootpage/"+ finalFileName;
                        if(PowerFileMgr.isFileExistByPath(1,path))
                        {
                            Glide.with(SplashActivity.this).load(path).into(splash_Iv);
                            AppDefine.setSplash_url(path);
                        }
                        else
                        {
                            Glide.with(SplashActivity.this).load(finalFileUrl).into(splash_Iv);
                            AppDefine.setSplash_url(finalFileUrl);

                        }

                        boolean bFirstTime = ((PowerStorage) app.getServiceManagerInstance().getService("pexStorage")).getBoolItem(0,ISFIRSTOPEN);
                        // The flag is false once a past hasPermission call wrote it, so only
                        // returning users take the countdown path.
                        if(!bFirstTime)
                        {
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    // TimerTask runs on the Timer's own thread, so it only posts a
                                    // message and the handler updates the view.
                                    mHandler.sendEmptyMessage(MSG_SKIP);
                                }
                            };

                            timer.schedule(task, 1000, 1000); //延时1000ms后执行，1000ms执行一次
                            skipRl.setVisibility(View.VISIBLE);
                            skipRl.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    toNextActivity();
                                }
                            });
                        }
                        else
                        {
                            // Otherwise the privacy popup is centred over the splash layout, and
                            // the user leaves only through its OK or decline buttons.
                            showDialog(app.getRserviceInstance().getRID("R.layout.private_pop_layout"),mLayout);
                        }
                        // Runs for both branches, so the image shows under the popup as well.
                        splash_Iv.setVisibility(View.VISIBLE);

                    }
                });


            }
        });

    }

    private CommonPopupWindow commonPopupWindow;
    public void showDialog(int layoutId,View view) {

        // Keeps repeat calls from stacking a second popup over one that is still shown.
        if (commonPopupWindow != null && commonPopupWindow.isShowing()) return;
        commonPopupWindow = new CommonPopupWindow.Builder(this)
                .setView(layoutId)
                .setBackGroundLevel(0.5f)
                .setViewOnclickListener(this)
                .setOutsideTouchable(false)
                .create();
        try {
            // A failing show is printed and swallowed, leaving the splash in place.
            commonPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void finish() {
        super.finish();

        // 设置淡入淡出动画
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    private void toNextActivity()
    {
        // The countdown, the skip button and the permission callback can all arrive here; the
        // first call wins and the rest return.
        if(isJump)
        {
            return ;
        }
        timer.cancel();
        isJump=true;
        PowerApplication application = (PowerApplication) getApplication();

        Intent intent = new Intent();
        intent.setClass(SplashActivity.this, WindowActivity.class);
        String url = "index.html";
        // A missing or empty R.string.index falls back to "index.html".
        Integer resId = application.getRserviceInstance().getRID("R.string.index");
        if (resId != null) {
            url = SplashActivity.this.getString(resId);
            if(url==null || "".equals(url)) {
                url = "index.html";
            }
        }

        // Only an absolute URL such as scheme://host/page names a host; a relative page keeps the
        // default.
        String[] urlParts = url.split("/");
        if (urlParts.length > 2) {
            AppDefine.IP = urlParts[2];
        }

        intent.putExtra(AppDefine.WINURL,  url);
        intent.putExtra(AppDefine.WINID,"root");
        intent.putExtra(AppDefine.SPLAURL,AppDefine.getSplash_url());

        SplashActivity.this.startActivity(intent);
        overridePendingTransition(0, 0);
        mBFirstTime = false;
        // A popup still showing is closed so it does not outlive the activity.
        if (commonPopupWindow != null && commonPopupWindow.isShowing())
            commonPopupWindow.dismiss();
        finish();
    }
    /**
     * Posts to mHandler, so callers on any thread get the dialog created on the main thread.
     */
    public void createWaitDlg(String msg) {
        mHandler.obtainMessage(MSG_CREATEWAITDLG).sendToTarget();
    }

    public void closeWaitDlg() {
        mHandler.obtainMessage(MSG_CLOSEWAITDLG).sendToTarget();
    }

    @Override
    public void getChildView(View view, int layoutResId) {
        // Ids are looked up at run time via getRID rather than through the compiled R class.
        CheckBox checkBox=view.findViewById(app.getRserviceInstance().getRID("R.id.checkbox"));
        RelativeLayout okRl=view.findViewById(app.getRserviceInstance().getRID("R.id.ok_Rl"));
        RelativeLayout confuseRl=view.findViewById(app.getRserviceInstance().getRID("R.id.confuse_rl"));
        // Declining only finishes the splash; no window opens.
        confuseRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        okRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             // Permissions are requested only when the consent box is ticked; otherwise a toast
             // asks for agreement.
             if(checkBox.isChecked())
             {
                 XXPermissions.with(SplashActivity.this)
                         .permission(permissions)       // 多个权限
                         .permission(Permission.Group.STORAGE)                      // 一组权限
                         .request(new OnPermission() {
                             @Override
                             public void hasPermission(List<String> granted,boolean isAll) {
                                 ((PowerStorage) app.getServiceManagerInstance().getService("pexStorage")).setBoolItem(0,ISFIRSTOPEN,false);
                                 toNextActivity();

                             }

                             @Override
                             public void noPermission(List<String> denied,boolean quick) {

                             }
                         });

             }
             else
             {
                 Toast.makeText(SplashActivity.this, "请先阅读并同意用户协议与隐私政策", Toast.LENGTH_SHORT).show();
             }

            }
        });
        TextView contentTv=view.findViewById(app.getRserviceInstance().getRID("R.id.contentTv"));
        contentTv.setMovementMethod(ScrollingMovementMethod.getInstance());
        String contentText= getString(app.getRserviceInstance().getRID("R.string.private_popwindow_content"));
        // indexOf finds only the first occurrence of each marker, so only that one becomes
        // clickable.
        int agreementIndex= contentText.indexOf("《用户协议》");
        int privacyIndex= contentText.indexOf("《隐私政策》");
        SpannableString styledText = new SpannableString(contentText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(SplashActivity.this, PrivacyActivity.class);
                // proviceType 0 opens the user agreement and 1 the privacy policy in
                // PrivacyActivity.
                intent.putExtra("proviceType",0);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            }

        };
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(SplashActivity.this, PrivacyActivity.class);
                intent.putExtra("proviceType",1);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            }

        };
        int highLightColor = Color.parseColor("#ec870e");
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(highLightColor);
        // Each marker is six characters including the brackets; for text starting "请阅读《用户协议》"
        // agreementIndex is 3 and the span covers 3 to 9.
        styledText.setSpan(foregroundColorSpan, agreementIndex, agreementIndex+6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledText.setSpan(clickableSpan,agreementIndex, agreementIndex+6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//第一个《用户协议》关键字
        styledText.setSpan(privacySpan, privacyIndex, privacyIndex+6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//第一个《隐私政策》关键字
        contentTv.setText(styledText);
        // Replaces the scrolling method set earlier; LinkMovementMethod extends
        // ScrollingMovementMethod, so the text still scrolls and the spans also take taps.
        contentTv.setMovementMethod(LinkMovementMethod.getInstance());
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown, so that it can't open the window after the user has backed out.
        timer.cancel();
        // A tick posted before the cancel could still be queued; removing it keeps the handler
        // from touching views after destruction.
        mHandler.removeMessages(MSG_SKIP);
        if (commonPopupWindow != null && commonPopupWindow.isShowing())
            commonPopupWindow.dismiss();
    }
}
