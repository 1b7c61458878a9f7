/*
 * Holds a success flag and a typed result in one map keyed by ExpertOpKey, with eokCode for the
 * flag and eokValue for the value. Readers fall back to false or null when a key was never set.
 */
package com.easy.entity;

import com.easy.constant.ExpertOpKey;

import java.util.HashMap;
import java.util.Map;

public class ExpertReponse<T> {
    private Map<ExpertOpKey, Object> response = new HashMap<>();
    /**
     * 设置返回是否成功
     *
     * @param flag 是否成功的值
     */
    public void setSuccessful(boolean flag) {
        response.put(ExpertOpKey.eokCode, flag);
    }

    /**
     * 返回是否成功
     */
    public boolean isSuccessful() {
        boolean resultFlag = false;
        if (response.containsKey(ExpertOpKey.eokCode)) {
            // Only the setters write eokCode, and each of them stores a boolean, so this cast
            // holds.
            resultFlag = (Boolean) response.get(ExpertOpKey.eokCode);
        }
        return resultFlag;
    }

    /**
     * 获取返回值
     */
    public T getResponse() {
        T result = null;
        if (response.containsKey(ExpertOpKey.eokValue)) {
            result = (T) response.get(ExpertOpKey.eokValue);
        }
        return result;
    }

    /**
     * 设置返回值
     */
    public void setResponse(T value) {
        response.put(ExpertOpKey.eokValue, value);
    }

    public void setSuccessful(boolean flag, T value) {
        response.put(ExpertOpKey.eokCode, flag);
        this.setResponse(value);
    }
}
