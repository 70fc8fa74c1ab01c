/*
 * Lets a user view and edit a personal profile: phone, name, project type, the chosen projects
 * with one job each, an ID card number when a chosen job needs one, and an avatar image. Each
 * server request runs on a new thread built from a runnable that is given a reply code, a failure
 * code and the shared handler, and the handler switches on that code to update views and lists. On
 * start the activity asks for the jobs that need ID verification (reply 6) and the user record
 * (reply 2). Tapping the project field loads project names (4), which opens the search-select
 * dialog; onSave sends the form (1), and avatar uploads reply as 5. The lists mDatas,
 * chooseProjectList and savePersonProjectList, together with verifyIdCard and jobEx, are state
 * shared by the spinner listeners, the dialog callback, the handler and isEmpty.
 */
package com.example.searchselect;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import cn.hutool.core.text.StrBuilder;
import cn.hutool.core.util.IdcardUtil;
import cn.hutool.core.util.StrUtil;
import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.example.model.ChooseInfo;
import com.example.mycamera.BaseActivity;
import com.example.mycamera.JoinActivity;
import com.example.mycamera.R;
import com.example.mycamera.SettingActivity;
import com.example.myrunnable.GetUserInfoRunnable;
import com.example.myrunnable.PersonalCenterRunnable;
import com.example.myrunnable.SearchProjectNameRunnable;
import com.example.myrunnable.SystemConfigRunnable;
import com.example.myrunnable.UpLoadRunnable;
import com.example.proxyservice.ProxyService;
import com.example.utils.SharedHelper;
import com.example.utils.ShowBottomDialog;
import com.example.utils.TakePhotoUtil;
import com.example.utils.ToastApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Extends BaseActivity, whose exit() is called before System.exit on a confirmed back press.
 */
public class PersonalCenterActivity  extends BaseActivity {

