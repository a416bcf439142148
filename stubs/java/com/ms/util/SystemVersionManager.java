/*
 * Stand-in for the Microsoft VM's version class: it answers as a VM that is not Microsoft's.
 */
package com.ms.util;

import java.util.Properties;

public class SystemVersionManager {
    public static Properties getVMVersion() {
        Properties version = new Properties();
        version.put("BuildIncrement", "0");
        return version;
    }
}
