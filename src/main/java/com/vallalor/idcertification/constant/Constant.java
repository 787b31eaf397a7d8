package com.vallalor.idcertification.constant;

/**
 * Settings of the cloud reading facade. With RELEASE set, CloudReaderClient takes AUTH_SERVER and
 * TIME_OUT from /IDCertification.properties.
 */
public class Constant {
    public static boolean RELEASE = true;
    public static String AUTH_SERVER;
    public static long TIME_OUT = 30 * 1000;
    public static boolean DIALOG_ISSHOW = false;
    public static String SDKVersion = "1.0";
}
