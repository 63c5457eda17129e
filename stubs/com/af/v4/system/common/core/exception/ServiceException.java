/*
 * 替身（stand-in）：作者的 com.af.v4.system.common.core 模块在此无法获取，
 * 本文件只提供本库调用到的成员：业务异常 ServiceException(String)。
 */
package com.af.v4.system.common.core.exception;

/**
 * 业务异常
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}
