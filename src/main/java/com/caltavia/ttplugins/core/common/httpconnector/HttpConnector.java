/*
 * Performs HTTP or HTTPS requests through HttpURLConnection: downloading a resource to a file or
 * into a string, and sending JSON GET or POST requests that return the status code with the body.
 * Every request method first passes its URL through getResourcePath, forcing the scheme chosen at
 * construction, and over HTTPS may install a socket factory built by verifyCertificate. The
 * download methods record the last response code, status, connection and byte count in instance
 * fields, so concurrent calls on one instance overwrite each other's results; getHeader reads from
 * the connection they leave behind.
 */
package com.caltavia.ttplugins.core.common.httpconnector;

import android.os.StatFs;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpConnector 
{
	
	private static final String TAG = "HttpConnector";
    /**
     * Milliseconds (30 seconds), used for both connect and read timeouts by the overloads that
     * take no timeout.
     */
    private static final int DEFAULT_TIMEOUT = 30 * 1000;
	/**
	 * Scheme that getResourcePath prepends or substitutes, fixed for the instance's lifetime.
	 */
	private final String mUrlPrefix;
	private final boolean mWorkWithHttps;

	// mResponseCode is used to find out if the server responded with 304 Not Modified
    private int mResponseCode;

    /**
     * Content-Length from the last file download, or -1 when the server sent none; only positive
     * values trigger the space check.
     */
    private int mContentLength;
    /**
     * Bytes written so far by downloadToFile, reset to 0 when its read loop begins.
     */
    private int mTotal;
    /**
     * downloadToFile sets Ready on success or 304 and Failed on a bad code or exception; its other
     * early returns leave it unchanged.
     */
    private ConnectorStatus mStatus = ConnectorStatus.NotInitialized;
    /**
     * Set true when the space check fails, and on a caught exception set to whether it was an
     * IOException; nothing clears it when a download starts, so an earlier true persists.
     */
    private boolean mHadIOException = false;

    /**
     * Volatile so another thread calling getHeader sees the connection a download thread
     * publishes.
     */
    private volatile HttpURLConnection mConnection = null;
    /**
     * Checked once per chunk in downloadToFile, which clears it when it starts, so a cancel set
     * earlier does not abort the next download.
     */
    private volatile boolean mIsCancelled = false;

    public HttpConnector(boolean sslProtocol)
    {
        mWorkWithHttps = sslProtocol;
        mUrlPrefix = mWorkWithHttps ? "https://" : "http://";
        // 500 stands until a download gets a response; getData and postData never update it.
        mResponseCode = 500;
	}

    private String getResourcePath(String url)
    {
        String result;
        if (url.startsWith("http://") || url.startsWith("https://"))
        {
            if (url.startsWith(mUrlPrefix))
            {
                result = url;
            }
            else
            {
                result = mUrlPrefix + removeProtocolPrefix(url);
            }
        }
        else
        {
            result = mUrlPrefix + url;
        }

        return result;
    }

	private String removeProtocolPrefix(String url)
	{
		int i = url.indexOf("://");
		if (i == -1)
		{
			return url; // shouldn't reach this point ever!
		}
		else
		{
			return url.substring(i + 3);
		}
	}

    /**
     * Verify the certificate of the HttpsURLConnector
     * @param urlConnection the connection that we want to verify to
     * @param shouldVerifyCert whether the certificate issuer must additionally be Amazon
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     */
    private void verifyCertificate(final HttpsURLConnection urlConnection, final boolean shouldVerifyCert) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException
    {
        // Create a trust manager that validates certificate chains against the platform trust store
        Log.d(TAG, "verifyCertificate: ");
        // A null KeyStore makes the factory use the platform's default trust anchors, so the
        // wrapper below keeps normal chain validation.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        X509TrustManager defaultTrustManager = null;
        // Takes the first X509 manager the factory offers; without one no wrapper can be built and
        // the caller's request fails with an exception.
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers())
        {
            if (trustManager instanceof X509TrustManager)
            {
                defaultTrustManager = (X509TrustManager) trustManager;
                break;
            }
        }
        if (defaultTrustManager == null)
        {
            throw new NoSuchAlgorithmException("No default X509TrustManager available");
        }
        final X509TrustManager platformTrustManager = defaultTrustManager;

        // Despite its name, this manager rejects any chain the platform manager rejects, and with
        // shouldVerifyCert it also requires a certificate whose issuer name contains the expected
        // substring.
        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager()
                {
                    @Override
                    public X509Certificate[] getAcceptedIssuers()
                    {
                        return platformTrustManager.getAcceptedIssuers();
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String authType)
                    {
                        // Empty, server trust manger
                    }

                    @SuppressWarnings("deprecation")
                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException
                    {
                    	// Runs first, so the issuer rule only narrows an already valid chain; a
                    	// CertificateException here or below aborts the TLS handshake, which
                    	// surfaces as an exception from connect().
                    	platformTrustManager.checkServerTrusted(certs, authType);
                    	if (shouldVerifyCert) // verify cert only if requested
                    	{
                        	// accept only certificates issued by Amazon
                        	boolean isValidCertFound = false;
                        	StringBuilder itsName = new StringBuilder("verifyCertificate:Certificate for connection with url:")
                        			.append(urlConnection.getURL().toString()).append(" and CertNames:");
                        	// Scans every certificate in the chain, not just the leaf, matching
                        	// case-insensitively; one match anywhere is enough.
                        	for (X509Certificate x509Certificate : certs)
                        	{
								Log.d(TAG, "verifyCertificate: "+x509Certificate.getIssuerDN().getName());
                            	if (x509Certificate.getIssuerDN().getName().toLowerCase().contains("amazon"))
                            	{
									isValidCertFound = true;
									itsName.append(x509Certificate.getIssuerDN().getName()).append("...");
                            	}
                        	}

                        	if (!isValidCertFound)
                        	{
								Log.d(TAG, "verifyCertificate:TrustManager::checkServerTrusted - FAILED");
								throw new CertificateException(itsName.append(" ..FAILED!").toString());
                        	}
							Log.d(TAG, "verifyCertificate:TrustManager::checkServerTrusted - SUCCESS");
                        	Log.v(TAG, itsName.append(" ..SUCCESS!").toString());
						}
                    }
                }
        };

        // Install the trust manager
        final SSLContext sc = SSLContext.getInstance("SSL");
        // No key managers are given, so the client presents no certificate; the factory is set on
        // this one connection only.
        sc.init(null, trustAllCerts, new SecureRandom());
        urlConnection.setSSLSocketFactory(sc.getSocketFactory());
    }

    /**
     * Streams the response body into destFilePath and returns true on 200 or 304. A 304 writes
     * nothing, so a caller that sent conditional headers keeps its earlier copy. Returns false on
     * other codes, too little space, cancellation or any exception; the finally block closes
     * streams, clears mConnection and disconnects on every path.
     */
    public boolean downloadToFile(final String urlStr, final String destFilePath, final Map<String, String> headers,
			final boolean shouldVerifyCert, final int connectionTimeout)
    {
		String url;
    	Log.d(TAG, "downloadToFile: "+urlStr+" shouldVerifyCert="+shouldVerifyCert+" mWorkWithHttps="+mWorkWithHttps);
    	url = getResourcePath(urlStr);
        mIsCancelled = false;
        FileOutputStream fileOut = null;
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        try
        {
            final URL mURL = new URL(url);
            urlConnection = (HttpURLConnection) mURL.openConnection();

            // add server trust manager if connecting to HTTPS
            if (mWorkWithHttps && shouldVerifyCert)
            {
            	verifyCertificate((HttpsURLConnection) urlConnection, shouldVerifyCert);
            }

            // Fill headers
            if(headers != null)
            {
                for (Map.Entry<String, String> entry : headers.entrySet())
                {
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

			// Set before connect(), since the timeouts govern both connecting and each read.
			urlConnection.setConnectTimeout(connectionTimeout);
			urlConnection.setReadTimeout(connectionTimeout);

            urlConnection.connect();
            mResponseCode = urlConnection.getResponseCode();

            if (mResponseCode == HttpsURLConnection.HTTP_NOT_MODIFIED) // resource wasn't modified on server
            {
                Log.d(TAG, "resource wasn't modified, no need to download");
                // The finally block still runs and clears this before the method returns.
                mConnection = urlConnection;
                mStatus = ConnectorStatus.Ready;
                return true;
            }
            
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                Log.e(TAG, "startDownload: Server returned HTTP " + urlConnection.getResponseCode()
                        + " " + urlConnection.getResponseMessage());
                // Status becomes Failed but mHadIOException keeps its previous value.
                mStatus = ConnectorStatus.Failed;

                return false;
            }

            mContentLength = urlConnection.getContentLength();

            // check if we know the Content-Length and have enough space on local disk
            if (mContentLength > 0)
            {
                StatFs stat = new StatFs(new File(destFilePath).getParent());
                long space = (long) stat.getBlockSize() * (long) stat.getBlockCount();
                if (space < mContentLength)
                {
                    // This return leaves mStatus unchanged, unlike the other failures.
                    mHadIOException = true;
                    return false;
                }
            }

            // Published before reading so another thread can query headers during the transfer.
            mConnection = urlConnection;
            inputStream = urlConnection.getInputStream();
            fileOut = new FileOutputStream(destFilePath);

            int count;
            byte data[] = new byte[4096];
            mTotal = 0;

            while ((count = inputStream.read(data)) != -1) // while there is something to read
            {
                // On cancel the partial file is deleted and the status stays as it was; the
                // finally block then closes the already closed streams again, which has no further
                // effect.
                if (mIsCancelled) // if download was cancelled by software
                {
                    fileOut.close();
                    inputStream.close();
                    if (!new File(destFilePath).delete())
                    {
                        Log.v(TAG, "deletion of : " + destFilePath + " failed!");
                    }

                    return false;
                }

                mTotal += count;
                fileOut.write(data, 0, count);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "startDownload: " + e.getMessage());
            mStatus = ConnectorStatus.Failed;
            // A non-IO exception resets the flag to false.
            mHadIOException = e instanceof IOException;
            return false;
        }
        finally
        {
            try
            {
                if (fileOut != null)
                {
                    fileOut.close();
                }

                if (inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch (IOException e)
            {
                // ignored
            }

            mConnection = null;
            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }

        }

        // Reached only when the read loop hit end of stream without a cancel.
        mStatus = ConnectorStatus.Ready;

        return true;

    }

    /**
     * Sends a GET and returns the status code with the body, read from the error stream for codes
     * of 400 or more. The body is decoded with the platform default charset. Any local failure,
     * such as a timeout or a rejected certificate, is returned as 400 with the exception message,
     * the same code a server 400 gives, so only the text differs.
     */
    public Pair<Integer, String> getData(final String urlStr, final int connectionTimeout, final boolean shouldVerifyCert)
    {
    	Log.d(TAG, "getData: "+urlStr+" shouldVerifyCert="+shouldVerifyCert+" mWorkWithHttps="+mWorkWithHttps);
		try
		{
			String url = getResourcePath(urlStr);
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Over HTTPS the wrapper is always installed; shouldVerifyCert only decides whether
            // the issuer rule applies on top of platform validation.
            if (mWorkWithHttps)
            {
				Log.d(TAG, "getData: add trust mgr");
                verifyCertificate((HttpsURLConnection) connection, shouldVerifyCert);
			} else {
				Log.d(TAG, "getData: not adding trust mgr");
			}
			connection.setRequestMethod("GET");
			connection.setRequestProperty("content-type", "application/json");
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(connectionTimeout);
			connection.setUseCaches(false);
			connection.setDoOutput(false);
			connection.connect();
			int responseCode = connection.getResponseCode();
			BufferedReader br = new BufferedReader(
					new InputStreamReader((getResponseStream(connection, responseCode))));
			StringBuilder buffer = new StringBuilder();

			String outputString;
			try
			{
				// readLine strips line terminators, so a multi-line body comes back joined into
				// one line.
				while ((outputString = br.readLine()) != null)
				{
					buffer.append(outputString);
				}
				br.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
			System.out.println(buffer.toString());
			// An error response is read from the error stream, so the server's code and body are
			// returned.
			return new Pair<>(responseCode, buffer.toString());
		}
		catch (MalformedURLException ex)
		{
			Log.e(TAG, "getData MalformedURLException: " + ex.getMessage());
			return new Pair<>(HttpsURLConnection.HTTP_BAD_REQUEST, ex.getMessage());
		}
		catch (Exception ex)
		{
			Log.e(TAG, "getData IOException: " + ex.getMessage());
			return new Pair<>(HttpsURLConnection.HTTP_BAD_REQUEST, ex.getMessage());
		}
	}

	/**
	 * Get HTTP response header field by name (such as "Content-Type")
	 */
	public String getHeader(final String headerName)
	{
		// Null when no connection is held; downloadToFile always clears mConnection before
		// returning, while the string startDownload leaves the connection of its last 200 or 304
		// response here.
		if (mConnection == null)
		{
			return null;
		}

		return mConnection.getHeaderField(headerName);
	}

	private static InputStream getResponseStream(HttpURLConnection connection, int responseCode) throws IOException
	{
		// getInputStream throws for 4xx and 5xx codes, so those are read from the error stream;
		// that stream is null when the server sent no body, and the empty stream then yields an
		// empty string.
		if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST)
		{
			return connection.getInputStream();
		}
		InputStream errorStream = connection.getErrorStream();
		return errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0]);
	}

    /**
     * Post data to given URL
     * @param urlStr URL to post to
     * @param postParams The data for post forwarding
     * @param connectionTimeout Connection timeout after which connection is considered to be not
	 * responding
     * @param shouldVerifyCert If connecting to HTTPS, will we verify its certificate?
     * @return JSON data from server and HTTP code
     */
	public Pair<Integer, String> postData(final String urlStr, final String postParams, final int connectionTimeout,
			final boolean shouldVerifyCert)
	{
		Log.d(TAG, "postData: "+urlStr+" shouldVerifyCert="+shouldVerifyCert+" mWorkWithHttps="+mWorkWithHttps);
		try
		{
			String url = getResourcePath(urlStr);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (mWorkWithHttps)
            {
				Log.d(TAG, "postData: add trust mgr");
                verifyCertificate((HttpsURLConnection) connection, shouldVerifyCert);
			} else {
				Log.d(TAG, "postData: not adding trust mgr");
			}
			connection.setRequestMethod("POST");
			connection.setRequestProperty("content-type", "application/json");
			// The body is sent as UTF-8, so the length is counted in encoded bytes.
			byte[] postBody = postParams.getBytes("UTF-8");
			// The value is the UTF-8 byte count, so "é" counts as 2 although it is one character.
			connection.setRequestProperty("content-length", Integer.toString(postBody.length));
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(connectionTimeout);
			connection.setUseCaches(false);
			// Must be set before connect(), or getOutputStream cannot be used.
			connection.setDoOutput(true);
			// The body is written after connect() and closed before getResponseCode, which
			// completes the request and waits for the reply.
			connection.connect();
			DataOutputStream wr = new DataOutputStream (
					connection.getOutputStream());
			wr.write(postBody);
			wr.flush();
			wr.close();

			int responseCode = connection.getResponseCode();
			BufferedReader br = new BufferedReader(
					new InputStreamReader((getResponseStream(connection, responseCode))));
			StringBuilder buffer = new StringBuilder();

			String outputString;
			try
			{
				while ((outputString = br.readLine()) != null)
				{
					buffer.append(outputString);
				}
				br.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
			System.out.println(buffer.toString());
			return new Pair<>(responseCode, buffer.toString());
		}
		catch (MalformedURLException ex)
		{
			Log.e(TAG, "postData MalformedURLException: " + ex.getMessage());
			return new Pair<>(HttpsURLConnection.HTTP_BAD_REQUEST, ex.getMessage());
		}
        catch (Exception ex)
        {
            Log.e(TAG, "postData IOException: " + ex.getMessage());
            return new Pair<>(HttpsURLConnection.HTTP_BAD_REQUEST, ex.getMessage());
        }
    }

	/**
	 * Fetches the body as a string with no extra headers, no issuer check and the 30-second
	 * timeout.
	 */
	public String startDownload(String url)
    {
        return startDownload(url, null, false, DEFAULT_TIMEOUT);
    }

	/**
	 * Get data from HTTP connection
	 * @param url URL to connect to
	 * @param timeout timeout that will be set on HttpUrlConnection, for both read and connect
	 * actions
	 * @return Data obtained from the connection
	 */
    public String startDownload(String url, int timeout)
    {
        return startDownload(url, null, false, timeout);
    }

    public String startDownload(String url, Map<String, String> headers)
    {
        return startDownload(url, headers, false, DEFAULT_TIMEOUT);
    }

    /**
     * Returns the body decoded with the platform default charset on 200, and null on 304, any
     * other code or an exception, so a null result alone does not tell an unchanged resource from
     * a failure. Unlike downloadToFile, it leaves mConnection set after 200 or 304 but still
     * disconnects in finally.
     */
    public String startDownload(final String urlStr, final Map<String, String> headers,
			final boolean shouldVerifyCert, final int connectionTimeout)
    {
		String url;
		Log.d(TAG, "startDownload: "+urlStr+" shouldVerifyCert="+shouldVerifyCert+" mWorkWithHttps="+mWorkWithHttps);
		url = getResourcePath(urlStr);
		InputStream inputStream = null;
        StringBuilder result;
        HttpURLConnection urlConnection = null;
		try
		{
            final URL mURL = new URL(url);
            urlConnection = (HttpURLConnection) mURL.openConnection();

            if (mWorkWithHttps && shouldVerifyCert)
            {
            	Log.d(TAG, "SSLException::verifyCertificate");
            	verifyCertificate((HttpsURLConnection) urlConnection, shouldVerifyCert);
            }

			// Fill headers
			if(headers != null)
			{
                for (Map.Entry<String, String> entry : headers.entrySet())
				{
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}

			urlConnection.setConnectTimeout(connectionTimeout);
			urlConnection.setReadTimeout(connectionTimeout);

            urlConnection.connect();
            mResponseCode = urlConnection.getResponseCode();

            if (mResponseCode == HttpsURLConnection.HTTP_NOT_MODIFIED)
            {
                Log.d(TAG, "resource wasn't modified, no need to download");
                mConnection = urlConnection;
                return null;
            }

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                mConnection = urlConnection;
                inputStream = urlConnection.getInputStream();
                result = new StringBuilder();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte data[] = new byte[4096];
                int count;
                mTotal = 0;

                while ((count = inputStream.read(data)) != -1)
                {
                    // Chunks are collected as bytes and decoded once with the default charset, so
                    // a multi-byte character split across chunks stays whole.
                    bytes.write(data, 0, count);
                }
                result.append(bytes.toString());

            }
			else
			{
				Log.e(TAG, "startDownload: Server returned HTTP " + urlConnection.getResponseCode()
						+ " " + urlConnection.getResponseMessage());
				return null;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, "startDownload: " + e.getMessage());
			return null;
		}
		finally
		{
			try
			{
                if (inputStream != null)
                {
                    inputStream.close();
                }
			}
			catch (IOException e)
            {
                // ignored
            }

            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }

        }

        // Only reached after the 200 branch assigned result; every other path has already returned
        // null.
        return result.toString();
    }

    public String startDownload(String url, boolean shouldVerifyCert)
    {
        return startDownload(url, null, shouldVerifyCert, DEFAULT_TIMEOUT);
    }

    /**
     * Delegates with no issuer check, so the saved name has its query stripped.
     */
    public boolean startDownload(String url, String dir)
    {
        return startDownload(url, dir, false);
    }

    public boolean startDownload(String urlStr, String dir, Map<String, String> headers, boolean shouldVerifyCert)
    {
        // The file name is everything after the last slash, query included: for a URL ending in
        // /a/data.zip?v=2 the file is data.zip?v=2, unlike the three-argument overload.
        String destFilePath = dir + "/" + urlStr.substring(urlStr.lastIndexOf('/') + 1);
        return downloadToFile(urlStr, destFilePath, headers, shouldVerifyCert, DEFAULT_TIMEOUT);
    }

    public boolean startDownload(String urlStr, String dir, boolean shouldVerifyCert)
    {
        String destFilePath;
        String file = urlStr.substring(urlStr.lastIndexOf('/') + 1);
        // For a name like data.zip?v=2 the saved name becomes data.zip; a name with no '?' is used
        // as is.
        if (file.contains("?"))
        {
			destFilePath = dir + "/" + file.substring(0, file.indexOf("?")); // remove extra parameters from name of downloaded file.
		}
		else
		{
			destFilePath = dir + "/" + file;
		}

		return downloadToFile(urlStr, destFilePath, null, shouldVerifyCert, DEFAULT_TIMEOUT);
	}
}
