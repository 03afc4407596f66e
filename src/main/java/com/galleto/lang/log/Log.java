/*
 * Thin wrapper over java.util.logging that logs INFO and SEVERE records, passing the logger's
 * class name as source class and no source method; args fill {0}-style placeholders when the
 * platform's formatter renders the message.
 */
package com.galleto.lang.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 日志：基于java.util.logging，无需配置文件即输出到控制台
 */
public class Log {

    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    /**
     * 获取指定类的日志对象
     */
    public static Log get(Class<?> clazz) {
        return new Log(Logger.getLogger(clazz.getName()));
    }

    public void info(String msg, Object... args) {
        logger.logp(Level.INFO, logger.getName(), null, msg, args);
    }

    public void error(String msg, Object... args) {
        logger.logp(Level.SEVERE, logger.getName(), null, msg, args);
    }
}
