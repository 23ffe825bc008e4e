package kd.bos.service.bootstrap;

/**
 * 启动容器：Booter 选出后以启动参数调用 start
 */
public interface BootServer {
  void start(String[] args) throws Exception;
}
