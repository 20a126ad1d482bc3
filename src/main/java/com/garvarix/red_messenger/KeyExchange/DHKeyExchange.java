/*
 * Runs the Diffie-Hellman key exchange with the server or with another user, then starts the AES
 * key test. sendDHRequest creates DH values, stores a, G and P under the target id and sends the
 * request. When the reply arrives, onReciveDHIOORespnseFromServer or onReciveDHIOOperation reload
 * those stored values, read the peer value B and recover an AES key; a 32-byte key is saved and
 * checked through startAESTEST. Incoming requests from numeric user ids are answered through
 * sendDHResponse, which downloads the DH payload from the server. Progress is kept as a DH status
 * per id in Settings, which dhAmpel maps to lock icons.
 */
package com.garvarix.red_messenger.KeyExchange;

import android.content.Context;
import android.util.Log;

import com.garvarix.red_messenger.Message;
import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.Settings;
import com.garvarix.red_messenger.communicate.SecureIO;
import com.garvarix.red_messenger.crypt.Util.Base64;
import com.garvarix.red_messenger.crypt.cryptTest.Client;
import com.garvarix.red_messenger.crypt.hash.HashGen;
import com.garvarix.red_messenger.exceptions.Exceptions;
import com.garvarix.red_messenger.sql.Types.Contact;
import com.garvarix.red_messenger.sql.Types.DHValues;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class DHKeyExchange {

    /**
     * Id used for the server in Settings lookups and status updates, and the value startAESTEST
     * maps to a server key test.
     */
    public static final String ServerTarget = "<server>";
    Context context;
    /**
     * Built once from the constructor's context and used by every instance method here.
     */
    Settings settings;

    public DHKeyExchange(Context context) {
        this.context = context;
        settings = new Settings(context);
    }

    /**
     * The target is either ServerTarget or a numeric user id; any other string makes Long.valueOf
     * throw NumberFormatException before anything is stored. Returns whatever DHIO.send returns,
     * and rh is handed to the DHIO.
     */
    public boolean sendDHRequest(String target, final SecureIO.ResultHandler rh) throws Exceptions.InvalidCredentialsException, Exception {
        Client client = new Client(settings.getID());
        client.setOwnRSARsaKey(settings.loadCurrentRSAKey());

        if (target.equals(ServerTarget)) {
            //get server Public RSA Key
            Log.d("sendDHRequest", "loadPublicKey - Server");
            client.setTargetPublicKey(settings.getServerPublicRsaKey().getPublicKey());

            Log.d("sendDHRequest", "initDiffie() using RSA KEY: " + settings.getServerPublicRsaKey().toString());
        } else {
            Log.d("sendDHRequest", "loadPublicKey - " + target);
            client.setTargetPublicKey(settings.getRsaKeyById(Long.valueOf(target)).getPublicKey());

            Log.d("sendDHRequest", "initDiffie() using RSA KEY: " + settings.getRsaKeyById(Long.valueOf(target)).getPublicKey().toString());
        }


        // Runs after both RSA keys are set and produces the a, G and P read back just below.
        client.initDiffie();

        Log.d("sendDHRequest", "saveDiffie values()");

        DHValues dhValues = new DHValues(client.geta(), client.getG(), client.getP(), Settings.IDCONVERT.stringToLong(target));

        // Saved before sending because the response handlers rebuild the client from these values
        // with getDHValuesById under the same id.
        settings.saveDHValuesById(dhValues, target);

        Log.d("sendDHRequest", "starting conversation");

        SecureIO secureIO = new SecureIO();
        SecureIO.DHIO dhIO = secureIO.new DHIO(new SecureIO.SendDHRequest(client), context, rh, target);
        return (dhIO.send());
    }


    /**
     * Reads the request payload as a 4-byte type, a 4-byte length and that many bytes, and
     * compares them with the digest from getHash of a fixed marker string. It then starts the DH
     * payload download from the request's source. Returns true whenever it completes without
     * throwing.
     */
    public boolean sendDHResponse(String target, SecureIO.ResultHandler rh, final Message requestMessage) throws Exceptions.InvalidCredentialsException, Exception {
        boolean result = true;

        Log.d("DHKeyExchange", "sendDHResponse read payload in Request message");
        // The message text is Base64-decoded again here, separately from the buffer the caller
        // already read.
        byte[] payload = Base64.decode(requestMessage.getText(), 0);

        ByteBuffer bb = ByteBuffer.wrap(payload);

        // skip type
        bb.getInt();
        int length = bb.getInt();

        payload = new byte[length];
        bb.get(payload);

        if (Arrays.equals(payload, getHash("download_content_from_server"))) {
            Log.d("DHKeyExchange", "sendDHResponse payload accepted");
        } else {
            Log.d("DHKeyExchange", "sendDHResponse payload not accepted");
        }

        Log.d("DHKeyExchange", "sendDHResponse downloading DHValues");

        // Called when downloadDHPayload finishes; it logs the source and changes no status.
        SecureIO.ResultHandler r = new SecureIO.ResultHandler() {
            @Override
            public void onResult(boolean result) {
                Log.d("DHKeyExchange", "DH payload download finished" + requestMessage.getSource());
            }
        };

        SecureIO.downloadDHPayload(context, requestMessage.getSource(), r);


        return result;
    }

    /**
     * Handles a direct server reply whose payload starts with a 4-byte type. For sendDHResponse, a
     * 4-byte length and that many bytes of B follow. Relies on the DH values an earlier
     * sendDHRequest stored for ServerTarget. Any other type is only logged.
     */
    public void onReciveDHIOORespnseFromServer(final byte[] payload) throws Exception {
        Log.d("DHKeyExchange", " onReciveDHIOORespnseFromServer handle direct response");
        Log.d("DHKeyExchange", " onReciveDHIOORespnseFromServer decode content");
        ByteBuffer byteBuffer = ByteBuffer.wrap(payload);

        int type = byteBuffer.getInt();

        switch (type) {
            case SecureIO.DHIOOperation.sendDHResponse:
                Log.d("DHKeyExchange", "onReciveDHIOOperation extract lengths");
                int blen = byteBuffer.getInt();

                Log.d("DHKeyExchange", "onReciveDHIOOperation extract B");
                byte[] B = new byte[blen];
                byteBuffer.get(B);


                Log.d("DHKeyExchange", "onReciveDHIOOperation Load DH Values");
                DHValues dhValues = settings.getDHValuesById(ServerTarget);
                BigInteger a, G, P;
                a = dhValues.geta();
                G = dhValues.getG();
                P = dhValues.getP();

                Client client = new Client(settings.getID());
                client.setOwnRSARsaKey(settings.loadCurrentRSAKey());
                client.setTargetPublicKey(settings.getServerPublicRsaKey().getPublicKey());

                // The client is rebuilt from the stored G, P and a rather than from fresh values,
                // so it continues the exchange sendDHRequest started.
                client.setG(G);
                client.setP(P);
                client.init(a);

                Log.d("DHKeyExchange", "onReciveDHIOOperation parse B into client");

                //set B value to client & decrypt AESKEY
                final byte[] aeskey = client.setDecryptedDiffieResponse(B);

                // Only a non-null key of exactly 32 bytes (256 bits) is saved and tested. A null
                // or other-sized result is only logged and leaves the status unchanged.
                if (aeskey != null) {
                    if (aeskey.length == 32) {
                        Log.d("DHKeyExchange", "source: " + ServerTarget + " save aesKey len: " + aeskey.length);
                        settings.saveAesKeyById(ServerTarget, aeskey);

                        SecureIO.ResultHandler rs = new SecureIO.ResultHandler() {
                            @Override
                            public void onResult(boolean result) {
                                settings.setDHStatusById(ServerTarget, Settings.DHStatus.WAITING_FOR_KEYTEST_RESPONSE);
                            }
                        };


                        try {
                            // The status becomes PREPARE_KEYTEST_REQUEST before sending and moves
                            // to WAITING_FOR_KEYTEST_RESPONSE only when rs runs, whatever boolean
                            // it receives. If startAESTEST throws, the error is logged rather than
                            // rethrown, and the status stays PREPARE_KEYTEST_REQUEST.
                            settings.setDHStatusById(ServerTarget, Settings.DHStatus.PREPARE_KEYTEST_REQUEST);
                            startAESTEST(ServerTarget, rs);
                        } catch (Exceptions.InvalidCredentialsException ex) {
                            Log.e("DHKeyExchange", "Error aeskey", ex);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("DHKeyExchange", "Error aeskey", e);
                        }
                    } else {
                        Log.d("DHKeyExchange", "DH Key exchange failed - incorrect size");
                    }

                } else {
                    Log.d("DHKeyExchange", "DH Key exchange failed");
                }
                break;
            default:
                Log.d("DHKeyExchange", " onReciveDHIOORespnseFromServer wrong type");
        }
    }

    /**
     * Dispatches a DH message whose Base64 text starts with a 4-byte type; sendDHRequest and
     * sendDHResponse are handled and other types are ignored.
     */
    public void onReciveDHIOOperation(final Message message) throws Exceptions.InvalidCredentialsException, Exception {
        Log.d("DHKeyExchange", "onReciveDHIOOperation starting");
        String source = message.getSource();

        byte[] payload = Base64.decode(message.getText(), 0);


        ByteBuffer byteBuffer = ByteBuffer.wrap(payload);

        Log.d("DHKeyExchange", "onReciveDHIOOperation extract type");
        int type = byteBuffer.getInt();
        Log.d("DHKeyExchange", "onReciveDHIOOperation type=" + type);
        switch (type) {
            case SecureIO.DHIOOperation.sendDHRequest:

                SecureIO.ResultHandler r1 = new SecureIO.ResultHandler() {
                    @Override
                    public void onResult(boolean result) {
                        //TODO: Do you anything when finished ???
                    }
                };


                // The source must be numeric or Long.valueOf throws. The contact is added only
                // when no stored contact has the same id, so repeated requests do not add it
                // twice.
                Contact c = new Contact(Long.valueOf(message.getSource()));
                boolean ok = true;
                for (Contact cc : settings.getContacts()) {
                    if (cc.getID() == c.getID()) {
                        ok = false;
                    }
                }
                if (ok) {
                    settings.addContact(c);
                }


                // The status becomes PREPARE_SENDING_RESPONSE before sendDHResponse starts the
                // download; r1 does nothing when called.
                settings.setDHStatusById(message.getSource(), Settings.DHStatus.PREPARE_SENDING_RESPONSE);
                sendDHResponse(message.getSource(), r1, message);

                break;
            case SecureIO.DHIOOperation.sendDHResponse:
                Log.d("DHKeyExchange", "onReciveDHIOOperation extract lengths");
                // The length of B comes from the 4-byte field after the type; a length beyond the
                // remaining bytes makes get throw BufferUnderflowException.
                int blen = byteBuffer.getInt();

                Log.d("DHKeyExchange", "onReciveDHIOOperation extract B");
                byte[] B = new byte[blen];
                byteBuffer.get(B);


                Log.d("DHKeyExchange", "onReciveDHIOOperation Load DH Values");
                DHValues dhValues = settings.getDHValuesById(source);
                BigInteger a, G, P;
                a = dhValues.geta();
                G = dhValues.getG();
                P = dhValues.getP();

                Client client = new Client(settings.getID());

                final byte[] aeskey;
                // For the server, B goes through setDecryptedDiffieResponse. For a user, the own
                // RSA key and that user's public key are loaded first, and B goes through
                // rsaDecryptDiffieResponse.
                if (source.equals(DHKeyExchange.ServerTarget)) {
                    client.setTargetPublicKey(settings.getServerPublicRsaKey().getPublicKey());
                    client.setG(G);
                    client.setP(P);
                    client.init(a);

                    Log.d("DHKeyExchange", "onReciveDHIOOperation parse B into client");

                    //set B value to client & decrypt AESKEY
                    aeskey = client.setDecryptedDiffieResponse(B);

                } else {
                    client.setOwnRSARsaKey(settings.loadCurrentRSAKey());

                    client.setTargetPublicKey(settings.getRsaKeyById(Long.valueOf(source)).getPublicKey());
                    client.setG(G);
                    client.setP(P);
                    client.init(a);

                    Log.d("DHKeyExchange", "onReciveDHIOOperation parse B into client");

                    //set B value to client & decrypt AESKEY
                    aeskey = client.rsaDecryptDiffieResponse(B);
                }


                // Same 32-byte rule and status sequence as the server path:
                // PREPARE_KEYTEST_REQUEST, then WAITING_FOR_KEYTEST_RESPONSE from rs, with
                // startAESTEST errors logged and not rethrown.
                if (aeskey != null) {
                    if (aeskey.length == 32) {
                        Log.d("DHKeyExchange", "source: " + source + " save aesKey len: " + aeskey.length);
                        settings.saveAesKeyById(source, aeskey);

                        SecureIO.ResultHandler rs = new SecureIO.ResultHandler() {
                            @Override
                            public void onResult(boolean result) {
                                settings.setDHStatusById(message.getSource(), Settings.DHStatus.WAITING_FOR_KEYTEST_RESPONSE);
                            }
                        };


                        try {
                            settings.setDHStatusById(message.getSource(), Settings.DHStatus.PREPARE_KEYTEST_REQUEST);
                            startAESTEST(source, rs);
                        } catch (Exceptions.InvalidCredentialsException ex) {
                            Log.e("DHKeyExchange", "Error aeskey", ex);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("DHKeyExchange", "Error aeskey", e);
                        }
                    } else {
                        Log.d("DHKeyExchange", "DH Key exchange failed - incorrect size");
                    }

                } else {
                    Log.d("DHKeyExchange", "DH Key exchange failed");
                }
                break;
            default:

        }
    }

    /**
     * Picks the test type from the target. ServerTarget sends SERVER_REQUEST, and a string of one
     * or more digits such as 42 sends CLIENT_REQUEST. Anything else, an empty string included, is
     * only logged, and rs is never called.
     */
    private void startAESTEST(String target, SecureIO.ResultHandler rs) throws Exceptions.InvalidCredentialsException, Exception {

        SecureIO secureIO = new SecureIO();

        if (target.equals(ServerTarget)) {
            SecureIO.AESTEST aesTest = secureIO.new AESTEST(SecureIO.AESTEST.SERVER_REQUEST, target, context, rs);
            aesTest.send();
        } else if (target.matches("^[0-9]+$")) {
            SecureIO.AESTEST aesTest = secureIO.new AESTEST(SecureIO.AESTEST.CLIENT_REQUEST, target, context, rs);
            aesTest.send();
        } else {
            Log.d("DHKeyExchange", "invalid target");
        }
    }

    /**
     * Hashes the string with the HashGen instance selected by HashGen.sha256; sendDHResponse
     * compares the request payload with this digest of its marker string.
     */
    public byte[] getHash(String s) throws NoSuchAlgorithmException {

        HashGen Hash = HashGen.getInstance(HashGen.sha256);
        return Hash.genHash(s);
    }

    /**
     * Maps the stored DH status of an id to a lock drawable. Errors and unknown values give
     * lockerror, and request and response steps give lockred. Key-test and security-plus request
     * or response steps give lockorange, FINISHED_SUCCESSFULL gives lockyellow, and
     * SECURITY_PLUS_FINISHED gives lockgreen.
     */
    public static class dhAmpel {
        public static int getStatusAmpelResId(Context context, String id) {
            // Every branch of the switch, default included, overwrites this starting value.
            int resId = R.drawable.lockred;
            Settings settings = new Settings(context);
            int status = settings.getDHStatusById(id);

            switch (status) {
                case Settings.DHStatus.ON_ERROR:
                    resId = R.drawable.lockerror;
                    break;
                case Settings.DHStatus.NOTHING_DONE:
                case Settings.DHStatus.PREPARE_SENDING_REQUEST:
                case Settings.DHStatus.SENDING_REQUEST:
                case Settings.DHStatus.PREPARE_SENDING_RESPONSE:
                case Settings.DHStatus.SENDING_RESPONSE:
                case Settings.DHStatus.WAITING_FOR_RESPONSE:
                    resId = R.drawable.lockred;
                    break;
                case Settings.DHStatus.PREPARE_KEYTEST_REQUEST:
                case Settings.DHStatus.SENDING_KEYTEST_REQUEST:
                case Settings.DHStatus.PREPARE_KEYTEST_RESPONSE:
                case Settings.DHStatus.SENDING_KEYTEST_RESPONSE:
                case Settings.DHStatus.WAITING_FOR_KEYTEST_RESPONSE:
                    resId = R.drawable.lockorange;
                    break;
                case Settings.DHStatus.FINISHED_SUCCESSFULL:
                    resId = R.drawable.lockyellow;
                    break;
                case Settings.DHStatus.SECURITY_PLUS_REQUEST:
                case Settings.DHStatus.SECURITY_PLUS_RESPONSE:
                    resId = R.drawable.lockorange;
                    break;
                case Settings.DHStatus.SECURITY_PLUS_FINISHED:
                    resId = R.drawable.lockgreen;
                    break;

                default:
                    resId = R.drawable.lockerror;
            }
            return resId;
        }
    }

}
