/*
 * Builds, on a background thread, a map from wallet value to contact display name by reading every
 * device contact and then that contact's data rows. The finished map goes to
 * Utils.populateContactWalletMap. The scan runs only when Utils.doesPackageExist reports a
 * particular companion package as installed.
 */
package com.dranoren.digitalwallet.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.dranoren.digitalwallet.BaseApplication;

import java.util.HashMap;

public class LoadContacts extends AsyncTask<Void, Void, Void> {


    @Override
    protected Void doInBackground(Void... voids) {
        Context ctx = BaseApplication.getInstance().getApplicationContext();
        // When the package check fails, nothing is loaded and Utils.populateContactWalletMap is
        // not called, so whatever map it already holds stays as it was.
        if ( Utils.doesPackageExist(ctx, "com.dranoren.clearnames") ) {
            HashMap<String, String> tmp = loadContactsWithWallets();
            Utils.populateContactWalletMap(tmp);
        }
        return null;
    }

    private HashMap<String, String> loadContactsWithWallets () {
        Context ctx = BaseApplication.getInstance().getApplicationContext();

        Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
        String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;

        HashMap<String, String> contactsMap = new HashMap<>();

        // Contacts come back sorted by display name, ascending. One more Data query runs for each
        // contact, so the cost grows with the size of the address book.
        Cursor cursor = ctx.getContentResolver().query( CONTENT_URI, null,null,null, DISPLAY_NAME + " ASC ");

        if (cursor.moveToFirst()) {
            do {
                long contact_id = cursor.getLong(cursor.getColumnIndex("_ID"));
                //GET WALLET ADDRESS
                Uri dataUri = ContactsContract.Data.CONTENT_URI;
                Cursor c = ctx.getContentResolver().query(dataUri, null,
                        ContactsContract.Data.CONTACT_ID
                                + " = " + contact_id,
                        null, null);
                // Data rows are read only until the first one whose mime type is the wallet type.
                // The DATA2 column of that row is taken as the wallet value.
                if (c.moveToFirst()) {
                    String wallet = "";
                    String data1 = null;
                    do {

                        // data1 ends up holding the display name of the last row read. That is the
                        // wallet row when one was found.
                        data1 = c.getString(c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                        String mimeType = c.getString(c
                                .getColumnIndex(ContactsContract.Data.MIMETYPE));
                        if (mimeType.equals("vnd.android.cursor.item/wallet")) {
                            wallet = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Note.DATA2));
                            break;
                        }
                    } while (c.moveToNext());
                    // Contacts without a wallet row are left out. Because the map is keyed by
                    // wallet, two contacts sharing one wallet value keep only the later name in
                    // the sort order.
                    if ( !wallet.equals("") ) {
                        contactsMap.put(wallet, data1);
                    }
                }
                // Each per-contact cursor is closed before the next contact is read, so at most
                // two cursors are open at any time.
                c.close();

            } while (cursor.moveToNext());
        }

        cursor.close();
        return contactsMap;

    }

}
