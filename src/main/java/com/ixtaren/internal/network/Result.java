/*
 * Success is judged only by the error being null, and RequestExecutor fills exactly one side; a
 * Result with both null would still count as successful.
 */
package com.ixtaren.internal.network;

/** The outcome of one request: the parsed response, or the error when it failed. */
public class Result<T> {
    private final T actualResponse;
    private final FoursquareError foursquareError;

    public Result(T actualResponse, FoursquareError foursquareError) {
        this.actualResponse = actualResponse;
        this.foursquareError = foursquareError;
    }

    public T getActualResponse() {
        return actualResponse;
    }

    public FoursquareError getFoursquareError() {
        return foursquareError;
    }

    public boolean isSuccessful() {
        return foursquareError == null;
    }
}
