/*
 * Prepares an MC server start when isMC is true. It sets tenant and login system properties
 * derived from clusterName, then seeds the configuration store with a fixed tenant list,
 * datasource, dispatch-service and action-file entries, and reads back the tenant's data. The
 * store is nacos when configUrl.type is nacos and zookeeper otherwise; both writers return the
 * stored mc.tenant.<tenant>.data value, or null when reading it fails. handleMCLogin only checks
 * that a non-empty value parses as a JSON list of maps and prints the outcome.
 */
package kd.bos.service.mcserverhandler;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.ConfigType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.SystemProperties;
import kd.bos.util.resource.Resources;
import kd.bos.zk.ZKFactory;

/**
 * MC 服务启动时初始化租户及配置数据
 */
public class MCServerHandler {

  public static void handleMCLogin() throws Exception {
    String isMCString = SystemProperties.getWithEnv("isMC");
    if ("true".equalsIgnoreCase(isMCString)) {
      String tenant = "mc-test";
      String clusterName = SystemProperties.getWithEnv("clusterName");
      // Without clusterName this throws, and Booter.main wraps the exception, which ends startup.
      if (StringUtils.isEmpty(clusterName)) {
        throw new Exception(
            Resources.getString("没有配置clusterName,启动终止", "MCServerHandle_0", "bos-service-core"));
      }
      // The tenant defaults to clusterName: clusterName "c1" with no domain.tenantCode gives
      // tenant "c1".
      tenant = SystemProperties.getWithEnv("domain.tenantCode", clusterName);
      String configUrl = null;
      // configUrl stays null when it is not configured, and it is passed to the store writer as it
      // is.
      if (StringUtils.isNotEmpty(SystemProperties.getWithEnv("configUrl"))) {
        configUrl = SystemProperties.getWithEnv("configUrl");
        System.setProperty("configUrl", configUrl);
      }
      String domainUrl = System.getenv("domain_contextUrl");
      if (StringUtils.isNotEmpty(domainUrl)) {
        System.setProperty("domain.contextUrl", domainUrl);
      }
      System.setProperty("mc.is.mcserver", "true");
      System.setProperty("domain.tenantCode", tenant);
      System.setProperty("mc.tenant.code", tenant);
      System.setProperty("tenant.code.type", "config");
      setPropertyIfEmpty("clusterName", clusterName);
      System.setProperty("mc.type", "ZK");// 设置mc环境标识符
      System.setProperty("login.type", "YUNZHIJIA");// 设置默认登录方式

      String dbContent;
      String configType = SystemProperties.getWithEnv("configUrl.type");
      System.out.println("========== Current config type = " + configType + " ==========");
      // Only the exact value nacos selects Nacos; any other value, or none, uses zookeeper.
      if (StringUtils.isNotEmpty(configType) && "nacos".equals(configType)) {
        dbContent = handleMCLoginByNacos(configUrl, tenant);
      } else {
        dbContent = handleMCLoginByZK(configUrl, clusterName, tenant);
      }

      // Empty or null content is stored as an empty mc.tenant.<tenant>.data property. Non-empty
      // content is parsed only as a check, and a parse failure is printed, not thrown.
      if (StringUtils.isEmpty(dbContent)) {
        System.setProperty(String.format("mc.tenant.%s.data", tenant), "");
      } else {
        boolean rs = false;
        try {
          JSONUtils.cast(dbContent, ArrayList.class, HashMap.class);
          rs = true;
        } catch (Exception e) {
          System.out.println(e.getMessage());
        }
        System.out.println("========== Check tenant data result = " + rs + " ==========");
      }
    }
  }

