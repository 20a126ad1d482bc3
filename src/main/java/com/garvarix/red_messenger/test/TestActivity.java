/*
 * Runs a fixed set of database smoke tests when the activity is created, reporting through the
 * debug log instead of assertions. onCreate builds a list of Test objects and calls doTest on each
 * in turn with the activity as the Context. ContactTest stores three contacts, deletes one, then
 * logs the full list and a single lookup. MessageTest stores three messages, reads the
 * conversations for ids 100 and 101, deletes one message and reads again. Both tests share ids 100
 * and 101, which appear as contact ids and as message source or target values.
 */
package com.garvarix.red_messenger.test;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.garvarix.red_messenger.Message;
import com.garvarix.red_messenger.sql.Types.Contact;
import com.garvarix.red_messenger.sql.tables.Contacts;
import com.garvarix.red_messenger.sql.tables.Messages;

import java.util.ArrayList;
import java.util.Iterator;

public class TestActivity extends FragmentActivity {

    public void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState);

        // add all tests to ArrayList
        ArrayList<Test> tests = new ArrayList<Test>();
        // Contacts run first, so contacts 100 and 101 are already stored when the messages that
        // name them as source or target are added.
        tests.add(new ContactTest());
        tests.add(new MessageTest());

        // do all tests
        for (Iterator<Test> it = tests.iterator(); it.hasNext(); ) {
            Log.d("TestActivity", "Next Test");
            Test test = it.next();
            // The boolean from doTest is discarded, so a test's outcome is visible only in the log
            // output.
            test.doTest(TestActivity.this);
        }

        Log.d("TestActivity", "TEST's FINISHED");

    }


    static class MessageTest extends Test
    {
        public boolean doTest(Context context)
        {
            Messages messages = new Messages(context);

            addTestMessages(context, messages);
            printMessages(messages);

            return false;
        }

        public boolean addTestMessages(Context context, Messages messages) {
            // message0 carries source 100, message2 target 100 and message3 source 101;
            // printMessages later reads conversations 100 and 101, the same ids used here.
            int MESSAGE_TYPE_0 = 1;
            Message message0 = new Message(context, MESSAGE_TYPE_0);
            message0.setSource(String.valueOf(100));
            message0.setText("Hallo du da");
            message0.setImageURI("/sdcard/hallo.png");

            int MESSAGE_TYPE_2 = 3;
            Message message2 = new Message(context, MESSAGE_TYPE_2);
            message2.setTarget(String.valueOf(100));
            message2.setText("Hallo maus);)");
            message2.setAnimated(false);

            Message message3 = new Message(context, MESSAGE_TYPE_2);
            message3.setSource(String.valueOf(101));
            message3.setText("Blah blah");
            message3.setAnimated(true);

            messages.addItem(message0);
            messages.addItem(message2);
            messages.addItem(message3);

            return true;
        }



        public boolean printMessages(Messages messages)
        {
            // Both reads pass the contact id as a long literal and the same second argument of 50.
            ArrayList<Message> msg_conv0 = messages.getItems(100L, 50);
            ArrayList<Message> msg_conv1 = messages.getItems(101L, 50);

            printMessageArray(msg_conv0);
            printMessageArray(msg_conv1);


            Log.d("TestActivtiy", "Delete one Message");
            // This takes the first entry of conversation 100; if that list came back empty, get(0)
            // throws IndexOutOfBoundsException and ends onCreate before the remaining tests run.
            messages.deleteItem(msg_conv0.get(0));
            // A fresh read from the database, so the deleted message no longer shows.
            printMessageArray(messages.getItems(100L, 50));

            return true;
        }

        private void printMessageArray(ArrayList<Message> messages)
        {
            Log.d("TestActivity", "Print MESSAGE ARRAY");
            for (Iterator<Message> it = messages.iterator(); it.hasNext(); )
            {
                Message m1 = it.next();
               // Every stored field is logged so each row can be compared by hand with the values
               // set in addTestMessages.
               Log.d("TestActivtiy", "DB TEST: MESSAGE(id=" + m1.getId() +
                        " source=" + m1.getSource() + " target=" + m1.getTarget() + " type=" + m1.getType() +
                        " content=" + m1.getText() + " downloaded=" + m1.isDownloaded() +
                        " image_uri=" + m1.getImageURI() + " record_uri=" + m1.getRecordURI() +
                        " animated=" + m1.isAnimated());
            }

        }


        public boolean printMessage(Messages messages)
        {
            return true;
        }
    }

    static class ContactTest extends Test
    {
        public boolean doTest(Context context)
        {
            // The work runs on a second, freshly created ContactTest rather than on this one;
            // neither holds any fields, so the calls behave the same either way.
            ContactTest ctest = new ContactTest();
            Contacts contacts = new Contacts(context);
            // Id 100 is the contact aliased Paula, added in addTestContacts, and it is not the one
            // deleted there.
            long testLong = 100;
            ctest.addTestContacts(contacts);
            ctest.printContacts(contacts.getContacts());
            ctest.printContact(contacts, testLong);
            return true;
        }

        public void addTestContacts(Contacts contacts)
        {
            Contact contact_one = new Contact(100L);
            contact_one.setAlias("Paula");

            Contact contact_two = new Contact(101L);
            contact_two.setAlias("Peter");

            Contact contact_three = new Contact(102L);
            contact_three.setAlias("Prince");

            contacts.addItem(contact_one);
            contacts.addItem(contact_two);
            contacts.addItem(contact_three);

            // Contact 102 is added and removed straight away to exercise deleteItem; the full
            // listing that follows shows whether it is gone.
            contacts.deleteItem(contact_three);
        }

        public void printContacts(ArrayList<Contact> contactList)
        {
            Iterator<Contact> it = contactList.iterator();
            Log.d("TestActivity", "DBTEST: READ ALL CONTACTS");
            while(it.hasNext())
            {
                Contact next_contact = it.next();
                Log.d("TestActivity", "DBTEST: contactID=" + next_contact.getID() +  " contactAlias=" + next_contact.getAlias() +
                        " lastTime=" + next_contact.getLastTime());
            }
        }

        public void printContact(Contacts contacts, long idContact)
        {
            // If getItem returns null for this id, the getID call on the next line throws
            // NullPointerException.
            Contact contact_result = contacts.getItem(Long.valueOf(idContact));
            Log.d("TestActivity", "(READ ONE) DBTEST: contactID=" + contact_result.getID() +  " contactAlias=" + contact_result.getAlias() +
                    " lastTime=" + contact_result.getLastTime());
        }
    }




    /**
     * Each test receives the Context it needs to open the Contacts or Messages tables.
     */
    public abstract static class Test
    {
        public abstract boolean doTest(Context context);
    }


}
