/*
 * Builds a multipart POST from a list of pipe-separated entries and sends it to the configured
 * URL. The caller's session id goes along as a JSESSIONID cookie, and the request can optionally
 * go through an HTTP proxy. The constructors parse the URL once; sendFiles posts to the full URL
 * string, while sendFilesSSL posts to the path and binds the host to an https Protocol built on
 * EasyProtocolSocketFactory. Both methods return the body of a 200 response, or of a single
 * followed redirect, and return null for any other outcome. Each call builds its own HttpClient,
 * so no connection or cookie state carries between calls.
 */
package com.mitara.client;

import java.awt.Component;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * UploadFiles permite transferir los archivos seleccionados
 */

public class UploadFiles {

    /**
     * Raw target string; sendFiles posts to it as given.
     */
    private String url = null;
    /**
     * Parsed form of url, used for the cookie domain and, in sendFilesSSL, for the host and
     * request path.
     */
    private URL u = null;
    /**
     * Sent as the JSESSIONID cookie value and also spliced into any redirect URI.
     */
    private String session = null;
    /**
     * True only when the proxy constructor received a non-null, non-empty host.
     */
    private boolean byProxy = false;
    private String proxyHost = null;
    private int proxyPort = -1;
    /**
     * Explicit port of the URL, or 8443 when the URL names none; only sendFilesSSL uses it.
     */
    private int port;

    private static final Log log = LogFactory.getLog(UploadFiles.class);


    /**
     * Same setup as the two-argument constructor.
     */
    public UploadFiles(Component applet, String url, String session) {
        this(url, session);
    }

    /**
     * A null or empty proxy host leaves byProxy false and only prints a notice. A negative port
     * becomes 80, so ("proxy", -1) uses port 80, while port 0 is kept as 0.
     */
    public UploadFiles(String url, String proxyHost, int proxyPort, String session) {
        this(url, session);
        if (proxyHost != null && !"".equals(proxyHost)) {
            this.proxyHost = proxyHost;
            this.proxyPort = (proxyPort >= 0) ? proxyPort : 80;
            byProxy = true;
        } else {
            System.out.println("proxyHost nulo, opcion proxy descartada");
        }
    }

    /**
     * Parses the URL here so a malformed one fails at construction with a RuntimeException rather
     * than at send time.
     */
    public UploadFiles(String url, String session) {
        this.url = url;
        this.session = session;
        try {
            this.u = new URL(url);
            this.port = (u.getPort() > 0) ? u.getPort() : 8443;
            log.info("Defined Port:" + port);
        } catch (MalformedURLException exc) {
            throw new RuntimeException("URl invalido");
        }
    }

    /**
     * Each entry "F|path" becomes a file part and any other "x|name|value" becomes a text field.
     * Returns the response body on success, or null on a failed status, a failed redirect or any
     * exception.
     */
    public String sendFiles(List valuesList) {

        String retval = null;
        GetMethod redirect = null;
        PostMethod filePost = new PostMethod(url);
        // Turns off Expect: 100-continue so the whole multipart body goes out at once, without
        // waiting for an interim 100 reply.
        filePost.getParams().setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, false);

