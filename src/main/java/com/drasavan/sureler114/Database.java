/*
 * Reads a prebuilt SQLite database that SQLiteAssetHelper copies from the app's assets, and
 * returns rows as maps from column name to string value. sureler() returns every row of the names
 * table in cursor order, and sureDeatil() joins sureler with names for one sureId. Each query
 * opens a readable database and closes both the cursor and the database before returning.
 */
package com.drasavan.sureler114;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class Database extends SQLiteAssetHelper {
    private static final String DATABASE_NAME = "sureler.sqlite";
    private static final int DATABASE_VERSION = 1;
    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("onUpgrade()", "Upgrading from " + oldVersion + " to " + newVersion);
        // Only logs, so no schema change or data copy is run on a version change.
        return;
    }



    public ArrayList<HashMap<String,String>> sureler()
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM names", null);
        ArrayList<HashMap<String,String>> result = new ArrayList<HashMap<String,String>>();
        // moveToFirst() is false for an empty table, so the result is then an empty list.
        if(cursor.moveToFirst())
            do
            {
                 HashMap<String,String> obj = new HashMap<String,String>();
                 for(int i=0;i<cursor.getColumnCount();i++)
                 {
                     // getString() gives each column as text, whatever its stored type.
                     obj.put(cursor.getColumnName(i),cursor.getString(i));
                 }
                 result.add(obj);

            }while (cursor.moveToNext());

        cursor.close();
        db.close();
        return result;
    }

    public HashMap<String,String> sureDeatil(int objID)
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT names.title, sureler.sureId, sureler.reading, sureler.meaning, sureler.information FROM sureler INNER JOIN names ON sureler.sureId = names._id WHERE sureler.sureId = "+objID, null);
        HashMap<String,String> result = new HashMap<String,String>();
        // If no row matches, an empty map is returned. If several rows match, each row writes the
        // same keys, so the map keeps the last row's values.
        if(cursor.moveToFirst())
            do
            {
                for(int i=0;i<cursor.getColumnCount();i++)
                {
                    result.put(cursor.getColumnName(i),cursor.getString(i));
                }

            }while (cursor.moveToNext());
        cursor.close();
        db.close();
        return result;

    }

}
