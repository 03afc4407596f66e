/*
 * Splits a ZooKeeper path on "/", dropping empty segments, and rejoins every name except the last
 * into a slash-prefixed parent path.
 */
package com.galleto.zk.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Zookeeper路径工具
 */
public class ZKPathUtil {

    /**
     * 解析路径为各级节点名（忽略空段）
     * 
     * @param path
     *            例如：/aaa/bbb/ccc/
     * @return 例如：[aaa, bbb, ccc]
     */
    public static List<String> analysisZkPath(String path) {
        List<String> list = new ArrayList<String>();
        // split keeps the leading empty segment and inner empties, so "/aaa//bbb/" yields "",
        // "aaa", "", "bbb"; the isEmpty check removes them.
        for (String name : path.split("/")) {
            if (!name.isEmpty()) {
                list.add(name);
            }
        }
        return list;
    }

    /**
     * 由除最后一级外的节点名拼出父路径
     * 
     * @param list
     *            例如：[aaa, bbb, ccc]
     * @return 例如：/aaa/bbb；只有一级时为""
     */
    public static String createZkPath(List<String> list) {
        StringBuilder sb = new StringBuilder();
        // An empty list asks for subList(0, -1) and fails instead of returning "".
        for (String name : list.subList(0, list.size() - 1)) {
            sb.append("/").append(name);
        }
        return sb.toString();
    }
}
