/*
 * Extends the JPush JCommonService without adding or overriding any behaviour.
 */
package com.example.mycamera;

import cn.jpush.android.service.JCommonService;

public class PushService extends JCommonService {
}
