// Stand-in for the maker's update manager: the descriptor of a patch, patch.properties at the root
// of the archive. patchversion and context name the patch; validator, backup.processor,
// preprocessor, postprocessor, dd.listener, doxml.listener and db.user.creator name the classes
// the update manager calls (each optional); every key is also handed to the processors.
package com.adventnet.tools.update;

import java.util.Properties;

public class XmlData {

    private final Properties descriptor;

    public XmlData(Properties descriptor) {
        this.descriptor = descriptor;
    }

    public String getProperty(String key) {
        String value = descriptor.getProperty(key);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    public Properties getProperties() {
        Properties copy = new Properties();
        copy.putAll(descriptor);
        return copy;
    }
}
