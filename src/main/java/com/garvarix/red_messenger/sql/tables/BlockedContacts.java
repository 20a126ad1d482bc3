package com.garvarix.red_messenger.sql.tables;

import com.garvarix.red_messenger.annotations.Doku;

/**
 * Not a SqlTable, so CreateTables creates no table for it.
 */
@Doku.Author
@Doku.ClassDoku(Class = "BlockedContacts",
        Description = "Hier kommen kontakte rein, die geblockt werden sollen, noch nicht implementiert")
public class BlockedContacts {
}