        try {
            log.info("[" + this.getClass().getName() + ".sendFiles] Enviando a: " + url);
            // One part per list entry, filled index by index; an empty list sends a multipart body
            // with no parts.
            Part[] parts = new Part[valuesList.size()];
            System.out.println("parts size: " + parts.length);
            for (int i = 0; i < valuesList.size(); i++) {
                String pipeSeparateList = (String) valuesList.get(i);

                System.out.println(pipeSeparateList);
                // The pipe is escaped because split takes a regex. Trailing empty fields are
                // dropped, so "V|name|" yields two elements and data[2] throws, which the catch
                // turns into a null result.
                String[] data = pipeSeparateList.split("\\|");

                for (int d = 0; d < data.length; d++) {
                    System.out.println("data" + d + ": " + data[d]);
                }

                // Only an exact uppercase "F" selects a file. The part name comes from the
                // position, so "F|/tmp/a.pdf" as the third entry becomes part "file2". FilePart
                // throws when the file does not exist.
                if ("F".equals(data[0])) {
                    //se incluye el archivo como parte del contenido a ser enviado
                    parts[i] = new FilePart("file" + i, new File(data[1]));
                    System.err.println("[" + this.getClass().getName() + ".sendFiles] file" + i + ": " + data[1]);
                } else {
                    //se incluye el valor de un detalle
                    parts[i] = new StringPart(data[1], data[2]);
                    System.err.println("[" + this.getClass().getName() + ".sendFiles] " + data[1] + " = " + data[2]);
                }
            }

            // Built with the method's params so the multipart encoding follows the same parameter
            // set.
            filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));

            // A fresh client per call, so its state starts without cookies and the JSESSIONID
            // cookie below is added in practice.
            HttpClient client = new HttpClient();
            if (byProxy) {
                client.getHostConfiguration().setProxy(proxyHost, proxyPort);
            }
            client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
            // Bounds only the time to open the connection (5000 ms), not the time spent waiting
            // for the response.
            client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);

            //revisando si la cookie 'jsessionid' se encuentra en el estado
            boolean cfound = false;
            HttpState state = client.getState();
            if (state == null) state = new HttpState();
            Cookie c[] = state.getCookies();
            if (c != null && c.length > 0) {
                for (int i = 0; i < c.length; i++) {
                    // The match ignores case, so an existing cookie named JSESSIONID in any case
                    // stops a duplicate from being added.
                    if ("jsessionid".equalsIgnoreCase(c[i].getName())) {
                        cfound = true;
                        break;
                    }
                }
            }
            if (!cfound) {
                //agregando la cookie 'jsessionid' al estado del cliente
                Cookie ac = new Cookie();
                // Scoped to the host of the configured URL with path "/", so it rides on every
                // path of that host; a redirect to another host would not receive it.
                ac.setDomain(u.getHost());
                ac.setPath("/");
                ac.setName("JSESSIONID");
                ac.setValue(session);
                state.addCookie(ac);
                client.setState(state);
            }

            // The POST does not follow redirects by itself; the redirect codes are handled by hand
            // below.
            int status = client.executeMethod(filePost);

            switch (status) {

                // The body is read twice; HttpClient buffers it, so both reads return the same
                // text.
                case HttpStatus.SC_OK:
                    System.err.println("[" + this.getClass().getName() + "] Envio completo, respuesta = " + filePost.getResponseBodyAsString());
                    retval = filePost.getResponseBodyAsString();
                    break;

                // All four redirect codes are followed the same way: a single GET to the Location
                // target, without re-sending the multipart body, and with no further hops.
                case HttpStatus.SC_MOVED_TEMPORARILY:
                case HttpStatus.SC_MOVED_PERMANENTLY:
                case HttpStatus.SC_SEE_OTHER:
                case HttpStatus.SC_TEMPORARY_REDIRECT:

                    Header header = filePost.getResponseHeader("location");
                    if (header != null) {
                        String urlRedirect = header.getValue();
                        if (urlRedirect == null || "".equals(urlRedirect)) {
                            System.out.println("Redirect inv\u00ef\u00bf\u00bdlido");
                        } else {
                            int pos = urlRedirect.indexOf("?");
                            String newuri = "";
                            if (pos != -1) {
                                newuri = urlRedirect.substring(0, pos) + ";jsessionid=" + this.session + urlRedirect.substring(pos);
                            } else {
                                newuri = urlRedirect + ";jsessionid=" + this.session;
                            }
                            System.err.println("[" + this.getClass().getName() + "] Redirect target(antes): " + urlRedirect);
                            // The logged copy masks the session value as "***".
                            System.err.println("[" + this.getClass().getName() + "] Redirect target(despues): " + newuri.replace(";jsessionid=" + this.session, ";jsessionid=***"));
                            redirect = new GetMethod(newuri);
                            client.executeMethod(redirect);
                            // A redirect target that does not answer 200 only has its status line
                            // logged, and retval stays null.
                            if (redirect.getStatusCode() != HttpStatus.SC_OK) {
                                System.err.println("[" + this.getClass().getName() + ".sendFiles] Redirect: " + redirect.getStatusLine().toString());
                                break;
                            } else {
                                System.err.println("[" + this.getClass().getName() + "] Redirect, respuesta = " + redirect.getResponseBodyAsString());
                                retval = redirect.getResponseBodyAsString();
                            }
                        }
                    } else {
                        System.out.println("[" + this.getClass().getName() + ".sendFiles] Redirect inv\u00ef\u00bf\u00bdlido");
                        // A redirect without a Location header returns null.
                        break;
                    }
                    break;

                default:
                    // Any other status is logged with its body and returns null.
                    System.err.println("[" + this.getClass().getName() + ".sendFiles] Envio fallido, respuesta = " + filePost.getStatusCode() + " - " + HttpStatus.getStatusText(status) + "\n"
                            + filePost.getResponseBodyAsString());
                    break;
            }
        } catch (Exception ex) {
            // Every failure, such as I/O errors, a missing file or a short entry, is printed here,
            // and the method returns null just as it does for a non-OK status.
            System.err.println("[" + this.getClass().getName() + ".sendFiles] Error: " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            // Runs after the bodies have been read, so releasing both connections here does not
            // cut off the returned text; redirect is still null when no redirect happened.
            if (redirect != null) {
                redirect.releaseConnection();
            }
            if (filePost != null) {
                filePost.releaseConnection();
            }
        }
        return retval;
    }

    /**
     * Same entry format, cookie handling and response handling as sendFiles. The difference is
     * that the scheme, host and port come from a host configuration with an https Protocol over
     * EasyProtocolSocketFactory on the port field.
     */
    public String sendFilesSSL(List valuesList) {

        String retval = null;
        GetMethod redirect = null;
        PostMethod filePost = new PostMethod(u.getFile());
        filePost.getParams().setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, false);

        try {

            log.info("[" + this.getClass().getName() + ".sendFiles] Enviando a: " + url);
            Part[] parts = new Part[valuesList.size()];
            System.out.println("parts size: " + parts.length);
            for (int i = 0; i < valuesList.size(); i++) {
                String pipeSeparateList = (String) valuesList.get(i);

                System.out.println(pipeSeparateList);
                String[] data = pipeSeparateList.split("\\|");

                for (int d = 0; d < data.length; d++) {
                    System.out.println("data" + d + ": " + data[d]);
                }

                if ("F".equals(data[0])) {
                    //se incluye el archivo como parte del contenido a ser enviado
                    parts[i] = new FilePart("file" + i, new File(data[1]));
                    System.err.println("[" + this.getClass().getName() + ".sendFiles] file" + i + ": " + data[1]);
                } else {
                    //se incluye el valor de un detalle
                    parts[i] = new StringPart(data[1], data[2]);
                    System.err.println("[" + this.getClass().getName() + ".sendFiles] " + data[1] + " = " + data[2]);

                }
            }

            filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));

            HttpClient client = new HttpClient();

            EasyProtocolSocketFactory epsf = new EasyProtocolSocketFactory();
            // The Protocol is attached only to this client's host configuration and is not
            // registered for other clients.
            Protocol protocol = new Protocol("https", epsf, port);
            log.info("Utilizando protocolo: EasyProtocolSocketFactory");
            // Uses the port field, so an https URL without a port connects to 8443 rather than
            // 443.
            client.getHostConfiguration().setHost(u.getHost(), port, protocol);

            if (byProxy) {
                // The proxy is set after the host, so the connection goes through the proxy while
                // the target stays on the https host and port.
                client.getHostConfiguration().setProxy(proxyHost, proxyPort);
            }
            client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
            client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);

            //revisando si la cookie 'jsessionid' se encuentra en el estado
            boolean cfound = false;
            HttpState state = client.getState();
            if (state == null) state = new HttpState();
            Cookie c[] = state.getCookies();
            if (c != null && c.length > 0) {
                for (int i = 0; i < c.length; i++) {
                    if ("jsessionid".equalsIgnoreCase(c[i].getName())) {
                        cfound = true;
                        break;
                    }
                }
            }
            if (!cfound) {
                //agregando la cookie 'jsessionid' al estado del cliente
                Cookie ac = new Cookie();
                ac.setDomain(u.getHost());
                ac.setPath("/");
                ac.setName("JSESSIONID");
                ac.setValue(session);
                state.addCookie(ac);
                client.setState(state);
            }

            // Sends to the host set above, since the method itself carries only the path.
            int status = client.executeMethod(filePost);

            switch (status) {

                case HttpStatus.SC_OK:
                    System.err.println("[" + this.getClass().getName() + "] Envio completo, respuesta = " + filePost.getResponseBodyAsString());
                    retval = filePost.getResponseBodyAsString();
                    break;

                case HttpStatus.SC_MOVED_TEMPORARILY:
                case HttpStatus.SC_MOVED_PERMANENTLY:
                case HttpStatus.SC_SEE_OTHER:
                case HttpStatus.SC_TEMPORARY_REDIRECT:

                    Header header = filePost.getResponseHeader("location");
                    if (header != null) {
                        String urlRedirect = header.getValue();
                        if (urlRedirect == null || "".equals(urlRedirect)) {
                            System.out.println("Redirect inv\u00ef\u00bf\u00bdlido");
                        } else {
                            int pos = urlRedirect.indexOf("?");
                            String newuri = "";
                            if (pos != -1) {
                                // Same splice as in sendFiles: the session goes before the "?" of
                                // the Location value.
                                newuri = urlRedirect.substring(0, pos) + ";jsessionid=" + this.session + urlRedirect.substring(pos);
                            } else {
                                newuri = urlRedirect + ";jsessionid=" + this.session;
                            }
                            System.err.println("[" + this.getClass().getName() + "] Redirect target(antes): " + urlRedirect);
                            System.err.println("[" + this.getClass().getName() + "] Redirect target(despues): " + newuri.replace(";jsessionid=" + this.session, ";jsessionid=***"));
                            redirect = new GetMethod(newuri);
                            client.executeMethod(redirect);
                            // A non-200 reply after the redirect leaves retval null and is not
                            // followed further.
                            if (redirect.getStatusCode() != HttpStatus.SC_OK) {
                                System.err.println("[" + this.getClass().getName() + ".sendFiles] Redirect: " + redirect.getStatusLine().toString());
                                break;
                            } else {
                                System.err.println("[" + this.getClass().getName() + "] Redirect, respuesta = " + redirect.getResponseBodyAsString());
                                retval = redirect.getResponseBodyAsString();
                            }
                        }
                    } else {
                        System.out.println("[" + this.getClass().getName() + ".sendFiles] Redirect inv\u00ef\u00bf\u00bdlido");
                        break;
                    }
                    break;

                default:
                    System.err.println("[" + this.getClass().getName() + ".sendFiles] Envio fallido, respuesta = " + filePost.getStatusCode() + " - " + HttpStatus.getStatusText(status) + "\n"
                            + filePost.getResponseBodyAsString());
                    break;
            }
        } catch (Exception ex) {
            // Log lines reuse the ".sendFiles" tag, so output from both methods looks the same.
            System.err.println("[" + this.getClass().getName() + ".sendFiles] Error: " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (redirect != null) {
                redirect.releaseConnection();
            }
            // Released in every outcome, including when building the parts failed before anything
            // was sent.
            if (filePost != null) {
                filePost.releaseConnection();
            }
        }
        return retval;
    }

}
