/*
 * Permission kinds checked per object, each mapped to a one-character symbol. Case matters: 'A'
 * and 'a' belong to different credentials.
 */
package com.alvotro.skm.fw.security;

public enum Credential {

    CREDENTIAL_OBJ_SETUP('S'),
    CREDENTIAL_OBJ_CONTROL('C'),
    CREDENTIAL_ELOG_QUERY('v'),
    CREDENTIAL_ELOG_CREATE('a'),
    CREDENTIAL_ELOG_UPDATE('e'),
    CREDENTIAL_ACCESS_LIVE('L'),
    CREDENTIAL_ACCESS_ARCHIVE('A');

    private char symbol;
    
    private Credential(char symbol) {
        this.symbol = symbol;
    }
    
    public char getSymbol() {
        return this.symbol;
    }
}
