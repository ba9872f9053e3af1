/*
 * Lists the supported file encodings, currently only UTF8, and maps numeric id 0 to it, rejecting
 * any other id.
 */
package com.dalbelix.workflow.task;

/**
 * Supported file encodings.
 *
 */
public enum FileEncoding {

    UTF8;

    static FileEncoding fromInteger(int index) {
        switch(index) {
        case 0:
            return UTF8;
        default:
            throw new IllegalArgumentException("Unsupported FileEncoding id \'" + index + "\'");
        }
    }
}
