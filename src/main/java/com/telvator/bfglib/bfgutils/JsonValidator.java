package com.telvator.bfglib.bfgutils;

/**
 * Implemented by objects built from server JSON. They check their own content once parsing is done.
 */
public interface JsonValidator {
    boolean jsonIsValid();
}
