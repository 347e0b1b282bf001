package org.ellaria.common.cli;

/**
 * The kinds of REST request and of their content. The remote helpers and the REST clients both
 * implement this, so DefaultRemoteHelper.RequestType and AbstractRestClient.RequestType name the
 * same enum.
 */
public interface RestRequestTypes {

    enum RequestType {
        /**
         * The name is sent as the HTTP method, so each constant must be a method that
         * HttpURLConnection accepts.
         */
        GET, POST, PUT, DELETE
    }

    enum RequestContentType {
        JSON
    }
}
