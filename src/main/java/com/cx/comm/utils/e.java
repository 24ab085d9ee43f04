package com.cx.comm.utils;

/**
 * Report server addresses. They default to the stand-in report server (stubs/report_server.py) on
 * this machine, and a setting or a test may point them elsewhere.
 */
public class e {
    public static String k = "http://localhost:8686/report";
    public static String m = "http://localhost:8686/report_ad";
}
