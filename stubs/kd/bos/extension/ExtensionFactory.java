package kd.bos.extension;

import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the platform library's extension lookup. The extensions of a type are registered
 * as name=class lines in the resource META-INF/extensions/&lt;type name&gt;.properties.
 */
public class ExtensionFactory<T> {
  private final Class<T> type;

  private ExtensionFactory(Class<T> type) {
    this.type = type;
  }

  public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
    return new ExtensionFactory<>(type);
  }

  /** Creates the class registered under the name, with its no-argument constructor. */
  public T getExtension(String name) throws Exception {
    String resource = "META-INF/extensions/" + type.getName() + ".properties";
    Properties registry = new Properties();
    try (InputStream in = type.getClassLoader().getResourceAsStream(resource)) {
      if (in != null) {
        registry.load(in);
      }
    }
    String className = registry.getProperty(name);
    if (className == null) {
      throw new IllegalArgumentException("No extension '" + name + "' in " + resource);
    }
    return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
  }
}
