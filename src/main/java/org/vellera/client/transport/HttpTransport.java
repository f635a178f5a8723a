package org.vellera.client.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.vellera.core.EndpointLocator;
import org.vellera.core.LocatorException;
import org.vellera.core.SOAPException;
import org.vellera.core.SOAPMessage;
import org.vellera.core.TransportException;
import org.vellera.core.transport.AbstractTransport;

/**
 * HTTP transport.
 */
public class HttpTransport extends AbstractTransport {
    private static final Log LOG = LogFactory.getLog(HttpTransport.class);
    /**
     * Milliseconds. Used when the configured timeout is 0 or less, and by the three-argument post.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    /**
     * Per-call settings passed to post; retrying itself is handled by send and retry.
     */
    public static class PostOptions {
        private int _timeout;
        private boolean _autoRetry;
        private int _retryCount;

        public boolean isAutoRetry() {
            return _autoRetry;
        }

        public void setAutoRetry(boolean autoRetry) {
            _autoRetry = autoRetry;
        }

        public int getRetryCount() {
            return _retryCount;
        }

        public void setRetryCount(int retryCount) {
            _retryCount = retryCount;
        }

        public int getTimeout() {
            return _timeout;
        }

        public void setTimeout(int timeout) {
            _timeout = timeout;
        }
    }

    public SOAPMessage send(SOAPMessage request, EndpointLocator locator)
            throws TransportException, XmlException {
        // A fresh response message is filled and returned.
        return send(request, new SOAPMessage(), locator);
    }

    public SOAPMessage send(SOAPMessage request, SOAPMessage response, EndpointLocator locator)
            throws TransportException, XmlException {
        long timeout = getTimeout();
        try {
            // A timeout of 0 or less falls back to 30000 ms. The cast to int means values above
            // Integer.MAX_VALUE do not fit.
            if (getTimeout() <= 0) {
                timeout = DEFAULT_TIMEOUT;
            }
            PostOptions opts = new PostOptions();
            opts.setTimeout((int)timeout);
            opts.setAutoRetry(getRetryOnTimeout());
            opts.setRetryCount(getRetryCount());
            // A valid http.client.timeout system property overrides the timeout set here.
            post(locator, request, response, opts);
            if (LOG.isDebugEnabled()) {
                LOG.debug(">>> SOAP response");
                LOG.debug(response);
            }
            return response;
        } catch (SocketTimeoutException | HttpException e) {
            // Only a post that timed out, which throws SocketTimeoutException itself, is retried,
            // and only when retrying is enabled. Up to 1 + retryCount posts are made in total.
            // When every retry times out, the original exception is wrapped and thrown.
            if (e instanceof SocketTimeoutException &&
                    getRetryOnTimeout() &&
                    retry(request, response, locator, getRetryCount())) {
                return response;
            }
            throw new TransportException("Caught client-side HTTP exception", e);
        } catch (LocatorException e) {
            throw new TransportException("Error locating target endpoint", e);
        } catch (SOAPException e) {
            throw new TransportException("Caught client-side SOAP exception", e);
        } catch (IOException e) {
            throw new TransportException("Caught client-side I/O exception", e);
        }
    }

