package com.garvarix.red_messenger.sql.Types;

import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * La classe conteneur des données de la table DHExchangeValues ,
 * ceci sert à methode getItem() dans cette table ainsi que à création
 * d'un Fully-Koviertes Kommando avec les données Diffie-Hellman
 * Dans le partie crypto le code devra interpreter les données de
 * cette classe via la proprieté .toByteArray()
 * Au contraire avec le proprieté .DHValues(BigInteger a, BigInteger G,BigInteger P,long target)
 * le code peut injecter les données à la table DHExchangeValues
 */

public class DHValues {
    private BigInteger a, G, P;
    private long target;
/**
 * Fournir les données crypto avec cette propiété
 */
    public DHValues(BigInteger a, BigInteger G,BigInteger P,long target) {
        this.a=a;
        this.G=G;
        this.P=P;
        this.target=target;
    }

    /**
     * Extrai les données crypto du FKK Byte Array
     * @param message le byte array d'un FKK
     * @param target le ID de la target contact
     */
    public DHValues(byte[] message, long target) {
        // Layout is three big-endian int lengths for a, G and P, then their bytes in that same
        // order, giving 12 header bytes. Bytes after P are ignored.
        ByteBuffer bb = ByteBuffer.wrap(message);
        this.target=target;

        // Input shorter than 12 bytes throws BufferUnderflowException here.
        int alength=bb.getInt();
        int Glength =bb.getInt();
        int Plength =bb.getInt();

        byte[] a = readBytes(bb, alength);
        byte[] G = readBytes(bb, Glength);
        byte[] P = readBytes(bb, Plength);

        // Bytes are read as two's complement, matching toByteArray. A length of 0 makes BigInteger
        // throw NumberFormatException.
        this.a = new BigInteger(a);
        this.G = new BigInteger(G);
        this.P = new BigInteger(P);
    }

    private static byte[] readBytes(ByteBuffer bb, int length) {
        // A negative length, or one larger than what remains, throws before anything is allocated.
        if (length < 0 || length > bb.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] data = new byte[length];
        bb.get(data);
        return data;
    }

    public BigInteger geta() {
        return a;
    }

    public BigInteger getG() {
        return G;
    }

    public BigInteger getP() {
        return P;
    }

    public long getTarget() {
        return target;
    }

    public int getalength() {
        return a.toByteArray().length;
    }

    public int getGlength() {
        return G.toByteArray().length;
    }

    public int getPlength() {
        return P.toByteArray().length;
    }

    public int length(){
        // A 12-byte header plus the three encodings; for example, a=256, G=1 and P=257 bytes give
        // 12+256+1+257=526.
        return 3*4+getalength()+getGlength()+getPlength();
    }

    /**
     * Transforme les données crypto en Byte Array FKK
     * @return Byte Array to be embedded in FKK
     */
    public byte[] toByteArray(){
        byte[] a=geta().toByteArray();
        byte[] G=getG().toByteArray();
        byte[] P=getP().toByteArray();

        int alength=a.length;
        int Glength=G.length;
        int Plength=P.length;

        // length() re-encodes the same values, so the buffer is filled exactly and array() returns
        // no spare bytes.
        ByteBuffer bb = ByteBuffer.allocate(length());

        bb.putInt(alength);
        bb.putInt(Glength);
        bb.putInt(Plength);
        bb.put(a);
        bb.put(G);
        bb.put(P);
        return bb.array();

    }

}
