package com.calvodex.ads.fw.common.response;

/**
 * Status codes shared by the framework. A product adds its own codes in a subclass. The display
 * text key of a code is "ads.statuscode.displaytext." followed by the constant name in lower case.
 */
public class PredefinedStatusCodes
{
    public static final int SUCCESS = 0;
    public static final int DEVICE_LIMIT_REACHED = 5;
    public static final int NO_MATCHING_POLICY = 11;
    public static final int NO_MATCHING_COMPONENT = 12;
    public static final int AUTO_ALLOCATION_SCHEDULE_FAILED = 15;
    public static final int NO_DOMAIN_OR_WORKGROUP = 17;
    public static final int PRODUCT_NOT_ACTIVATED = 18;
    public static final int ALREADY_EXIST = 2002;
    public static final int FILE_NOT_FOUND = 5000;
    public static final int PARTIALLY_FAILED = 7425;
    public static final int UNAUTHORIZED = 7426;
    public static final int INVALID_REQUEST = 7427;
    public static final int CONNECTION_ERROR = 7428;
    public static final int OPERATION_NOT_SUPPORTED = 7431;
    public static final int UNABLE_TO_SAVE_SETTINGS = 7432;
    public static final int UNKNOWN_ERROR = 9002;
    public static final int AUTO_ALLOCATION_FAILED = 60007;
    public static final int FAILED = 65535;
}
