package com.calvodex.ads.fw.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The ADS framework's service in the application server. Products extend it to run their own
 * steps around the framework's start.
 */
public class ADSFService implements Service {

    private static final Logger LOGGER = Logger.getLogger(ADSFService.class.getName());

    @Override
    public void create(DataObject serviceConfig) throws Exception {
        LOGGER.log(Level.INFO, "ADS framework service created");
    }

    /** Loads this product's details afresh from the database and reports the product that runs. */
    @Override
    public void start() throws Exception {
        CommonUtil.resetProductInfos();
        LOGGER.log(Level.INFO, "ADS framework started for {0}, build {1}", new Object[] { CommonUtil.getProductName(), CommonUtil.getBuildNumber() });
    }

    @Override
    public void stop() throws Exception {
        LOGGER.log(Level.INFO, "ADS framework service stopped");
    }

    @Override
    public void destroy() throws Exception {
    }
}
