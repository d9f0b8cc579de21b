/*
 * Stand-in for the platform: the answer of an HR service call: a code, an error message and data.
 */
package kd.hr.hbp.common.api;

/**
 * The answer of an HR service call: a result code from {@link EnumResponseCode}, an error message
 * for a failure, and the data. A new response carries the success code until it is set otherwise.
 *
 * @param <T> type of the data
 */
public class HrApiResponse<T> {

    private String code = EnumResponseCode.SUCCESS.getCode();

    private String errorMessage;

    private T data;

    public HrApiResponse() {
    }

    /**
     * A successful response carrying the data.
     */
    public static <T> HrApiResponse<T> success(T data) {
        HrApiResponse<T> response = new HrApiResponse<>();
        response.setData(data);
        return response;
    }

    /**
     * A failed response with the code and message and no data.
     *
     * @param code the result code, usually {@code EnumResponseCode.FAIL.getCode()}
     * @param errorMessage why the call failed
     */
    public static <T> HrApiResponse<T> fail(String code, String errorMessage) {
        HrApiResponse<T> response = new HrApiResponse<>();
        response.setCode(code);
        response.setErrorMessage(errorMessage);
        return response;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{code=" + code + ", errorMessage=" + errorMessage + ", data=" + data + "}";
    }
}
