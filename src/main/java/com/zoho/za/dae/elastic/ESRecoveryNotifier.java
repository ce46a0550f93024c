package com.zoho.za.dae.elastic;

/**
 * Tells the users that the search store has recovered; the product's implementation is named by
 * ES_RECOVERY_STATUS_IMPL_CLASS (conf/service.properties).
 */
public interface ESRecoveryNotifier {

    boolean sendPushNotification();
}
