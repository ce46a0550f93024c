package com.calvodex.ads.fw.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Names the product's implementation of each framework hook (authenticators, user, delegation,
 * security hardening, DB sync parts) in server.home/conf/framework_impl.properties.
 */
public class FrameworkImplConfig {

	private static Logger logger = Logger.getLogger("ADSLogger");
	private static Properties implClasses;

	private FrameworkImplConfig() {
	}

	private static synchronized Properties getImplClasses() {
		if (implClasses == null) {
			Properties properties = new Properties();
			File file = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "framework_impl.properties");
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Unable to read " + file + "; the framework's own implementations are used", e);
			}
			implClasses = properties;
		}
		return implClasses;
	}

	public static String getImplClassName(String key) {
		return getImplClasses().getProperty(key);
	}

	/**
	 * A new instance of the class named under the key, or of the base class when none is named.
	 */
	public static <T> T newInstance(String key, Class<T> baseClass) {
		String className = getImplClassName(key);
		try {
			Class<?> implClass = className != null ? Class.forName(className.trim()) : baseClass;
			return baseClass.cast(implClass.getDeclaredConstructor().newInstance());
		} catch (Exception e) {
			throw new IllegalStateException("Unable to create " + key + " implementation " + className, e);
		}
	}
}
