/*
 * Handles incoming AES key-test messages that check whether both sides of a finished
 * Diffie-Hellman exchange hold the same AES key. onReciveAESMessage reads a type and length
 * header, then acts on the type. A server request compares the control bytes with the stored test
 * value. A client request decrypts the bytes, stores them and answers with a client response, and
 * a client response decrypts the bytes and compares them. Each path records the outcome as a DH
 * status in Settings under the source id, and only the server-request path also broadcasts the
 * result through sendResult.
 */
package com.garvarix.red_messenger.KeyExchange;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garvarix.red_messenger.Settings;
import com.garvarix.red_messenger.communicate.SecureIO;
import com.garvarix.red_messenger.crypt.aes.AES;
import com.garvarix.red_messenger.exceptions.Exceptions;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class AESTESTER {

    /**
     * Expects content laid out as a 4-byte type, a 4-byte length and then that many control bytes.
     * A shorter buffer makes ByteBuffer throw BufferUnderflowException, and a negative length
     * fails when the array is allocated. A type that matches no case is ignored and no status
     * changes.
     */
    public static void onReciveAESMessage(String source, Settings settings, byte[] content, Context context) throws Exceptions.InvalidCredentialsException, Exception {


        boolean result = true;

        Log.d("AESTESTER", "onReciveAESMessage parsing payload");
        ByteBuffer bb = ByteBuffer.wrap(content);
        AES aes = new AES(AES.AES_DEFAULT_MODE);
        // The key is read before the type is known because both decrypting branches need it; the
        // server-request branch does not use it.
        final byte[] aeskey = settings.readAesKeyById(source);

        // ByteBuffer.wrap reads big-endian, so the header bytes 00 00 00 05 give a length of 5.
        int type = bb.getInt();
        int len = bb.getInt();

        Log.d("AESTESTER", "onReciveAESMessage type=" + type);

        byte[] controlBytes;
        //dependin on the type direction will change
        switch (type) {
            case SecureIO.AESTEST.SERVER_REQUEST:
                controlBytes = new byte[len];
                bb.get(controlBytes);

                // In this branch the control bytes are compared as they arrive, without
                // decryption, against the value stored for the source.
                final byte[] savedControlBytes = settings.getTestValueById(source);

                Log.d("AESTESTER", "onReciveAESMessage type 0 testing values");

                //comparing Values
                result = controlValuesMatch(controlBytes, savedControlBytes);

                if (result) {
                    // For the server placeholder id a match leaves the status unchanged, while a
                    // mismatch below sets ON_ERROR for any source.
                    if (!source.equals("<server>")) {
                        settings.setDHStatusById(source, Settings.DHStatus.FINISHED_SUCCESSFULL);
                    }

                    Log.d("AESTESTER", " onReciveAESMessage type: " + type + " source: " + source + "successfull");
                    //aeskeyexchange is finished.
                } else {
                    Log.d("AESTESTER", " onReciveAESMessage type: " + type + " source: " + source + "failed");
                    settings.setDHStatusById(source, Settings.DHStatus.ON_ERROR);
                }

                //send result to ui
                sendResult(result, source, context);

                break;
            case SecureIO.AESTEST.CLIENT_REQUEST:
                Log.d("AESTESTER", " onReciveAESMessage type: " + type + " source: " + source + " decode control Bytes");
                controlBytes = new byte[len];
                bb.get(controlBytes);

                Log.d("AESTESTER", "recived encrypted testValue CIPHER: " + byteArrToHexString(controlBytes));

                Log.d("AESTESTER", " onReciveAESMessage type: " + type + " source: " + source + " decrypt control Bytes");
                // The bytes are decrypted with the key stored for this source, and the plaintext
                // is saved under the source id before the reply is sent.
                final byte[] decryptedPayload = aes.decrypt(aeskey, source, controlBytes);
                Log.d("AESTESTER", " onReciveAESMessage type: " + type + " source: " + source + " save decrypted control Bytes");
                settings.saveTestValueById(source, decryptedPayload);

                // Runs when the reply send finishes and turns its boolean into
                // FINISHED_SUCCESSFULL or ON_ERROR. Until then the status stays
                // PREPARE_KEYTEST_RESPONSE, which is set just before sending.
                SecureIO.ResultHandler r = new SecureIO.ResultHandler() {
                    @Override
                    public void onResult(boolean result) {
                        Log.d("AESTESTER", " onReciveAESMessage type: " + type + " target=source: " + source + " sending response result: " + result);
                        if (result) {
                            settings.setDHStatusById(source, Settings.DHStatus.FINISHED_SUCCESSFULL);
                        } else {
                            settings.setDHStatusById(source, Settings.DHStatus.ON_ERROR);
                        }
                    }
                };

                //send request with decrypted payload as result
                Log.d("AESTESTER", " onReciveAESMessage type: " + type + " target=source: " + source + " sending response");
                SecureIO secureIO = new SecureIO();
                settings.setDHStatusById(source, Settings.DHStatus.PREPARE_KEYTEST_RESPONSE);

                SecureIO.AESTEST aesTest = secureIO.new AESTEST(SecureIO.AESTEST.CLIENT_RESPONSE, source, context, r);
                aesTest.send();
                break;
            case SecureIO.AESTEST.CLIENT_RESPONSE:
                controlBytes = new byte[len];
                bb.get(controlBytes);
                // Here the reply is decrypted first and then compared with the test value saved
                // for this source.
                controlBytes = aes.decrypt(aeskey, source, controlBytes);
                final byte[] savedControlBytes2 = settings.getTestValueById(source);

                Log.d("AESTESTER", "onReciveAESMessage type=" + type + " testing values");
                //comparing Values
                result = controlValuesMatch(controlBytes, savedControlBytes2);

                if (result) {
                    Log.d("AESTESTER", " onReciveAESMessage type: " + type + " source: " + source + "successfull");
                    //aeskeyexchange is finished.
                    settings.setDHStatusById(source, Settings.DHStatus.FINISHED_SUCCESSFULL);
                } else {
                    Log.d("AESTESTER", " onReciveAESMessage type: " + type + " RESPONSE  source: " + source + "failed");
                    settings.setDHStatusById(source, Settings.DHStatus.ON_ERROR);
                }

                break;
        }

    }

    /**
     * Returns false when either array is null or the saved value is empty, so an empty stored
     * value never counts as a match. Otherwise MessageDigest.isEqual requires equal lengths and
     * identical bytes.
     */
    private static boolean controlValuesMatch(byte[] received, byte[] saved) {
        if (received == null || saved == null || saved.length == 0) {
            return false;
        }
        return MessageDigest.isEqual(received, saved);
    }

    /**
     * Each byte becomes two uppercase hex digits followed by two spaces, and negative bytes print
     * in unsigned form, so {0x0A, (byte)0xFF} gives 0A  FF  with trailing spaces.
     */
    private static String byteArrToHexString(byte[] data) {

        StringBuffer result = new StringBuffer();
        for (byte d : data) {
            result.append(java.lang.String.format("%02X ", d));
            result.append(" ");
        }

        return result.toString();
    }

    private static void sendResult(boolean result, String source, Context context) {


        // Sent as a local broadcast, so only receivers in this app process registered for
        // AESTEST_FINISH get the source id and the boolean result.
        Intent intent = new Intent("AESTEST_FINISH");
        intent.putExtra("Source", source);
        intent.putExtra("AESTEST_RESULT", result);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
