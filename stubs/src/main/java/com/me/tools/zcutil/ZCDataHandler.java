// Stand-in for the maker's usage-statistics library: the product's collector, named by data_handler
// in conf/metrack.properties. uploadData builds the forms and hands them to
// METrack.updateMultiFormdData; getInstallationDetails describes the install.
package com.me.tools.zcutil;

import java.util.Properties;

public interface ZCDataHandler {

    void uploadData();

    Properties getInstallationDetails();
}
