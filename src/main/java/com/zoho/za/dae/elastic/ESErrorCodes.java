/*
 * Maps an error code to the message string stored as the "code" property when the health monitor
 * writes its error file.
 */
package com.zoho.za.dae.elastic;

public class ESErrorCodes {

    public enum ErrorCode {
        DATA_PATH_NON_ACCESSIBLE;
    }

    public static String getErrorMessage(ErrorCode code){
        switch (code){
            case DATA_PATH_NON_ACCESSIBLE:
                return "ads.notification_center.elasticsearch_data_path_not_accessible";
            default:
                return "";
        }
    }
}
