package com.veltetro.istar.weather;

/**
 * The parameter type of an AsyncRequest; the requests carry their parameters in their tasks.
 */
public class RequestParams {
}
