package kd.hrmp.hrpi.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Error codes of the module's query services and the texts that go with them.
 */
public enum ErrorCodeEnum {

    /**
     * The request parameters are not valid; the text takes the details as its one argument.
     */
    VALIDATE_FAILED("400", "请求参数校验不通过：%s", "ErrorCodeEnum_0"),

    /**
     * Checking the request parameters failed with an exception.
     */
    VALIDATE_ERROR("501", "请求参数校验异常：%s", "ErrorCodeEnum_1"),

    /**
     * Processing the request failed with an exception.
     */
    PROCESS_ERROR("500", "请求处理异常：%s", "ErrorCodeEnum_2");

    private static final String PROJECT = "hrmp-hrpi-common";

    private final String code;

    private final String text;

    private final String resourceKey;

    ErrorCodeEnum(String code, String text, String resourceKey) {
        this.code = code;
        this.text = text;
        this.resourceKey = resourceKey;
    }

    public String getCode() {
        return code;
    }

    /**
     * The text of the error in the current language, a format with one "%s" for the details.
     */
    public String getInfo() {
        return ResManager.loadKDString(text, resourceKey, PROJECT);
    }
}
