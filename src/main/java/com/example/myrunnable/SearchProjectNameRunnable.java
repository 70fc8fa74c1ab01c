/*
 * When run, searches project names by keyword and project type for one page, through executeEx.
 * Every reply except an exception carries the caller's arg1 in Message.arg1, so one Handler can
 * tell these replies apart even when they share the ok and error codes.
 */
package com.example.myrunnable;

import android.os.Handler;

public class SearchProjectNameRunnable extends BaseRunnable implements Runnable {
    private String keyWord;
    private String projectType;
    private int pageIndex;
    private int pageSize;
    private int arg1;
    /**
     * arg1 goes to BaseRunnable so that executeEx can copy it into Message.arg1 on server results.
     */
    public SearchProjectNameRunnable(String url, String keyWord,String projectType, int pageIndex,int pageSize,int ok, int error, int arg1, Handler handler)
    {
        super(url, ok, error, arg1, handler);
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        this.projectType = projectType;
        this.keyWord = keyWord;
    }

    @Override
    public void run() {

        // If an exception is caught, executeEx sends the error without arg1.
        executeEx(proxyService -> proxyService.searchProjectName(this.address, this.keyWord, this.projectType, this.pageIndex, this.pageSize));
    }


}
