/*
 * Base class with a no-op log hook that callers can override.
 */
package com.welnerix;

/**
 * 日志接口类
 * 可被继承，便于商户系统接入自己的日志体系
 */
public abstract class LogInterface {
    public void log(String log) {}

}
