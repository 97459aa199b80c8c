/*
 * Hosts the cocos2d-x game and connects it to the microphone: native code asks to start through
 * RKJniHelper and StartHandler, the activity then starts its VoiceDetector, and the detector's
 * callbacks send loudness levels back to native code through javaSendValue. The screen is kept on
 * while the activity is visible, and a banner ad is laid over the GL view.
 */
package com.telrono.vital;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdView;
import com.telrono.vital.audio.VoiceDetector;
import com.telrono.vital.helpers.RKJniHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class VitalCapacity extends Cocos2dxActivity implements VoiceDetector.Listener {

    private VoiceDetector detector;

    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The detector opens its AudioRecord here, but recording only begins when native code asks
        // for it.
        detector = new VoiceDetector();
        detector.setListener(this);



        initAds();
        // Registering the handler lets a later javaStartGame call reach startRecording on this
        // thread.
        RKJniHelper.init(new StartHandler(this));

    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }

    static {
        // Runs when the class is first loaded, so the native library is in place before any native
        // method is called.
        System.loadLibrary("cocos2dcpp");
    }

    // 创建GL视图
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Asks for a 5-6-5 RGB surface with no alpha, a 16-bit depth buffer and an 8-bit stencil
        // buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    final void startRecording() {
        detector.start();
    }

    @Override
    public void onSpeakStart() {
    }
    @Override
    public void onSpeakEnd() {
        //音量值-100 为麦克风关闭
        RKJniHelper.javaSendValue(-100);
    }

    @Override
    public void onLevel(int level) {
        RKJniHelper.javaSendValue(level);
    }

    //重写onDestroy方法，释放麦克风
    @Override
    public void onDestroy() {
        // Stops the detector's threads and frees the microphone before the activity is torn down.
        if(detector != null) detector.release();
        super.onDestroy();
    }

    private void initAds()
    {
        //创建广告View
        AdView adView = new AdView(this);
        adView.setListener(new BannerAdListener(this));
        //实例化RelativeLayout对象，父容器
        RelativeLayout relativeLayout=new RelativeLayout(this);
        //实例化一个对象(这里的width和height指的是Layout_width和Layout_height)
        RelativeLayout.LayoutParams adLayoutParam=new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        //TOP：上边框
        adLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
        //增加View到Layout中
        relativeLayout.addView(adView,adLayoutParam);
        //将父容器加入界面(这里的宽高是Layout_width和Layout_height)
        this.addContentView(relativeLayout, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
