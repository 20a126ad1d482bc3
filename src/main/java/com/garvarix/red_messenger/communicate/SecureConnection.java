/*
 * Opens a TLS socket to Settings.server and Settings.port and hands out streams over that one
 * socket. The socket trusts the certificates in a BKS keystore that ships as a raw resource. start
 * must succeed first; until then every stream getter returns null. close shuts the socket on the
 * calling thread, and closeOnThread shuts it on a new one.
 */
package com.garvarix.red_messenger.communicate;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.garvarix.red_messenger.Crypto;
import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.Settings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SecureConnection {

    Socket socket;
    /**
     * Computed once per instance when the object is built, and used only as the keystore password
     * in start.
     */
    char[] keystorePass = Crypto.decodeMP().toCharArray();

    Context context;

    public SecureConnection(Context context){
        this.context = context;
    }

    /**
     * Returns true once socket is set. With a null context nothing is built, so the result only
     * reflects a socket left by an earlier call. If loading the keystore, setting up TLS or
     * connecting fails, the method throws instead of returning false.
     */
    public boolean start() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, Resources.NotFoundException, IOException, KeyManagementException {
		/*
		 * Load trust store
		 */
        KeyStore keyStore = KeyStore.getInstance("BKS");
        if(context != null) {
            keyStore.load(context.getApplicationContext().getResources().openRawResource(R.raw.keystore),
                    keystorePass);

            // Create trustManager
            String trustAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory trustManager = TrustManagerFactory
                    .getInstance(trustAlgorithm);
            // The trust managers check the server against the keystore's certificates. The key
            // managers passed to the TLS context are null.
            trustManager.init(keyStore);

            // create the context with the protocol 'TLS'
            SSLContext tlsContext = SSLContext.getInstance("TLS");

            // load protocol
            tlsContext.init(null, trustManager.getTrustManagers(),
                    new SecureRandom());

            // create SSL socket
            SSLSocketFactory sslSocketFactory = tlsContext.getSocketFactory();

            // create connection
            socket = sslSocketFactory.createSocket(Settings.server, Settings.port);
			socket.setKeepAlive(true);
            Log.d("secure connection", "Connection etablished");
        }
        return (socket != null);
    }

    public boolean isAlive() {
        return socket != null && socket.isConnected();
    }

    public DataOutputStream getOutputStream() throws Exception {
        DataOutputStream outToServer = null;
        if(socket != null) {
            outToServer = new DataOutputStream(socket.getOutputStream());
        }
        return  outToServer;
    }

    /**
     * The reader buffers bytes ahead of what it returns. Reading the same socket through
     * getInputStream as well can therefore miss bytes held in that buffer. Text is decoded with
     * the platform default charset.
     */
    public BufferedReader getReader() throws Exception {
        BufferedReader inFromServer = null;
        if(socket != null) {
            inFromServer = new BufferedReader(new InputStreamReader(
                    socket.getInputStream()));
        }
        return inFromServer;
    }

    public InputStream getInputStream() throws Exception {
        InputStream inputStream = null;
        if(socket != null) {
            inputStream = socket.getInputStream();

        }
        return inputStream;
    }

    public void close() throws IOException {
        if(socket != null) {
            socket.close();
        }
    }

    /**
     * Closes the socket held at call time on a new thread, so the caller does not wait. An
     * IOException is only printed.
     */
    public void closeOnThread() {
        CloseSocket closeSocket = new CloseSocket(socket);
        closeSocket.start();
    }

    class CloseSocket extends Thread{

        Socket socket;
        public CloseSocket(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                if(socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
