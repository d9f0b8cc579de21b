/*
 * Runs caller code with the platform's reference base-data cache switched off, turns the cache
 * back on afterwards, and logs how long the whole run took.
 */
package kd.hrmp.hrpi.business.helper;

import java.util.concurrent.Callable;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;

/**
 * 平台基础数据缓存helper，目前主要用于关闭平台基础数据缓存
 */
public class CachedLoadReferenceObjectManagerHelper {
    private static final Log LOGGER = LogFactory.getLog(CachedLoadReferenceObjectManagerHelper.class);

    /**
     * 关闭缓存执行方法
     *
     * @param callable 执行代码
     * @param <R>      返回泛型
     * @return 返回值
     */
    public static <R> R disabledCache(Callable<R> callable) {
        long start = System.currentTimeMillis();
        LOGGER.info("CachedLoadReferenceObjectManagerHelper#disabledCache start...");
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
        R apply;
        try {
            apply = callable.call();
        } catch (Exception e) {
            LOGGER.error(e);
            // Any exception from the callable, checked or not, is rethrown as a KDBizException
            // with error code "sdk.hr.disabledCacheError", keeping the original as the cause and
            // its message as the text.
            throw new KDBizException(e, new ErrorCode("sdk.hr.disabledCacheError", e.getMessage()), e.getMessage());
        } finally {
            // This runs whether the callable succeeds or fails, so the cache is re-enabled and the
            // elapsed time is logged even when an exception is thrown.
            CachedLoadReferenceObjectManager.disableRefBasedataCache(false);
            LOGGER.info("CachedLoadReferenceObjectManagerHelper#disabledCache end... use time {}ms.", System.currentTimeMillis() - start);
        }
        return apply;
    }
}
