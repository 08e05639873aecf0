/*
 * Holds app-wide static state and helpers: URL strings built from one base path, values passed
 * between screens, and one shared progress dialog. The constructor must run before the static
 * helpers, because isInternetOn, isGpsOn, getInfo and getName all read the Context and database it
 * stores in static fields, and each new instance replaces both. getInfo and getName copy a column
 * of the first row whose status is '1' into IQAMA or NAME. showProgress and hideProgress work
 * through the same kProgressHUD reference.
 */
package com.quadero.ctv.Support;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.kaopiz.kprogresshud.KProgressHUD;

public class CommonFunction
{

    /**
     * Set only by the constructor; while it is null, getInfo and getName end in their catch blocks
     * and leave IQAMA and NAME unchanged.
     */
    static DataBase db;
    public static String IQAMA = "";

    public static String NAME = "";

    public static byte[] intentimage = null;

    public static byte[] photo = null;

    public static String intentdatetime = "";
    public static String intent_userid = "";

    public  static String Date_str = "";


    public static  String date = "";

    public static String caption = "";

    public static int imagechooseintentkey = 0;


    public static KProgressHUD kProgressHUD =null;



    public static String Api_Path = "http://backend.example/apps/android/security/prod/api/";



    /**
     * Built once at class load from the value Api_Path has then, so later changes to Api_Path do
     * not reach this string or sendviolationtype.
     */
    public static String sendimage =  CommonFunction.Api_Path + "image/imgupload.php";

    public static String sendviolationtype =  CommonFunction.Api_Path + "api.php?action=update_type";


    public static String CREATE_SMS_CODE = "create_sms_code?";


    public static String php_SMS = "http://www.mobily.ws/api/msgSend.php";

    public static String Api_encodesms = "encode_sms.php";



    static Context mcon;
    public CommonFunction (Context con)
    {
        mcon=con;
        db = new DataBase(mcon);
    }


    public static boolean isInternetOn()
    {
        ConnectivityManager conMgr = (ConnectivityManager) mcon.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMgr.getActiveNetworkInfo();
        // Gives false when there is no active network, and also when one exists but is not
        // connected.
        return info != null && info.isConnected();
    }
    public static boolean isGpsOn()
    {
        LocationManager manager = (LocationManager) mcon.getSystemService(Context.LOCATION_SERVICE);
        // Both the GPS and the network location providers must be enabled; either one off gives
        // false.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
    public static void getInfo()
    {
        try
        {
            db.CreateTable(2);
            Cursor c = db.traffic.rawQuery("select * from "+ db.firstview + " where status ='1' ", null);
            // With no matching row IQAMA keeps its earlier value; with several rows only the first
            // is read.
            if (c.getCount() > 0)
            {
                c.moveToFirst();
                IQAMA = c.getString(c.getColumnIndex("iqama"));
                System.out.println("Getting local db" +IQAMA);
            }
            c.close();
        } catch (Exception e)
        {
            System.out.println("Getting details" +e.getMessage());
        }

    }
    /**
     * Runs the same query as getInfo but copies the name column into NAME.
     */
    public static void getName()
    {
        try
        {
            db.CreateTable(2);
            Cursor c = db.traffic.rawQuery("select * from "+ db.firstview + " where status ='1' ", null);
            if (c.getCount() > 0)
            {
                c.moveToFirst();
                NAME = c.getString(c.getColumnIndex("name"));
                System.out.println("Getting local db" +NAME);
            }
            c.close();
        } catch (Exception e)
        {
            System.out.println("Getting details" +e.getMessage());
        }

    }

    /**
     * Each call overwrites kProgressHUD, so hideProgress dismisses only the most recently shown
     * dialog.
     */
    public static void showProgress(Context con){

        /*cancellable progress dialog from the kprogresshud library*/
         kProgressHUD = KProgressHUD.create(con)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setSize(100,100)
                .setCancellable(true)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();
    }

    public static void hideProgress(Context con){
        // Does nothing until showProgress has run once; the reference is kept after dismissal.
        if(kProgressHUD != null) {
            kProgressHUD.dismiss();
        }

    }


}
