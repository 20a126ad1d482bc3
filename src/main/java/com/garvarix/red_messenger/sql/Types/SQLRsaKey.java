/*
 * Extends RsaKey with the owner's contact ID. The four constructors take the owner either as a
 * Contact, of which only the ID is kept, or as a raw ID. They take the six key values either as
 * BigIntegers or as byte arrays, which are turned into BigIntegers before reaching the RsaKey
 * constructor.
 */
package com.garvarix.red_messenger.sql.Types;

import com.garvarix.red_messenger.annotations.Doku;
import com.garvarix.red_messenger.crypt.rsa.keyManagement.RsaKey;

import java.math.BigInteger;
import java.sql.Date;

@Doku.Author
@Doku.ClassDoku(Class = "SQLRsaKey",
        Description = "extends RsaKey and add's owner,timestamp getter,setter",
        lastModified = "26.10.2014")
public class SQLRsaKey extends RsaKey {
    private long owner;
    private Date timestamp ;

    public SQLRsaKey(Contact owner,BigInteger N,BigInteger phi,BigInteger e,BigInteger d,BigInteger primOne, BigInteger primTwo) {
        super(N, phi, e, d, primOne, primTwo);
        this.owner = owner.getID();
    }

    public SQLRsaKey(long owner,BigInteger N,BigInteger phi,BigInteger e,BigInteger d,BigInteger primOne, BigInteger primTwo) {
        super(N, phi, e, d, primOne, primTwo);
        this.owner = owner;
    }

    /**
     * Each array is read as big-endian two's complement, so an array whose first byte has its high
     * bit set gives a negative value; arrays produced by BigInteger.toByteArray convert back
     * exactly.
     */
    public SQLRsaKey(long owner,byte[] N,byte[] phi,byte[] e,byte[] d, byte[] primOne, byte[] primTwo) {
        super(new BigInteger(N), new BigInteger(phi),
                new BigInteger(e), new BigInteger(d),
                new BigInteger(primOne), new BigInteger(primTwo));
        this.owner = owner;
    }

    public SQLRsaKey(Contact owner,byte[] N,byte[] phi,byte[] e,byte[] d, byte[] primOne, byte[] primTwo) {
        super(new BigInteger(N), new BigInteger(phi),
                new BigInteger(e), new BigInteger(d),
                new BigInteger(primOne), new BigInteger(primTwo));
        this.owner = owner.getID();
    }

    public long getOwner(){
        return this.owner;
    }

    private void setTimestamp(Date stamp){
    }
    public Date getTimestamp(){
        return this.timestamp;
    }
}
