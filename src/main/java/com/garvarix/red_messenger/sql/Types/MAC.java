/*
 * Holds one MACs table entry: this side's MAC text, the partner's MAC text, the partner's contact
 * ID and a type code.
 */
package com.garvarix.red_messenger.sql.Types;

/**
 * La classe contenaire pour les données de la table MACs.
 */

public class MAC {
    private String myMAC, partnerMAC;
    private long partnerID;
    private int type;
    /**
     * Type codes for the type field; MAC_TYPE_NONE sits at -1, outside the 0 to 2 range of the
     * other three.
     */
    public static final int MAC_TYPE_NONE = -1;
    public static final int MAC_TYPE_CODE = 0;
    public static final int MAC_TYPE_PASS = 1;
    public static final int MAC_TYPE_QR = 2;


    public MAC(int type, String myMAC, String partnerMAC, long partnerID){
        this.myMAC=myMAC;
        this.partnerID=partnerID;
        this.partnerMAC=partnerMAC;
        this.type=type;
    }

    public String getMyMac(){
        return myMAC;
    }

    public String getPartnerMac(){
        return partnerMAC;
    }

    public long getPartnerID(){
        return partnerID;
    }
    public int getType(){
        return type;
    }
}
