package kd.bos.util;

import com.alibaba.fastjson.JSON;

import java.util.Collection;

/** Stand-in for the platform library: parses a JSON array with fastjson. */
public class JSONUtils {
  /** Parses a JSON array into a new collectionClass of elementClass items; throws on other input. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static <T extends Collection> T cast(String json, Class<T> collectionClass,
      Class<?> elementClass) throws Exception {
    T result = collectionClass.getDeclaredConstructor().newInstance();
    result.addAll(JSON.parseArray(json).toJavaList(elementClass));
    return result;
  }
}