  /**
   * The fixed entries written first can throw out of handleMCLogin. Errors from the tenant-key
   * writes and from the data read at the end are swallowed, and the method then returns null.
   */
  private static String handleMCLoginByZK(String zkUrl, String clusterName,
      String tenant) throws Exception {
    String configPath = ConfigUtils.getCommonPropertyPath(clusterName);
    ZKUtils.setZkData(zkUrl, configPath + "/SystemPropertiesNotShow",
        "mcdburl_ksql,mcdbdriver_ksql,");
    ZKUtils.setZkData(zkUrl, configPath + "/log.config", "  <root level=\"INFO\"></root>");

    // 配置租户列表
    String allTenant = String.format(
        "[{\"tenantnumber\":\"%s\",\"tenantid\":\"15321599999999999\",\"tenantname\":\"MC租户\"}]",
        tenant);
    ZKUtils.setZkData(zkUrl, configPath + "/mc.tenant.ids", allTenant);

    String propPath = ConfigUtils.getAppPropertyPath(clusterName, "mservice");
    ZKUtils.setZkData(zkUrl, propPath + "/datasource.properties",
        "maxIdle=2\ndatasource.type=dbcp\nmaxTotal=123");

    String servicePath = ConfigUtils.getAppServicePath(clusterName, "mservice");
    ZKUtils.setZkData(zkUrl, servicePath + "/dispatch.service",
        "interface=kd.bos.service.DispatchService\nclass=kd.bos.service.DispatchServiceImpl");
    ZKUtils.setZkData(zkUrl, servicePath + "/DispatchService.consumer",
        "interface=kd.bos.service.DispatchService");

    String webPath = ConfigUtils.getAppServicePath(clusterName, "web");
    ZKUtils.setZkData(zkUrl, webPath + "/DispatchService.consumer",
        "interface=kd.bos.service.DispatchService");

    propPath = ConfigUtils.getAppPropertyPath(clusterName, "web");
    ZKUtils.setZkData(zkUrl, propPath + "/actionfiles.config",
        "/kd.eas.file.a.xml\nkd.eas.b.xml\nc.xml\nd.eas.file.xml");

    String dbKey = String.format("mc.tenant.%s.data", tenant);
    // With tenant "c1", the key is the common prop path followed by "mc.tenant.c1.data".
    String dbZKKey = getCommonPropPathByCluster(clusterName) + dbKey;
    String dbContent = null;
    try {
      String tenantConfigKey = getCommonPropPathByCluster(clusterName) + "tenant.code.type";
      ZKUtils.setZkData(zkUrl, tenantConfigKey, "config");
      String tenantKey = getCommonPropPathByCluster(clusterName) + "mc.tenant.code";
      ZKUtils.setZkData(zkUrl, tenantKey, tenant);
      dbContent = ZKUtils.getZkData(zkUrl, dbZKKey);
    } catch (Exception | Error e) {
      // 创建租户数据错误不需要中断启动过程
    }
    return dbContent;
  }

