package kd.bos.service.lightweight;

/**
 * A service started inside the process for lightweight deployment. Booter finds them with
 * ServiceLoader, sorts them by getOrder and starts those named in lightweightdeploy.services.
 */
public interface LightService {
  String getName();

  int getOrder();

  void start() throws Exception;
}
