package com.garvarix.red_messenger.sql.tables;

/**
 * Holds no fields or methods, and CreateTables does not list it.
 */
public class AcceptedContacts {
}
