package com.calvodex.ads.fw.common.db;

import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * The persistence handle, as the common layer names it.
 */
public class DBHandler
{
    private DBHandler()
    {
    }

    public static Persistence getPersistence()
    {
        return CommonUtil.getPersistence();
    }

    public static Persistence getPersistenceObject()
    {
        return CommonUtil.getPersistence();
    }
}
