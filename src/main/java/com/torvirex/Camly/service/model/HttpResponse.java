package com.torvirex.Camly.service.model;

/**
 * The server's answer, parsed by Gson: {"data": ..., "error": {"code": n, "message": "..."}}.
 */
public class HttpResponse<T> {
    private T data;
    private Error error;

    public T getData() {
        return data;
    }

    public Error getError() {
        return error;
    }

    public static class Error {
        private int code;
        private String message;

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
