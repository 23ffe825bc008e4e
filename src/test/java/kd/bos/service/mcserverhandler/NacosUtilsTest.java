/*
 * Checks how NacosUtils edits key=value lines, and that it rejects a configUrl without a query or
 * without a namespace.
 */
package kd.bos.service.mcserverhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NacosUtilsTest {
  @Test
  void addKeepsExistingKeysAndAddComplexMergesTrimmedIds() {
    List<String> props = new ArrayList<>(List.of("a=1", "complex.dataids= x, y", "b", "complex.dataids=z"));
    NacosUtils.add(props, "a", "2");
    NacosUtils.add(props, "b", "3");
    NacosUtils.addComplex(props, "y");
    NacosUtils.addComplex(props, "w");
    // a keeps its value 1. The bare line b counts as no key, so b=3 is appended. Both
    // complex.dataids lines merge into the first, trimmed, with y not repeated and w added.
    assertEquals(List.of("a=1", "b", "b=3", "complex.dataids=x,y,z,w"), props);
  }

  @Test
  void getPropertiesRefusesUrlWithoutQueryOrNamespace() {
    assertThrows(Exception.class, () -> NacosUtils.getProperties("127.0.0.1:8848/mc"));
    assertThrows(Exception.class, () -> NacosUtils.getProperties("127.0.0.1:8848?user=u&password=p"));
  }
}
