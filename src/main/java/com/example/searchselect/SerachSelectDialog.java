/*
 * Builds and shows a dialog for picking items from a searchable, paged list fetched from a server.
 * The Builder holds listData, the items the user sees and returns, seeded from the caller's list
 * plus the earlier picks in chooseInfoList. A search, or scrolling to the bottom, starts a
 * SearchProjectNameRunnable on a new thread and gives it the handler. The handler turns each
 * returned item into a ChooseInfo, pre-checks it if its guid is among the earlier picks, and
 * appends it to listData (and to listAllData after a search) unless that guid is already there.
 * Close and confirm both pass listData to the OnSelectedListiner, with a flag telling which button
 * was pressed.
 */
package com.example.searchselect;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.example.model.ChooseInfo;
import com.example.mycamera.MyApplication;
import com.example.mycamera.R;
import com.example.myrunnable.SearchProjectNameRunnable;
import com.example.utils.SharedHelper;
import com.example.utils.ToastApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SerachSelectDialog extends Dialog {


    public SerachSelectDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Sizes the dialog as fractions of the screen. Width and height must lie in 0..1 or the call
     * does nothing. For example, 0.9 on a 1080-pixel-wide display gives lp.width = (int)(1080 *
     * 0.9) = 972, with the window centred.
     */
    public void setDialogWindowAttr(double width, double height, Activity ctx) {
        if (width < 0 || width > 1 || height < 0 || height > 1)
        {
            return;
        }
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = null;
        if (window != null)
        {
            lp = window.getAttributes();
        }
        DisplayMetrics dm = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        if (lp != null)
        {
            lp.gravity = Gravity.CENTER;
            lp.width = (int) (screenWidth * width);
            lp.height = (int) (screenHeight * height);
        }
        getWindow().setAttributes(lp);
    }

    public static class Builder implements AbsListView.OnScrollListener {
        /**
         * 内容区
         */
        private final View layout;
        /**
         * 上下文对象
         */
        private final Context context;
        /**
         * 数据源
         */
        private List<ChooseInfo> listData,listAllData;
        /**
         * Earlier picks from the caller, used to pre-check fetched items and merged into listData
         * by create().
         */
        private final List<ChooseInfo> chooseInfoList;
        /**
         * 适配器
         */
        private SearchSelectAdapter sa;
        /**
         * dialog
         */
        private final SerachSelectDialog dialog;
        /**
         * 控件
         */
        private final ListView listView;
        private final SearchView searchView;
        private final CheckBox searchCheckBox;
        private final Button closeBtn, btn_confirm;
        /**
         * Progress dialog shown while a page is fetched; the handler cancels it when a message
         * arrives.
         */
        private  final  ProgressDialog mDialog;
        private  final TextView titleView;
        private  final  SharedHelper helper ;

        private  final String projectType ;

        //搜索项
        private int pageIndex = 1;
        /**
         * Must be true for scrolling to the end to load another page.
         */
        private  boolean status = true;
        private String title ;
        /**
         * Trimmed text of the last search; whether it is empty picks the 0 or 1 argument sent by
         * scroll loading.
         */
        private String searchText = "";

        private  OnSelectedListiner selectedListiner;


        /**
         * Handler() binds to the Looper of the thread that constructs the Builder, so the Builder
         * must be built on the UI thread for this code to update the adapter and views.
         */
        Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // The progress dialog is cancelled first, so it closes even when the result fails
                // to parse or reports an error.
                if (mDialog !=null) {
                    mDialog.cancel();
                }
                Bundle backBundle = msg.getData();
                String result = backBundle.getString("result");
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int state = msg.arg1;
                    // Only messages with what 4 are processed, and ErrorCode must be 0 before Data
                    // is read; otherwise the list is left alone.
                    if (msg.what == 4) {
                        int errorCode = jsonObject.getInt("ErrorCode");
                        if (errorCode == 0) {
                            com.alibaba.fastjson.JSONObject data = JSON.parseObject(jsonObject.getString("Data"));
                            JSONArray jsonArray = data.getJSONArray("_Items");
                            ((PersonalCenterActivity) context).setJsonArray(jsonArray);
                            // An empty page means there is nothing more: the user is told so and
                            // no rows are added.
                            if(jsonArray.size() == 0) {
                                ToastApi.toastMessage(context,"暂无更多数据！");
                                return;
                            }else {
                                //遍历json
                                for (Object o : jsonArray) {
                                    String name = ((com.alibaba.fastjson.JSONObject) o).getString("ProjectName");
                                    ChooseInfo ci = new ChooseInfo();
                                    ci.setValue(name == null ? "" : name);
                                    ci.setCheck(false);
                                    ci.setJob(((com.alibaba.fastjson.JSONObject) o).getString("Job") == null ? "" : ((com.alibaba.fastjson.JSONObject) o).getString("Job"));
                                    ci.setGuid(((com.alibaba.fastjson.JSONObject) o).getString("Guid"));
                                    // An item is pre-checked when its guid matches any earlier
                                    // pick, so choices carry across new searches and pages.
                                    for (ChooseInfo chooseInfo : chooseInfoList) {
                                        if (chooseInfo.getGuid().equals(ci.getGuid())) {
                                            ci.setCheck(true);
                                        }
                                    }
                                    // Deduplicates by guid. For example, if page 2 returns an item
                                    // already added from page 1 or seeded by create(), it is not
                                    // appended again, and the existing entry keeps its check
                                    // state.
                                    boolean inListData = false;
                                    for (ChooseInfo chooseInfo : listData) {
                                        if (chooseInfo.getGuid().equals(ci.getGuid())) {
                                            inListData = true;
                                            break;
                                        }
                                    }
                                    if (!inListData) {
                                        listData.add(ci);
                                    }
                                    // listAllData is null until the first searchItem call, so
                                    // before any search only listData grows.
                                    if (listAllData != null) {
                                        boolean inAllData = false;
                                        for (int i = 0; i < listAllData.size(); i++) {
                                            if (listAllData.get(i).getGuid().equals(ci.getGuid())) {
                                                inAllData = true;
                                                break;
                                            }
                                        }
                                        if (!inAllData) {
                                            listAllData.add(ci);
                                        }
                                    }
                                }
                                // With 1 the adapter shows listAllData and mirrors check changes
                                // into listData; otherwise it shows listData alone.
                                if (state == 1) {
                                    sa.setData(listAllData, listData);
                                } else {
                                    sa.setData(listData);
                                }
                                // Redraws the list once the adapter points at the right list.
                                sa.notifyDataSetChanged();

                            }
                        }

                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.cancel();
                        }
                    }
                } catch (JSONException e) {
                    // The list stays as it was, and the user hears why.
                    ToastApi.toastMessage(context, "错误:" + e.getMessage());
                    e.printStackTrace();
                }

            }
        };



        /**
         * Inflates the layout and wires the scroll listener at once. listData is not set here, so
         * setListData must be called before create() or show().
         */
        public Builder(Context context, List<ChooseInfo> chooseInfoList,String type) {
            this.context = context;
            helper = new SharedHelper(MyApplication.getInstance().getApplicationContext());
            mDialog = new ProgressDialog(context);
            // 获取布局
            dialog = new SerachSelectDialog(context, R.style.selectDialog);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = inflater.inflate(R.layout.dialog_select_search, null);
            listView = layout.findViewById(R.id.listview);
            searchView = layout.findViewById(R.id.searchView);
            searchCheckBox = layout.findViewById(R.id.btn_dialog_select_search);
            closeBtn = layout.findViewById(R.id.imb_dialog_select_close);
            btn_confirm = layout.findViewById(R.id.btn_confirm);
            titleView = layout.findViewById(R.id.tv_dialog_select_title);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            listView.setOnScrollListener(this);
            this.chooseInfoList = chooseInfoList;
            this.projectType =type;
        }


        public Builder setTitle(String title) {
            this.title =title;
            return this;
        }


        public void setListData(List<ChooseInfo> listData) {
            this.listData = listData;
        }

        /**
         * 更新数据
         * @param listData
         */
        public void setChange(List<ChooseInfo> listData) {
            // The adapter is handed the new list too. Needs create() to have run first.
            this.listData = listData;
            sa.setData(listData);
            sa.notifyDataSetChanged();
        }


        /**
         * Points a new adapter at listData, then appends each earlier pick whose guid is missing.
         * For example, a two-item listData plus three picks, one already present, becomes four
         * rows. It also wires the filter checkbox and the search, close and confirm handlers;
         * setSelectedListiner must have been called before either button is pressed.
         */
        public void create() {
            titleView.setText(title);
            sa = new SearchSelectAdapter(context,listData);
            listView.setAdapter(sa);
            listView.invalidate();
            for (ChooseInfo chooseInfo : chooseInfoList) {
                boolean exists = false;
                for (ChooseInfo info : listData) {
                    if (info.getGuid().equals(chooseInfo.getGuid())){
                        exists = true;//已存在
                        break;
                    }
                }
                if(!exists) {
                    listData.add(chooseInfo);
                }
            }
            // When checked, the list shows a new list holding only the checked items of listData.
            // These are the same objects, so toggling one there also updates listData.
            searchCheckBox.setOnClickListener(v ->{
                if(searchCheckBox.isChecked()){
                    List<ChooseInfo> list = new ArrayList<>();
                    for (ChooseInfo ci : listData) {
                        if(ci.getCheck()){
                            list.add(ci);
                        }
                    }
                    updateLayout(list);
                }else {
                    updateLayout(listData);
                }
            });
            // 搜索
            searchView.setSearchViewListener(s -> {
                // Each submitted query is trimmed and starts a fresh search.
                searchText = s.trim();
                searchItem();
                return false;
            });


            // Close and confirm both hand back the whole of listData, checked and unchecked items
            // alike; only the flag differs, true for close and false for confirm.
            closeBtn.setOnClickListener(view -> {
                //回传参数
                selectedListiner.onSelected(listData,true);
                dialog.dismiss();
            });

            btn_confirm.setOnClickListener(v -> {
                //回传参数
                selectedListiner.onSelected(listData,false);
                dialog.dismiss();
            });
            dialog.setOnDismissListener(arg0 -> {
            });
            dialog.setContentView(layout);
            // Back dismisses the dialog, but touches outside it do not.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);

        }


        /**
         * 搜索功能
         */
        public void searchItem(){
            mDialog.setTitle("获取数据");
            mDialog.setMessage("正在请求服务器数据，请稍候...");
            mDialog.show();
            // A new search restarts at page 1 with an empty listAllData, which then collects only
            // this search's results.
            pageIndex = 1;
            listAllData = new ArrayList<>();
            // The server address comes from the shared "address" setting, with a built-in default
            // when it is unset. The 1 before the handler is the value that scroll loading replaces
            // with 0 when there is no search text.
            new Thread(new SearchProjectNameRunnable(helper.read("address","https://server.example:8203/"), searchText, projectType,
                    pageIndex, 15, 4,-4, 1,handler)).start();
        }


        /**
         * 搜索后更新数据
         */
        public void  updateLayout(List<ChooseInfo> list) {
            // Replaces only the shown list; the adapter's DataAll keeps its previous value, so
            // check changes can still mirror into it.
            sa.setData(list);
            sa.notifyDataSetChanged();
        }


        public Builder setContentView(View layout) {
            return this;
        }

        /**
         * 点击回调
         * @param selectedListiner
         */
        public void setSelectedListiner(OnSelectedListiner selectedListiner) {
            this.selectedListiner = selectedListiner;
        }

        public abstract static class OnSelectedListiner {
            public abstract void onSelected(List<ChooseInfo> chooseInfoList, Boolean isClose);
        }


        /**
         * Calls create() each time, rebuilding the adapter and merging the earlier picks into
         * listData again before showing.
         */
        public SerachSelectDialog show() {
            create();
            dialog.show();
            return dialog;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // Loads the next page only once scrolling stops with the last row visible. For
            // example, with 20 rows, lastIndex must be 19.
            if (scrollState == SCROLL_STATE_IDLE && status) {
                int lastIndex = listView.getLastVisiblePosition();
                if (lastIndex == view.getCount() -1) {
                    // pageIndex advances before the request, and the same searchText is sent, so
                    // further pages continue the current search.
                    pageIndex++;
                    mDialog.setTitle("获取数据");
                    mDialog.setMessage("正在请求服务器数据，请稍候...");
                    mDialog.show();
                    boolean hasSearchText = !StrUtil.isEmpty(searchText);
                    new Thread(new SearchProjectNameRunnable(helper.read("address","https://server.example:8203/"),
                            searchText,projectType , pageIndex, 15, 4,-4, hasSearchText ? 1 :0, handler)).start();
                }
            }
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
        }
    }
}
