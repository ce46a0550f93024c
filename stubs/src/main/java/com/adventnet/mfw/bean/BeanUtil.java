// Stand-in for the maker's bean registry: lookup(name) gives the one instance of the class that
// conf/host.conf names as bean.<name>, made by its static getInstance() or its no-arg constructor.
package com.adventnet.mfw.bean;

import com.adventnet.mfw.Starter;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class BeanUtil {

    private static final Map<String, Object> BEANS = new HashMap<>();

    public static synchronized Object lookup(String beanName) throws Exception {
        Object bean = BEANS.get(beanName);
        if (bean == null) {
            String className = Starter.getHostConf().getProperty("bean." + beanName);
            if (className == null) {
                throw new Exception("No bean named " + beanName + " in host.conf");
            }
            Class<?> beanClass = Class.forName(className.trim());
            try {
                Method getInstance = beanClass.getMethod("getInstance");
                bean = getInstance.invoke(null);
            } catch (NoSuchMethodException e) {
                bean = beanClass.getDeclaredConstructor().newInstance();
            }
            BEANS.put(beanName, bean);
        }
        return bean;
    }
}
