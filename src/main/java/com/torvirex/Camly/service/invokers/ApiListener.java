package com.torvirex.Camly.service.invokers;

/**
 * Answer of an invoker: the data, or null and the error.
 */
public interface ApiListener<T> {
    void onDataLoad(T data, Throwable error);
}