    /**
     * Instance kept for the isNullString checks in isEmpty; toasts elsewhere go through the static
     * toastMessage.
     */
    ToastApi toastApi = new ToastApi();
    private TextView tel;
    private EditText idCard;
    private EditText login_user_name;
    private EditText projectName;
    private ScrollView scrollView;
    private LinearLayout person_linearLayout;
    private boolean isFirstLoad = false;
    /**
     * mDialog covers saving and avatar uploads, and mLoadDialog covers loading the user record and
     * the project list. Neither can be cancelled by the user, so each must be closed by a handler
     * case.
     */
    private ProgressDialog mDialog;
    private ProgressDialog mLoadDialog;
    private ProgressDialog dialog;
    private Spinner spinner;
    private ShowBottomDialog showBottomDialog;
    private ImageView imageView;
    private SharedHelper helper;
    private String address;
    /**
     * Holds the last "_Items" array from a project-name reply (4); it stays null until the first
     * such reply arrives.
     */
    private JSONArray jsonArray;
    /**
     * Comma-joined project names as loaded from the server or as they stood at the last successful
     * save. They are put back when the user selects the saved project type again.
     */
    private String oldProjectName;
    /**
     * The project type of the saved record, set in reply 2 to one of the two spinner values. It
     * stays empty until then, so any real selection counts as a change of type.
     */
    private String oldProjectType = "";
    /**
     * Every project offered for the current type, with check flags; it is filled by reply 4 and
     * cleared before each load.
     */
    private final List<ChooseInfo> mDatas = new ArrayList<>();
    /**
     * Projects currently chosen. setSpinner builds one row from each of them, onSave sends them,
     * and isEmpty checks their jobs.
     */
    private final List<ChooseInfo> chooseProjectList = new ArrayList<>();
    /**
     * Projects with jobs as loaded from the server. It holds the same ChooseInfo objects as
     * chooseProjectList did at load time, so later setJob calls on those objects show up here too.
     */
    private final List<ChooseInfo> savePersonProjectList = new ArrayList<>();
    /**
     * User record from reply 2. Its HeadUrl is replaced by the MD5 from an upload reply (5) and
     * sent on the next save.
     */
    JSONObject userInfo = new JSONObject();
    private String deviceId;
    private String phoneNumber;
    /**
     * Comes from the intent; when true, back goes on to JoinActivity instead of finishing.
     */
    private boolean isRegister;
    /**
     * True means the next back press with no project only warns. A timer sets it back to true
     * three seconds after the warning.
     */
    private boolean isExit = true;
    /**
     * Comma-separated job names from the system config reply (6), tested with contains. While it
     * is null, every ID card check below is skipped.
     */
    private String verifyIdCard;
    private TextView IDCardNumberText;
    /**
     * Last job picked in any project row; onSave sends it as the person's single Job.
     */
    private String jobEx = "";
    private String post = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_center);

        // permitAll lifts every StrictMode thread-policy check for the main thread, so disk or
        // network work done on it is not reported or penalised.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Intent intent = getIntent();
        // Without an intent, isRegister keeps its default of false.
        if(intent != null){
            isRegister = intent.getBooleanExtra("isRegister", false);
        }

        // Must run before getUserInfo, which needs mLoadDialog, helper and phoneNumber set here.
        InitView();
        getUserInfo();
        // Not focusable, so tapping opens no keyboard. The tap starts initData, and the selection
        // dialog opens only when its reply (4) arrives.
        projectName.setFocusable(false);
        projectName.setOnClickListener(v -> initData());

    }

    private void InitView(){
        mDialog = new ProgressDialog(this);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mLoadDialog = new ProgressDialog(this);
        mLoadDialog.setCancelable(false);
        mLoadDialog.setCanceledOnTouchOutside(false);
        dialog = new ProgressDialog(this);
        helper = new SharedHelper(getApplicationContext());
        deviceId = JPushInterface.getRegistrationID(getApplicationContext());
        // Phone number from the "Tel" preference, empty if absent. It is shown at once and is the
        // key of the user-record request.
        phoneNumber = helper.read("Tel", "");
        idCard = findViewById(R.id.IdCard);
        IDCardNumberText = findViewById(R.id.IDCardNumberText);
        address = helper.read("address","https://server.example:8203/");
        tel = findViewById(R.id.photoNumber);
        tel.setText(phoneNumber);
        login_user_name = findViewById(R.id.login_user_name);
        projectName = findViewById(R.id.projectName);
        person_linearLayout = findViewById(R.id.project_post_layout);
        showBottomDialog = new ShowBottomDialog(this);
        imageView = findViewById(R.id.imageView4);
        spinner = findViewById(R.id.ProjectType);
        scrollView = findViewById(R.id.project_list);

        // The reply comes back as case 6 and sets verifyIdCard; the failure code given is -2.
        Thread thread=new Thread(new SystemConfigRunnable(helper.read("address","https://server.example:8203/"),"验证身份证号", 6, -2, handler));    //获取需验证身份证号的岗位
        thread.start();


        // Picking the placeholder type does nothing. Picking a type other than the saved one wipes
        // the selections, the rows and the ID field. Picking the saved type again restores the
        // saved project names and rows. Case 2 sets oldProjectType to the value it selects, so the
        // selection event that follows takes the restore branch.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                post = (String) spinner.getItemAtPosition(index);
                String spinnerValue = (String) spinner.getItemAtPosition(index);

                if("请选择项目类型".equals(spinnerValue)){
                    return;
                }
                // Example: with a saved type of "其他", choosing the other real type clears
                // chooseProjectList and the project text, and hides and empties the ID field.
                if(!spinnerValue.equals(oldProjectType)){
                    mDatas.clear();
                    chooseProjectList.clear();
                    person_linearLayout.removeAllViews();
                    projectName.setText("");
                    IDCardNumberText.setVisibility(View.INVISIBLE);
                    idCard.setVisibility(View.INVISIBLE);
                    idCard.setText("");
                }else{
                    // mDatas is cleared so that the next dialog load starts from a fresh list for
                    // this type.
                    projectName.setText(oldProjectName);
                    chooseProjectList.clear();
                    chooseProjectList.addAll(savePersonProjectList);
                    setSpinner(savePersonProjectList);
                    mDatas.clear();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    /**
     * Rebuilds one row per project from the project_item layout. A row with four children has the
     * project-name TextView at index 1 and the job Spinner at index 3. Each row's spinner listener
     * records the picked job and shows or hides the ID field. After the loop, the ID field is
     * shown if jobEx matches any entry of verifyIdCard. A null list leaves the current rows
     * untouched.
     */
    private void setSpinner(List<ChooseInfo> list) {
        if (list == null) {
            return;
        }

        // Clearing first keeps a rebuild from stacking duplicate rows.
        person_linearLayout.removeAllViews();
        boolean isExit = false;
        for(final ChooseInfo chooseInfo : list){
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // LayoutParams margins are in pixels, so this is 10 px whatever the screen density.
            layoutParams.topMargin = 10;  //设置边界
            // Inflated with no parent so that the layoutParams given to addView decide the row's
            // size.
            final View addView = getLayoutInflater().inflate(R.layout.project_item, null);  //连接 子部局

            person_linearLayout.addView(addView, layoutParams);   //将 不同id控件 添加到页面上
            if (person_linearLayout.getChildCount() >= 0) {
                // The last child is the row just added; the cast needs the project_item root to be
                // a LinearLayout.
                LinearLayout linearLayout = (LinearLayout) person_linearLayout.getChildAt(person_linearLayout.getChildCount()-1);   //类型转换
                Spinner childSpinner = new Spinner(this);   //岗位名称
                if(linearLayout.getChildCount() == 4){
                    TextView projectNameAudit = (TextView)linearLayout.getChildAt(1);
                    projectNameAudit.setText(chooseInfo.getValue());

                    childSpinner = (Spinner) linearLayout.getChildAt(3); //查询的去的子项控件
                    String[] jobType = getResources().getStringArray(R.array.jobType);

                    // Selects the index whose jobType entry equals the saved job; for example, a
                    // job equal to jobType[2] gives setSelection(2). With an empty or unknown job
                    // the spinner keeps its first item.
                    for(int i = 0; i < jobType.length; i++){
                        if(StrUtil.isNotEmpty(chooseInfo.getJob()) && chooseInfo.getJob().equals(jobType[i])){
                            childSpinner.setSelection(i);
                        }
                    }
                }
                if(childSpinner != null) {
                    Spinner finalChildSpinner = childSpinner;
                    // A spinner also reports its first selection after layout, so this runs once
                    // per row even without user input and writes the displayed job back into
                    // chooseInfo.
                    childSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {   //监听
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                            jobEx =  String.valueOf(finalChildSpinner.getItemAtPosition(index)); //获取 选择的岗位名
                            chooseInfo.setJob(jobEx);
                            boolean isEx = false;

                            // Checks every chosen project, not just this row. Example: with
                            // verifyIdCard "A,B" and jobs [C, A], the second project matches and
                            // the ID field is shown.
                            for(ChooseInfo choose : chooseProjectList){
                                if(verifyIdCard != null && choose.getJob() != null && verifyIdCard.contains(choose.getJob())){
                                    isEx = true;
                                    break;
                                }
                            }

                            if(!isEx){
                                IDCardNumberText.setVisibility(View.INVISIBLE);
                                idCard.setVisibility(View.INVISIBLE);
                                idCard.setText("");
                            }else{
                                IDCardNumberText.setVisibility(View.VISIBLE);
                                idCard.setVisibility(View.VISIBLE);
                                // Scrolls to the bottom only when the field is empty, to bring the
                                // field the user still has to fill into view.
                                if(StrUtil.isEmpty(idCard.getText().toString())){
                                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            }

            //TODO 值每次都是一样的 需要改善
            if(verifyIdCard != null){
                // Entries come from splitting on commas; empty pieces such as the one after a
                // trailing comma are skipped below.
                String[] verifyItem = verifyIdCard.split(",");

                for(String itemName : verifyItem){
                    if(StrUtil.isNotEmpty(itemName)){
                        // Compares with jobEx as it stands when the loop runs, not with this row's
                        // job.
                        if(itemName.equals(jobEx)){
                            isExit = true;
                        }
                    }
                }
            }
        }

        // Runs once after all rows are built, so a match from any iteration shows the field.
        if(isExit){
            IDCardNumberText.setVisibility(View.VISIBLE);
            idCard.setVisibility(View.VISIBLE);
            if(StrUtil.isEmpty(idCard.getText().toString())){
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }

        }else{
            // Unlike the row listener, this path hides the field but keeps its text.
            IDCardNumberText.setVisibility(View.INVISIBLE);
            idCard.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * isEmpty shows its own messages and blocks the save when anything is missing. The payload
     * puts the person fields together with one entry per chosen project carrying the top-level
     * project type. A separate guid-to-job map is sent beside it. The reply arrives as case 1, or
     * as -1 on failure.
     */
    public void onSave(View view){
        if(!isEmpty()){
            JSONObject personFormInfo = new JSONObject();
            JSONObject savePersonProject = new JSONObject();

            personFormInfo.put("Guid",helper.read("PersonGuid", ""));
            personFormInfo.put("Name", login_user_name.getText().toString());
            personFormInfo.put("Job", jobEx);
            personFormInfo.put("TypeCode", 1);
            // Either the server's stored value or the MD5 from the latest successful upload reply.
            personFormInfo.put("HeadUrl",userInfo.getString("HeadUrl"));
            personFormInfo.put("IDCard",idCard.getText().toString());

            JSONArray array = new JSONArray();
            for(ChooseInfo item : chooseProjectList){
                JSONObject projectInfo = new JSONObject();
                projectInfo.put("Guid",item.getGuid());
                projectInfo.put("ProjectType", String.valueOf(spinner.getSelectedItem()));
                projectInfo.put("ProjectName",item.getValue());
                array.add(projectInfo);

                // A Guid that appears twice keeps the job of its last occurrence.
                savePersonProject.put(item.getGuid(), item.getJob());
            }

            JSONObject projectObject = new JSONObject();
            projectObject.put("_Items",array);
            personFormInfo.put("ProjectInfoVideoList", projectObject);

            mDialog.setTitle("获取数据");
            mDialog.setMessage("正在请求服务器数据，请稍候...");
            // Not shown on a finishing activity, and not shown a second time while already
            // visible.
            if (!isFinishing() && !mDialog.isShowing()) {
                mDialog.show();
            }

            String sendFormInfo = null;

            // Every Java platform must support UTF-8, so the catch is not expected to run.
            try {
                sendFormInfo = URLEncoder.encode(personFormInfo.toJSONString(),"UTF-8");
            } catch (UnsupportedEncodingException e) {
                ToastApi.toastMessage(getApplicationContext(), e.getMessage());
            }

            // The handler closes mDialog when reply 1 or the failure arrives, because only replies
            // 2 and 4 skip that step.
            Thread thread=new Thread(new PersonalCenterRunnable(helper.read("address","https://server.example:8203/"), sendFormInfo, savePersonProject.toJSONString(), 1, -1, handler));
            thread.start();
        }

    }

    /**
     * Called from reply 4 once mDatas is filled. While the placeholder type is selected it only
     * toasts. The builder is given an empty preselection when the type differs from the saved one,
     * and the current chooseProjectList otherwise. Check flags are copied by Guid from the chosen
     * projects onto mDatas before the list is handed over.
     */
    public void openSearchSelectDialog(){
        if("请选择项目类型".equals(spinner.getSelectedItem().toString())){
            ToastApi.toastMessage(PersonalCenterActivity.this, "请选择项目类型");
            return;
        }
        SerachSelectDialog.Builder builder;
        if(!spinner.getSelectedItem().toString().equals(oldProjectType)){  //选择类型修改
            builder = new SerachSelectDialog.Builder(PersonalCenterActivity.this, new ArrayList<>(), spinner.getSelectedItem().toString());
        }else{
            builder = new SerachSelectDialog.Builder(PersonalCenterActivity.this, chooseProjectList, spinner.getSelectedItem().toString());
        }

        // Example: if chosen project G has check true, the mDatas entry with Guid G is set to true
        // as well.
        for(ChooseInfo item : chooseProjectList){
            for(ChooseInfo info : mDatas){
                if(item.getGuid().equals(info.getGuid())){
                    info.setCheck(item.getCheck());
                }
            }
        }

        builder.setListData(mDatas);  //获取所有 复选框数据
        builder.setTitle("请选择项目名称");

        // With false, the chosen list is rebuilt from the checked entries of mDatas. With true,
        // the checks in mDatas are put back to match the current chosen list.
        builder.setSelectedListiner(new SerachSelectDialog.Builder.OnSelectedListiner() {
            @Override
            public void onSelected(final List<ChooseInfo> list, Boolean onSelected) {
                if(!onSelected){
                    // Clearing first makes the chosen list equal the checked entries, in mDatas
                    // order.
                    chooseProjectList.clear();

                    StringBuilder projectNames = new StringBuilder();
                    for(ChooseInfo item : mDatas){
                        if(item.getCheck()){
                            projectNames.append(item.getValue()).append(",");

                            boolean isExit = false;
                            // Skips an item whose Guid is already present, so no project is added
                            // twice.
                            for(ChooseInfo project : chooseProjectList){
                                if(project.getGuid().equals(item.getGuid())){
                                    isExit = true;
                                    break;
                                }
                            }
                            if(!isExit && !chooseProjectList.contains(item)){
                                chooseProjectList.add(item);
                            }

                            // Gives newly chosen projects the job saved on the server for the same
                            // Guid, so re-picking a saved project keeps its job.
                            for(ChooseInfo savePerson : savePersonProjectList){
                                for(ChooseInfo pool : chooseProjectList){
                                    if(pool.getGuid().equals(savePerson.getGuid()) && pool.getCheck()){
                                        pool.setJob(savePerson.getJob());
                                    }
                                }
                            }

                        }
                    }
                    // contentEquals with "" is true only when no name was appended.
                    if (!"".contentEquals(projectNames)) {
                        // Example: "A,B," becomes "A,B".
                        projectName.setText(StrUtil.removeSuffix(projectNames.toString(), ",")); //删除尾部，
                    }else{
                        projectName.setText("");
                    }
                    setSpinner(chooseProjectList);
                }else{
                    // A project stays checked only if a checked entry with the same Guid is in
                    // chooseProjectList.
                    for(ChooseInfo project : mDatas){
                        boolean isExit = false;
                        for(ChooseInfo temp : chooseProjectList){
                            if(temp.getGuid().equals(project.getGuid())){
                                if(temp.getCheck()) {
                                    isExit = true;
                                    project.setCheck(true);
                                    break;
                                }
                            }
                        }
                        if(!isExit){
                            project.setCheck(false);
                        }
                    }
                }
            }
        });

        // Showing a dialog on a finishing activity would fail, so it is skipped then.
        if (!isFinishing()) {
            builder.show().setDialogWindowAttr(1.0, 0.95,PersonalCenterActivity.this);
        }
    }

    // 处理各请求线程返回的结果
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mDialog != null && mDialog.isShowing()) {
                // Replies 2 and 4 belong to the requests that show mLoadDialog, and those cases
                // close mLoadDialog themselves. Skipping them here keeps mDialog open while a save
                // or an avatar upload is still waiting for its own reply.
                if (msg.what != 2 && msg.what != 4){
                    mDialog.cancel();
                }
            }
            // Every reply but a failure is parsed as JSON before dispatch. A result that is not
            // valid JSON ends in the catch block and is shown as an error toast.
            String result = msg.getData().getString("result");
            org.json.JSONObject obj;
            try {
                // A failure (-1, -4) carries its reason as plain text, not JSON.
                obj = new org.json.JSONObject(msg.what == -1 || msg.what == -4 ? "{}" : result);
                // Success codes match the requests: 1 save, 2 user record, 4 project names, 5
                // avatar upload, 6 system config. -1 and -4 are failures.
                switch (msg.what) {
                    // -4 comes from the project search and -1 from the other requests; either way
                    // the load dialog is closed and the text is shown as given.
                    case -1:
                    case -4: {
                        if (mLoadDialog.isShowing()) {
                            mLoadDialog.cancel();
                        }
                        ToastApi.toastMessage(PersonalCenterActivity.this, result);
                        break;
                    }
                    case 0:{
                        // ErrorCode 0 means success; Data is then the phone text.
                        if (obj.getInt("ErrorCode") == 0) {
                            tel.setText(obj.getString("Data"));
                        }else{
                            ToastApi.toastMessage(getApplicationContext(), "获取用户电话号码失败！");
                        }
                         break;
                    }
                    // The avatar is already on screen before the upload, so a failure leaves it
                    // shown while HeadUrl keeps its old value.
                    case 5: {
                        if (obj.getInt("ErrorCode") == 0) {
                            String headUrl = obj.getJSONObject("Data").getString("MD5");
                            userInfo.put("HeadUrl", headUrl);
                        }else{
                            ToastApi.toastMessage(PersonalCenterActivity.this, "上传照片失败！");
                        }
                         break;
                    }
                    case 2: {  //获取数据
                        if (obj.getInt("ErrorCode") == 0) {
                            // The server record replaces userInfo entirely, including any HeadUrl
                            // set by an earlier upload reply.
                            userInfo = JSON.parseObject(obj.getString("Data"));
                            tel.setText(userInfo.getString("UniqID"));
                            login_user_name.setText(userInfo.getString("Name"));

                            if(userInfo.getString("IDCard") != null && !"".equals(userInfo.getString("IDCard"))){
                                idCard.setText(userInfo.getString("IDCard"));
                            }else{
                                idCard.setHint("暂无数据");
                            }

                            JSONObject projectObject = userInfo.getObject("UserProjectInfoList",JSONObject.class);
                            JSONArray projectArray = projectObject.getJSONArray("_Items");

                            StrBuilder personProjectList = new StrBuilder();
                            if(projectArray != null && projectArray.size() > 0){
                                // The first project's type decides the spinner for all of them,
                                // and a missing type counts as "其他".
                                oldProjectType = ((JSONObject)projectArray.get(0)).getString("ProjectType") == null ? "其他" : ((JSONObject)projectArray.get(0)).getString("ProjectType");


                                // Tests whether the fixed text contains the stored type. An exact
                                // match or any part of it, an empty string included, selects index
                                // 1; anything else selects index 2.
                                if("房建、市政(轨道交通)".contains(oldProjectType)){
                                    spinner.setSelection(1);
                                    oldProjectType = "房建、市政(轨道交通)";
                                }else{
                                    oldProjectType = "其他";
                                    spinner.setSelection(2);
                                }


                                for(Object item : projectArray){
                                    String guid = ((JSONObject)item).getString("ProjectVideoGuid");
                                    String projectNameItem = ((JSONObject)item).getString("ProjectName");
                                    String job = ((JSONObject)item).getString("Job");
                                    // Loaded projects start checked, with null names and jobs
                                    // turned into empty strings.
                                    ChooseInfo chooseProjectItem = new ChooseInfo(guid, projectNameItem == null?"":projectNameItem, (job == null?"":job), true);

                                    chooseProjectList.add(chooseProjectItem);
                                    personProjectList.append(projectNameItem).append(",");

                                }
                                oldProjectName = StrUtil.removeSuffix(personProjectList.toString(), ",");
                                projectName.setText(StrUtil.removeSuffix(personProjectList.toString(), ","));  //人员项目

                                // Rows are built before the snapshot below is taken, and both
                                // lists share the same objects.
                                setSpinner(chooseProjectList);

                                savePersonProjectList.addAll(chooseProjectList);

                                for(ChooseInfo choose : chooseProjectList){
                                    // Shows the ID field as soon as one saved job is listed in
                                    // verifyIdCard.
                                    if(verifyIdCard != null && verifyIdCard.contains(choose.getJob())){
                                        IDCardNumberText.setVisibility(View.VISIBLE);
                                        idCard.setVisibility(View.VISIBLE);
                                        break;
                                    }
                                }
                            }

                            // Kept for onSave, which sends it as the person's Guid.
                            helper.save("PersonGuid", userInfo.getString("Guid"));
                        }

                        // Runs for any ErrorCode, so the load dialog never stays open after this
                        // reply.
                        if (mLoadDialog.isShowing()) {
                            mLoadDialog.cancel();
                        }
                        // After the load, isEmpty points out fields the user still has to fill.
                        if(isEmpty()) {
                            ToastApi.toastMessage(getApplicationContext(), "请完善个人信息");
                        }
                        break;
                    }
                    case 4: {  //项目名称解析
                        if (obj.getInt("ErrorCode") == 0) {
                            // Each project starts unchecked and becomes checked when its Guid is
                            // already in chooseProjectList.
                            JSONObject data = JSON.parseObject(obj.getString("Data"));
                            jsonArray = data.getJSONArray("_Items");
                            for (Object jsonObject : jsonArray) {
                                String name = ((JSONObject)jsonObject).getString("ProjectName");

                                name = name == null ? "" : name;
                                String guid = ((JSONObject)jsonObject).getString("Guid");
                                ChooseInfo info = new ChooseInfo(guid, name, false);
                                for(ChooseInfo item : chooseProjectList){
                                    if(item.getGuid().equals(info.getGuid())){
                                        info.setCheck(true);
                                        break;
                                    }
                                }
                                mDatas.add(info);
                            }
                        }
                        if (mLoadDialog.isShowing()) {
                            mLoadDialog.cancel();
                        }
                        // Runs even when ErrorCode is not 0, in which case the dialog opens with
                        // whatever mDatas holds.
                        openSearchSelectDialog();
                        break;
                    }
                    case 1:{
                        if(obj.getInt("ErrorCode") == 0){
                            // The saved names become the ones restored when the saved type is
                            // selected again.
                            oldProjectName = projectName.getText().toString();
                            ToastApi.toastMessage(getApplicationContext(), "保存成功！");
                            startActivity(new Intent(PersonalCenterActivity.this, JoinActivity.class));
                        }else{
                            ToastApi.toastMessage(getApplicationContext(), "保存失败！" + obj.getString("Msg"));
                        }
                        break;
                    }
                    case 6:{
                        // Only the first item is read, and verifyIdCard is set only when its Sign
                        // matches. An empty list sends the user on to JoinActivity.
                        if(obj.getJSONObject("Data").getJSONArray("_Items").length() > 0){
                            if(obj.getJSONObject("Data").getJSONArray("_Items").getJSONObject(0).getString("Sign").equals("验证身份证号")){
                                verifyIdCard = obj.getJSONObject("Data").getJSONArray("_Items").getJSONObject(0).getString("Value");
                            }
                        }else{
                            ToastApi.toastMessage(PersonalCenterActivity.this, "获取验证身份证号字段失败，请联系系统管理人员！");
                            startActivity(new Intent(PersonalCenterActivity.this, JoinActivity.class));
                        }
                        break;
                    }
                }

            } catch (JSONException e) {
                ToastApi.toastMessage(PersonalCenterActivity.this,"错误:" +e.getMessage());
                e.printStackTrace();
            }
        }
    };

    /**
     * Shows the blocking load dialog and asks for the user record by the stored phone number; -1
     * reports a failure.
     */
    public void getUserInfo(){
        mLoadDialog.setTitle("获取数据");
        mLoadDialog.setMessage("正在请求服务器数据，请稍候...");
        mLoadDialog.show();
        // The reply arrives as case 2, which also closes mLoadDialog.
        Thread thread=new Thread(new GetUserInfoRunnable(helper.read("address","https://server.example:8203/"), phoneNumber, 2, -1, handler));
        thread.start();
    }

    /**
     * Clears mDatas before the request so that reply 4 fills a fresh list for the selected project
     * type.
     */
    private void initData() {
        mLoadDialog.setTitle("获取数据");
        mLoadDialog.setMessage("正在请求服务器数据，请稍候...");
        mLoadDialog.show();
        mDatas.clear();
        Thread thread = new Thread(new SearchProjectNameRunnable(helper.read("address","https://server.example:8203/"), "", spinner.getSelectedItem().toString(), 0,  15, 4, -4, 0, handler));
        thread.start();
    }

    /**
     * Opens settings with the "Check" extra set to true.
     */
    public void onSetting(View view) {
        Intent intent = new Intent(this, SettingActivity.class);
        intent.putExtra("Check", true);
        startActivity(intent);
    }

    /**
     * Appends to the array from the last project-name reply, so it needs reply 4 to have set
     * jsonArray first.
     */
    public  void setJsonArray(JSONArray ja){
        jsonArray.addAll(ja);

    }

    /**
     * Returns true when anything is missing or invalid, with ToastApi showing the message.
     * Required fields are checked first, then the ID card when a chosen job needs one, then that
     * every chosen project has a job. Example: one project whose job is in verifyIdCard and an ID
     * text that IdcardUtil rejects gives true and a format toast.
     */
    public boolean isEmpty() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("电话号码", tel.getText().toString().trim());
        hashMap.put("姓名", login_user_name.getText().toString().trim());
        hashMap.put("项目类型", spinner.getSelectedItem().toString());
        // A trailing comma is ignored, so text that is only "," counts as empty.
        hashMap.put("项目名称", StrUtil.removeSuffix(projectName.getText().toString(), ","));
        Boolean isEmpty =  toastApi.isNullString(getApplicationContext(), hashMap);

        if(!isEmpty){
            // The map is reused for the second check, keyed by project Guid with each job as its
            // value.
            hashMap.clear();

            for(ChooseInfo item : chooseProjectList){
                hashMap.put(item.getGuid(), item.getJob());

                if(verifyIdCard != null && verifyIdCard.contains(item.getJob())){
                    // One valid ID card covers every chosen project; the loop stops at the first
                    // failure.
                    if(!IdcardUtil.isValidCard(idCard.getText().toString())){
                        ToastApi.toastMessage(getApplicationContext(), "身份证格式错误!");
                        isEmpty = true;
                        break;
                    }
                }
            }

            if(!isEmpty){
                // All job values are checked under the single label "岗位名称".
                isEmpty = toastApi.isNullString(getApplicationContext(), hashMap, "岗位名称");
            }
        }

        return isEmpty;
    }

    /**
     * Only the first back event of a press is handled here; held-key repeats go to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return backMonitor();
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void back(View view){
        backMonitor();
    }

    /**
     * With no project chosen, the first press warns and arms a three-second window, and a second
     * press inside it ends the app. With projects chosen, a registering user goes on to
     * JoinActivity and everyone else just leaves. Returning true means the default back action
     * never runs.
     */
    private boolean backMonitor(){
        if(StrUtil.isBlank(StrUtil.removeSuffix(projectName.getText().toString(), ","))){
            if(isExit){
                ToastApi.toastMessage(PersonalCenterActivity.this, "请完善个人信息，再按一次退出系统！");
                isExit = false;
                Timer timer = new Timer();
                // The timer runs on its own thread and only resets the flag after three seconds.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        isExit = true;
                    }
                }, 3000);
            }else{
                this.exit();
                // Ends the whole process after BaseActivity's exit has run.
                System.exit(0);
            }

        }else{
            if(isRegister){
                startActivity(new Intent(PersonalCenterActivity.this, JoinActivity.class));
            }else{
                finish();
            }
        }
        return true;
    }
    /**
     * Opens the bottom dialog; onActivityResult below handles the TAKE_PHOTO and CHOOSE_PHOTO
     * results.
     */
    public void takePhoto(View view){
        showBottomDialog.BottomDialog(2);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case TakePhotoUtil.TAKE_PHOTO:    //拍照
                if (resultCode == RESULT_OK) {
                    if(showBottomDialog != null){
                        showBottomDialog.CloseDialog();
                    }
                    // The camera result is read back from the "ImageUrl" preference, not from the
                    // intent.
                    String photoPath = helper.read("ImageUrl","");  //获取图片路径

                    displayImage(photoPath);

                    mDialog.setTitle("获取数据");
                    mDialog.setMessage("正在上传头像，请稍候...");
                    if (!isFinishing() && !mDialog.isShowing()) {
                        mDialog.show();
                    }

                    // The reply comes back as 5 and stores the uploaded image's MD5 as HeadUrl; -1
                    // reports a failure.
                    Thread thread = new Thread(new UpLoadRunnable(photoPath, String.format(ProxyService.UPLOADFILE, helper.read("address","https://server.example:8203/")), 5, -1, handler));
                    thread.start();
                }
                break;
            case TakePhotoUtil.CHOOSE_PHOTO:     //相册获取
                if (resultCode == RESULT_OK) {
                    if(showBottomDialog != null){
                        showBottomDialog.CloseDialog();
                    }
                    // KITKAT is the first level with DocumentsContract document URIs.
                    if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {   //版本 4.4以上新方法
                        handleImageOnKitKat(data);
                    } else {        //4.4以下
                        handleImageBeforeKitKat(data);
                    }
                }
            // CHOOSE_PHOTO continues into this case, which only breaks.
            default:
                break;
        }
    }

    /**
     * Glide loads the image center-cropped with a placeholder. setResource lets the default target
     * set the plain bitmap, then replaces it with a circular RoundedBitmapDrawable built from the
     * same bitmap.
     */
    private void displayImage(String photoPath) {  //显示在 圆面上
        Glide.with(PersonalCenterActivity.this).asBitmap().load(Uri.parse(photoPath)).centerCrop()
                .placeholder(R.drawable.register_head).into(new BitmapImageViewTarget(imageView) {
            @Override
            protected void setResource(Bitmap resource) {
                super.setResource(resource);
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(getBaseContext().getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                imageView.setImageDrawable(circularBitmapDrawable);
            }
        });
    }


    //相册 高版本
    private void handleImageOnKitKat(Intent data) {
        String imagePath = null;
        Uri uri = data.getData();
        if (data.getData() != null) {
            // A URI whose text contains "video" is turned away with the same message as no
            // selection.
            if(!data.getData().toString().contains("video")){
                if (DocumentsContract.isDocumentUri(this, uri)) {  //判断 选择的是否是 相册的uri
                    // 如果是document类型的Uri，则通过document id处理
                    String docId = DocumentsContract.getDocumentId(uri);

                    if ("com.android.providers.media.documents".equals(uri.getAuthority())) {  //检查数据来源
                        // Example: a document id of "image:42" gives id "42" and the selection
                        // "_id=42".
                        String id = docId.split(":")[1];
                        String selection = MediaStore.Images.Media._ID + "=" + id;
                        imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
                    } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                        // Newer systems prefix the id ("raw:/storage/...", "msf:12"); only a plain
                        // number is a row of the public downloads table.
                        if (docId.startsWith("raw:")) {
                            // Example: "raw:/storage/pic.jpg" gives the path "/storage/pic.jpg".
                            imagePath = docId.substring(4);
                        } else if (TextUtils.isDigitsOnly(docId)) {
                            Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                            imagePath = getImagePath(contentUri, null);
                        }
                    }

                } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                    //如果是content类型的Uri，则使用普通方式处理
                    imagePath = getImagePath(uri, null);
                } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                    // A file URI already holds the path.
                    imagePath = uri.getPath();
                }

                //获取权限
                if (ContextCompat.checkSelfPermission(PersonalCenterActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(PersonalCenterActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // 未授权时申请存储读写权限
                    ActivityCompat.requestPermissions(PersonalCenterActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},TakePhotoUtil.CHOOSE_PHOTO);
                }


                if("".equals(imagePath) || imagePath == null){
                    return;
                }

                // Decodes the whole image at full size before storing it.
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
               // The decoded bitmap is stored in MediaStore, and the resulting content URI is both
               // displayed and uploaded. A file that cannot be decoded or stored gives no URI.
               String inserted = MediaStore.Images.Media.insertImage(getContentResolver(),bitmap,null,null);
               if (inserted == null) {
                   return;
               }
                displayImage(inserted);

                // The upload dialog is closed by the handler when reply 5 or -1 arrives.
                mDialog.setTitle("获取数据");
                mDialog.setMessage("正在上传头像，请稍候...");
                if (!isFinishing() && !mDialog.isShowing()) {
                    mDialog.show();
                }

                Thread thread = new Thread(new UpLoadRunnable(inserted, String.format(ProxyService.UPLOADFILE, helper.read("address","https://server.example:8203/")), 5, -1, handler));
                thread.start();
            }else{
                ToastApi.toastMessage(getApplicationContext(), "请选择图片");
            }
        }else{
            ToastApi.toastMessage(getApplicationContext(), "请选择图片");
        }

    }

    /**
     * Returns the DATA column of the first row. The result is null when the query gives no cursor,
     * no rows or no DATA column.
     */
    private String getImagePath(Uri uri, String selection) {
        String path = null;
        // Queries all columns; the caller passes null or an _id selection.
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            // A provider without the data column gives no path.
            if (cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {   //关联资源
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            // Closed whether or not a path was found.
            cursor.close();
        }
        return path;
    }


    /**
     * Reads the path with a plain content query, then decodes, stores, shows and uploads the image
     * as the newer path does, but without showing mDialog.
     */
    private void handleImageBeforeKitKat(Intent data) {     ///相册获取
        Uri uri = data.getData();
        if (data.getData() != null) {
            if(!data.getData().toString().contains("video")) {
                String imagePath = getImagePath(uri, null);

                if ("".equals(imagePath) || imagePath == null) {
                    return;
                }

                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                String inserted = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, null, null);
                if (inserted == null) {
                    return;
                }
                displayImage(inserted);
                // Uploaded as on the newer path; the reply (5) keeps the MD5 as HeadUrl.
                new Thread(new UpLoadRunnable(inserted, String.format(ProxyService.UPLOADFILE, helper.read("address","https://server.example:8203/")), 5, -1, handler)).start();
            }else{
                ToastApi.toastMessage(getApplicationContext(), "请选择图片");
            }
        }else{
            ToastApi.toastMessage(getApplicationContext(), "请选择图片");
        }

    }
}