    protected boolean retry(SOAPMessage request, SOAPMessage response,
            EndpointLocator locator, int retryCount)
            throws TransportException, XmlException {
        int i = 0;
        // Counts down from retryCount, so a count of 0 or less makes no attempt and returns false.
        // Each attempt refills the same response object.
        for (i = retryCount; i > 0; i--) {
            try {
                long timeout = getTimeout();
                if (getTimeout() <= 0) {
                    timeout = DEFAULT_TIMEOUT;
                }
                PostOptions opts = new PostOptions();
                opts.setTimeout((int)timeout);
                opts.setAutoRetry(getRetryOnTimeout());
                opts.setRetryCount(getRetryCount());
                post(locator, request, response, opts);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(">>> SOAP response");
                    LOG.debug(response);
                }
            } catch (SocketTimeoutException | HttpException e) {
                // Any failure other than a timeout ends the remaining attempts at once.
                if (e instanceof SocketTimeoutException) {
                    // Timed out again; try the next attempt
                    continue;
                }
                throw new TransportException("Caught client-side HTTP exception", e);
            } catch (LocatorException e) {
                throw new TransportException("Error locating target endpoint", e);
            } catch (SOAPException e) {
                throw new TransportException("Caught client-side SOAP exception", e);
            } catch (IOException e) {
                throw new TransportException("Caught client-side I/O exception", e);
            }
            if (LOG.isInfoEnabled()) {
                LOG.info(new StringBuffer()
                    .append("Response received after ")
                    .append(retryCount - i + 1)
                    .append(" retries").toString());
            }
            return true;
        }
        return false;
    }

    /**
     * Posts the given SOAP message to the given endpoint.
     *
     * @param locator the endpoint locator to use for posting the
     *   given SOAP message
     * @param request the SOAP request to post
     * @return the SOAP response received from the server to the
     *   specified request
     * @throws SOAPException if a SOAP error occurs
     * @throws HttpException if an HTTP error occurs
     * @throws IOException if a low-level communication problem occurs
     * @throws XmlException if XML processing problems occur
     */
    public static SOAPMessage post(EndpointLocator locator, SOAPMessage request)
            throws LocatorException, SOAPException, HttpException, IOException, XmlException {
        SOAPMessage response = new SOAPMessage();
        post(locator, request, response);
        return response;
    }

    /**
     * Posts the given SOAP message to the given endpoint.
     * The given response message is filled in from the server's reply.
     *
     * @param locator the endpoint locator to use for posting the
     *   given SOAP message
     * @param request the SOAP request to post
     * @param response the SOAP request response we received from the server to the
     * specified request
     * @throws SOAPException if a SOAP error occurs
     * @throws HttpException if an HTTP error occurs
     * @throws IOException if a low-level communication problem occurs
     * @throws XmlException if XML processing problems occur
     */
    public static void post(EndpointLocator locator, SOAPMessage request,
            SOAPMessage response)
            throws LocatorException, SOAPException, HttpException, IOException, XmlException {
        PostOptions opts = new PostOptions();
        // Fixed defaults: 30000 ms and no retry.
        opts.setTimeout(DEFAULT_TIMEOUT);
        opts.setAutoRetry(false);
        opts.setRetryCount(0);
        post(locator, request, response, opts);
    }

    /**
     * Posts the given SOAP message to the given endpoint.
     * The given response message is filled in from the server's reply.
     *
     * @param locator the endpoint locator to use for posting the
     *   given SOAP message
     * @param request the SOAP request to post
     * @param response the SOAP request response we received from the server to the
     * specified request
     * @param opts transport options to use for the post() operation
     * @throws SOAPException if a SOAP error occurs
     * @throws HttpException if an HTTP error occurs
     * @throws IOException if a low-level communication problem occurs
     * @throws XmlException if XML processing problems occur
     */
    public static void post(EndpointLocator locator, SOAPMessage request,
            SOAPMessage response, PostOptions opts)
            throws LocatorException, SOAPException, HttpException, IOException, XmlException {
        // The property is read on every post and replaces the caller's timeout. An unparsable
        // value is logged and the caller's timeout is kept.
        String httpClientTimeout = System.getProperty("http.client.timeout");
        if (httpClientTimeout != null) {
            try {
                opts.setTimeout(Integer.parseInt(httpClientTimeout));
            } catch (NumberFormatException e) {
                LOG.error(new StringBuffer()
                    .append("System property http.client.timeout contains an invalid value: ")
                    .append(httpClientTimeout).toString());
            }
        }
        // The endpoint is located on every post, so successive posts can go to different URLs.
        URL url = locator.locate().toURL();
        int rc = HttpStatus.SC_OK;
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuffer()
                .append("Posting request to ")
                .append(url)
                .append(" (path=")
                .append(url.getPath()).append(")").toString());
            LOG.debug(new StringBuffer()
                .append("HTTP timeout is ").append(opts.getTimeout()).toString());
        }
        HostConfiguration config = new HostConfiguration();
        config.setHost(url.getHost(), url.getPort(), url.getProtocol());
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuffer()
                .append("Host config: host=").append(config.getHost())
                .append(", port=").append(config.getPort())
                .append(", protocol=").append(config.getProtocol()).toString());
        }
        final String proxyHost = System.getProperty("http.proxyHost");
        // The 8080 default applies only when a proxy host is set. A non-numeric port throws an
        // unchecked NumberFormatException from parseInt.
        final String proxyPort  = System.getProperty("http.proxyPort", "8080");
        if (proxyHost != null) {
            config.setProxy(proxyHost, Integer.parseInt(proxyPort));
            if (LOG.isDebugEnabled()) {
                LOG.debug(new StringBuffer()
                    .append("Using HTTP proxy host ").append(proxyHost).toString());
                LOG.debug(new StringBuffer()
                    .append("Using HTTP proxy port ").append(proxyPort).toString());
            }
        }
        // A new client is made on every call, so no connection is reused between posts.
        HttpClient client = new HttpClient();
        client.setHostConfiguration(config);
        // The same value bounds the socket read, the connect and the wait for a connection.
        client.setTimeout(opts.getTimeout());
        client.setConnectionTimeout(opts.getTimeout());
        client.setHttpConnectionFactoryTimeout(opts.getTimeout());
        // Only the URL path becomes the request target. Host and port come from the host
        // configuration, and the query part is not sent.
        PostMethod post = new PostMethod(url.getPath());
        post.setHttp11(true);
        try {
            // The body is buffered first so its exact length is known when Content-Length is set
            // below.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            request.writeTo(out);
            Map reqHeaders = request.getMimeHeaders();
            for (Iterator iter = reqHeaders.keySet().iterator(); iter.hasNext();) {
                String header = (String)iter.next();
                // Content-Length and Host are not copied from the message
                if (!StringUtils.equalsIgnoreCase("content-length", header)
                        && !StringUtils.equalsIgnoreCase("host", header)) {
                    post.addRequestHeader(header, (String)reqHeaders.get(header));
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(new StringBuffer()
                            .append("Adding request header ")
                            .append(header).append(": ")
                            .append(StringUtils.equalsIgnoreCase("authorization", header)
                                    ? "****" : (String)reqHeaders.get(header)).toString());
                    }
                }
            }
            // Only a key spelled exactly "soapaction" counts as already present.
            if (!reqHeaders.containsKey("soapaction")) {
                if (StringUtils.isEmpty(request.getSoapAction())) {
                    // An empty action is sent as two quote characters, the SOAP 1.1 form for an
                    // empty intent.
                    post.addRequestHeader("SOAPAction", "\"\"");
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Adding empty SOAPAction");
                    }
                } else {
                    post.setRequestHeader("SOAPAction", request.getSoapAction());
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(new StringBuffer()
                            .append("Adding SOAPAction: ")
                            .append(request.getSoapAction()).toString());
                    }
                }
            }
            post.setRequestContentLength(out.size());
            post.setRequestBody(new ByteArrayInputStream(out.toByteArray()));
            rc = client.executeMethod(post);
            // Accepts 200 to 299 and 500. For example, 404 throws, while 500 goes on to parse a
            // fault body. The thrown exception has no timeout cause, so send does not retry it.
            if ((rc != HttpStatus.SC_INTERNAL_SERVER_ERROR) && ((rc < HttpStatus.SC_OK) || (rc > 299))) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(new StringBuffer()
                        .append("Received HTTP error on response: rc=").append(rc).append(", ")
                        .append("statusText=").append(HttpStatus.getStatusText(rc)).toString());
                }
                throw new HttpException(HttpStatus.getStatusText(rc));
            }
            InputStream in = post.getResponseBodyAsStream();
            Map respHeaders = new HashMap();
            Header[] headers = post.getResponseHeaders();
            for (int i = 0; i < headers.length; i++) {
                Header header = headers[i];
                // Header names are stored lowercased
                respHeaders.put(header.getName().toLowerCase(), header.getValue());
            }
            // The body must be read here, because the finally block releases the connection that
            // owns the stream.
            response.readMessage(in, respHeaders);
        } finally {
            post.releaseConnection();
        }
    }
}
