/*
 * Decrypts an incoming text message and passes the plain text to doPost. Once the DH status for
 * the source has reached FINISHED_SUCCESSFULL or beyond, it decrypts with the stored AES key. The
 * second decrypt argument is the partner MAC when a MAC record exists, and the source id
 * otherwise. Before that status, it uses Comm.CryptoMessage.decrypt. Three kinds of AES failure
 * are caught and shown to the user as a notification instead of being thrown.
 */
package com.garvarix.red_messenger.message_handler;

import android.content.Context;
import android.util.Log;

import com.garvarix.red_messenger.BGService;
import com.garvarix.red_messenger.Comm;
import com.garvarix.red_messenger.Message;
import com.garvarix.red_messenger.Notify;
import com.garvarix.red_messenger.Settings;
import com.garvarix.red_messenger.crypt.aes.AES;
import com.garvarix.red_messenger.sql.Types.MAC;

import java.security.InvalidKeyException;

import javax.crypto.AEADBadTagException;
import javax.crypto.IllegalBlockSizeException;

public class TextMessageHandler extends MessageHandler {

    public TextMessageHandler(String source, int type, byte[] content,
                              Context cxt) {
        super(source, type, content, cxt);
    }

    @Override
    public void run() throws Exception {
        Log.d("TextMessaegHandler", "now Decrypting message");
        Message m = new Message(context, type);
        byte[] decryptedContent = null;
        // Status values are compared as ordered numbers: any status at or above
        // FINISHED_SUCCESSFULL selects the AES path, and anything lower selects the CryptoMessage
        // path.
        if (settings.getDHStatusById(source) >= Settings.DHStatus.FINISHED_SUCCESSFULL) {
            AES aes = new AES(AES.AES_DEFAULT_MODE);
            // The AES key is looked up by the source string, but the MAC lookup below parses
            // source as a long. Source must therefore be a decimal id, or Long.valueOf throws
            // NumberFormatException out of run before any decryption.
            byte[] aeskey = settings.readAesKeyById(source);
            Log.d("SecureIO", "decrypting Message from Source: " + source);
            MAC macs = settings.getMacsById(Long.valueOf(source));
            // With a MAC record, the partner MAC is the second decrypt argument; without one, the
            // source id string takes its place.
            if (macs != null) {
                try {
                    // Only IllegalBlockSizeException, InvalidKeyException and AEADBadTagException
                    // are caught; any other exception from decrypt leaves run.
                    decryptedContent = aes.decrypt(aeskey, settings.getMacsById(Long.valueOf(source)).getPartnerMac(), content);
                } catch (IllegalBlockSizeException e) {
                    // Each of the three catches raises the same German notification, titled with
                    // the sender's user name. It lists possible causes, such as a wrong code
                    // entered for the 'Sicherheit erhöhen' option or a failed key exchange, and
                    // suggests repeating that option or refreshing through the lock icon.
                    Notify.newNotification("Entschlüsselungsfehler " + BGService.getUserName(Long.valueOf(source),
                                    context),
                            "Ein fehler ist beim entschlüsseln einer Nachricht entstanden mögliche Ursachen sind:\n"
                                    + "\t- Sie oder ihr gesprächspartner haben bei der 'Sicherheit erhöhen' option " +
                                    "einen Falschen Code eingegeben\n" + "\t- Sie sind opfer eines Man in the middle " +
                                    "Attacks\n" + "\t- ein Fehler ist bei Ihnen oder Ihrem Gesprächspartner " +
                                    "während des Schlüsselaustausches entstanden\n\n"
                                    + "Problemlösungen:\n" + "\t1. Führen Sie 'Sicherheit erhöhen erneut aus' (Auf " +
                                    "das Schloss in der oberen Leiste klicken und Anschließend auf den Schlüssel)\n" +
                                    "\t2. Falls das Problem weiterhin besteht klicken Sie auf das Schloss und klicken" +
                                    " auf den Linken knopf mit den Zwei pfeilen (refresh)", context);
                } catch (InvalidKeyException e) {
                    Notify.newNotification("Entschlüsselungsfehler " + BGService.getUserName(Long.valueOf(source),
                                    context),
                            "Ein fehler ist beim entschlüsseln einer Nachricht entstanden mögliche Ursachen sind:\n"
                                    + "\t- Sie oder ihr gesprächspartner haben bei der 'Sicherheit erhöhen' option " +
                                    "einen Falschen Code eingegeben\n" + "\t- Sie sind opfer eines Man in the middle " +
                                    "Attacks\n" + "\t- ein Fehler ist bei Ihnen oder Ihrem Gesprächspartner " +
                                    "während des Schlüsselaustausches entstanden\n\n"
                                    + "Problemlösungen:\n" + "\t1. Führen Sie 'Sicherheit erhöhen erneut aus' (Auf " +
                                    "das Schloss in der oberen Leiste klicken und Anschließend auf den Schlüssel)\n" +
                                    "\t2. Falls das Problem weiterhin besteht klicken Sie auf das Schloss und klicken" +
                                    " auf den Linken knopf mit den Zwei pfeilen (refresh)", context);
                } catch (AEADBadTagException e) {
                    Notify.newNotification("Entschlüsselungsfehler " + BGService.getUserName(Long.valueOf(source),
                                    context),
                            "Ein fehler ist beim entschlüsseln einer Nachricht entstanden mögliche Ursachen sind:\n"
                                    + "\t- Sie oder ihr gesprächspartner haben bei der 'Sicherheit erhöhen' option " +
                                    "einen Falschen Code eingegeben\n" + "\t- Sie sind opfer eines Man in the middle " +
                                    "Attacks\n" + "\t- ein Fehler ist bei Ihnen oder Ihrem Gesprächspartner " +
                                    "während des Schlüsselaustausches entstanden\n\n"
                                    + "Problemlösungen:\n" + "\t1. Führen Sie 'Sicherheit erhöhen erneut aus' (Auf " +
                                    "das Schloss in der oberen Leiste klicken und Anschließend auf den Schlüssel)\n" +
                                    "\t2. Falls das Problem weiterhin besteht klicken Sie auf das Schloss und klicken" +
                                    " auf den Linken knopf mit den Zwei pfeilen (refresh)", context);
                }

            } else {
                // Same error handling as the MAC branch; only the second decrypt argument differs.
                try {
                    decryptedContent = aes.decrypt(aeskey, source, content);
                } catch (IllegalBlockSizeException e) {
                    Notify.newNotification("Entschlüsselungsfehler " + BGService.getUserName(Long.valueOf(source),
                                    context),
                            "Ein fehler ist beim entschlüsseln einer Nachricht entstanden mögliche Ursachen sind:\n"
                                    + "\t- Sie oder ihr gesprächspartner haben bei der 'Sicherheit erhöhen' option " +
                                    "einen Falschen Code eingegeben\n" + "\t- Sie sind opfer eines Man in the middle " +
                                    "Attacks\n" + "\t- ein Fehler ist bei Ihnen oder Ihrem Gesprächspartner " +
                                    "während des Schlüsselaustausches entstanden\n\n"
                                    + "Problemlösungen:\n" + "\t1. Führen Sie 'Sicherheit erhöhen erneut aus' (Auf " +
                                    "das Schloss in der oberen Leiste klicken und Anschließend auf den Schlüssel)\n" +
                                    "\t2. Falls das Problem weiterhin besteht klicken Sie auf das Schloss und klicken" +
                                    " auf den Linken knopf mit den Zwei pfeilen (refresh)", context);
                } catch (InvalidKeyException e) {
                    Notify.newNotification("Entschlüsselungsfehler " + BGService.getUserName(Long.valueOf(source),
                                    context),
                            "Ein fehler ist beim entschlüsseln einer Nachricht entstanden mögliche Ursachen sind:\n"
                                    + "\t- Sie oder ihr gesprächspartner haben bei der 'Sicherheit erhöhen' option " +
                                    "einen Falschen Code eingegeben\n" + "\t- Sie sind opfer eines Man in the middle " +
                                    "Attacks\n" + "\t- ein Fehler ist bei Ihnen oder Ihrem Gesprächspartner " +
                                    "während des Schlüsselaustausches entstanden\n\n"
                                    + "Problemlösungen:\n" + "\t1. Führen Sie 'Sicherheit erhöhen erneut aus' (Auf " +
                                    "das Schloss in der oberen Leiste klicken und Anschließend auf den Schlüssel)\n" +
                                    "\t2. Falls das Problem weiterhin besteht klicken Sie auf das Schloss und klicken" +
                                    " auf den Linken knopf mit den Zwei pfeilen (refresh)", context);
                } catch (AEADBadTagException e) {
                    Notify.newNotification("Entschlüsselungsfehler " + BGService.getUserName(Long.valueOf(source),
                                    context),
                            "Ein fehler ist beim entschlüsseln einer Nachricht entstanden mögliche Ursachen sind:\n"
                                    + "\t- Sie oder ihr gesprächspartner haben bei der 'Sicherheit erhöhen' option " +
                                    "einen Falschen Code eingegeben\n" + "\t- Sie sind opfer eines Man in the middle " +
                                    "Attacks\n" + "\t- ein Fehler ist bei Ihnen oder Ihrem Gesprächspartner " +
                                    "während des Schlüsselaustausches entstanden\n\n"
                                    + "Problemlösungen:\n" + "\t1. Führen Sie 'Sicherheit erhöhen erneut aus' (Auf " +
                                    "das Schloss in der oberen Leiste klicken und Anschließend auf den Schlüssel)\n" +
                                    "\t2. Falls das Problem weiterhin besteht klicken Sie auf das Schloss und klicken" +
                                    " auf den Linken knopf mit den Zwei pfeilen (refresh)", context);
                }
            }
        } else {
            // Until the DH exchange has finished, decryption goes through Comm.CryptoMessage with
            // the source and the message type.
            Comm comm = new Comm(context);
            decryptedContent = comm.new CryptoMessage().decrypt(source,
                    content, type);
        }
        // This content is a new local String that shadows the content field for the rest of run.
        // It is built from decryptedContent, which is still null if a decrypt failure was caught
        // above.
        String content = new String(decryptedContent, Settings.CHARSET);
        m.setText(content);
        m.setSource(source);
        // doPost reads both text and source, and parses the source as a number for the saving and
        // notification paths.
        doPost(m);
    }
}
