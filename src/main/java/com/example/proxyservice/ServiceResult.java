/*
 * Holds one request's outcome: an Ok flag that starts false, the reply text, the HTTP status and
 * an optional reply stream. trim and cut rewrite the text in place and return the same object, so
 * they can be chained after a call.
 */
package com.example.proxyservice;

import java.io.IOException;
import java.io.InputStream;

public class ServiceResult {

    private Boolean Ok=false;
    private  String Message;
    private  int Code;
    private InputStream Stream;

    public Boolean getOk() {
        return Ok;
    }

    public void setOk(Boolean ok) {
        Ok = ok;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public int getCode() {
        return Code;
    }

    public void setCode(int code) {
        Code = code;
    }

    public InputStream getStream() {
        return Stream;
    }

    public void setStream(InputStream stream) {
        Stream = stream;
    }

    /**
     * Closes the stored stream if there is one, printing rather than throwing an IOException.
     */
    public void close() {
        if (Stream != null)
            try {
                Stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }
    //截取方法
    public ServiceResult trim(String tag){
        String start= "<"+ tag + ">";
        String end="</"+tag+">";
        // Keeps the text between the first <tag> and the first </tag>, e.g. tag a turns
        // x<a>hi</a>y into hi; a missing </tag> makes substring throw, and a null message throws
        // at contains.
        if(getMessage().contains(start))
            Message = Message.substring(Message.indexOf(start)+start.length(), Message.indexOf(end));
        return this;
    }
    /**
     * 截取文字的长度
     */
    public  ServiceResult cut (int  length){
        // Text longer than length is cut and gets an ellipsis, e.g. length 3 turns abcdef into
        // abc…, four characters.
        if (Message.length()>length)
            Message = Message.substring(0, length)+"…";
        return this;
    }
}
