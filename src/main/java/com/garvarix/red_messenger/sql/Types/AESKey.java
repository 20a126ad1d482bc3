/*
 * Pairs AES key bytes with the partner's contact ID; the array is kept and returned as given,
 * without copying.
 */
package com.garvarix.red_messenger.sql.Types;

public class AESKey {
    private byte[] aesKey;
    private long partnerID;

    public AESKey(byte[] aesKey,long partnerID) {
        this.aesKey=aesKey;
        this.partnerID=partnerID;
    }


    public byte[] getAESKey() {
        return aesKey;
    }

    public long getPartnerID() {
        return partnerID;
    }
}
