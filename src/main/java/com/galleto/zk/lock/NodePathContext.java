package com.galleto.zk.lock;

/**
 * 节点路径常量
 */
public interface NodePathContext {

    /** 父节点 **/
    public static final String LOCK_WHOLE_NODE_PARENT = "/lock_whole_node_parent";

    /** 锁节点前缀 **/
    public static final String LOCK_WHOLE_NODE_SELF_PREFIX = "/lock_whole_node_self_prefix";

    /** 部分锁节点 **/
    public static final String LOCK_PART_NODE = "/lock_part_node";
}
