/*
 * When run, requests one page of dispatch records through execute. The request is filtered by
 * token, keyword, date and audit state, and sorted by orderBy. The hutool DateTime and both paging
 * numbers are passed to SearchDispatchList unchanged. A non-empty reply goes under ok; an empty
 * reply, failure or exception goes under error.
 */
package com.example.myrunnable;

import android.os.Handler;

import cn.hutool.core.date.DateTime;

import com.example.proxyservice.ProxyService;
import com.example.proxyservice.ServiceResult;

public class SearchDispatchListRunnable extends BaseRunnable implements Runnable {
    String token;//用户token
    String keyWord; //关键字
    DateTime dispatchDate; //日期
    String auditState; // 审核状态
    String orderBy;
    /**
     * pageIndex and pageSize are forwarded as given; this class sets no range or default for them.
     */
    int pageIndex;
    int pageSize;

    public SearchDispatchListRunnable(String url, String token, String keyWord, DateTime dispatchDate, String auditState, String orderBy, int pageIndex, int pageSize, int ok, int error, Handler handler) {
        super(url, ok, error, handler);
        this.token = token;
        this.keyWord = keyWord;
        this.dispatchDate = dispatchDate;
        this.auditState = auditState;
        this.orderBy = orderBy;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    @Override
    public void run() {
        // The reader returns the ServiceResult as it is, and execute decides between ok and error.
        execute(new IServerDataReader() {
            @Override
            public ServiceResult Read(ProxyService proxyService) {
                return proxyService.SearchDispatchList(address,token,keyWord,dispatchDate,auditState,orderBy,pageIndex,pageSize);
            }
        });
    }


}
