/*
 * Starts the service process. It checks that java.sql.DriverManager loads, applies JVM default
 * properties, starts the selected lightweight services, runs the MC login setup, starts
 * ConfigurationService and finally starts a BootServer with the command-line arguments. The
 * BootServer depends on MserviceAssemblyConfig.MSERVICE_BOOTER_TYPE: springboot loads
 * SpringbootServer by reflection, while any other value first rewrites RPC and registry system
 * properties in initProperties and then takes the BootServer extension named by webserver.type.
 * The steps share state only through system properties and static MserviceAssemblyConfig fields,
 * so their order matters.
 */
package kd.bos.service.bootstrap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import kd.bos.config.client.ConfigUrlType;
import kd.bos.config.client.util.ConfigUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.framework.lifecycle.services.ConfigurationService;
import kd.bos.instance.Instance;
import kd.bos.mservice.config.MserviceAssemblyConfig;
import kd.bos.mservice.config.MserviceConfigUtil;
import kd.bos.security.KDSecurityManager;
import kd.bos.service.lightweight.LightService;
import kd.bos.service.mcserverhandler.MCServerHandler;
import kd.bos.service.mcserverhandler.NacosUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.SystemProperties;

import org.apache.log4j.Logger;

/**
 * 动态获取 BootServer
 * 
 */
public class Booter {
  /**
   * Loaded by reflection in getBootServer only when the booter type is springboot, so this class
   * is needed only for that start mode.
   */
  private final static String KEY_SPRINGBOOTERSERVER_CLASS = "kd.bos.service.bootstrap.springboot.SpringbootServer";
  /**
   * Supplies BootServer extensions; getBootServer asks it for the one named by webserver.type.
   */
  private static ExtensionFactory<BootServer> bootServerFactory = ExtensionFactory.getExtensionFacotry(BootServer.class);
  
  static {
    // Runs once when Booter is loaded, before the first statement of main.
    KDSecurityManager.initialize();
  }
  
  /**
   * Created on first use by getLogger and read only through that method.
   */
  private static Logger logger = null;

  public static void main(String[] args) {
	try {
        // If loading fails, the error is logged and printed, the thread parks for 1_000_000_000 ns
        // (one second), and the process exits with -1 before any other startup step runs.
        Class.forName("java.sql.DriverManager");
    } catch (Exception e) {
        getLogger().error("Class forName java.sql.DriverManager error: " + e.getMessage()
            + ", Execute System.exit(-1), Starting to exit the service", e);
        e.printStackTrace();
        LockSupport.parkNanos(1_000_000_000L);
        System.exit(-1);
    }
	try {
	  JvmDefaultPropertyInit.init();
      startLightweightService();
      // Must run before getBootServer, because it may copy configUrl into a system property that
      // initProperties reads later.
      MCServerHandler.handleMCLogin();
      ConfigurationService service = new ConfigurationService();
      service.start();

      BootServer server = getBootServer();
      // A null args array becomes an empty one, so server.start never receives null.
      if (args == null) {
        args = new String[0];
      }
      server.start(args);
    } catch (Exception | Error e) {
      e.printStackTrace();
      throw new KDException(e, BosErrorCode.bOS, "Booter.start  error:" + e.getMessage());
    }
  }

  /**
   * Runs only for lightweight deployment. Every LightService found by ServiceLoader is loaded, but
   * only those whose getName is listed in lightweightdeploy.services are started, and that list
   * defaults to zookeeper.
   */
  private static void startLightweightService(){
    if(Instance.isLightWeightDeploy()){
      //轻量化部署
      Set<String> services = new HashSet<>(8);
      String serviceNameConfig = SystemProperties.getWithEnv("lightweightdeploy.services", "zookeeper");
      // The split does not trim, so "zookeeper, redis" yields " redis", which matches no service
      // named "redis".
      String[] serviceNames = serviceNameConfig.split(",");
      for(String serviceName:serviceNames){
        services.add(serviceName);
      }
      List<LightService> lightServices = new ArrayList<>(services.size());
      ServiceLoader<LightService> loads = ServiceLoader.load(LightService.class);
      for(LightService lightService : loads){
        lightServices.add(lightService);
      }
      // Sorts in ascending getOrder; Collections.sort is stable, so ties keep ServiceLoader order.
      Collections.sort(lightServices, Comparator.comparingInt(LightService::getOrder));
      for(LightService lightService:lightServices){
        // Each start has its own try block, so one failing service is logged and the later ones
        // still start.
        try {
          if (services.contains(lightService.getName())) {
            lightService.start();
          }
        }catch (Exception e){
          getLogger().error(lightService.getName()+" lightService start error", e);
        }
      }
    }
  }
  
