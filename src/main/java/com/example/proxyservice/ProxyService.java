/*
 * Builds request URLs from format templates and a server address, sends them over
 * HttpURLConnection, and wraps each outcome in a ServiceResult. Public methods fill a template
 * with String.format and hand it to a private sender. GetData and GetDataPost also spot a
 * not-logged-in reply and pass the request to UpToken. UpToken logs in again by phone number,
 * stores the new token, and repeats the request with it. State is shared through the SharedHelper
 * keys Token, Tel and address, and every sender blocks its calling thread until the reply is read
 * or the request fails.
 */
package com.example.proxyservice;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import cn.hutool.core.date.DateTime;
import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.mycamera.MyApplication;
import com.example.utils.RSA;
import com.example.utils.SharedHelper;
import com.example.utils.ToastApi;
import com.example.utils.UploadUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ProxyService {
    /**
     * The first %s of every template is the server address; the rest are filled in order by
     * String.format, and templates that end in a bare token= send no token.
     */
    public  static  String BINDINGVIDEOUSER_URL ="%s/Service/LoginWebSvr.assx/BindingUser?deviceId=%s&tel=%s&code=%s&token=";
    public  static  String UNTIEVIDEOUSER_URL = "%s/Service/LoginWebSvr.assx/UnbundlingUser?deviceId=%s&tel=%s&token=%s";
    public  static  String PERSONALINFO_URL = "%s/Service/LoginWebSvr.assx/EditDataUserInfo";
    public  static  String  PROJECTNAME_URL = "%s/Service/LoginWebSvr.assx/SearchProjectInfoVideoList?keyWord=%s&county=&orderBy=&projectTypeEx=%s&pageIndex=%s&pageSize=%s&department=&token=%s";
    public  static String REGISTER_URL = "%s/Service/LoginWebSvr.assx/RegisteredUser?deviceId=%s&tel=%s&name=%s&userType=%s&projectName=%s&projectType=%s&code=%s&token=";
    public  static  String SENDMESSAGE_URL = "%s/Service/LoginWebSvr.assx/SendSMSMessage?tel=%s&id=SPBD&maxLen=6&token=";
    public  static  String GETTEL_URL ="%s/Service/LoginWebSvr.assx/GetTel?deviceId=%s&token=";
    public  static  String GETUSERINFO_URL ="%s/Service/LoginWebSvr.assx/GetDataUserInfoEx?uniqID=%s&token=%s";
    public  static  String DEVICEONLINE_URL = "%s/Service/CacheWebSvr.assx/DeviceOnLine?deviceId=%s&tel=%s&latLong=%s&token=%s";
    public  static  String UPLOADFILE= "%s/Service/PsFileSvr.svrx/UploadFile";
    public  static  String GETIMAGEURL = "%s/FileAccessEx.ashx?action=GetUrl&md5=%s&fileName=%s";
       public  static String DISPATCH_URL = "%s/Service/DispatchMgeSvr.svrx/SearchDispatchs?keyWord=%s&dispatchDate=%s&auditState=%s&orderBy=%s&pageIndex=%s&pageSize=100000&device=APP&token=%s";
       public  static  String GETDISPATCH_URL ="%s/Service/DispatchMgeSvr.svrx/GetDispatch?guid=%s&token=%s";
       public  static  String SUBMITDISPATCH_URL ="%s/Service/DispatchMgeSvr.svrx/SubmitDispatch";
       public  static  String EDITDISPATCH_URL ="%s/Service/DispatchMgeSvr.svrx/EditDispatch";

       /**
        * Takes only the address and carries no token.
        */
       public  static  String DISPATCHSTATUS_URL = "%s/Service/ConfigMgeSvr.assx/GetSiteConfig?configName=AuditState&isAll=none";

    public  static String CallPrjCache = "%s/Service/DispatchMgeSvr.svrx/GetCallPrj?deviceId=%s&token=%s";
    public  static  String  SystemConfig = "%s/Service/SystemConfigMge.assx/SearchSystemConfigList?guid=&keyWord=%s&type=&classify=&pageIndex=1&pageSize=-1&token=%s";
    public static  String APPSTATE = "%s/Service/DispatchMgeSvr.svrx/AppState?guid=%s&recordGuid=%s&state=%s&token=%s";
     /**
      * Used only by UpToken; the code slot receives the encrypted, Base64-encoded and URL-encoded
      * login value.
      */
     public  static String RELOGIN_TEL = "%s/Service/LoginWebSvr.assx/ReLoginTel?deviceId=%s&tel=%s&code=%s";

       private Context context;
       private SharedHelper helper;
       private  String token;

     public  ProxyService()
     {
         // Needs the MyApplication instance to exist before any ProxyService is built.
         context= MyApplication.getInstance().getApplicationContext();
         helper=new SharedHelper(context);
         // Read once here, empty if nothing is stored; a token saved later by UpToken reaches only
         // ProxyService objects built after that.
         token=helper.read("Token","");
     }

     /**
      * 获取系统字典
     */
     public  ServiceResult SystemConfig(String url,String guid)
     {
         // guid fills the keyWord slot; the guid parameter in the query stays empty.
         return  GetData(String.format(SystemConfig,url,guid,token));
     }
     //获取下个呼叫工单
     public  ServiceResult CallPrjCache(String url,String deviceId)
     {
         // Sends the device id with the token read at construction; a not-logged-in reply leads
         // GetData into a relogin.
         return  GetData(String.format(CallPrjCache,url,deviceId,token));
     }

    //获取状态接口
    public ServiceResult AppState(String url,String userKey,String  guid,int state)
     {
         // Slots fill in order: userKey goes to guid, guid to recordGuid, and the int state is
         // printed in decimal, e.g. 3 gives state=3.
         String  httpUrl = String.format(APPSTATE,url,userKey,guid,state,token);
         Log.i("ProxyService",httpUrl);
        return GetData(httpUrl);
     }
    /**
     * 注册
     * @param url
     * @param deviceId
     * @param tel
     * @param name
     * @param department
     * @param projectName
     * @param projectGuid
     * @param sms
     * @return
     */
    public ServiceResult RegisteredUser(String url,String deviceId, String tel,String name,String department,String projectName,String projectGuid,String sms)
    {
        // Arguments map by position: department fills userType, projectGuid fills projectType and
        // sms fills code; the token stays empty and no value is URL-encoded here.
        String httpUrl = String.format(this.REGISTER_URL,url, deviceId, tel, name, department, projectName, projectGuid,sms);
        Log.i("ProxyService",httpUrl);
        return  GetData(httpUrl);
    }

    /**
     * 搜索项目名称
     * @param url
     * @param keyWord
     * @param pageIndex
     * @param pageSize
     * @return
     */
    public ServiceResult searchProjectName(String  url, String keyWord,String projectGuid,int pageIndex, int pageSize)
    {
        // projectGuid fills projectTypeEx. Both are typed or picked text, so they are encoded.
        String httpUrl = String.format(this.PROJECTNAME_URL,url, Uri.encode(keyWord), Uri.encode(projectGuid),pageIndex, pageSize,token);
        Log.i("ProxyService",httpUrl);
        return GetData(httpUrl);
    }
    /**
     * 设备上线
     * @param url
     * @param deviceId
     * @return
     */
    public ServiceResult  DeviceOnLine(String url,String deviceId,String tel, String latLong)
    {
        // Sent through GetOnlineData, which neither shows a toast nor checks for a not-logged-in
        // reply; latLong goes into the query as given.
        String httpUrl = String.format(this.DEVICEONLINE_URL,url,deviceId,tel,latLong,token);
        Log.i("ProxyService",httpUrl);
       return GetOnlineData(httpUrl);
    }

    /**
     * 编辑用户信息
     * @param url
     * @return
     */
    public  ServiceResult  EditPersonalInfo(String url,String postData,String userProjectJobMap)
    {
        // The template takes only the address; all fields travel in the POST body.
        String httpUrl = String.format(this.PERSONALINFO_URL,url);
        Log.i("ProxyService",httpUrl);
        // postData comes URL-encoded from the callers; the raw JSON map is encoded here. token must
        // stay the last field, because UpToken cuts the body at "&token" to resend it.
        return GetDataPost(httpUrl,"data="+postData+"&isAdd=手机端&userProjectJobMap="+Uri.encode(userProjectJobMap)+"&token="+token);
    }

    /**
     * 绑定视频号
     * @param deviceId
     * @param tel
     * @param code
     * @return
     */
    public ServiceResult BindingVideoUser(String url,String deviceId, String tel,String code)
    {
        // The token slot stays empty, so this request needs no stored token.
        String httpUrl =  String.format(this.BINDINGVIDEOUSER_URL,url,deviceId,tel,code);
        // Saved before the request is sent, whatever it returns; UpToken and the background
        // services read Tel back for relogin and online calls.
        helper.save("Tel",tel);
        Log.i("ProxyService",httpUrl);
        return GetData(httpUrl);
    }

    /**
     * 解绑视频号
     * @param url
     * @param tel
     * @return
     */
    public ServiceResult  UntieVideoUser(String url,String deviceId, String tel)
    {
        // Unlike binding, this request sends the stored token.
        String httpUrl = String.format(this.UNTIEVIDEOUSER_URL,url,deviceId,tel,token);
        Log.i("ProxyService",httpUrl);
        return GetData(httpUrl);
    }

    /**
     * 获取手机号
     * @param url
     * @param deviceId
     * @return
     */
    public ServiceResult GetTel(String url,String deviceId)
    {
        // No token is sent; if the reply still says the user is not logged in, GetData cuts the
        // url at &token and relogs.
        String httpUrl = String.format(this.GETTEL_URL,url,deviceId);
        Log.i("ProxyService",httpUrl);
        return GetData(httpUrl);
    }

    /**
     * 获取用户信息
     * @param url
     * @param uniqId
     * @return
     */
    public ServiceResult GetUserInfo(String url,String uniqId)
    {
        // uniqId and the stored token fill the two slots after the address.
        String httpUrl = String.format(this.GETUSERINFO_URL,url,uniqId,token);
        Log.i("ProxyService",httpUrl);
        return GetData(httpUrl);
    }

    /**
     * 发送短信
     * @param url
     * @param tel
     * @return
     */
    public  ServiceResult  SendSMSMessage(String url,String tel) throws UnsupportedEncodingException {
        String str = "【视频绑定】您的验证码是{0},如果非本人操作，可不必理会（微信公众平台验证码，五分钟内有效）";
        String httpUrl = String.format(this.SENDMESSAGE_URL,url,tel, URLEncoder.encode(str,"UTF-8"));
        Log.i("ProxyService",httpUrl);
        return GetData(httpUrl);
    }

    /**
     * 上传文件
     * @param url
     * @param token
     * @param md5
     * @param baseString
     * @return
     */
    public  ServiceResult UpLoadFile(String url,String token,String md5,String baseString)
    {
        // The token parameter, not the stored one, goes into the body.
        String httpUrl=  String.format(this.UPLOADFILE,url);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("md5", md5));
        params.add(new BasicNameValuePair("base64Str", baseString));
        // Posted as an encoded form; token goes last, where UpToken cuts the body to resend it.
        params.add(new BasicNameValuePair("token", token));
        // URLEncodedUtils encodes every value as UTF-8 form data, so Base64 characters such as +
        // and / arrive as %2B and %2F.
        return GetDataPost(httpUrl, URLEncodedUtils.format(params, "UTF-8"));

    }
    public  ServiceResult UploadFile( File image,String url)
    {
        ServiceResult  serviceResult  = new ServiceResult();
        // Ok is set true whatever UploadUtil returns; the returned text is the only sign of how
        // the upload went.
        String result =  UploadUtil.uploadFile(image,url);
        serviceResult.setMessage(result);
        serviceResult.setOk(true);
        return serviceResult;
    }


    /**
     * 获取图片地址
     * @param url
     * @param md5
     * @param fileName
     * @return
     */
    public ServiceResult GetImageUrl(String url, String md5, String fileName)
    {
        // Takes no token, and GetDataImage neither toasts nor checks for a not-logged-in reply.
        String httpUrl =  String.format(GETIMAGEURL,url, md5, fileName);
        return GetDataImage(httpUrl);
    }

    /**
     * 搜索工单
     * @param url
     * @param token
     * @param keyWord
     * @param dispatchDate
     * @param auditState
     * @param orderBy
     * @param pageIndex
     * @param pageSize
     * @return
     */
    public ServiceResult SearchDispatchList(String url, String token, String keyWord , DateTime dispatchDate, String auditState, String orderBy, int pageIndex, int  pageSize)
    {
        // Uses the token argument rather than the stored one; dispatchDate is written into the
        // query through its toString.
        String httpUrl =  String.format(DISPATCH_URL,url, keyWord, dispatchDate, auditState, orderBy, pageIndex,token);
        Log.i("ProxyService",httpUrl);
        return GetData(httpUrl);
    }

    /**
     * 获取工单
     * @param url
     * @param token
     * @param guid
     * @return
     */
    public ServiceResult GetDispatch(String url,String token,String guid)
    {
        // Uses the token argument rather than the stored one.
        String httpUrl= String.format(GETDISPATCH_URL,url,guid,token);
        Log.i("ProxyService",httpUrl);
        return GetData(httpUrl);
    }

    /**
     * 提交工单  （直接提交或保存草稿）
     * @param url
     * @param token
     * @param  postData
     * @return
     */
    public ServiceResult SubmitDispatch(String url, String token,String postData) throws Exception {
        String httpUrl = String.format(this.SUBMITDISPATCH_URL,url);
        // postData goes into the body as given, without encoding here; token is last so a relogin
        // can cut the body at &token and resend it.
        String strPostData="data="+postData+"&action=已回复&device=APP&token="+token;
        // The log shows postData as a quoted, escaped JSON string literal, not the body that is
        // sent.
        Log.i("ProxyService",httpUrl+ JSON.toJSONString(postData));
       return GetDataPost(httpUrl,strPostData);

    }

    /**
     * 获取工单的状态
     * @param url
     * @return
     */
    public  ServiceResult  getSiteConfig( String url)
    {
        // Called without a token.
        String   httpUrl = String.format(DISPATCHSTATUS_URL,url);
        Log.i("ProxyService",httpUrl);
        return GetData(httpUrl);
    }

    /**
     * Sends a GET with 30-second connect and read timeouts and parses the reply body as a JSON
     * object. A 200 reply whose Msg speaks of not being logged in or of a login timeout goes to
     * UpToken for a relogin and retry; any other 200 reply gives Ok true with the raw body as
     * message.
     */
    private ServiceResult GetData(String url) {
        ServiceResult result = new ServiceResult();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("GET");
            //可以用来获取服务器响应状态码
            result.setCode(conn.getResponseCode());
            if (result.getCode() == HttpURLConnection.HTTP_OK) {

                // The whole body is read into one string before it is parsed.
                String data = DataPacket.ReadString(conn.getInputStream());
                JSONObject obj =JSON.parseObject(data);
                result.setMessage(data);
                // Example: for .../GetTel?deviceId=abc&token= with a login-error Msg, UpToken
                // resends .../GetTel?deviceId=abc&token= followed by the new token.
                if(obj.getString("Msg")!=null&&(obj.getString("Msg").contains("用户未登")||obj.getString("Msg").contains("登录超时")))
                {
                      // If UpToken throws, result keeps this reply's code and Ok false, and the
                      // catch replaces its message with the exception text.
                      result=UpToken(url,null);
                }else{
                    result.setOk(true);
                }
            }
            else{

                // Any non-200 status, e.g. 500, shows the bare code as a toast and leaves Ok false
                // with no message.
                ToastApi.toastMessage(this.context,String.valueOf(result.getCode()));
                Log.i("conn",String.valueOf(result.getCode()));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // If the failure came before a status was read, Code stays 0.
            result.setMessage(e.getMessage());

        }
        return result;
    }

    /**
     * Same GET as GetData without the toast or the login check: a 200 reply gives Ok true and the
     * body, anything else leaves Ok false.
     */
    private ServiceResult GetOnlineData(String url) {
        ServiceResult result = new ServiceResult();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("GET");
            //可以用来获取服务器响应状态码
            result.setCode(conn.getResponseCode());
            if (result.getCode() == HttpURLConnection.HTTP_OK) {

                result.setMessage(DataPacket.ReadString(conn.getInputStream()));
                result.setOk(true);
            }
            else{
                Log.i("conn",String.valueOf(result.getCode()));
            }

        } catch (Exception e) {
            e.printStackTrace();
            result.setMessage(e.getMessage());

        }
        return result;
    }

    /**
     * 刷新令牌
     * @return
     * @throws Exception
     */
    private  ServiceResult  UpToken(String url, String postData) throws Exception {
        //如果postData == null 是get请求 否则是post请求
        String url_Data = (postData == null)?url.substring(0,url.indexOf("&token")):postData.substring(0,postData.indexOf("&token"));
        // Tel is the number BindingVideoUser saved. url_Data is the request cut before &token,
        // e.g. ...?deviceId=abc&token=old becomes ...?deviceId=abc; if &token is absent, indexOf
        // gives -1 and substring throws to the caller.
        String tel=helper.read("Tel","");
        // The push registration ID serves as deviceId in the relogin request.
        String registerId = JPushInterface.getRegistrationID(context);
        // Relogin goes to the stored address, or the default when none is saved, not to the host
        // of the failed request.
        String address=helper.read("address","https://server.example:8203/");
        // A stored Tel shorter than four characters makes substring throw.
        String suffix_tel = tel.substring(tel.length()-4);
        String publicKey="MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDARwhHch00lPCOn8ztfujtvwsb\n" +
                "VZDoduI/qdGKHUZduF5T5KBmB+Sb5V+HpZ6g7ft/6O5ohd6quShFPixEj1BwE50K\n" +
                "TWcVnqUByJOhc5cLQc9waD+cuC/ljkqwvRCLvbKkPOa4eLz1V/aojEIAC/ZDvBqv\n" +
                "CgQEi3iMycHy1vW/WQIDAQAB";
        RSAPublicKey rsaPublicKey =RSA.loadPublicKeyByStr(publicKey);
        // The login code is the last four digits followed by the current millisecond clock,
        // RSA-encrypted with the key above, then Base64-encoded; Base64.DEFAULT adds line breaks,
        // which URLEncoder turns into %0A.
        String encryptString = suffix_tel+System.currentTimeMillis();
        byte [] result = RSA.encrypt(rsaPublicKey,encryptString.getBytes());
        String code= Base64.encodeToString(result, Base64.DEFAULT);
        String httpUrl = String.format(this.RELOGIN_TEL,address,registerId,tel,  URLEncoder.encode(code,"UTF-8"));
        // Relogin goes through GetNewData, which does not look for a not-logged-in Msg, so this
        // step cannot recurse.
        ServiceResult r = GetNewData(httpUrl);
        ServiceResult serviceResult = new ServiceResult();
        JSONObject json=JSON.parseObject(r.getMessage());
        // ErrorCode 0 means Data holds the new token.
        if(json.getInteger("ErrorCode")==0)
        {
              String token= json.getString("Data");
              // Stored for ProxyService objects built later; this object's token field keeps its
              // old value.
              helper.save("Token",token);
              //刷完令牌再执行原操作提交数据
              if(postData == null)
              {
                  // GET retries also use GetNewData, so a second not-logged-in reply comes back as
                  // a plain result.
                  serviceResult = GetNewData(url_Data + "&token=" + token);
              }
              else {
                   // POST retries go through GetDataPost again, which can call UpToken once more
                   // if the reply again says the user is not logged in.
                   serviceResult = GetDataPost(url,url_Data + "&token=" + token);
              }
        }
        else{
            // On a failed relogin the result carries the server's Msg with Ok set true and Code 0.
            serviceResult.setOk(true);
            serviceResult.setMessage(json.getString("Msg"));
        }

        return  serviceResult;
    }

    /**
     * Plain GET used by UpToken: a 200 reply sets Ok true, the stream field and the message to the
     * body; other statuses are only logged.
     */
    private ServiceResult GetNewData(String url) {
        ServiceResult result = new ServiceResult();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("GET");
            //可以用来获取服务器响应状态码
            result.setCode(conn.getResponseCode());
            if (result.getCode() == HttpURLConnection.HTTP_OK) {

                result.setStream(conn.getInputStream());
                result.setMessage(DataPacket.ReadString(conn.getInputStream()));
                result.setOk(true);
            }
            else{
                Log.i("失败",String.valueOf(result.getCode()));
            }

        } catch (Exception e) {
            e.printStackTrace();
            result.setMessage(e.getMessage());

        }
        return result;
    }

    /**
     * Same handling as GetOnlineData, used for image address lookups.
     */
    private ServiceResult GetDataImage(String url) {
        ServiceResult result = new ServiceResult();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("GET");
            //可以用来获取服务器响应状态码
            result.setCode(conn.getResponseCode());
            if (result.getCode() == HttpURLConnection.HTTP_OK) {

                result.setMessage(DataPacket.ReadString(conn.getInputStream()));
                result.setOk(true);
            }
            else{
                Log.i("conn",String.valueOf(result.getCode()));
            }

        } catch (Exception e) {
            e.printStackTrace();
            result.setMessage(e.getMessage());

        }
        return result;
    }

    /**
     * Timeouts are those of GetData. A non-2xx status makes getInputStream throw, so the catch
     * shows a toast and returns a result with Ok false and the exception text as its message.
     */
    private  ServiceResult  GetDataPost(final String url, final String postData)
    {
          HttpURLConnection connection = null;
          try {
              ServiceResult result = new ServiceResult();
              connection = (HttpURLConnection) new URL(url).openConnection();
              connection.setConnectTimeout(30000);
              connection.setReadTimeout(30000);
              connection.setRequestMethod("POST");
              connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
              connection.setDoOutput(true);
              OutputStream os = connection.getOutputStream();
              // The body is written as UTF-8 bytes; the reply is read line by line in the platform
              // charset and joined without line breaks.
              os.write(postData.getBytes(StandardCharsets.UTF_8));
              os.flush();
              os.close();

              InputStream inputStream = connection.getInputStream();

              BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
              StringBuilder response = new StringBuilder();
              String line;
              while ((line = reader.readLine()) != null) {
                  response.append(line);
              }
              reader.close();
              JSONObject obj = JSON.parseObject(response.toString());
              // Message and Msg are both read, with null taken as empty, so the login text is
              // found under either key.
              String strMessage = obj.getString("Message") == null ? "" : obj.getString("Message");
              String strMsg = obj.getString("Msg") == null ? "" : obj.getString("Msg");
              // A nonzero ErrorCode that is not about login still gives Ok true with the raw
              // reply, so Ok here only tells that a JSON reply arrived; the ErrorCode must be read
              // from the message.
              if (obj.getInteger("ErrorCode") != 0) {
                  if (strMessage.contains("用户未登录") || strMsg.contains("用户未登录")) {
                      // The original body is passed on so UpToken can cut it at &token and resend
                      // it with the new token.
                      result = UpToken(url,postData);
                  } else {
                      result.setMessage(response.toString());
                      result.setOk(true);
                  }
              } else {
                  result.setMessage(response.toString());
                  result.setOk(true);
              }
              return result;
          }
          catch (Exception e)
          {
              // This runs on a request thread, which has no looper: the toast is shown from the
              // main one.
              new Handler(Looper.getMainLooper()).post(() -> ToastApi.toastMessage(this.context,"请求错误:"+e.getMessage()));
              // The returned result has Ok false, Code 0 and the exception text.
              ServiceResult result = new ServiceResult();
              result.setMessage(e.getMessage());
              return result;
          }
          finally
          {
              // The connection and its streams are closed on every path.
              if (connection != null) {
                  connection.disconnect();
              }
          }
    }
    /**
     * Posts a form and returns the reply text with Ok true; it sets no timeouts, does no login
     * check, and throws any IOException to the caller, including the one getInputStream raises for
     * an error status.
     */
    private ServiceResult GetNewDataPost(String url, String postData) throws IOException {
        ServiceResult result = new ServiceResult();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setDoOutput(true);
        OutputStream os = connection.getOutputStream();
        os.write(postData.getBytes(StandardCharsets.UTF_8));
        os.flush();

        InputStream inputStream = connection.getInputStream();

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        result.setMessage(response.toString());
        result.setOk(true);
        return result;
    }
}
