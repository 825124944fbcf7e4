/*
 * Records video from the device camera into a folder on external storage while showing a live
 * preview, and lets the user list, play or empty that folder. onCreate asks for permissions,
 * starts a one-second timer, opens the camera and registers the activity on the preview surface,
 * after which surfaceCreated rotates and starts the preview. Pressing record opens a resolution
 * list; the chosen position is stored in resolution, initRecording configures and prepares the
 * recorder, and start runs it. While the recording flag is set, SendDataTimer polls the file named
 * by file_name and pushes its size, the free space and a blinking button colour back to the UI
 * thread. The stop button, surfaceDestroyed and onDestroy tear the camera and recorder down, and
 * the last two end the process.
 */
package com.ralratro;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements SurfaceHolder.Callback
{

    /**
     * Helper whose init_read and str_check results decide in onCreate whether the permission
     * request is sent.
     */
    private ham_su ham_su_2 = new ham_su();
    /**
     * Raised by one in onRequestPermissionsResult for each permission reported as granted.
     */
    int MULTIPLE_PERMISSIONS_count = 0;
    /**
     * Request code given to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int MULTIPLE_PERMISSIONS = 1;
    /**
     * onRequestPermissionsResult compares returned names against these entries by index, so the
     * order here is the order it checks.
     */
    private String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
    final private String TAG = "AA";


    /**
     * Shared by the file list and the resolution list; each item listener dismisses whichever
     * dialog was assigned here last.
     */
    static Dialog dialog;
    /**
     * Recording folder, set in onCreate; getTitleList, the player intent and the delete button all
     * resolve files under it.
     */
    static File path;
    static SurfaceHolder holder;
    /**
     * Static, so it outlives a single activity instance; onCreate releases any camera still held
     * here before opening a new one.
     */
    static Camera mCamera;
    static MediaPlayer player;
    /**
     * The field initializer gives onCreate's cleanup block a recorder to release; initRecording
     * builds a new one whenever the stop button or releaseMediaRecorder has set this to null.
     */
    public MediaRecorder mMediaRecorder = new MediaRecorder();
    //---파일 리스트, 삭제 버튼----------------
    Button Btn_file_list = null;
    Button Btn_file_list_del = null;
    /**
     * Set as soon as record is pressed, before a resolution is picked; SendDataTimer polls only
     * while it is true, and surfaceDestroyed uses it to choose between stopRecording and
     * releaseCamera.
     */
    static boolean recording = false;
    Button recordBtn, recordStopBtn;
    /**
     * Blink counter for the record button, advanced by SendDataTimer and read and reset by
     * mHandler.
     */
    int toggle=0;
    /**
     * List position chosen in sub_resolution, 0 to 5, read by initRecording for size and frame
     * rate.
     */
    int resolution=0;
    /**
     * Full path of the current output file, written by initRecording and polled by SendDataTimer;
     * empty until the first recording is prepared.
     */
    String file_name = "";
    public SurfaceHolder surfaceHolder;
    public SurfaceView surfaceView;
    /**
     * The same folder as path, as a string, used to build each output file name.
     */
    static String savePath;
    File video;
    TextView textview_byte;

    //파일 크기가 바뀌었는지 판단하기 위한것
    double int_buf_latch=0, int_buf=0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so this call must stay above
        // the next line.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //타이틀바 없애기
        setContentView(R.layout.activity_main);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //풀화면 처리
        Log.d(TAG,"==onCreate()");


        // permitAll comes after the detect calls and switches every detection off again, so disk
        // and network work on the main thread is not flagged.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork()
                .detectDiskReads()
                .penaltyLog()
                .permitAll()
                .build());
        // Turns off HTTP keep-alive for connections made through the platform URL stack in this
        // process.
        System.setProperty("http.keepAlive", "false");


        //안드로이드 6.0 (API 23) 이상인 경우 권한 요청
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If any one of the four permissions is missing, the request path below is considered.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {

                // The stored value is read with "no" as its default, and a null result is replaced
                // by an empty string before it is checked.
                String MULTIPLE_PERMISSIONS_str = ham_su_2.init_read(getBaseContext(),"MULTIPLE_PERMISSIONS","no");
                if(MULTIPLE_PERMISSIONS_str == null){
                    MULTIPLE_PERMISSIONS_str = "";
                }
                // The request is sent unless str_check returns 1 for the stored value against
                // "ok".
                if(ham_su_2.str_check(MULTIPLE_PERMISSIONS_str,"ok") != 1)
                {
                    // The answer arrives later in onRequestPermissionsResult; onCreate does not
                    // wait and goes on to open the camera.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, MULTIPLE_PERMISSIONS);
                }
            }
        }

        //-----------------------------------------
        //---녹화 용량 표시 타이머(1초)-----------------
        if (_tmrSendData != null)
        {
            _tmrSendData.cancel();
        }
        // Timer runs SendDataTimer on its own background thread, not the UI thread.
        _tmrSendData = new Timer();
        _sdtSendDataTimer = new SendDataTimer();
        // First run is immediate and it repeats every 1000 ms until cancelled in surfaceDestroyed
        // or onDestroy.
        _tmrSendData.schedule(_sdtSendDataTimer,0 /* 시작할때까지 대기시간 */, 1000 /* 반복주기 */);
        //----------------------
        //---폰의 방향고정 가로 ---
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        textview_byte = findViewById(R.id.textView_byte);
        textview_byte.setText("");


        try {

            //---사용용량 및 가능용량 보여주기--------------------------------
            path = new File(Environment.getExternalStorageDirectory() + "/Camera_Record");
            // The folder is created here if absent, so later listings and file writes have a
            // directory to use.
            if(!path.isDirectory()) {
                path.mkdirs();
            }
            DecimalFormat myFormatter = new DecimalFormat("###,###");
            // Recursive sum of file sizes in bytes, including subfolders.
            double result = folderMemoryCheck(path.toString());
            String result_byte = "";
            // Thresholds are decimal: 2,500,000,000 bytes gives 2.5, Math.round makes 3, shown as
            // "3Gbyte"; 1,500,000 gives "2Mbyte"; 1000 bytes or less shows "0byte". 1000*1000*1000
            // still fits in an int.
            if(result > (1000*1000*1000)) { //9자리이상 Giga Byte
                double d_val = result/(1000*1000*1000);
                result_byte = String.format("%,d",Math.round(d_val)) + "Gbyte";
            }else if(result > (1000*1000)){  //7자리이상 Mega Byte
                double d_val = result/(1000*1000);
                result_byte = String.format("%,d",Math.round(d_val)) + "Mbyte";
            }else if(result > 1000){  //4자리이상 Kilo Byte
                double d_val = result/1000;
                result_byte = String.format("%,d",Math.round(d_val)) + "Kbyte";
            }else{
                result_byte = "0byte";
            }
            // If anything in this block throws, the label keeps the empty text set just above.
            textview_byte.setText("사용량:" + result_byte + "/남은용량:" + getAvailableExternalMemorySize());
            //-------------------------------------------------------------------


        }catch (Exception e){}




        recordBtn = findViewById(R.id.recordBtn);
        recordStopBtn = findViewById(R.id.recordStopBtn);
        // Stop stays disabled until sub_resolution has started a recording.
        recordStopBtn.setEnabled(false);

        Btn_file_list = findViewById(R.id.Btn_file_list);
        Btn_file_list_del = findViewById(R.id.Btn_file_list_del);


        //----------------------------------------
        if(surfaceView!=null){
            surfaceView = null;
        }
        surfaceView = findViewById(R.id.surface);
        surfaceHolder = null;
        surfaceHolder = surfaceView.getHolder();
        // Registers the activity so surfaceCreated starts the preview and surfaceDestroyed ends
        // recording and the process.
        surfaceHolder.addCallback(this);
        // Push buffers were required for camera preview on old platform versions; newer versions
        // set the type on their own and ignore this call.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        //----------------------------------------

        try{
            // Both releases share one try, so an exception in the recorder step skips the camera
            // step.
            if (mMediaRecorder != null) { mMediaRecorder.stop(); mMediaRecorder.release(); mMediaRecorder = null; }
            if(mCamera!=null){ mCamera.stopPreview(); mCamera.release(); mCamera = null; }
        } catch (Exception e){}

        try {
            // Camera.open returns the first back-facing camera, or null if there is none; a
            // failure is only logged and mCamera stays null.
            mCamera = Camera.open();
        } catch (Exception e) {
            Log.i(null, "Camera.open함수 에러");
        }



        // With no camera, surfaceCreated shows the toast and finishes the screen.
        if (mCamera != null) {
            // Layout height and width are set to the camera's current preview size in pixels.
            Camera.Parameters parameters = mCamera.getParameters();
            // 화면 사이즈를 결정 합니다.
            surfaceView.getLayoutParams().height = parameters.getPreviewSize().height;
            surfaceView.getLayoutParams().width = parameters.getPreviewSize().width;
        }
        //---surfaceView 터치시 events--------------
        surfaceView.setClickable(true);
        //-------------------------------------------
        savePath = Environment.getExternalStorageDirectory() + "/Camera_Record";




        //--- App Shortcut Key 생성하기-------
        SharedPreferences pref = getSharedPreferences("HelloKittyCafe", MODE_PRIVATE);
        // The flag is saved before the shortcut broadcast, so the shortcut is requested once until
        // the app's data is cleared.
        boolean isShortcut = pref.getBoolean("isShortcut", false);

        if (!isShortcut)
        {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("isShortcut", true);
            // commit writes synchronously on the UI thread.
            editor.commit();

            addShortcut(this);
        }
        //-----------------------------

        try
        {
            PackageManager packageManager = getPackageManager();
            // Launch intents are null for packages that are not installed; the dialog below
            // appears only when neither package is found.
            Intent app_chk = packageManager.getLaunchIntentForPackage("com.walkie_talkie_lte_free");
            Intent app_chk2 = packageManager.getLaunchIntentForPackage("com.walkie_talkie_lte");

            if (( app_chk == null ) && (app_chk2 == null ))
            {
                AlertDialog.Builder ad = new AlertDialog.Builder(this);

                ad.setTitle("홍보) HD무전기(LTE)앱 설치하기");       // 제목 설정
                // With cancel disabled, only the two buttons close the dialog.
                ad.setCancelable(false);        //Back키로 종료못함.
                ad.setMessage("해외까지 사용가능한 무료무전기앱 설치하러가기");   // 내용 설정

                // 확인 버튼 설정
                ad.setPositiveButton("이동", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The market scheme opens the store listing for the named package.
                        Uri uri = Uri.parse("market://details?id=" + "com.walkie_talkie_lte_free");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);

                    }
                });

                // 취소 버튼 설정
                ad.setNegativeButton("닫기", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                ad.show();
            }
        }catch (Exception e){e.printStackTrace();}

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each returned name is matched against the four requested permissions and every grant
        // raises MULTIPLE_PERMISSIONS_count; nothing else in the flow reacts to the result.
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS:
                // An empty result array means the request was interrupted, and nothing is counted.
                if (grantResults.length > 0) {


                    for (int i = 0; i < permissions.length; i++) {
                        if (permissions[i].equals(this.permissions[0])) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                MULTIPLE_PERMISSIONS_count++;
                            }
                        } else if (permissions[i].equals(this.permissions[1])) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                MULTIPLE_PERMISSIONS_count++;
                            }
                        } else if (permissions[i].equals(this.permissions[2])) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                MULTIPLE_PERMISSIONS_count++;
                            }
                        } else if (permissions[i].equals(this.permissions[3])) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                MULTIPLE_PERMISSIONS_count++;
                            }
                        } else if (permissions[i].equals(this.permissions[4])) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                MULTIPLE_PERMISSIONS_count++;
                            }
                        } else if (permissions[i].equals(this.permissions[5])) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                MULTIPLE_PERMISSIONS_count++;
                            }
                        } else if (permissions[i].equals(this.permissions[6])) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                MULTIPLE_PERMISSIONS_count++;
                            }
                        }
                    }
                }
                return;
        }
    }
    //---------------------------------------------------------------
    //---녹화 준비-------------------------------------------
    private void initRecording() throws IllegalStateException, IOException {

        // A null recorder here means an earlier stop or release has finished with the old one, so
        // a new instance is made.
        if(mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        }

        // unlock must come before setCamera so the recorder can drive the camera; a null mCamera
        // throws here and the caller in sub_resolution catches it.
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);

        mMediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
        // Sources have to be set before setProfile, which also sets the output format; the
        // orientation hint, output file and frame rate follow it and prepare comes last.
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // Placeholder only; every branch below replaces it.
        CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);


        // resolution is the list position picked in sub_resolution: 0 UHD, 1 QHD, 2 FHD at 60 fps,
        // 3 FHD, 4 HD, 5 VGA. The fixed width and height replace whatever size the chosen quality
        // constant carried.
        if( resolution == 0 ) {
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            camcorderProfile.videoFrameWidth=3840;
            camcorderProfile.videoFrameHeight=2160;
        }else if( resolution == 1 ) {
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
            camcorderProfile.videoFrameWidth=2560;
            camcorderProfile.videoFrameHeight=1440;
        }else if( resolution == 2 || resolution == 3 ) {
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
            camcorderProfile.videoFrameWidth=1920;
            camcorderProfile.videoFrameHeight=1080;
        }else if( resolution == 4 )  {
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
            camcorderProfile.videoFrameWidth=1280;
            camcorderProfile.videoFrameHeight=720;
        }else{
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            camcorderProfile.videoFrameWidth=720;
            camcorderProfile.videoFrameHeight=480;
        }



        // Container and encoder are fixed regardless of which quality profile was picked.
        camcorderProfile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
        camcorderProfile.videoCodec = MediaRecorder.VideoEncoder.DEFAULT;

        //-- 비트 레이트 넓혀주기..
        camcorderProfile.videoBitRate = (int)(camcorderProfile.videoBitRate * 2.8);

        // The profile applied here carries the bit rate scaled by 2.8 and truncated to int, so a
        // 17,000,000 bps profile records at 47,600,000.
        mMediaRecorder.setProfile(camcorderProfile);
        // 파일 이름 생성
        long time = System.currentTimeMillis();
        Date resultdate = new Date(time);
        // The pattern is year, month and day, hour and minute, and seconds joined by underscores,
        // so two recordings started within the same second get the same name.
        SimpleDateFormat simpl = new SimpleDateFormat("yyyy_MMdd_HHmm_ss");
        String outStr = simpl.format(resultdate);

        //---화면 방향에 맞춰 MediaRecorder 녹화 방향 설정-----------------
        //---------------------------------------------------------
        int degrees = getSurfaceDegrees();
        // Display rotation 90 records with no rotation and 270 records rotated by 180; any other
        // value falls back to 0, the same mapping surfaceCreated uses for the preview.
        if (degrees == 90) {
            mMediaRecorder.setOrientationHint(0);
        } else if (degrees == 270) {
            mMediaRecorder.setOrientationHint(180);
        } else {
            mMediaRecorder.setOrientationHint(0);
        }
        //-------------------------------------------------------------

        file_name = savePath+"/"+outStr+".mp4";





        // This has to be the same path as file_name, since SendDataTimer measures that file to
        // show progress.
        mMediaRecorder.setOutputFile(savePath+"/"+outStr+".mp4");

        //--- 60 프레임 태그..
        if(resolution==2) mMediaRecorder.setVideoFrameRate(60); //60프레임설정
        else mMediaRecorder.setVideoFrameRate(30); //30프레임설정


        // prepare throws IOException or IllegalStateException if the device rejects the
        // configuration; sub_resolution then calls releaseMediaRecorder.
        mMediaRecorder.prepare();






    }
    //-------------------------------------------------------------------------------------
    protected void stopRecording() {
        // Called only from surfaceDestroyed, which ends the process right after, so the fields are
        // not cleared here; the first exception skips the remaining steps.
        try {
            mMediaRecorder.stop();
            mMediaRecorder.release();
            mCamera.release();

        } catch ( Exception e)
        {}

    }

    /**
     * Used when starting fails: reset and release drop the recorder, then lock takes back the
     * camera that initRecording unlocked.
     */
    private void releaseMediaRecorder(){
        try {
            if (mMediaRecorder != null) {
                // clear recorder configuration
                mMediaRecorder.reset();
                // release the recorder object
                mMediaRecorder.release();
                mMediaRecorder = null;
                // Lock camera for later use i.e taking it back from MediaRecorder
                mCamera.lock();
            }
        }catch (Exception e){}
    }

    /**
     * Used by surfaceDestroyed when no recording is running; the field is nulled so it is not
     * released twice.
     */
    private void releaseCamera(){
        try {
            if (mCamera != null) {
                // release the camera for other applications
                mCamera.release();
                mCamera = null;
            }
        }catch (Exception e){}
    }
    //-------------------------------------------------------------------------------------
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {

        Log.d(TAG,"==surfaceCreated()-미리보기-시작");
        try {
            // The camera is oriented and attached only if onCreate managed to open it.
            if (mCamera != null) {

                Camera.Parameters parameters = mCamera.getParameters();
                int degrees = getSurfaceDegrees();
                //---화면 방향에 맞춰 카메라 회전 시키기-----------------
                //---------------------------------------------------------


                if (degrees == 90) {
                    // setDisplayOrientation turns the on-screen preview, while setRotation only
                    // affects still pictures and is given the same angle.
                    mCamera.setDisplayOrientation(0);
                    parameters.setRotation(0);
                } else if (degrees == 270) {
                    mCamera.setDisplayOrientation(180);
                    parameters.setRotation(180);
                } else {
                    mCamera.setDisplayOrientation(0);
                    parameters.setRotation(0);
                }
                // Parameters must be applied and the preview surface attached before startPreview.
                mCamera.setParameters(parameters);
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } else {
                Toast.makeText(getApplicationContext(), "Camera not available!", Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (Exception e){}
    }
    //----------------------------------------------------------------------------------
    private int getSurfaceDegrees()
    {
        // Maps the display's Surface rotation constant to degrees; an unknown value or an
        // exception gives 0. With sensor-landscape orientation the usual results are 90 and 270.
        int degrees = 0;
        try
        {
            switch (getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    Log.d(TAG,"==0도");
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    Log.d(TAG,"==90도");
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    Log.d(TAG,"==180도");
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    Log.d(TAG,"==270도");
                    break;
            }
            return degrees;
        }catch (Exception e){return degrees;}
    }

    //-------------------------------------------------------------------------------------
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }
    //-------------------------------------------------------------------------------------
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try
        {
            // The timer is cancelled first so it stops polling the output file during teardown.
            _tmrSendData.cancel();

            // stopRecording releases both recorder and camera; when idle only the camera needs
            // releasing.
            if (recording) {
                stopRecording();
            } else {
                releaseCamera();
            }
            Toast.makeText(this, "녹화 종료되었습니다.", Toast.LENGTH_LONG).show();
        }catch (Exception e){}

        Log.d(TAG,"==surfaceDestroyed()-미리보기-종료1");
        Log.d(TAG,"==surfaceDestroyed()-미리보기-종료2");

        // A short busy wait, then System.exit ends the whole process, so returning to the app
        // later starts a fresh process and onCreate again.
        my_delay(100);
        System.exit(0);

    }
    //-------------------------------------------------------------------------------------
    public void my_delay(int set_time){
        // Spins the calling thread, reading the clock, until set_time ms have passed; it does not
        // sleep, so for 100 the UI thread is kept busy for about 100 ms.
        long start_time = 0;
        long out_time = 0;

        start_time = System.currentTimeMillis();
        while (true) {
            out_time = System.currentTimeMillis();
            if((out_time - start_time) >= set_time ){
                break;
            }
        }
    }
    //-------------------------------------------------------------------------------------
    //--미디어 플레이어 디스플레이 사이즈 변경시 발생--------------------
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Only logs the event.
        Log.i(null, "==onVideoSizeChanged==");
    }

    //---------  핸들러
    //---저장 녹화 색상 변화 핸들러--------------------------
    Handler mHandler = new Handler() {
        // Created on the UI thread with the activity, so handleMessage runs there. toggle 1 paints
        // the record button red; any other value resets toggle to 0 and paints it black.
        public void handleMessage(Message msg) {
            try {
                if(toggle==1) {
                    recordBtn.setTextColor(Color.RED);
                    Log.d(TAG, "==1");
                }
                else {
                    toggle=0;
                    recordBtn.setTextColor(Color.BLACK);
                    Log.d(TAG, "==0");
                }
            }catch (Exception e){}
        }
    };

    Handler mHandler_toast = new Handler() {
        public void handleMessage(Message msg) {
            try {
                Toast.makeText(getBaseContext(), "녹화가 않되고 있습니다", Toast.LENGTH_LONG).show();
            }catch (Exception e){}
        }
    };
    //---------  핸들러_끝

    int count = 0;
    /**
     * Dispatches on the id of the view that was clicked.
     */
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.recordBtn:
                // Set before the resolution is chosen; sub_resolution does the actual start when
                // an item is picked.
                recording = true;
                try {
                    sub_resolution();
                }catch (Exception e)
                {  //위에 카메라 에러인경우---
                }
                break;
            case R.id.recordStopBtn:
                try {
                    // On a successful stop the recorder is dropped and the button colour reset; on
                    // an exception it is released and nulled anyway, and the buttons below are
                    // reset either way.
                    if (recording) {
                        mMediaRecorder.stop();
                        mMediaRecorder.release();
                        mMediaRecorder =null;
                        recording = false;
                        recordBtn.setTextColor(Color.BLACK);
                    }
                }catch (Exception e)
                {
                    mMediaRecorder.release();
                    mMediaRecorder =null;
                }
                recordBtn.setEnabled(true);
                recordStopBtn.setEnabled(false);
                Btn_file_list.setEnabled(true);
                Btn_file_list_del.setEnabled(true);
                break;
            case R.id.Btn_w_t:
                // Opens a web page in whatever app handles the view intent.
                Uri uri = Uri.parse("http://app-vendor.example/privacy/camera_record.php");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            //---------------------------------------------------------------
            case R.id.Btn_file_list:
                try {
                    // getTitleList returns null if the folder cannot be listed; building the
                    // adapter from null then throws, the catch swallows it and no dialog appears.
                    final String[] file_names = getTitleList();

                    //---------리스트로 보여주기
                    ArrayAdapter<String> adapted =
                            new ArrayAdapter<String>(this,
                                    android.R.layout.simple_list_item_1, file_names);

                    //Dialog 만들기
                    dialog = new Dialog(this);
                    dialog.setContentView(R.layout.dialog);
                    dialog.setTitle("녹화 리스트");
                    dialog.setCancelable(true);
                    // List 에 ArrayAdapter 를 연결한다.
                    ListView list = dialog.findViewById(R.id.list);
                    list.setAdapter(adapted);
                    // OnItemClickListener 핸들러 등록
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView parent, View v, int position, long id) {
                            dialog.dismiss();
                            // position indexes file_names in the order the folder listing returned
                            // them.
                            String file_name_selected = file_names[position];
                            // 선택한 녹화 파일을 동영상 플레이어로 연다
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                            // FileProvider turns the file into a content URI and the read grant
                            // lets the player app open it; the authority string has to match a
                            // provider declared for this app.
                            intent.setDataAndType(FileProvider.getUriForFile(MainActivity.this, "com.ralratro.fileprovider", new File(path, file_name_selected)), "video/mp4");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        }
                    });
                    dialog.show();
                    //---------리스트로 보여주기_끝------
                }catch (Exception e){}
                break;
            //---------------------------------------------------------------
            //---삭제 버튼 누르면------------
            case R.id.Btn_file_list_del:
                try {
                    AlertDialog.Builder ad = new AlertDialog.Builder(this);

                    ad.setTitle("영상녹화 폴더");       // 제목 설정
                    ad.setMessage("폴더를 비우시겠습니까?");   // 내용 설정

                    // 확인 버튼 설정
                    ad.setPositiveButton("예", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Clears the recording folder's direct entries and then shows a toast.
                            removeFiles(path.toString());
                        }
                    });

                    // 취소 버튼 설정
                    ad.setNeutralButton("아니오", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });


                    ad.show();
                }catch (Exception e){}
            break;
        }
    }

    private String[] getTitleList(){//출력할 mp4파일들을 필터링할 메서드

        try {
            // Matches any name ending in "mp4"; no dot is required, so a name like "clipmp4" also
            // passes.
            FilenameFilter filter = new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    // 지정한 확장자 필터링
                    return name.endsWith("mp4");
                }
            };

            // Directory 안에 있는 파일을 배열로 가져오기
            File list[] = new File(path.toString()).listFiles(filter);

            // listFiles returns null when path is not a readable directory; list.length then
            // throws and the catch returns null.
            String [] sdCardList = new String[list.length];

            //list반복문을 이용해 파일의이름을 가져온다.
            for(int i = 0; i < list.length; i++){
                sdCardList[i] = list[i].getName();
            }
            return sdCardList; ///출력값을 문자열 배열로 선언하였기에 문자열 배열로 리턴
        }catch (Exception e){
            return null;
        }
    }

    //---폴더내 용량 체크 (바이트수)------------------------
    public double folderMemoryCheck(String Path){
        // Adds file lengths, recursing into subfolders; a folder that cannot be listed contributes
        // 0 and any exception returns the sum so far.
        double resultMem = 0;

        try {
            File dir = new File(Path);
            File[] fileList = dir.listFiles();
            if (fileList == null) return 0;

            int len = fileList.length;

            for (int i = 0; i < len; i++) {
                File tempFile = fileList[i];

                if (tempFile.isDirectory()) {
                    resultMem += folderMemoryCheck(tempFile.getAbsolutePath());
                } else {
                    resultMem += tempFile.length();
                }

            }

        }catch (Exception e){}

        return resultMem;
    }

    //----주어진 폴더내 모든 파일 삭제하기---------------------------
    public void removeFiles(String dirPath) {
        // Only direct entries are deleted; File.delete fails on a non-empty subfolder, so it and
        // its contents remain.
        try {
            File dir = new File(dirPath);
            String[] fileList = dir.list();

            if (fileList != null) {

                String fileName;
                for (int i = 0; i < fileList.length; i++) {
                    fileName = fileList[i];
                    File f = new File(dirPath + "/" + fileName);
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
        }catch (Exception e){}

        // The toast is shown whatever the outcome of the deletions.
        Toast.makeText(getApplicationContext(), "폴더를 모두 비웠습니다.", Toast.LENGTH_LONG).show();
    }


    //--------------------------------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"==onDestroy()");
        // Timer, recorder and camera are shut down in that order in one try, then System.exit ends
        // the process; an exception in any step skips the rest, including the exit.
        try {
            if (_tmrSendData != null) _tmrSendData.cancel();
            if (mMediaRecorder != null) {
                mMediaRecorder.stop();
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
            System.exit(0);
        }catch (Exception e){}
    }

    //--------------------------------------------------------
    private void addShortcut(Context context) {
        try {
            // Launch intent for this activity, wrapped in a launcher shortcut request below.
            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);

            shortcutIntent.setClassName(this, getClass().getName());

            // 바로가기 추가 Intent 생성
            Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

            // intent에 추가할 데이터 생성
            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource
                    .fromContext(this, R.drawable.web_camera);

            // 추가할 shortcut의 intent를 extra에 추가한다
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

            // 추가할 shortcut의 이름을 추가한다
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));

            // 추가할 shortcut의 아이콘을 추가한다
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
            // 응용프로그램 shortcut을 중복되게 생성하지 않기 위하여 다음의 옵션을 추가한다.
            intent.putExtra("duplicate", false);

            // 응용프로그램 shortcut을 생성하기 위하여 Broadcast한다.
            sendBroadcast(intent);
        }catch (Exception e){}
    }
    //--외부메모리 남은 용량 얻기 -------------------------------------------------------------
    private String getAvailableExternalMemorySize() {

        String Result = "";
        try {

            StatFs extStat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long blockSize = extStat.getBlockSize();
            // Integer division happens before Double.toString, so 12,800,000,000 available bytes
            // becomes 12 and shows "12.0Gbyte"; anything under 1,000,000,000 shows "0.0Gbyte". On
            // an exception the result is empty.
            Result = Double.toString(extStat.getAvailableBlocks() * blockSize / 1000000000) + "Gbyte";
            return Result;
        }catch (Exception e){}
        return Result;
    }
    //------------------------------------------------------------------------
    //---녹화 용량 표시 Timer--
    public Timer _tmrSendData;
    public SendDataTimer _sdtSendDataTimer;
    /**
     * Made on the first beep, at volume 50 on the alarm stream, and reused afterwards.
     */
    ToneGenerator toneGenerator;

    public class  SendDataTimer extends TimerTask
    {
        /**
         * Runs on the Timer thread every second; views are updated only through mHandler and
         * runOnUiThread.
         */
        public void run()
        {
            String result_byte;

            try {
                // When idle the timer keeps ticking but does no work.
                if (!recording) return; //녹화 중단상태면 바로 리턴..

                // toggle rises on every recording tick, even when the size check below returns
                // early, so mHandler sees exactly 1 only after a reset; larger values paint black
                // and reset it.
                toggle = toggle+1;


                // Before initRecording sets file_name the path is empty, its length reads 0 and
                // equals the starting latch, so the tick returns early.
                File file = new File(file_name);



                int_buf = file.length();
                // An unchanged size skips the label, colour and beep; only changes in size are
                // acted on.
                if(int_buf==int_buf_latch){ //파일 크기가 그대로면
                    return;
                }
                int_buf_latch = int_buf;


                // Queues the button colour update on the UI thread.
                mHandler.sendEmptyMessage(0);

                DecimalFormat myFormatter = new DecimalFormat("###,###");
                double result = file.length();

                // Same decimal scale as in onCreate: 45,600,000 bytes shows "46Mbyte".
                if(result > (1000*1000*1000)) { //9자리이상 Giga Byte
                    double d_val = result/(1000*1000*1000);
                    result_byte = String.format("%,d",Math.round(d_val)) + "Gbyte";
                }else if(result > (1000*1000)){  //7자리이상 Mega Byte
                    double d_val = result/(1000*1000);
                    result_byte = String.format("%,d",Math.round(d_val)) + "Mbyte";
                }else if(result > 1000){  //4자리이상 Kilo Byte
                    double d_val = result/1000;
                    result_byte = String.format("%,d",Math.round(d_val)) + "Kbyte";
                }else{
                    result_byte = "0byte";
                }

                // Views may only be touched on the thread that made them, so the label is set there.
                final String label = "사용량:" + result_byte + "/남은용량:" + getAvailableExternalMemorySize();
                runOnUiThread(new Runnable() {
                    public void run() {
                        textview_byte.setText(label);
                    }
                });
                //-------------------------------------------------------------------

                //--알람 처리-------------------------------------
                count++;
                // count rises only on ticks where the size changed; the eleventh such tick beeps
                // and resets it, so a file that grows every second beeps about every 11 seconds.
                if (count > 10) {
                    count = 0;
                    // 알람 스트림으로 녹화 중 알림음
                    if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
                    // The alert tone plays for 200 ms.
                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
                }

                
            }catch (Exception e){}
        }
    }

    void sub_resolution(){

        // The order of these labels must match the position checks in initRecording and the 60 fps
        // check at position 2.
        String[] str = {"3840x2160=UHD(4K)", "2560x1440=QHD", "1920x1080=FHD(60FPS)","1920x1080=FHD", "1280x720=HD", "720x480=VGA" };
        ArrayAdapter<String> adapted =
                new ArrayAdapter<String>(this,
                        android.R.layout.simple_list_item_1, str);

        //Dialog 만들기
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog);
        dialog.setTitle("녹화 해상도 선택");
        dialog.setCancelable(true);
        // List 에 ArrayAdapter 를 연결한다.
        ListView list = dialog.findViewById(R.id.list);
        list.setAdapter(adapted);
        // OnItemClickListener 핸들러 등록
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {

                try {


                    // The buttons switch state only after initRecording and start both succeed. On
                    // any exception they stay as they were, the recorder is released and the camera
                    // locked again.
                    resolution = position;

                    initRecording();
                    // start is only valid after a successful prepare inside initRecording.
                    mMediaRecorder.start();
                    recordBtn.setEnabled(false);
                    recordStopBtn.setEnabled(true);
                    Btn_file_list.setEnabled(false);
                    Btn_file_list_del.setEnabled(false);
                }catch (Exception e)
                {
                    releaseMediaRecorder();
                }

                // The list closes whether the start succeeded or failed.
                dialog.dismiss();
            }
        });
        dialog.show();

    }
    //----------------------------------------------
}