  private static Logger getLogger() {
    if (logger == null) {
      logger = Logger.getLogger(Booter.class);
    }
    return logger;
  }

  /***
   * 根据标识，初始化 BootServer
   * <p>
   * 1、SpringBoot启动的服务：mserviceassembly:booterType=springboot<br/>
   * <p>
   * 2、其他方式启动的服务：按 webserver.type（默认 jetty）获取扩展<br/>
   */
  private static BootServer getBootServer() throws Exception {
    // 根据不同启动方式初始化不同容器。
    String bootType = MserviceAssemblyConfig.MSERVICE_BOOTER_TYPE;// 启动方式
    // Created through its no-arg constructor. Reflection failures become an Error, which main
    // catches.
    if ("springboot".equals(bootType)) {
      try {
        return (BootServer) Class.forName(KEY_SPRINGBOOTERSERVER_CLASS).newInstance();
      } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
        throw new Error("Can't init springboot:" + e.getMessage(), e);
      }
    } else {
      // 其他
      initProperties();

      // Falls back to the jetty extension when webserver.type is unset.
      return bootServerFactory.getExtension(System.getProperty("webserver.type", "jetty"));
    }
  }
  
  /**
   * Sets the Dubbo registry system properties before the server extension is created.
   */
  private static void initProperties() throws Exception {
    String rpctype = MserviceAssemblyConfig.MSERVICE_RPC_TYPE;
    // Rewrites the static field itself, so every later reader of MSERVICE_RPC_TYPE sees dubbo
    // instead of feign.
    if ("feign".equals(rpctype)) {
      MserviceAssemblyConfig.MSERVICE_RPC_TYPE = "dubbo";
    }
    
    String discoveryType = MserviceAssemblyConfig.MSERVICE_DISCOVERY_TYPE;
    if ("nacos".equals(discoveryType)) {
      System.setProperty("dubbo.registry.protocol", "nacos");
      String nacosUrl = MserviceConfigUtil.getRegisterUrlByType(discoveryType);
      // The register URL for nacos wins. Without it, configUrl is parsed only when the config URL
      // type is nacos; "h:8848/ns?user=u&password=p" gives registry address "h:8848", username u
      // and namespace ns.
      if (!StringUtils.isEmpty(nacosUrl)) {
        System.setProperty("dubbo.registry.address", nacosUrl);
      } else if (ConfigUrlType.nacos.name().equals(ConfigUtils.getConfigUrlType())) {
        Properties properties = NacosUtils.getProperties(System.getProperty("configUrl"));
        System.setProperty("dubbo.registry.address", properties.getProperty("serverAddr"));
        System.setProperty("nacos.registry.address", properties.getProperty("serverAddr"));
        Object nacosUser = properties.get("username");
        Object nacosPwd = properties.get("password");
        Object nacosNamespace = properties.get("namespace");
        // Credentials are set only as a pair; a username without a password sets neither.
        if (nacosUser != null  && nacosPwd != null) {
          System.setProperty("nacos.registry.username", String.valueOf(nacosUser));
          System.setProperty("nacos.registry.password", String.valueOf(nacosPwd));
        }
           
        if (nacosNamespace != null) {
          System.setProperty("nacos.registry.namespace", String.valueOf(nacosNamespace));
        }
      } 
    }  else {
	  // An existing dubbo.registry.address is kept. Otherwise the register URL for the discovery
	  // type is used, and then configUrl.
	  String address=System.getProperty("dubbo.registry.address");
	  if (address == null) {
        address = MserviceConfigUtil.getRegisterUrlByType(discoveryType);
	    if (address==null){
	      address = System.getProperty("configUrl");
		}
        System.setProperty("dubbo.registry.address", address);
      }
    }
  }
}
