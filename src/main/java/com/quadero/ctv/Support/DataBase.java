/*
 * Opens or creates the private SQLite database trafficcam.db and creates one of two tables on
 * request. The constructor assigns the static traffic handle that CommonFunction queries directly,
 * so construction must come before CreateTable or any query. The two tables have the same name,
 * iqama, mob and status columns and differ only in table name and key column.
 */
package com.quadero.ctv.Support;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DataBase
{
    public String MY_DATABASE_NAME = "trafficcam.db";
    public static final String Login = "Login_Credentials";
    public static final String firstview = "firstview_Credentials";

    /**
     * Static, so each new DataBase replaces the handle shared by every instance.
     */
    public static SQLiteDatabase traffic;
    Context con;

    public DataBase(Context con)
    {
        traffic = con.openOrCreateDatabase(MY_DATABASE_NAME, Context.MODE_PRIVATE, null);
        this.con = con;
    }

    /**
     * Numbers other than 1 or 2 do nothing, and "if not exists" leaves an existing table and its
     * rows as they are. SQL failures are printed, not thrown.
     */
    public void CreateTable(int tablenumber)
    {

        switch (tablenumber)
        {
            case 1:
                try
                {
                    traffic
                            .execSQL("create table if not exists "
                                    + Login
                                    + " (lid integer primary key autoincrement, name varchar(50), iqama varchar(50), mob varchar(50), status varchar(50))");
                }
                catch (Exception e)
                {
                    System.out.println("log table creation" + e.getMessage());
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    traffic
                            .execSQL("create table if not exists "
                                    + firstview
                                    + " (rid integer primary key autoincrement, name varchar(50),iqama varchar(50), mob varchar(50), status varchar(50))");
                } catch (Exception e) {
                    System.out.println("firstview table creation" + e.getMessage());
                    e.printStackTrace();
                }
                break;
        }
    }
}
