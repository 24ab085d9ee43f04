package com.cx.ad.bean;

/**
 * The app that an ad shows, as ReportUtils.postReportAD reports it.
 */
public class SplashAdModel {
    public String b; // package
    public String c; // version
    public String e; // name
    public String g; // channel
    public String i; // destination group
}
