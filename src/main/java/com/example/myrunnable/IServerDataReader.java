/*
 * One server call: given a new ProxyService, return its ServiceResult. Any exception it throws is
 * caught and reported by BaseRunnable.
 */
package com.example.myrunnable;

import com.example.proxyservice.ProxyService;
import com.example.proxyservice.ServiceResult;

public interface IServerDataReader {
    ServiceResult Read(ProxyService proxyService) throws Exception;
}
