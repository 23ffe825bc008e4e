/*
 * Helpers for editing Nacos configuration held as newline-separated key=value lines, and for
 * preparing the connection. getPropList reads a data item into a list, add and addComplex change
 * that list in memory, and the caller publishes it back. getProperties turns a configUrl into
 * connection Properties, and initNamespaces uses them to create the namespace through the Nacos
 * console HTTP API when the server does not list it yet.
 */
package kd.bos.service.mcserverhandler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.api.config.ConfigService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

public class NacosUtils {
    /**
     * The same path serves both the GET that lists namespaces and the POST that creates one.
     */
    private static final String NAMESPACE_QUERY = "/nacos/v1/console/namespaces";
    /**
     * initNamespaces replaces these placeholders; only the password value is URL-encoded.
     */
    private static final String PARAMS =
        "?customNamespaceId=${namespace}&namespaceName=${namespace}"
            + "&namespaceDesc=${namespace}&username=${username}&password=${password}";
    /**
     * Timeout in milliseconds passed to ConfigService.getConfig.
     */
    static final int TIMEOUT_DEFAULT = 1000;

    /**
     * A missing or empty data item gives an empty modifiable list. Lines are kept as they are,
     * blank ones included.
     */
    static List<String> getPropList(ConfigService service, String dataId, String group)
        throws Exception {
        List<String> propList = new ArrayList<>(32);
        String propConfig = service.getConfig(dataId, group, TIMEOUT_DEFAULT);
        if (StringUtils.isNotEmpty(propConfig)) {
            Collections.addAll(propList, propConfig.split("\n"));
        }
        return propList;
    }

    /**
     * The key is compared with the text before each line's first "=", and an existing value is
     * never replaced. With ["a=1"], add("a","2") changes nothing, while add("b","2") gives
     * ["a=1","b=2"].
     */
    static void add(List<String> propList, String key, String value) {
        boolean exists = false;
        for (String s : propList) {
            int idx = s.indexOf("=");
            if (idx != -1 && key.equals(s.substring(0, idx))) {
                exists = true;
                break;
            }
        }
        if (exists) {
            return;
        }
        propList.add(getParam(key, value));
    }

    /**
     * Merges every complex.dataids entry into one line at the end of the list.
     * ["x=1","complex.dataids=log.config"] with key datasource.properties becomes
     * ["x=1","complex.dataids=log.config,datasource.properties"].
     */
    static void addComplex(List<String> propList, String key) {
        if (StringUtils.isEmpty(key)) {
            return;
        }
        List<String> complexDataIds = new ArrayList<>(32);
        Iterator<String> it = propList.iterator();
        while (it.hasNext()) {
            String s = it.next();
            int idx = s.indexOf("=");
            if (idx != -1 && "complex.dataids".equals(s.substring(0, idx))) {
                for (String propKey : s.substring(idx + 1).split(",")) {
                    if (!StringUtils.isEmpty(propKey)) {
                        complexDataIds.add(propKey.trim());
                    }
                }
                // Every complex.dataids line is removed, so exactly one remains after the append
                // below.
                it.remove();
            }
        }
        if (!complexDataIds.contains(key)) {
            complexDataIds.add(key.trim());
        }
        propList.add(getParam("complex.dataids", String.join(",", complexDataIds)));
    }

    static String getParam(String key, String value) {
        return String.format("%s=%s", key, value);
    }

    /**
     * Succeeds only when the response body parses as boolean true, which means "true" in any case.
     * Any other body, null included, throws with the response in the message.
     */
    static void initNamespaces(Properties properties) throws Exception {
        String namespace = properties.getProperty("namespace");
        List<String> namespaces = getNamespaces(properties);
        if (namespaces.contains(namespace)) {
            return;
        }
        String url = "http://" + properties.getProperty("serverAddr");
        String username = properties.getProperty("username", "");
        String password = properties.getProperty("password", "");
        String params =
            PARAMS.replace("${namespace}", namespace).replace("${username}", username).replace(
                "${password}", URLEncoder.encode(password, StandardCharsets.UTF_8.name()));
        String createUrl = url + NAMESPACE_QUERY + params;
        String resp = HttpClientUtils.post(createUrl, new HashMap<>(), new HashMap<>());
        boolean success = Boolean.parseBoolean(resp);
        if (!success) {
            throw new Exception(String.format(
                ResManager.loadKDString("创建命名空间失败。响应结果：%s", "NacosHelper_0",
                    "bos-mc-core"),
                resp));
        }
    }

    /**
     * Expects a JSON object whose "data" array holds objects with a "namespace" field. An empty
     * response or unparsable JSON throws with the response text.
     */
    private static List<String> getNamespaces(Properties properties) throws Exception {
        String url = "http://" + properties.getProperty("serverAddr");
        String resp = HttpClientUtils.get(url + NAMESPACE_QUERY);
        if (StringUtils.isEmpty(resp)) {
            throw new Exception(
                ResManager.loadKDString("获取命名空间列表响应为空，请检查Nacos服务。",
                    "NacosHelper_1", "bos-mc-core"));
        }
        try {
            JSONObject info = JSONObject.parseObject(resp);
            JSONArray namespaces = info.getJSONArray("data");
            List<String> rs = new ArrayList<>(namespaces.size());
            for (Object o : namespaces) {
                JSONObject ns = (JSONObject) o;
                rs.add(ns.getString("namespace"));
            }
            return rs;
        } catch (JSONException e) {
            throw new Exception(String.format(
                ResManager.loadKDString("获取命名空间列表响应异常：%s", "NacosHelper_2",
                    "bos-mc-core"),
                resp));
        }
    }

    /**
     * The part before "?" is split at its first "/". For example, "h:8848/ns?user=u&password=p"
     * gives serverAddr "h:8848" and namespace "ns". Query parts without "=" are skipped; a
     * missing user or password leaves username or password unset.
     */
    public static Properties getProperties(String configUrl) throws Exception {
        Properties properties = new Properties();
        // A URL without "?", or without "/" before it, throws. Query values are not URL-decoded,
        // and a repeated key keeps its last value.
        int addressIdx = configUrl.indexOf("?");
        if (addressIdx == -1) {
            throw new Exception("Invalid nacos url: " + configUrl);
        }
        String serverAddressAndNs = configUrl.substring(0, addressIdx);
        int nsIdx = serverAddressAndNs.indexOf("/");
        if (nsIdx == -1) {
            throw new Exception("Invalid nacos url: " + configUrl);
        }
        properties.setProperty("serverAddr", serverAddressAndNs.substring(0, nsIdx));
        properties.setProperty("namespace", serverAddressAndNs.substring(nsIdx + 1, addressIdx));
        String uriQuery = configUrl.substring(addressIdx + 1);
        String[] queries = uriQuery.split("&");
        Map<String, String> params = new HashMap<>();
        for (String query : queries) {
            int idx = query.indexOf("=");
            if (idx != -1) {
                params.put(query.substring(0, idx), query.substring(idx + 1));
            }
        }
        if (params.containsKey("user")) {
            properties.setProperty("username", params.get("user"));
        }
        if (params.containsKey("password")) {
            // Stores the result of Encrypters.decode on the query value, not the raw text.
            properties.setProperty("password", Encrypters.decode(params.get("password")));
        }
        return properties;
    }
}