  /**
   * Each group follows the same cycle: read its list, add missing keys, publish any extra data
   * items, name them in complex.dataids, then republish the list. Because add never replaces a
   * key, values already in Nacos win over the defaults written here.
   */
  private static String handleMCLoginByNacos(String configUrl, String tenant) throws Exception {
    Properties properties = NacosUtils.getProperties(configUrl);
    // The namespace has to exist before the ConfigService works in it, so it is created here if it
    // is missing.
    NacosUtils.initNamespaces(properties);
    ConfigService service = NacosFactory.createConfigService(properties);

    List<String> commonPropList = NacosUtils.getPropList(service, "prop.properties", "common");
    NacosUtils.add(commonPropList, "SystemPropertiesNotShow", "mcdburl_ksql,mcdbdriver_ksql,");

    // 配置租户列表
    String allTenant = String.format(
        "[{\"tenantnumber\":\"%s\",\"tenantid\":\"15321599999999999\",\"tenantname\":\"MC租户\"}]",
        tenant);
    NacosUtils.add(commonPropList, "mc.tenant.ids", allTenant);
    NacosUtils.add(commonPropList, "tenant.code.type", "config");// 租户模式
    NacosUtils.add(commonPropList, "mc.tenant.code", tenant);// 租户编码

    service.publishConfig("log.config", "common", "<root level=\"INFO\"></root>",
        ConfigType.getDefaultType().getType());
    // log.config is published first and then listed in complex.dataids. The list is republished
    // only afterwards, so it contains that entry.
    NacosUtils.addComplex(commonPropList, "log.config");
    service.publishConfig("prop.properties", "common", String.join("\n", commonPropList),
        ConfigType.PROPERTIES.getType());

    List<String> mservicePropList = NacosUtils.getPropList(service, "prop.properties", "mservice");
    service.publishConfig("datasource.properties", "mservice", "maxIdle=2\ndatasource.type=dbcp\nmaxTotal=123",
        ConfigType.PROPERTIES.getType());
    NacosUtils.addComplex(mservicePropList, "datasource.properties");
    service.publishConfig("prop.properties", "mservice", String.join("\n", mservicePropList),
        ConfigType.PROPERTIES.getType());

    List<String> mserviceServiceList =
        NacosUtils.getPropList(service, "service.properties", "mservice");
    NacosUtils.add(mserviceServiceList, "DispatchService.consumer", "interface=kd.bos.service.DispatchService");
    service.publishConfig("dispatch.service", "mservice", "interface=kd.bos.service.DispatchService\nclass=kd.bos.service.DispatchServiceImpl",
        ConfigType.PROPERTIES.getType());
    NacosUtils.addComplex(mserviceServiceList, "dispatch.service");
    service.publishConfig("service.properties", "mservice", String.join("\n", mserviceServiceList));

    List<String> webServiceList = NacosUtils.getPropList(service, "service.properties", "web");
    NacosUtils.add(webServiceList, "DispatchService.consumer", "interface=kd.bos.service.DispatchService");
    service.publishConfig("service.properties", "web", String.join("\n", webServiceList));

    List<String> webPropList = NacosUtils.getPropList(service, "prop.properties", "web");
    service.publishConfig("actionfiles.config", "web", "kd.eas.file.a.xml\nkd.eas.b.xml\nc.xml\nkd.eas.file.xml",
        ConfigType.PROPERTIES.getType());
    NacosUtils.addComplex(webPropList, "actionfiles.config");
    service.publishConfig("prop.properties", "web", String.join("\n", webPropList), ConfigType.PROPERTIES.getType());

    String dbContent = null;
    try {
      String dbKey = String.format("mc.tenant.%s.data", tenant);
      // Reads back the common prop.properties just published. The value is the text after the
      // first "=" of the first line keyed mc.tenant.<tenant>.data; "mc.tenant.c1.data=[{...}]"
      // gives "[{...}]", and any further "=" stays in the value.
      String propProperties = service.getConfig("prop.properties", "common", NacosUtils.TIMEOUT_DEFAULT);
      if (StringUtils.isNotEmpty(propProperties)) {
        String[] strings = propProperties.split("\n");
        for (String s : strings) {
          int idx = s.indexOf("=");
          if (idx != -1) {
            String dataId = s.substring(0, idx);
            if (dbKey.equals(dataId)) {
              dbContent = s.substring(idx + 1);
              break;
            }
          }
        }
      }
    } catch (Exception | Error e) {
      // 创建租户数据错误不需要中断启动过程
    }
    return dbContent;
  }


  private static String getParam(String key, String value) {
    return String.format("%s=%s", key, value);
  }

  /**
   * Builds the ZKFactory root for configUrl, then clusterName, then "/config/common/prop/"; the
   * tenant keys are appended to this path.
   */
  private static String getCommonPropPathByCluster(String clusterName) {
    return initRootPath() + clusterName + "/config/common/prop/";
  }

  private static String initRootPath() {
    String configUrl = SystemProperties.getWithEnv("configUrl");
    return ZKFactory.getZkRootPath(configUrl);
  }

  /**
   * Unlike the method of the same name in ConfigForNotUseZookeeper, this one does not record the
   * key anywhere.
   */
  private static void setPropertyIfEmpty(String key, String value) {
    if (SystemProperties.getWithEnv(key) == null) {
      System.setProperty(key, value);
    }
  }
}
