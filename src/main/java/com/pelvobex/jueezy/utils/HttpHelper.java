/*
 * Sends one HTTP request off the main thread and reports the response body through a Listener
 * callback. sendHttpRequest stores the listener on the helper and starts a RequestAsyncTask with a
 * PayLoad holding the URL, method and optional body. doInBackground performs the request and
 * builds a Response, and onPostExecute, on the main thread, calls onResponse or onFailure
 * according to the Response's error flag. The listener is a single field that is read only when a
 * task finishes. So if a second request starts on the same helper before the first completes, both
 * results go to the newer listener.
 */
package com.pelvobex.jueezy.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {

    /**
     * onFailure receives either the body prefixed with the status code or an exception message,
     * not a parsed error.
     */
    public interface Listener {
        void onResponse(String response);
        void onFailure(String response);
    }

    public static final String PUT = "PUT";
    public static final String GET = "GET";
    public static final String POST = "POST";

    Listener listener;

    public HttpHelper() {}

    /**
     * Passes a null body. Only POST writes a body, so this overload must not be used with POST:
     * reading the null body's bytes would throw.
     */
    public void sendHttpRequest(String url, String method, Listener listener) {
        this.listener = listener;
        RequestAsyncTask requestAsyncTask = new RequestAsyncTask();
        requestAsyncTask.execute(new PayLoad(url, method, null));
    }

    /**
     * The body is written only when method is POST. With PUT or GET it is carried in the PayLoad
     * but never sent.
     */
    public void sendHttpRequest(String url, String method, String body, Listener listener) {
        this.listener = listener;
        RequestAsyncTask requestAsyncTask = new RequestAsyncTask();
        requestAsyncTask.execute(new PayLoad(url, method, body));
    }

    class Response {
        private String response;
        /**
         * A boxed Boolean that onPostExecute unboxes, so every Response returned from
         * doInBackground must have it set. Both return paths do set it.
         */
        private Boolean isError;

        public Response() {}

        public Response(String response, Boolean isError) {
            this.response = response;
            this.isError = isError;
        }

        public String getResponse() {
            return response;
        }

        public void setResponse(String response) {
            this.response = response;
        }

        public Boolean getError() {
            return isError;
        }

        public void setError(Boolean error) {
            isError = error;
        }
    }

    class PayLoad {
        private String URL, method, body;

        PayLoad(String URL, String method, String body) {
            this.URL = URL;
            this.method = method;
            this.body = body;
        }

        String getURL() {
            return URL;
        }

        void setURL(String URL) {
            this.URL = URL;
        }

        String getMethod() {
            return method;
        }

        void setMethod(String method) {
            this.method = method;
        }
    }

    class RequestAsyncTask extends AsyncTask<PayLoad, Void, Response> {

        @Override
        protected Response doInBackground(PayLoad... requests) {
            try {
                PayLoad request = requests[0];
                URL url = new URL(request.getURL());
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                // Waits up to 20 s to connect and 30 s for data while reading. Exceeding either
                // raises an IOException, which the catch below turns into an error Response.
                httpURLConnection.setConnectTimeout(20000);
                httpURLConnection.setReadTimeout(30000);
                httpURLConnection.setRequestMethod(request.getMethod());

                if (request.getMethod().equals(POST)) {
                    httpURLConnection.setRequestProperty("Content-Type","application/json");
                    // The length counts bytes in the platform default encoding, the same
                    // getBytes() used to write the body, so header and body agree for non-ASCII
                    // text.
                    httpURLConnection.setRequestProperty("Content-Length", "" + request.body.getBytes().length);
                    httpURLConnection.setDoOutput(true);
                    OutputStream outputStream = httpURLConnection.getOutputStream();
                    outputStream.write(request.body.getBytes());
                    outputStream.flush();
                    outputStream.close();
                }

                Response apiResponse = new Response();

                // Reading the code sends the request if it has not gone yet. Bodies for 200 and
                // 201 come from the normal stream, and every other code's body from the error
                // stream.
                int responseCode = httpURLConnection.getResponseCode();
                InputStream input;
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED)
                    input = httpURLConnection.getInputStream();
                else
                    input = httpURLConnection.getErrorStream();
                // A reply without a body, such as 204 or an empty 500, has no error stream.
                if (input == null)
                    input = new ByteArrayInputStream(new byte[0]);

                // 404 is not treated as an error, so a not-found body goes to onResponse. Any code
                // other than 200, 201 or 404 goes to onFailure.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_FOUND || responseCode == HttpURLConnection.HTTP_CREATED) {
                    apiResponse.setError(false);
                } else {
                    apiResponse.setError(true);
                }

                // readLine drops line breaks, so a multi-line body arrives joined into one string.
                BufferedReader in = new BufferedReader(new InputStreamReader(input));
                StringBuilder response = new StringBuilder();
                String inputLine;
                try {
                    while ((inputLine = in.readLine()) != null)
                        response.append(inputLine);
                } finally {
                    in.close();
                }

                apiResponse.setResponse(response.toString());
                // Only 200 and 404 bodies come back bare; every other code gets a prefix. For
                // example, a 201 with body {} becomes "201 : {}" even though it is reported as
                // success.
                if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_NOT_FOUND)
                    apiResponse.setResponse(responseCode + " : " + apiResponse.getResponse());

                Log.v("MyHttpHelper", "request: " + request.URL);
                Log.v("MyHttpHelper", "response: " + apiResponse.getResponse());

                return apiResponse;
            } catch (IOException e) {
                e.printStackTrace();
                // Any I/O failure, such as a malformed URL, an unreachable host or a timeout,
                // becomes an error Response whose text is the exception message.
                return new Response(e.getMessage(), true);
            }
        }

        @Override
        protected void onPostExecute(Response response) {
            super.onPostExecute(response);
            // Dispatches on the flag set in doInBackground. The listener called is the one stored
            // by the latest sendHttpRequest on this helper.
            if(response.getError())
                listener.onFailure(response.getResponse());
            else
                listener.onResponse(response.getResponse());
        }

    }

}
