/*
 * Fills in default system properties so that configuration, discovery, ID assignment, locks and HA
 * coordination use nacos or redis instead of zookeeper, depending on bos.zookeeper.notuse,
 * kregistrycenter.enable and the config URL type. Each default is set only when
 * SystemProperties.getWithEnv finds no value, and every key passed in is recorded in
 * bos.zookeeper.notuse.subkey.
 */
package kd.bos.service.bootstrap;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.util.SystemProperties;

public class ConfigForNotUseZookeeper {
    public static void setProperty() {
        // Only the exact string "true" turns this on; equals is case-sensitive, so "TRUE" does
        // not.
        if ("true".equals(System.getProperty("bos.zookeeper.notuse"))) {
            setPropertyIfEmpty("configUrl.type", "nacos");
            setPropertyIfEmpty("mservice.discovery.type", "nacos");
            setPropertyIfEmpty("IDService.assigner.type", "redis");
            setPropertyIfEmpty("DLock.type", "redis");
            setPropertyIfEmpty("algox.ha.type", "redis");
            setPropertyIfEmpty("bos.zoowhisper.type", "redis");
        }

        if ("true".equals(System.getProperty("kregistrycenter.enable"))) {
          // Set unconditionally, unlike the defaults around it, so it overrides any existing
          // dubbo.registry.protocol.
          System.setProperty("dubbo.registry.protocol", "kregistrycenter"); 
        }

        String configType = ConfigUtils.getConfigUrlType();
        // Any config type other than zookeeper or nacos, null included, turns on
        // enableKConfigService by default.
        if (!"zookeeper".equals(configType) && !"nacos".equals(configType)) {
            setPropertyIfEmpty("enableKConfigService", "true");
        }

        // These four keys repeat the first block. A value already set is kept, but the key is
        // appended to the subkey list a second time.
        if (ConfigUtils.isKCommonConfigServiceEnable() && !"zookeeper".endsWith(configType)) {
            setPropertyIfEmpty("IDService.assigner.type", "redis");
            setPropertyIfEmpty("DLock.type", "redis");
            setPropertyIfEmpty("algox.ha.type", "redis");
            setPropertyIfEmpty("bos.zoowhisper.type", "redis");
        }
    }

    /**
     * Records the key even when it already had a value. For example, two calls with configUrl.type
     * and then DLock.type leave the subkey property as "configUrl.type,DLock.type".
     */
    private static void setPropertyIfEmpty(String key, String value) {
        if (SystemProperties.getWithEnv(key) == null) {
            System.setProperty(key, value);
        }

        String subKeyProperty = "bos.zookeeper.notuse.subkey";
        String oldValue = System.getProperty(subKeyProperty);
        String newValue;
        if (oldValue == null || oldValue.length() == 0) {
            newValue = key;
        } else {
            newValue = oldValue + "," + key;
        }
        System.setProperty(subKeyProperty, newValue);
    }
}
