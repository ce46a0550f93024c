package com.calvodex.ads.fw.common.util;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service properties of the product, server.home/conf/service.properties, and the objects they
 * name: a key ending in _IMPL_CLASS names the class whose single instance getImpl hands out.
 */
public class ObjectFactory
{
    private static final ObjectFactory INSTANCE = new ObjectFactory();
    private static Properties serviceProperties;

    private final Map<String, Object> impls = new ConcurrentHashMap<>();
    private final ExportAdapter exportAdapter = new ExportAdapter();
    private final RoleAdapter roleAdapter = new RoleAdapter();

    private ObjectFactory()
    {
    }

    public static ObjectFactory getInstance()
    {
        return INSTANCE;
    }

    public static String getServiceProperty(String key, String defaultValue)
    {
        return getServiceProperties().getProperty(key, defaultValue);
    }

    private static synchronized Properties getServiceProperties()
    {
        if (serviceProperties == null) {
            serviceProperties = PropertiesFileUtil.getPropertiesFromFile(System.getProperty("server.home", ".") + File.separator + "conf" + File.separator + "service.properties");
        }
        return serviceProperties;
    }

    /**
     * The instance of the class that the service property names, or null when none is named.
     */
    public synchronized Object getImpl(String key) throws Exception
    {
        Object impl = impls.get(key);
        if (impl == null) {
            String className = getServiceProperty(key, null);
            if (className == null) {
                return null;
            }
            impl = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            impls.put(key, impl);
        }
        return impl;
    }

    public ExportAdapter getExportAdapter()
    {
        return exportAdapter;
    }

    public RoleAdapter getRoleAdapter()
    {
        return roleAdapter;
    }
}
