/*
 * Stub: a small working replacement for the maker's file API, which no registry serves.
 */
package com.elvalio.api.fileApi;

public class FileApiError extends Exception {
    public FileApiError(String message) {
        super(message);
    }
}
