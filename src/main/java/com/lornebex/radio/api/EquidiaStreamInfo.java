/*
 * Stream details Gson fills from JSON: status, protocol and three stream URLs.
 */
package com.lornebex.radio.api;

public class EquidiaStreamInfo {

    public String status;
    public String protocol;
    public String stream_url;
    public String stream_url_bkp;
    public String stream_url_pri;

}
