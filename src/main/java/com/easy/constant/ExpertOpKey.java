package com.easy.constant;

/**
 * 返回键值
 */
public enum ExpertOpKey {
    /**
     * 返回代码
     */
    eokCode,
    /**
     * 返回键值
     */
    eokValue
}
